/*
 * Yields bytes one at a time; both MDER cursors return them as 0 to 255.
 */
package d.b.c.a.mder;

public interface ByteIterator {
	
	boolean hasNext();
	
	int next();
}
