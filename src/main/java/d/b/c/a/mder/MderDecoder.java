/*
 * Reads big-endian unsigned and signed integers and byte strings from a fixed byte array, throwing
 * OverflowException when a read runs past the end. A nested structure is read by taking a Span
 * from a 16-bit length with beginNested. In strict mode, endNested then checks that reading the
 * contents left the position exactly at the Span's end.
 */
package d.b.c.a.mder;

import java.io.ByteArrayInputStream;

public final class MderDecoder {

	/**
	 * Static, so it applies to every decoder at once; when false, endNested checks nothing.
	 */
	public static boolean strictMode;
	
	private static class InputBuffer extends ByteArrayInputStream {

		/**
		 * Walks the whole array from index 0 to the data end, not from the current read position.
		 */
		class ByteCursor implements ByteIterator {
			private int n = 0;
			private ByteCursor() { }
			public boolean hasNext() {
				return n < count;
			}
			public int next() {
				return buf[n++] & 0xFF;
			}
		}

		InputBuffer(byte[] bytes) {
			super(bytes);
		}

		Span newSpan(int length) {
			return new Span(pos, length);
		}
		
		/**
		 * Stopping past the end gives OverflowException; stopping short of it gives
		 * UnderflowException.
		 */
		void verifySpan(Span span) {
			int e1 = span.getEnd();
			int e2 = pos;
			if (e1 != e2) {
				throw (e1 < e2) ? new OverflowException()
								: new UnderflowException();
			}
		}
	}

	private InputBuffer input;
	
	public MderDecoder(byte[] bytes) {
		this.input = new InputBuffer(bytes);
	}
	
	public boolean isAtEnd() {
		return input.available() <= 0;
	}
	
	public void checkFullyRead() {
		if (input.available() != 0) {
			throw new UnderflowException();
		}
	}
	
	public Span beginNested() {
		return input.newSpan(readUInt16());
	}
	
	public void endNested(Span span) {
		if (strictMode) {
			input.verifySpan(span);
		}
	}
	
	public ByteIterator byteCursor() {
		return input.new ByteCursor();
	}
	
	public byte[] readLengthPrefixed() {
		int n = readUInt16();
		return readBytes(n);
	}

	public byte[] readBytes(int length) {
		byte[] bytes = new byte[length];
		// Length zero returns an empty array without reading; a short read also throws.
		boolean bad = (length > 0 && input.read(bytes, 0, length) != length);
		if (bad) {
			throw new OverflowException();
		}
		return bytes;
	}
	
	public int readUInt8() {
		int n = input.read();
		if (n < 0) throw new OverflowException();
		return n;
	}

	public int readUInt16() {
		int hi = input.read();
		int lo = input.read();
		if (lo < 0) throw new OverflowException();
		// Checking only the last byte is enough, because once the stream ends every later read
		// also returns -1. The bytes 0x01 0x02 give 258.
		return (hi << 8) + (lo << 0);
	}

	public long readUInt32() {
		int b1 = input.read();
		int b2 = input.read();
		int b3 = input.read();
		int b4 = input.read();
		if (b4 < 0) throw new OverflowException();
		return ((long)b1 << 24) + ((long)b2 << 16) + ((long)b3 << 8) + ((long)b4 << 0);
	}

	public long readUInt48() {
		int b1 = input.read();
		int b2 = input.read();
		int b3 = input.read();
		int b4 = input.read();
		int b5 = input.read();
		int b6 = input.read();
		if (b6 < 0) throw new OverflowException();
		return ((long)b1 << 40) + ((long)b2 << 32) + ((long)b3 << 24) +
				((long)b4 << 16) + ((long)b5 << 8) + ((long)b6 << 0);
	}

	public int readInt16() {
		int hi = input.read();
		int lo = input.read();
		if (lo < 0) throw new OverflowException();
		int val = (hi << 8) + (lo << 0);
		// sign-extend the 16-bit value
		return ((0x8000 & val) != 0) ? val | 0xFFFF0000 : val;
	}

	public int readInt32() {
		int b1 = input.read();
		int b2 = input.read();
		int b3 = input.read();
		int b4 = input.read();
		if (b4 < 0) throw new OverflowException();
		// The shifts here are done in int, so 0x80 0x00 0x00 0x01 gives -2147483647, where
		// readUInt32 gives 2147483649.
		return (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
	}
}
