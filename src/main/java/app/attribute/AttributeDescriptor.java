/*
 * Gives attribute descriptors an identity built on their DeviceCode, where ordering and equality
 * both compare the code's numeric value, and supplies a helper that indexes an array of
 * descriptors by key.
 */
package app.attribute;

import app.asn.DeviceCode;

import java.util.HashMap;
import java.util.Map;

public abstract class AttributeDescriptor implements Comparable<AttributeDescriptor> {

	private final DeviceCode key;

	protected AttributeDescriptor(final DeviceCode key) {
		// A null key is rejected here because compareTo, equals and hashCode all dereference it.
		if(key == null) throw new IllegalArgumentException();
		this.key = key;
	}

	@Override
	public final int compareTo(final AttributeDescriptor o) {
		return this.key.value - o.key.value;
	}

	public final DeviceCode getKey() {
		return this.key;
	}

	/**
	 * A later array element replaces an earlier one with an equal key, and an empty array gives an
	 * empty map.
	 */
	protected final <C extends AttributeDescriptor> Map<DeviceCode, C> indexByKey(final C[] array) {
		final Map<DeviceCode, C> ret = new HashMap<>();
		for(final C dscr : array) {
			ret.put(dscr.getKey(), dscr);
		}
		return ret;
	}

	@Override
	public final boolean equals(final Object o) {
		return o instanceof AttributeDescriptor && this.key.value == ((AttributeDescriptor)o).key.value;
	}

	@Override
	public int hashCode() {
		return this.key.hashCode();
	}
}
