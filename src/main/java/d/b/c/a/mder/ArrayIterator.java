/*
 * Iterates the given array in index order without copying it, so later writes to the array show
 * through; next throws past the end, and remove is unsupported.
 */
package d.b.c.a.mder;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArrayIterator<E> implements Iterator<E> {

	private E[] items;
	private int n = 0;
	
	public ArrayIterator(E[] items) {
		this.items = items;
	}

	@Override
	public boolean hasNext() {
		return n < items.length;
	}
	
	@Override
	public E next() {
		if (n == items.length) throw new NoSuchElementException();
		return items[n++];
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
