/*
 * Keeps values in an array sorted by a key that the Converter derives from each value, giving
 * binary-search lookup and ordered iteration. Each insert of a new key allocates an array one
 * longer, so inserts cost linear time and no spare capacity is kept.
 */
package app.attribute;

import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Sequence;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public final class SortedArrayMap<K extends Comparable<? super K>, V>
	implements Iterable<V>
{
	private V[] elements;
	private final Converter<? super V, ? extends K> keyFunction;

	@SuppressWarnings("unchecked")
	private SortedArrayMap(final int size, final Converter<? super V, ? extends K> keyFunction) {
		this.elements = (V[])new Object[size];
		this.keyFunction = keyFunction;
	}

	public SortedArrayMap(final Converter<? super V, ? extends K> keyFunction) {
		this(0, keyFunction);
	}

	public SortedArrayMap(final SortedArrayMap<? super K, ? extends V> source, final Converter<? super V, ? extends K> keyFunction) {
		// Only the array is cloned; the values themselves are shared with source.
		this.elements = source.elements.clone();
		this.keyFunction = keyFunction;
	}

	public SortedArrayMap(final Sequence<? extends V> source, final Converter<? super V, ? extends K> keyFunction) {
		this(source.length(), keyFunction);
		int i = 0;

		final Iterator<? extends V> it = source.iterator();
		while(it.hasNext()) {
			final V v = it.next();
			this.elements[i++] = v;
		}

		// Input can arrive in any order and with repeated keys, and sorting restores the order
		// that binarySearch needs.
		this.sortAndDeduplicate();
	}

	/**
	 * Returns the index of key, or -(insertion point) - 1 when it is absent. Example with keys
	 * [2,5,9] and key 6: middle 1 holds 5, so low becomes 2; middle 2 holds 9, so high becomes 2;
	 * the loop ends and -3 is returned.
	 */
	private final int binarySearch(final K key) {
		int low = 0;
		int high = this.elements.length;

		while(low < high) {
			final int middle = (low + high) >>> 1;
			final V middleVal = this.elements[middle];

			final int cmp = key.compareTo(this.keyFunction.convert(middleVal));

			if (cmp == 0) {
			    return middle;
			} else if (cmp < 0) {
			    high = middle;
			} else {
			    low = middle + 1;
			}
			}
		return -low - 1;  // key not found.
	}

	private final class KeyComparator implements Comparator<V> {
		@Override
		public int compare(final V o1, final V o2) {
			return SortedArrayMap.this.keyFunction.convert(o1).compareTo(SortedArrayMap.this.keyFunction.convert(o2));
		}
	}

	@SuppressWarnings("unchecked")
	private final void sortAndDeduplicate() {
		final KeyComparator comparator = this.new KeyComparator();

		// Arrays.sort on objects is stable, so equal keys keep their input order and the loop
		// below keeps the last of each run. For example, keys [3,1,3] sort to [1,3a,3b]; 3a goes
		// to slot 1, then 3b overwrites it, leaving [1,3b].
		Arrays.sort(this.elements, comparator);

		int j = 0;
		for(int i=1;i<this.elements.length;i++) {
			if(comparator.compare(this.elements[i], this.elements[j]) == 0) {
				this.elements[j] = this.elements[i];
			} else {
				this.elements[++j] = this.elements[i];
			}
		}

		// shrink the array to the deduplicated entries
		if(j != this.elements.length) {
			final Object[] newArray = new Object[j+1];
			System.arraycopy(this.elements, 0, newArray, 0, j+1);
			this.elements = (V[])newArray;
		}
	}

	@SuppressWarnings("unchecked")
	public final V put(final V value) {
		final K key = this.keyFunction.convert(value);
		final int i = this.binarySearch(key);

		// An existing key is replaced in place and the old value returned, while null marks a
		// fresh insert.
		if(i >= 0) {
			final V ret = this.elements[i];
			this.elements[i] = value;
			return ret;
		} else {
			// Turns the negative result back into the insertion slot; the elements before it are
			// copied first, the value goes into the slot, and the rest shift one place right.
			final int offset = - i - 1;
			final Object[] newArray = new Object[this.elements.length+1];
			System.arraycopy(this.elements, 0, newArray, 0, offset);
			newArray[offset] = value;
			System.arraycopy(this.elements, offset, newArray, offset+1, this.elements.length-offset);
			this.elements = (V[])newArray;
			return null;
		}
	}

	public final V get(final K key) {
		final int i = this.binarySearch(key);
		if(i < 0) {
			return null;
		} else {
			return this.elements[i];
		}
	}

	@Override
	public final Iterator<V> iterator() {
		return new ArrayIterator<V>(this.elements);
	}

	public final int size()
	{
		return this.elements.length;
	}
}
