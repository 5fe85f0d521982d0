package app.agent.image;

import app.asn.Envelope;
import app.asn.IntegerValue2;
import app.asn.ItemProvider;
import app.asn.DeviceCode;
import app.asn.ModelProvider;
import app.attribute.AttributeEntry;
import app.attribute.ModeCodec;
import d.b.c.a.mder.ArrayIterator;
import d.b.c.a.mder.Encodable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * An item provider made of a base object and its attribute entries, where
 * append-mode entries are kept in a separate map.
 */
final class ObjectSet implements ItemProvider<AttributeEntry<?, ?>> {
	private static final ModelProvider<?>[] EMPTY_ARRAY 
		= new ModelProvider<?>[0];
	/**
	 * The base object holding the attributes that are not in append mode
	 */
	private final Profile profile;
	/** All attribute entries in the order they were read */
	private final ModelProvider<?>[] entries;
	/** The append-mode attribute entries by key */
	private final TreeMap<DeviceCode, AttributeEntry<?, ?>> entryMap;
	
	private ObjectSet(Profile map, LinkedList<AttributeEntry<?, ?>> entries,
			LinkedList<AttributeEntry<?, ?>> objects,
			TreeMap<DeviceCode, AttributeEntry<?, ?>> entryMap) {
		// The base object is rebuilt to hold only the entries that are not in append mode.
		// Append-mode entries live in entryMap instead.
		profile = map.withIterator(objects.iterator());
		// Keeps every created entry in read order, whatever its mode.
		this.entries = entries.toArray(EMPTY_ARRAY);
		this.entryMap = entryMap;
	}
	
	static ObjectSet build(Profile base, Iterator<Envelope> iterator) {
		LinkedList<AttributeEntry<?, ?>> objects 
			= new LinkedList<AttributeEntry<?, ?>>();
		LinkedList<AttributeEntry<?, ?>> entries 
			= new LinkedList<AttributeEntry<?, ?>>();
		TreeMap<DeviceCode, AttributeEntry<?, ?>> entryMap 
			= new TreeMap<DeviceCode, AttributeEntry<?, ?>>();
		
		while (iterator.hasNext()) {
			Envelope attribute = iterator.next();
			// Attributes for which createAttribute returns null are dropped from every collection.
			AttributeEntry<?, ?> object = base.createAttribute(attribute);
			
			if (object != null) {
				// The codec is used without a null check, so any attribute that yields an entry
				// must also have a definition.
				ModeCodec<?> factory = base.getDefinition(attribute.header);
				
				// A later append-mode entry with the same key replaces the earlier one in the map,
				// but both stay in entries.
				if (factory.getMode() == ModeCodec.MODE_APPEND)
					entryMap.put(object.getKey(), object);
				else
					objects.add(object);
				entries.add(object);
			}
		}
		return new ObjectSet(base, entries, objects, entryMap);
	}
	
	@Override
	public final DeviceCode getLength() {
		return profile.getLength();
	}
	
	/**
	 * Returns the model of the attribute handled by a factory.
	 * 
	 * @param factory an attribute factory
	 * @return the model of the attribute mapped to that id, or null
	 */
	@Override
	public final <M extends Encodable> M findPart(ModeCodec<M> factory) {
		ModelProvider<?> object = getObject(factory.getKey());
		
		// Unchecked cast: the type of the given codec decides M.
		return object == null ? null : (M) object.getModel();
	}
	
	/**
	 * Returns an attribute, looking at the append-mode entries first and then
	 * at the base object.
	 * 
	 * @param oid a non-null attribute key
	 * @return a metric or attribute model provider
	 */
	public ModelProvider<?> getObject(DeviceCode oid) {
		// An append-mode entry hides a base-object attribute with the same key.
		ModelProvider<?> object = entryMap.get(oid);
		
		return object == null ? profile.findAttribute(oid) : object;
	}
	
	/**
	 * Provides an enumeration of the base object's entries followed by the
	 * append-mode entries.
	 */
	@Override
	public final Iterator<AttributeEntry<?, ?>> iterator() {
		return new EntryIterator();
	}
	
	/**
	 * Returns the base object.
	 * 
	 * @return the base class object
	 */
	final Profile getProfile() {
		return profile;
	}
	
	/**
	 * Returns the MDS handle.
	 * 
	 * @return the MDS handle 
	 */
	@Override
	public final IntegerValue2 getIdentifier() {
		return profile.getIdentifier();
	}
	
	final Iterator<ModelProvider<?>> objectsIterator() {
		return new ArrayIterator<ModelProvider<?>>(entries);
	}
	
	final boolean hasMappedEntries() {
		return !entryMap.isEmpty();
	}
	
	private final class EntryIterator implements 
			Iterator<AttributeEntry<?, ?>> {
		private final Iterator<? extends AttributeEntry<?, ?>> listIter 
			= profile.iterator();
		private final Iterator<? extends AttributeEntry<?, ?>> mapIter 
			= entryMap.values().iterator();
		private Iterator<? extends AttributeEntry<?, ?>> lastIter = listIter;
		
		@Override
		public final AttributeEntry<?, ?> next() {
			// Base-object entries come first, then the append-mode entries in key order.
			lastIter = listIter.hasNext() ? listIter : mapIter;
			return lastIter.next();
		}
		
		@Override
		public final boolean hasNext() {
			return listIter.hasNext() || mapIter.hasNext();
		}
		
		@Override
		public final void remove() {
			lastIter.remove();
		}
	}
}
