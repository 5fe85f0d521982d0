/*
 * Pairs a decoded model with the DeviceCode it was decoded under; getModel hands the model to
 * ModelProvider callers, and getKey is what AttributeSet2 files the entry by.
 */
package app.attribute;

import app.asn.DeviceCode;
import app.asn.ModelProvider;
import d.b.c.a.mder.Encodable;

public class AttributeEntry<M extends Encodable, R> implements ModelProvider<M> {

	protected final M value;
	protected final DeviceCode key;

	public AttributeEntry(final M value, final DeviceCode key) {
		this.value = value;
		this.key = key;
	}

	@Override
	public final M getModel() {
		return this.value;
	}

	public final DeviceCode getKey() {
		return this.key;
	}
}
