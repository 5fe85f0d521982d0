package app.agent.image;

import app.asn.AttributeIterable;
import app.asn.ComponentSet;
import app.asn.IntegerValue2;
import app.asn.ItemProvider;
import app.asn.ModelProvider;
import app.asn.Uint32Value;
import app.attribute.AttributeMap;

import java.util.Iterator;

/**
 * A configuration made of its objects and an MDS, where the MDS stands in
 * for the object with the same handle.
 */
final class ConfigView implements AttributeIterable {
	/** The objects of the configuration together with the MDS's base object */
	private final AttributeMap<? extends Profile> objects;
	/**
	 * Maximum size for a configuration, or AttributeIterable.UNSPECIFIED
	 */
	private final Uint32Value policy;
	/** The MDS of this configuration */
	private final ObjectSet nexus;
	
	ConfigView(AttributeMap<? extends Profile> objects, Uint32Value maxSize, 
			ObjectSet nexus) {
		// A new map is built so that the MDS's base object is included beside the given objects.
		this.objects = new AttributeMap<Profile>(objects, nexus.getProfile());
		// A null maxSize becomes UNSPECIFIED, so getSize never returns null.
		policy = maxSize == null ? AttributeIterable.UNSPECIFIED : maxSize;
		this.nexus = nexus;
	}
	
	public final ComponentSet<ItemProvider<?>> asIterable() {
		return new ViewIterable();
	}
	
	/**
	 * Returns the maximum size for a configuration, or
	 * AttributeIterable.UNSPECIFIED when none was given.
	 * 
	 * @return configuration size
	 */
	@Override
	public final Uint32Value getSize() {
		return policy;
	}
	
	AttributeMap<? extends Profile> getObjects() {
		return objects;
	}
	
	/**
	 * Returns the attribute entries of the MDS in the order they were read.
	 * 
	 * @return an iterator over the MDS's attribute entries
	 */
	@Override
	public final Iterator<ModelProvider<?>> iterator() {
		// Yields every entry, append-mode ones included, in read order.
		return nexus.objectsIterator();
	}
	
	/**
	 * Returns the MDS of this configuration.
	 * 
	 * @return the MDS for this configuration
	 */
	@Override
	public final ItemProvider<?> getValue() {
		return nexus;
	}
	
	/**
	 * Returns whether the MDS holds any append-mode attributes.
	 * 
	 * @return whether append-mode attributes are present
	 */
	final boolean hasEntries() {
		return nexus.hasMappedEntries();
	}
	
	/**
	 * An enumeration of all the objects within the configuration, giving the
	 * MDS in place of the object with the same handle.
	 */
	private final class ViewIterator implements Iterator<ItemProvider<?>> {
		/** The base list of all objects within the configuration */
		Iterator<? extends Profile> sourceIterator = objects.iterator();
		
		@Override
		public final ItemProvider<?> next() {
			ItemProvider<?> item = sourceIterator.next();
			
			// Matching is by handle value rather than identity. The object holding the MDS handle
			// is replaced by the MDS itself.
			return item.getIdentifier().value == nexus.getIdentifier().value ? nexus
				: item;
		}
		
		@Override
		public final boolean hasNext() {
			return sourceIterator.hasNext();
		}
		
		@Override
		public final void remove() {
			// The view is read-only.
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Looks up objects by handle, answering the MDS's handle with the MDS.
	 */
	private final class ViewIterable implements 
			ComponentSet<ItemProvider<?>> {

		@Override
		public final ItemProvider<?> get(IntegerValue2 handle) {
			// The MDS handle is checked before the map, so the MDS takes precedence over the
			// stored base object with that handle.
			if (handle.value == nexus.getIdentifier().value)
				return nexus;
			return objects.get(handle);
		}
		
		@Override
		public final Iterator<ItemProvider<?>> iterator() {
			return new ViewIterator();
		}
	}
}
