package app.http;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A set of static methods for Base64 encoding and reading bytes. */

public class Base64Codec {

	/** Encode into a byte array, on one line (no line breaks, as an HTTP header needs). */
	public static byte[] encodeBase64(byte[] array) {

		byte Base64Array [] = new byte[64];
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		for (int index = 0; index < 64; index++) {
			Base64Array[index] = (byte) chars.charAt(index);
		}

		int length = array.length;
		 // Four output characters per started group of three bytes, so 5 bytes give 8 characters.
		 byte result[] = new byte[(length + 2) / 3 * 4];
		 int atIndex = 0;          // index into 'result'
		int limit = length + 0;
		int startIndex = 0;      // current index into array - run to limit
		 int inbuf = 0;           // position of the current byte within its 3-byte group
		 int recentIndex = 0;     // the previous input byte
		 while (startIndex < limit) {
		 byte current =  array[startIndex];
		 // translate next byte input into the next char in result buffer,
		 // combining it with the previous byte where needed
			 inbuf++;
			 switch (inbuf) {
			 case 1 :
				// Bytes are signed and the shift keeps the sign bits, so each mask keeps only the
				// bits wanted.
				result[atIndex++] = Base64Array[(current >> 2) & 0x3f]; // Grab the first six bits
				break;
			 case 2 :
				 result[atIndex++] = Base64Array[((recentIndex << 4) & 0x30) + ((current >> 4) & 0xf)]; // last two of prev, then first four of current
				break;
			 case 3 :
				 result[atIndex++] = Base64Array[((recentIndex << 2) & 0x3c) + ((current >> 6) & 0x3)]; // last four of prev, then first two of current
				 result[atIndex++] = Base64Array[current & 0x3f];
				 inbuf = 0;
				 break;
			 }
		 recentIndex = current;
		 startIndex ++;
		 }
		 // The leftover bits are shifted left with zero bits after them, and '=' then fills the
		 // group to four characters.
		 if (inbuf == 1) {       // one byte left over in the last group
			 result[atIndex++] = Base64Array[(recentIndex << 4) & 0x30];     // two bits to use
			 result[atIndex++] = '='; result[atIndex++] = '=';
		 } else if ((inbuf ==2)) {  // two bytes left over in the last group
			 result[atIndex++] = Base64Array[(recentIndex << 2) & 0x3c];  // four bits to use
			 result[atIndex++] = '='; // only 1 pad place
		 }
		 return result;
	}

	/** Encode into a string */
	public static String encodeBase64String(byte byteArray[] ) {
		return new String(encodeBase64(byteArray));
	}


	/** Read an entire file. */
	public static byte[] readFileBytes(String fileName) throws IOException {
		FileInputStream in = new FileInputStream(fileName);
		byte out[] = new byte[in.available()];
		in.read(out);
		in.close();
		return out;
	}

	/** Read an entire stream until end of file.
	 * Do not close the InputStream from here, in case other processing
	 * on the InputStream is required.
	*/
	public static ByteArrayOutputStream readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = 	new ByteArrayOutputStream();
		byte buffer[] = new byte[1024];
		while(true) {
			int getSize = in.read(buffer);
			// read() returns -1 only at end of stream; any other count is written, including 0.
			if (getSize == -1) {    // the only time EOF returned 
				break;
			} else {
				out.write(buffer, 0, getSize);
			}
		}
		return out;
	}

}   // end class Base64Codec
