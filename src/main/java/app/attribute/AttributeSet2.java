/*
 * Decodes an object's attributes from envelopes into a map keyed by DeviceCode, using a Converter
 * that maps each code to the ModeCodec able to decode it. The object type and handle are carried
 * along for ItemProvider callers and for error messages. A copy constructor derives a new set from
 * an existing one plus replacement entries and shares its codec lookup. Iteration runs in key
 * order and refuses removal.
 */
package app.attribute;

import app.asn.CodecRuntimeException;
import app.asn.DeviceCode;
import app.asn.DeviceCodeTable;
import app.asn.Envelope;
import app.asn.IntegerValue2;
import app.asn.ItemProvider;
import app.asn.ModelProvider;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;

import java.util.Iterator;
import java.util.TreeMap;

public class AttributeSet2 implements ItemProvider<AttributeEntry<?,?>> {

	private final DeviceCode objectType;
	private final IntegerValue2 handle;
	private final Converter<DeviceCode, ModeCodec<?>> attributeDefinitions;
	private final TreeMap<DeviceCode, AttributeEntry<?,?>> attributes;

	public AttributeSet2(
		final DeviceCode objectType, final IntegerValue2 handle,
		final Iterable<Envelope> values,
		final Converter<DeviceCode, ModeCodec<?>> attributeDefinitions
	) {
		this.objectType = objectType;
		this.handle = handle;
		this.attributeDefinitions = attributeDefinitions;
		this.attributes = new TreeMap<>();

		// Envelopes that createAttribute skips add nothing, and an envelope whose key was already
		// seen replaces the earlier entry.
		for(final Envelope v : values) {
			final AttributeEntry<?,?> attribute = this.createAttribute(v);
			if(attribute != null) {
				this.attributes.put(attribute.getKey(), attribute);
			}
		}
	}

	public AttributeSet2(final AttributeSet2 source, final Iterator<AttributeEntry<?,?>> values) {
		this.objectType = source.objectType;
		this.handle = source.handle;

		this.attributeDefinitions = source.attributeDefinitions;
		// The TreeMap is copied, so the entries put below change only this set and not source.
		this.attributes = new TreeMap<>(source.attributes);

		while(values.hasNext()) {
			final AttributeEntry<?, ?> value = values.next();
			this.attributes.put(value.getKey(), value);
		}
	}

	@Override
	public final DeviceCode getLength() {
		return this.objectType;
	}

	@Override
	public final <M extends Encodable> M findPart(final ModeCodec<M> stage) {
		// The cast is unchecked and holds only if the entry stored under the codec's key carries a
		// model of type M; a missing key gives null.
		final ModelProvider<?> provider = this.findAttribute(stage.getKey());
		return provider == null ? null : (M)provider.getModel();
	}

	public final AttributeEntry<?, ?> createAttribute(final Envelope envelope) {
		/* Vind attribuut definitie */
		final ModeCodec<?> stage = this.attributeDefinitions.convert(envelope.header);
		if(null == stage)
		{
			if(envelope.header.value < DeviceCodeTable.CODE_61440.value)
			{
				/* Onbekend attribuut onder de grenscode: fout. */
					throw new UnknownAttributeException(envelope, this);
			}
			else
			{
				/* Onbekend attribuut vanaf de grenscode: negeren. */
				return null;
			}
		}

		/* Dekodeer de envelope */
		final MderDecoder decoder = new MderDecoder(envelope.body);
		// The codec reads the model from the body and builds the entry; checkFullyRead must come
		// after it so that it runs once all of the codec's reads are done.
		final AttributeEntry<?, ?> attribute = stage.createEncoder(this, decoder);
		decoder.checkFullyRead();
		return attribute;
	}

	public final ModelProvider<?> findAttribute(final DeviceCode key) {
		return this.attributes.get(key);
	}

	/**
	 * Uses the same lookup as createAttribute, where a null result means there is no codec for
	 * that key.
	 */
	public final ModeCodec<?> getDefinition(final DeviceCode key) {
		return this.attributeDefinitions.convert(key);
	}

	@Override
	public final Iterator<AttributeEntry<?, ?>> iterator() {
		// Wraps the values iterator only to block remove, so callers cannot alter the map through
		// it.
		return new Iterator<AttributeEntry<?, ?>>() {
			private final Iterator<AttributeEntry<?, ?>> delegate = AttributeSet2.this.attributes.values().iterator();

			@Override
			public AttributeEntry<?, ?> next() {
				return this.delegate.next();
			}

			@Override
			public boolean hasNext() {
				return this.delegate.hasNext();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Object is immutable");
			}
		};
	}

	@Override
	public final IntegerValue2 getIdentifier() {
		return this.handle;
	}

	/**
	 * Carries the offending code and a ready-built message. The private constructor is the one
	 * createAttribute uses, and the public one words the text for an attribute met in an
	 * Attribute-Value-Map.
	 */
	public static final class UnknownAttributeException extends CodecRuntimeException
	{
		private final DeviceCode attribute;
		private final String message;

		private UnknownAttributeException(final Envelope envelope, final AttributeSet2 objec)
		{
			this.attribute = envelope.header;
			message = "unknown attribute " + envelope.header + " on object type: " + objec.getLength() + " with handle: " + objec.getIdentifier();
		}

		public UnknownAttributeException( 
                        DeviceCode attribute, 
                        AttributeSet2 objec)
		{
			this.attribute = attribute;
			message = "unknown attribute " + attribute + 
					" in Attribute-Value-Map of object type: " + objec.getLength() + 
					" with handle: " + objec.getIdentifier();
		}

		@Override
		public String toString() {
			return message;
		}
	}
}
