package app.agent.image;

import app.asn.Component;
import app.asn.ComponentSet;
import app.asn.DeviceCodeTable;
import app.asn.Envelope;
import app.asn.DeviceCode;
import app.asn.OctetString;
import app.asn.Record;
import app.asn.RecordList;
import app.asn.SmallValue;
import app.attribute.AttributeMap;
import app.attribute.Converter;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Object map built from a configuration report: an MDS object followed by
 * one base object for each reported object.
 */
final class ConfigReport extends AttributeMap<Profile> {
	/** Constructs the base object of one reported object */
	private static final Converter<Record, Profile> reportFactory 
		= new Converter<Record, Profile>() {
		@Override
		public final Profile convert(Record report) {
			// report.length holds the object's handle and is passed as the handle to newProfile. A
			// zero handle is refused.
			if (report.length.value == 0)
				throw new PmStoreException("A ConfigReport cannot include an MDS");
			ObjectGroup classType = registry.get(report.identifier);
			
			if (classType == null) {
				// Unknown types below CODE_61440 are rejected. Unknown types at or above it become
				// a plain PmStoreObjectBase.
				if (report.identifier.compareTo(DeviceCodeTable.CODE_61440) < 0)
					throw new PmStoreException("Unknown object OID type "
						+ report.identifier);
				return new PmStoreObjectBase(report.identifier, report.length);
			} else {
				Profile model = classType.newProfile(report.length,
					defaultEncoding);
				
				// Only the base object is kept, so any append-mode entries of a reported object
				// are discarded here.
				return ObjectSet.build(model, report.body.iterator()).getProfile();
			}
		}
	};
	/** Mapping of OID_Type to an object model class */
	private static final Map<DeviceCode, ObjectGroup> registry 
		= new TreeMap<DeviceCode, ObjectGroup>();
	/**
	 * Every newProfile call here starts from this one shared empty Component.
	 */
	private static final Component defaultEncoding = new Component();
	
	static {
		// The registry is keyed by type key, so a later registration with the same key replaces an
		// earlier one.
		register(Profile.extendedGroup);
		register(Profile.summaryGroup);
		register(SampleSpecs.rtsaType);
		register(PmStoreObject.defaultFactory);
		register(ScanStateFactory.typeA);
		register(ScanStateFactory.typeB);
	}
	
	ConfigReport(OctetString reportId, SmallValue reportNo, 
			RecordList events) {
		super(buildRoot(reportId, reportNo), events, reportFactory);
		
		// The map should hold the MDS plus one object per record, for example 4 for 3 records. A
		// smaller size means two records shared a handle.
		if (size() != events.length() + 1)
			throw new PmStoreException("Duplicate object handle");
		
		int baseEntries = 0;
		
		Iterator<Profile> iterator = iterator();
		
		while (iterator.hasNext())
			if (iterator.next().getLength().compareTo(DeviceCodeTable.CODE_61440) < 0)
				++baseEntries;
		// The MDS is counted too, so a count of 1 means no reported object has a key below
		// CODE_61440.
		if (baseEntries == 1)
			throw new PmStoreException("Empty configuration");
	}
	 
	static void register(ObjectGroup type) {
		registry.put(type.getKey(), type);
	}

	/**
	 * Constructs the MDS object for this report.
	 * 
	 * @param reportId first MDS attribute value
	 * @param reportNo second MDS attribute value
	 * @return the MDS object model
	 */
	private static final Profile buildRoot(OctetString reportId, 
			SmallValue reportNo) {
		return Profile.baseGroup.newProfile(ComponentSet.MDS_HANDLE, 
			new Component(new Envelope(DeviceCodeTable.CODE_2436, reportId),
				new Envelope(DeviceCodeTable.CODE_2628, reportNo)));
	}
}
