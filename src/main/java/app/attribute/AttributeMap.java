/*
 * Holds attribute sets keyed by their IntegerValue2 identifier, using itself as the key function
 * of a SortedArrayMap, so lookups run by binary search and iteration follows identifier order. The
 * first two constructors start from an existing map or a converted sequence and then put one extra
 * set, which replaces any set with the same identifier. The third fills from a map's values.
 */
package app.attribute;

import app.asn.ComponentSet;
import app.asn.IntegerValue2;
import app.asn.ItemProvider;
import d.b.c.a.mder.Sequence;

import java.util.Iterator;
import java.util.Map;

public class AttributeMap<O extends AttributeSet2>
	implements ComponentSet<O>, Converter<ItemProvider<?>, IntegerValue2>
{
	private final SortedArrayMap<IntegerValue2, O> attributes;

	public AttributeMap(final AttributeMap<? extends O> source, final O removeAttribute) {
		// The backing array is cloned, so the put below leaves source unchanged.
		this.attributes = new SortedArrayMap<>(source.attributes, this);
		this.attributes.put(removeAttribute);
	}

	public <F> AttributeMap(final O removeAttribute, final Sequence<F> source, final Converter<? super F, ? extends O> converter) {
		this.attributes = new SortedArrayMap<>(new TransformingSizedIterable<F,O>(source, converter), this);
		this.attributes.put(removeAttribute);
	}

	public AttributeMap(final Map<IntegerValue2,? extends O> source) {
		this.attributes = new SortedArrayMap<>(this);
		// A null map gives an empty set.
		if(source != null) {
			for(final O entry : source.values()) this.attributes.put(entry);
		}
	}

	@Override
	public final IntegerValue2 convert(final ItemProvider<?> attribute) {
		return attribute.getIdentifier();
	}

	@Override
	public final O get(final IntegerValue2 id) {
		return this.attributes.get(id);
	}

	@Override
	public final Iterator<O> iterator() {
		return this.attributes.iterator();
	}

	public final int size() {
		return this.attributes.size();
	}
}
