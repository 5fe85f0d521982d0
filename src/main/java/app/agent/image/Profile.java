package app.agent.image;

import static app.attribute.AttributeFactories.*;

import app.asn.BlobValue;
import app.asn.ByteValue2;
import app.asn.DeviceCodeTable;
import app.asn.EightFieldGroup;
import app.asn.Envelope;
import app.asn.EventLog.LogCategory;
import app.asn.EventLog.LogLevel;
import app.asn.IntegerValue2;
import app.asn.DeviceCode;
import app.asn.PairStruct;
import app.asn.ReportEntry;
import app.asn.TaggedChoice;
import app.attribute.AttributeEntry;
import app.attribute.AttributeSet2;
import app.attribute.Converter;
import app.attribute.ModeCodec;
import d.b.c.a.mder.MderDecoder;

import java.util.Iterator;

/**
 * Base object: maps attribute keys to attribute values, using the attribute
 * codecs of its object class.
 */
class Profile extends AttributeSet2 {
	/**
	 * Codec that accepts a Date-And-Time attribute on a metric and stores it
	 * as an Absolute-Time-Stamp, for agents that send the wrong one.
	 */
	private static final ModeCodec<EightFieldGroup> dateTimeType
		= new ModeCodec<EightFieldGroup>(DeviceCodeTable.CODE_2439, ModeCodec.MODE_APPEND) {
		@Override
		public AttributeEntry<EightFieldGroup, ?> createEncoder(
				AttributeSet2 values, MderDecoder reader) {
			Nexus.logger.log(LogLevel.Warn,
				LogCategory.Process20601,
				"Replacing a metric Date-And-Time with an Absolute-Time-Stamp, this is a broken agent!!");
			// The value is stored under CODE_2448 although the codec is registered for CODE_2439.
			// Append mode puts it in the ObjectSet's map, not the base object.
			return new AttributeEntry(new EightFieldGroup(reader), DeviceCodeTable.CODE_2448) {};						
		}
	};
	static final ObjectGroup baseGroup, standardGroup, extendedGroup, summaryGroup;
	
	static {
		// The base list is kept so that standardGroup can reuse its entries 0 and 5.
		ModeCodec<?>[] factories = null;
		ObjectGroup group = new ObjectGroup(DeviceCodeTable.CODE_37, factories = new ModeCodec<?>[] {
			nuObsValueFactory, namedPairFactory, timeFactory, 
			headerBlockFactory, deviceNamePairFactory, attributeValueMapFactory,
			octetStringFactory, smallValueFactory, prodSpecListFactory, recordBlockFactory, 
			longValueAltFactory, fixedOctetFieldFactory, taggedValueFactory, offsetValueFactory, 
			typeFactory, integerBaseFactory, floatReadingFactory, 
			sequenceOfEntriesFactory, extensionListFactory, longValueFactory
		});
		
		baseGroup = group;
		// Of the base codecs, only factories[0] and factories[5] are shared with this group.
		standardGroup = group = new ObjectGroup(DeviceCodeTable.CODE_4, new ModeCodec<?>[] { 
			factories[0], typeAttributeFactory, 
			valueSetFactory, uIntValueFactory, intPairFactory,
			byteValueFactory, counterFactory,	lengthValueFactory, oidListFactory, lengthValueAltFactory, 
			factories[5], integerValue2Factory, octetStringAltFactory, octetStringSecondFactory, 
			eightFieldGroupFactory, longValueThirdFactory, fixedOctetFieldAltFactory, tagFactory, 
			lengthValueSecondFactory, timeValueAltFactory, scaledValueFactory, oidSequenceFactory,
			descriptorFactory, elementArrayFactory, tagAltFactory, lengthValueFourthFactory, 
			counterThirdFactory, integerValueFactory,
			dateTimeType, octetStringFifthFactory, prodSpecGroupFactory, 
			lengthValueThirdFactory, counterAltFactory, integerValueAltFactory, integerValueThirdFactory,
			simpleNuObsValueFactory, octetStringThirdFactory, 
			basicNuObsValueFactory, packedHeaderFactory,
			intValue2Factory, dualSequenceFactory, twoOctetsFactory, pairSFactory, octetStringFourthFactory });

		// The extended and summary groups add no codecs of their own; they inherit every codec of
		// standardGroup.
		extendedGroup = new ObjectGroup(group, DeviceCodeTable.CODE_6);
		summaryGroup = new ObjectGroup(group, DeviceCodeTable.CODE_5);
	}
	
