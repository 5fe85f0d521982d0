/*
 * Round-trips nested MDER values through MderEncoder and MderDecoder and pins the bytes in
 * between: each beginNested is closed by its endNested, which fills in the 16-bit length.
 */
package d.b.c.a.mder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MderCodingTest {

	@Test
	public void nestedValuesRoundTrip() {
		MderEncoder out = new MderEncoder();
		out.writeUInt16(0xE200);
		Span span = out.beginNested();
		out.writeUInt32(0x80000000L);
		out.writeInt16(-2);
		out.writeLengthPrefixed(new byte[] { 'a', 'b', 'c' });
		out.endNested(span);
		byte[] bytes = out.toByteArray();
		// The nested length is 12 = 4 (UInt32) + 2 (-2 as FF FE) + 6 (length 4: three letters and
		// one zero pad byte).
		assertArrayEquals(new byte[] { (byte) 0xE2, 0, 0, 12, (byte) 0x80, 0, 0, 0, (byte) 0xFF, (byte) 0xFE,
				0, 4, 'a', 'b', 'c', 0 }, bytes);

		MderDecoder in = new MderDecoder(bytes);
		assertEquals(0xE200, in.readUInt16());
		Span read = in.beginNested();
		assertEquals(0x80000000L, in.readUInt32());
		assertEquals(-2, in.readInt16());
		assertArrayEquals(new byte[] { 'a', 'b', 'c', 0 }, in.readLengthPrefixed());
		in.endNested(read);
		assertTrue(in.isAtEnd());
	}
}
