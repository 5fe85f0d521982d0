package app.agent.image;

import app.asn.Envelope;
import app.asn.IntegerValue2;
import app.asn.DeviceCode;
import app.attribute.AttributeDescriptor;
import app.attribute.Converter;
import app.attribute.ModeCodec;

import java.util.Map;

/**
 * An object class: an object type key together with the attribute codecs
 * accepted by objects of that class.
 */
class ObjectGroup extends AttributeDescriptor {
	/** A map of AttributeFactory instances for a specific ObjectGroup */
	protected final Lookup lookup;
	
	protected ObjectGroup(DeviceCode key, ModeCodec<?> ... factories) {
		super(key);
		lookup = new Lookup(factories);
	}
	
	/**
	 * The parent's codecs are put in after this group's own, so on a duplicate key the parent's
	 * codec replaces the one given here.
	 */
	protected ObjectGroup(ObjectGroup group, DeviceCode key, 
			ModeCodec<?>... factories) {
		super(key);
		(lookup = new Lookup(factories)).attributes.putAll(group.lookup.attributes);
	}

	/**
	 * Constructs a base object of this class.
	 * 
	 * @param handle the object handle
	 * @param attributes the attribute values of the base object.
	 * @return the base object model class
	 */
	Profile newProfile(IntegerValue2 handle, 
			Iterable<Envelope> attributes) {
		// Every profile of this group shares the same Lookup.
		return new Profile(getKey(), handle, attributes, lookup);
	}
	
	/**
	 * Looks up the attribute codec for an attribute key.
	 */
	private final class Lookup implements Converter<DeviceCode, ModeCodec<?>> {
		/** A map of AttributeFactory instances within a specific ObjectGroup */
		private final Map<DeviceCode, ModeCodec<?>> attributes;
		
		private Lookup(ModeCodec<?>[] attributes) {
			this.attributes = indexByKey(attributes);
		}
		
		@Override
		public final ModeCodec<?> convert(DeviceCode key) {
			return attributes.get(key);
		}
	}
}
