/*
 * Decodes and encodes a header followed by a counted array of PairStruct items. The 16-bit count
 * comes before a nested span that holds the items. The constructor and encode must keep the same
 * order, and length and iterator expose the decoded items.
 */
package app.asn;

public final class ArrayField
implements d.b.c.a.mder.Encodable, d.b.c.a.mder.Sequence<PairStruct> {

	public ArrayField(final d.b.c.a.mder.MderDecoder decoder) {
		this.header = new Uint32Value(decoder);
		// The count is read before the span opens, so 3 items decode as the count 3 and then three
		// PairStruct values inside the span.
		final int size = decoder.readUInt16();
		final d.b.c.a.mder.Span span = decoder.beginNested();
		this.items = new PairStruct[size];
		for (int i = 0; i < size; i++) {
			this.items[i] = new PairStruct(decoder);
		}
		decoder.endNested(span);
	}

	@Override
	public final void encode(final d.b.c.a.mder.MderEncoder encoder) {
		this.header.encode(encoder);
		encoder.writeUInt16(this.items.length);
		final d.b.c.a.mder.Span span = encoder.beginNested();
		for (int i = 0; i < this.items.length; i++) {
			this.items[i].encode(encoder);
		}
		encoder.endNested(span);
	}

	@Override
	public final int length() {
		return this.items.length;
	}

	@Override
	public final java.util.Iterator<PairStruct> iterator() {
		return new d.b.c.a.mder.ArrayIterator<>(this.items);
	}

	private final PairStruct[] items;
	public final Uint32Value header;
}