	Profile(DeviceCode key, IntegerValue2 identifier, 
			Iterable<Envelope> values, 
			Converter<DeviceCode, ModeCodec<?>> factory) {
		super(key, identifier, values, factory);
	}
	
	protected Profile(Profile base, Iterator<AttributeEntry<?, ?>> values) {
		super(base, values);
	}
	
	protected final ObjectSet buildEntries(BlobValue entries, 
			MderDecoder context) {
		return ObjectSet.build(this, new ReportIterator(entries, context));
	}
	
	/**
	 * Builds an object set from the attribute list held by the given pair.
	 * 
	 * @return a metric container
	 */
	protected final ObjectSet buildFromList(PairStruct pair) {
		return ObjectSet.build(this, pair.second.iterator());
	}
	
	protected final ObjectSet buildFor(ByteValue2 identifier) {
		// The object's attribute value map gives the entry order and lengths. The identifier's
		// bytes are read in that order.
		return buildEntries(findPart(attributeValueMapFactory),
			new MderDecoder(identifier.bytes));
	}

	/** Returns a new observation transaction */
	ObservationTransaction newRecord(EventSink sink, TaggedChoice tag, int sendCount) {
		// The fourth argument is always null here.
		return new ObservationTransaction(sink, tag, sendCount, null);
	}
	
	/**
	 * Constructs a copy of this object holding the given attribute entries.
	 * 
	 * @param objects an iterator of objects
	 * @return a new base object
	 */
	Profile withIterator(Iterator<AttributeEntry<?, ?>> objects) {
		return new Profile(this, objects);
	}
	
	/**
	 * Creates a copy of this object holding those of the given attributes
	 * that it knows and that are not in append mode.
	 * 
	 * @param types the attribute values to take over
	 * @return a filtered view of this object
	 */
	final Profile filtered(final Iterable<Envelope> types) {
		return withIterator(new Iterator<AttributeEntry<?, ?>>() {
			final Iterator<Envelope> envelopeIter = types.iterator();
			Envelope current = null;
			
			@Override
			public AttributeEntry<?, ?> next() {
				// Builds from the envelope that the last hasNext() stopped on, so every next()
				// must be preceded by exactly one hasNext().
				return createAttribute(current);
			}
			
			@Override
			public boolean hasNext() {
				// Each call moves past envelopes with no definition or in append mode, and
				// consumes the one it stops on.
				while (envelopeIter.hasNext()) {
					current = envelopeIter.next();
					ModeCodec<?> attrType = getDefinition(current.header);
					
					if (attrType != null
						&& attrType.getMode() != ModeCodec.MODE_APPEND)
						return true;
				}
				current = null;
				return false;
			}
			
			@Override
			public void remove() {
				// Removal is ignored
			}
		});
	}
	
	/**
	 * Turns the entries of a BlobValue into envelopes whose values are read
	 * from the decoder.
	 */
	private static final class ReportIterator implements Iterator<Envelope> {
		private final Iterator<ReportEntry> reportIter;
		private final MderDecoder context;
		
		ReportIterator(BlobValue data, MderDecoder context) {
			reportIter = data.iterator();
			this.context = context;
		}
		
		@Override
		public final Envelope next() {
			ReportEntry configEntry = reportIter.next();
			
			// Each entry takes its length in bytes from the shared decoder, so entries must be
			// read once and in order.
			return new Envelope(configEntry.identifier, 
				context.readBytes(configEntry.length.value));
		}
		
		@Override
		public final boolean hasNext() {
			return reportIter.hasNext();
		}
		
		@Override
		public final void remove() {
			// Removal is ignored
		}
	}
}
