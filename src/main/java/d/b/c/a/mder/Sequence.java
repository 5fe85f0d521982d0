/*
 * An iterable collection that also reports its element count through length.
 */
package d.b.c.a.mder;

public interface Sequence<M> extends Iterable<M> {
	
	int length();
}
