/*
 * Builds a big-endian byte stream in a growable buffer, and toByteArray hands out a copy. A nested
 * structure reserves a two-byte length with beginNested and fills it in with endNested once its
 * contents are written, so the two calls must pair up in order.
 */
package d.b.c.a.mder;

import java.io.ByteArrayOutputStream;

public final class MderEncoder {

	private static class OutputBuffer extends ByteArrayOutputStream {

		private static final byte[] PLACEHOLDER = new byte[2];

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

		OutputBuffer(int estimatedMaxSize) {
			super(estimatedMaxSize);
		}

		// Writes two placeholder bytes; patchLength later fills in the length.
		Span reserveLength() {
			Span span = new Span(count, 0);
			write(PLACEHOLDER, 0, 2);
			return span;
		}
		
		public void patchLength(Span span) {
			int pos = span.getEnd();
			// A reserved Span ends at the placeholder itself: placeholder at offset 10 with 6
			// bytes after it makes count 18, so the length is 18 - 10 - 2 = 6.
			int len = count - pos - 2;
			buf[pos + 1] = (byte)(len >>> 0);
			buf[pos + 0] = (byte)(len >>> 8);
		}
	}

	private OutputBuffer buffer;
	
	public MderEncoder() {
		this.buffer = new OutputBuffer(512);
	}

	public byte[] toByteArray() {
		return buffer.toByteArray();
	}
	
	public Span beginNested() {
		return buffer.reserveLength();
	}

	public void endNested(Span span) {
		buffer.patchLength(span);
	}

	public ByteIterator byteCursor() {
		return buffer.new ByteCursor();
	}
	
	public void writeLengthPrefixed(byte[] bytes) {
		// Odd-length data is padded to an even count: 3 bytes get the prefix 4 and a trailing zero
		// byte.
		final int odd = bytes.length % 2;
		writeUInt16(bytes.length + odd);
		buffer.write(bytes, 0, bytes.length);
		if (odd == 1) {
			buffer.write(0);
		}
	}

	public void writeBytes(byte[] bytes) {
		buffer.write(bytes, 0, bytes.length);
		if (bytes.length % 2 == 1) {
			buffer.write(0);
		}
	}

	public void writeUInt8(int n) {
		buffer.write(n & 0xFF);
	}

	public void writeUInt16(int n) {
		// write keeps only the low 8 bits of each shifted value, so no masking is needed;
		// writeInt16(-2) likewise emits 0xFF 0xFE.
		buffer.write(n >>> 8);
		buffer.write(n >>> 0);
	}

	public void writeUInt32(long n) {
		buffer.write((int)(n >>> 24));
		buffer.write((int)(n >>> 16));
		buffer.write((int)(n >>> 8));
		buffer.write((int)(n >>> 0));
	}

	public void writeUInt48(long n) {
		buffer.write((int)(n >>> 40));
		buffer.write((int)(n >>> 32));
		buffer.write((int)(n >>> 24));
		buffer.write((int)(n >>> 16));
		buffer.write((int)(n >>> 8));
		buffer.write((int)(n >>> 0));
	}

	public void writeInt16(int n) {
		buffer.write(n >> 8);
		buffer.write(n >>> 0);
	}

	public void writeInt32(int n) {
		buffer.write(n >> 24);
		buffer.write(n >>> 16);
		buffer.write(n >>> 8);
		buffer.write(n >>> 0);
	}
}
