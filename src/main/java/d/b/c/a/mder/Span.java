/*
 * Records a region's end as start plus length; the encoder uses length zero to mark its
 * placeholder.
 */
package d.b.c.a.mder;

public final class Span {
	
	private final int length;
	private final int end;

	Span(int start, int length) {
		this.end = start + length;
		this.length = length;
	}

	public int getLength() {
		return length;
	}
	
	public int getEnd() {
		return end;
	}
}
