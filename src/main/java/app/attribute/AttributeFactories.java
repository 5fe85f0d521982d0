/*
 * Holds a set of static ModeCodec instances and conversion helpers for the values they carry. Each
 * ModeCodec is built from a DeviceCodeTable code and a mode constant, and its createEncoder builds
 * one value object from the MderDecoder and wraps it in an AttributeEntry tagged with that same
 * code. Only the BlobValue factory checks decoded content against the attribute set. A few
 * factories log through Nexus.logger, and the RtsaSamples factory also hands the attribute set to
 * its value. The static helpers turn the packed BCD date-time EightFieldGroup into a Calendar and
 * back, turn a Calendar into a TimeValue counted from a 1900 start, and split or build an
 * OctetString made of a 3-byte OUI plus a 5-byte id; the only shared state is the constant
 * epochOffsetMillis.
 */
package app.attribute;

import app.agent.image.SampleSpecs;
import app.agent.image.Nexus;
import app.asn.ReportEntry;
import app.asn.BaseChoice;
import app.asn.BaseRecord;
import app.asn.BlobValue;
import app.asn.ByteValue;
import app.asn.ByteValue3;
import app.asn.Counter;
import app.asn.DeviceCodeTable;
import app.asn.DualSequence;
import app.asn.Descriptor;
import app.asn.ElementArray;
import app.asn.EightFieldGroup;
import app.asn.EventLog;
import app.asn.ExtensionList;
import app.asn.FixedOctetField;
import app.asn.FloatReading;
import app.asn.HeaderBlock;
import app.asn.IntPair;
import app.asn.IntValue2;
import app.asn.IntegerBase;
import app.asn.IntegerValue;
import app.asn.IntegerValue2;
import app.asn.DeviceCode;
import app.asn.LongValue;
import app.asn.LongValue2;
import app.asn.MeasurementSet;
import app.asn.NamedPair;
import app.asn.OctetString;
import app.asn.OidList;
import app.asn.OidSequence;
import app.asn.PackedHeader;
import app.asn.PairS;
import app.asn.ParallelMeasurementSet;
import app.asn.ProdSpecGroup;
import app.asn.ProdSpecList;
import app.asn.QuadField;
import app.asn.RecordBlock;
import app.asn.ScaledValue;
import app.asn.SequenceOfEntries;
import app.asn.SmallValue;
import app.asn.Tag;
import app.asn.TaggedValue;
import app.asn.TimeValue;
import app.asn.TripleField;
import app.asn.TwoOctets;
import app.asn.UIntValue;
import app.asn.Uint16Value;
import app.asn.ValueSet;
import d.b.c.a.mder.MderDecoder;

import java.util.Calendar;

/**
 * Factories for attribute values and helpers for date, time and OUI conversions.
 */
public final class AttributeFactories {

  /**
   * The steps run in a fixed order: decode the BlobValue, check each eligible entry, log, and only
   * then wrap the value. A failed lookup throws before any AttributeEntry exists, so a caller gets
   * either a fully checked entry or an exception.
   */
  public static final ModeCodec<BlobValue> attributeValueMapFactory = new ModeCodec<BlobValue>(DeviceCodeTable.CODE_2645,
      ModeCodec.MODE_WRITE) {
    @Override
    public AttributeEntry<BlobValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      // The for-each loop below needs BlobValue to be Iterable over ReportEntry. An empty value
      // yields no entries and passes the check untouched.
      BlobValue attribute = new BlobValue(decoder);
      // Every listed attribute below CODE_61440 must have a definition in the attribute set.
      for (ReportEntry entry : attribute) {
        // The && short-circuits, so getDefinition is called only for identifiers strictly below
        // CODE_61440's value. An identifier equal to that value is exempt too.
        if (entry.identifier.value < DeviceCodeTable.CODE_61440.value && attributeSet.getDefinition(entry.identifier) == null) {
          // The exception carries the offending identifier and the set. The loop stops at the
          // first unknown identifier, so later entries are never examined.
          throw new AttributeSet2.UnknownAttributeException(entry.identifier, attributeSet);
        }
      }
      // This runs only after every entry has passed. The number in the message is
      // attributeSet.getLength().value.
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating Attribute Value Map for object " + attributeSet.getLength().value);
      // The raw AttributeEntry constructor means the compiler does not check the type arguments
      // here. The code passed matches the one this ModeCodec was built with.
      return new AttributeEntry(attribute, DeviceCodeTable.CODE_2645);
    }
  };

  /**
   * Each factory from here on has one shape: construct a value type from the decoder and wrap it
   * with the same DeviceCodeTable code passed to the ModeCodec constructor. If the code changes in
   * one place but not the other, the codec and the entries it creates end up under different
   * codes.
   */
  public static final ModeCodec<IntegerValue2> nuObsValueFactory = new ModeCodec<IntegerValue2>(DeviceCodeTable.CODE_2337,
      ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<IntegerValue2, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      // integerValue2Factory also builds IntegerValue2, under CODE_2631. The two factories differ
      // only in code and mode constant.
      return new AttributeEntry(new IntegerValue2(decoder), DeviceCodeTable.CODE_2337);
    }
  };

  public static final ModeCodec<Uint16Value> enumerationFactory = new ModeCodec<Uint16Value>(DeviceCodeTable.CODE_2387,
      ModeCodec.MODE_WRITE)

  {

    @Override
    public AttributeEntry<Uint16Value, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {

      // The qualified name app.asn.Uint16Value is the same class as the imported Uint16Value, so
      // the qualifier changes nothing.
      return new AttributeEntry(new app.asn.Uint16Value(decoder), DeviceCodeTable.CODE_2387);
    }
  };

  /**
   * Four factories decode LongValue, under CODE_2445, CODE_2324, CODE_2447 and CODE_2449. The
   * value type alone does not tell these attributes apart; only the code does.
   */
  public static final ModeCodec<LongValue> nuObsValueSimpleFactory = new ModeCodec<LongValue>(
      DeviceCodeTable.CODE_2445, ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<LongValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.LongValue(decoder), DeviceCodeTable.CODE_2445);
    }
  };

  /**
   * TimeValue is also built by timeValueAltFactory under CODE_2690, and by toRelativeTime near the
   * end of this class, which makes one from a Calendar.
   */
  public static final ModeCodec<TimeValue> timeFactory = new ModeCodec<TimeValue>(DeviceCodeTable.CODE_2689,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<TimeValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      // The empty braces create an anonymous subclass of AttributeEntry with no overrides.
      // Behaviour is unchanged, but getClass() returns the anonymous class, so an exact class
      // comparison against AttributeEntry would not match.
      return new AttributeEntry(new app.asn.TimeValue(decoder), DeviceCodeTable.CODE_2689) {
      };
    }
  };

  /**
   * IntegerBase is also the type of the fraction-of-a-second part that toRelativeTime builds by
   * hand.
   */
  public static final ModeCodec<IntegerBase> integerBaseFactory = new ModeCodec<IntegerBase>(DeviceCodeTable.CODE_2460,
      ModeCodec.MODE_APPEND)
  {

    @Override
    public AttributeEntry<IntegerBase, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {

      return new AttributeEntry(new IntegerBase(decoder), DeviceCodeTable.CODE_2460) {
      };
    }
  };

  /**
   * This has the same value type and shape as nuObsValueSimpleFactory; only the code and the mode
   * constant differ.
   */
  public static final ModeCodec<LongValue> longValueFactory = new ModeCodec<LongValue>(DeviceCodeTable.CODE_2324,
      ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<LongValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {

      return new AttributeEntry(new app.asn.LongValue(decoder), DeviceCodeTable.CODE_2324);
    }
  };

  /**
   * The EightFieldGroup decoded here is the packed BCD form that toCalendar reads field by field
   * and toDateTime produces.
   */
  public static final ModeCodec<EightFieldGroup> typeFactory = new ModeCodec<EightFieldGroup>(DeviceCodeTable.CODE_2439,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<EightFieldGroup, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new EightFieldGroup(decoder), DeviceCodeTable.CODE_2439) {
      };
    }
  };

  public static final ModeCodec<TaggedValue> taggedValueFactory = new ModeCodec<TaggedValue>(DeviceCodeTable.CODE_2658,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<TaggedValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.TaggedValue(decoder), DeviceCodeTable.CODE_2658) {
      };
    }

  };

  /**
   * The return type is written as AttributeEntry<SmallValue, ? extends Object>, which Java treats
   * the same as AttributeEntry<SmallValue, ?>.
   */
  public static final ModeCodec<SmallValue> smallValueFactory = new ModeCodec<SmallValue>(DeviceCodeTable.CODE_2628,
      ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<SmallValue, ? extends Object> createEncoder(AttributeSet2 attributeSet,
        MderDecoder decoder) {

      // The diamond lets the compiler infer AttributeEntry's type arguments here, unlike the raw
      // calls in most of the other factories.
      return new AttributeEntry<>(new app.asn.SmallValue(decoder), DeviceCodeTable.CODE_2628);
    }
  };

  public static final ModeCodec<FixedOctetField> fixedOctetFieldFactory = new ModeCodec<FixedOctetField>(
      DeviceCodeTable.CODE_2536, ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<FixedOctetField, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.FixedOctetField(decoder), DeviceCodeTable.CODE_2536) {
      };
    }
  };

  public static final ModeCodec<PackedHeader> packedHeaderFactory = new ModeCodec<PackedHeader>(
      DeviceCodeTable.CODE_2681, ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<PackedHeader, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {

      return new AttributeEntry<>(new app.asn.PackedHeader(decoder), DeviceCodeTable.CODE_2681);
    }
  };

  public static final ModeCodec<RecordBlock> recordBlockFactory = new ModeCodec<RecordBlock>(DeviceCodeTable.CODE_2629,
      ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<RecordBlock, ? extends Object> createEncoder(AttributeSet2 attributeSet,
        MderDecoder decoder) {
      return new AttributeEntry(new app.asn.RecordBlock(decoder), DeviceCodeTable.CODE_2629) {
      };
    }

  };

  /**
   * ByteValue is also decoded by byteValueFactory under CODE_2630; this factory's entries are
   * anonymous subclasses, while that one's are plain AttributeEntry instances.
   */
  public static final ModeCodec<ByteValue> offsetValueFactory = new ModeCodec<ByteValue>(DeviceCodeTable.CODE_2389,
      ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<ByteValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.ByteValue(decoder), DeviceCodeTable.CODE_2389) {
      };
    }

  };

  /**
   * ProdSpecList is a separate type from the ProdSpecGroup that prodSpecGroupFactory decodes under
   * CODE_2462.
   */
  public static final ModeCodec<ProdSpecList> prodSpecListFactory = new ModeCodec<ProdSpecList>(
      DeviceCodeTable.CODE_2349, ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<ProdSpecList, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new app.asn.ProdSpecList(decoder), DeviceCodeTable.CODE_2349);
    }
  };

  public static final ModeCodec<SequenceOfEntries> sequenceOfEntriesFactory = new ModeCodec<SequenceOfEntries>(
      DeviceCodeTable.CODE_2635, ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<SequenceOfEntries, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new app.asn.SequenceOfEntries(decoder), DeviceCodeTable.CODE_2635);
    }
  };

  public static final ModeCodec<LongValue> longValueAltFactory = new ModeCodec<LongValue>(DeviceCodeTable.CODE_2447,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<LongValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {

      return new AttributeEntry(new app.asn.LongValue(decoder), DeviceCodeTable.CODE_2447);
    }
  };

  public static final ModeCodec<FloatReading> floatReadingFactory = new ModeCodec<FloatReading>(
      DeviceCodeTable.CODE_2440, ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<FloatReading, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.FloatReading(decoder), DeviceCodeTable.CODE_2440) {
      };
    }
  };

  /**
   * OctetString is the value type most reused across these factories. It is also the container
   * that ouiFromBytes, bytesAfterOuiToLong and createOuiManufacturerId read and write.
   */
  public static final ModeCodec<OctetString> octetStringFactory = new ModeCodec<OctetString>(DeviceCodeTable.CODE_2436,
      ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<OctetString, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new app.asn.OctetString(decoder), DeviceCodeTable.CODE_2436);
    }
  };

  /**
   * TwoOctets is also decoded by twoOctetsFactory under CODE_2478, with a different mode constant.
   */
  public static final ModeCodec<TwoOctets> deviceNamePairFactory = new ModeCodec<TwoOctets>(
      DeviceCodeTable.CODE_2344, ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<TwoOctets, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new app.asn.TwoOctets(decoder), DeviceCodeTable.CODE_2344);
    }
  };

  /**
   * typeAttributeFactory also decodes NamedPair, under CODE_2351, and in addition writes a debug
   * log.
   */
  public static final ModeCodec<NamedPair> namedPairFactory = new ModeCodec<NamedPair>(DeviceCodeTable.CODE_2438,
      ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<NamedPair, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new app.asn.NamedPair(decoder), DeviceCodeTable.CODE_2438);
    }

  };

  public static final ModeCodec<ExtensionList> extensionListFactory = new ModeCodec<ExtensionList>(
      DeviceCodeTable.CODE_2650, ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<ExtensionList, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new app.asn.ExtensionList(decoder), DeviceCodeTable.CODE_2650);
    }

  };

  public static final ModeCodec<HeaderBlock> headerBlockFactory = new ModeCodec<HeaderBlock>(DeviceCodeTable.CODE_2693,
      ModeCodec.MODE_READ)

  {

    @Override
    public AttributeEntry<HeaderBlock, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {

      return new AttributeEntry<>(new app.asn.HeaderBlock(decoder), DeviceCodeTable.CODE_2693);
    }
  };

  /**
   * This decodes the same packed type as typeFactory under a different code, so toCalendar works
   * on values from either factory.
   */
  public static final ModeCodec<EightFieldGroup> eightFieldGroupFactory = new ModeCodec<EightFieldGroup>(
      DeviceCodeTable.CODE_2448, ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<EightFieldGroup, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.EightFieldGroup(decoder), DeviceCodeTable.CODE_2448) {
      };
    }
  };

  public static final ModeCodec<FixedOctetField> fixedOctetFieldAltFactory = new ModeCodec<FixedOctetField>(
      DeviceCodeTable.CODE_2537, ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<FixedOctetField, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.FixedOctetField(decoder), DeviceCodeTable.CODE_2537) {
      };
    }
  };

  public static final ModeCodec<OctetString> octetStringAltFactory = new ModeCodec<OctetString>(DeviceCodeTable.CODE_2343,
      ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<OctetString, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.OctetString(decoder), DeviceCodeTable.CODE_2343) {
      };
    }
  };

  /**
   * Tag is produced here under CODE_2649, by tagAltFactory under CODE_2378 and by
   * simpleNuObsValueFactory under CODE_2646.
   */
  public static final ModeCodec<Tag> tagFactory = new ModeCodec<Tag>(DeviceCodeTable.CODE_2649, ModeCodec.MODE_WRITE) {
    @Override
    public AttributeEntry<Tag, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.Tag(decoder), DeviceCodeTable.CODE_2649) {
      };
    }
  };

  public static final ModeCodec<UIntValue> uIntValueFactory = new ModeCodec<UIntValue>(DeviceCodeTable.CODE_2375,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<UIntValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.UIntValue(decoder), DeviceCodeTable.CODE_2375) {
      };
    }
  };

  /**
   * The same DeviceCode constructor is used under several codes below. Except where a diamond is
   * used, each factory wraps the value in an anonymous AttributeEntry subclass.
   */
  public static final ModeCodec<DeviceCode> lengthValueFactory = new ModeCodec<DeviceCode>(
      DeviceCodeTable.CODE_2347, ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<DeviceCode, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.DeviceCode(decoder), DeviceCodeTable.CODE_2347) {
      };
    }
  };

  public static final ModeCodec<OidList> oidListFactory = new ModeCodec<OidList>(DeviceCodeTable.CODE_2678,
      ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<OidList, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.OidList(decoder), DeviceCodeTable.CODE_2678) {
      };
    }

  };

  /**
   * This shares value type, mode constant and shape with lengthValueFactory; only the
   * DeviceCodeTable code differs.
   */
  public static final ModeCodec<DeviceCode> lengthValueAltFactory = new ModeCodec<DeviceCode>(
      DeviceCodeTable.CODE_2655, ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<DeviceCode, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.DeviceCode(decoder), DeviceCodeTable.CODE_2655) {
      };
    }
  };

  /**
   * Uses the diamond and no anonymous subclass, so the entry's runtime class is AttributeEntry
   * itself.
   */
  public static final ModeCodec<ByteValue> byteValueFactory = new ModeCodec<ByteValue>(DeviceCodeTable.CODE_2630,
      ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<ByteValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new app.asn.ByteValue(decoder), DeviceCodeTable.CODE_2630);
    }
  };

  public static final ModeCodec<IntPair> intPairFactory = new ModeCodec<IntPair>(DeviceCodeTable.CODE_2675,
      ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<IntPair, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new app.asn.IntPair(decoder), DeviceCodeTable.CODE_2675);
    }
  };

  public static final ModeCodec<IntegerValue2> integerValue2Factory = new ModeCodec<IntegerValue2>(DeviceCodeTable.CODE_2631,
      ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<IntegerValue2, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.IntegerValue2(decoder), DeviceCodeTable.CODE_2631) {
      };
    }
  };

  public static final ModeCodec<ValueSet> valueSetFactory = new ModeCodec<ValueSet>(DeviceCodeTable.CODE_2657,
      ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<ValueSet, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new app.asn.ValueSet(decoder), DeviceCodeTable.CODE_2657);
    }
  };

  /**
   * The log line is written before the NamedPair is constructed, so it appears even when decoding
   * then throws.
   */
  public static final ModeCodec<NamedPair> typeAttributeFactory = new ModeCodec<NamedPair>(DeviceCodeTable.CODE_2351,
      ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<NamedPair, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      // The number in the message comes from attributeSet.getLength().value, the same source the
      // BlobValue factory logs.
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating TYPE attribute for object " + attributeSet.getLength().value);
      return new AttributeEntry(new app.asn.NamedPair(decoder), DeviceCodeTable.CODE_2351);
    }
  };

  public static final ModeCodec<DeviceCode> lengthValueSecondFactory = new ModeCodec<DeviceCode>(
      DeviceCodeTable.CODE_2454, ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<DeviceCode, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.DeviceCode(decoder), DeviceCodeTable.CODE_2454) {
      };
    }
  };

  public static final ModeCodec<OctetString> octetStringSecondFactory = new ModeCodec<OctetString>(
      DeviceCodeTable.CODE_2457, ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<OctetString, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.OctetString(decoder), DeviceCodeTable.CODE_2457) {
      };
    }
  };

  public static final ModeCodec<TimeValue> timeValueAltFactory = new ModeCodec<TimeValue>(DeviceCodeTable.CODE_2690,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<TimeValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.TimeValue(decoder), DeviceCodeTable.CODE_2690) {
      };
    }
  };

  public static final ModeCodec<OctetString> octetStringThirdFactory = new ModeCodec<OctetString>(
      DeviceCodeTable.CODE_2680, ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<OctetString, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new app.asn.OctetString(decoder), DeviceCodeTable.CODE_2680);
    }
  };

  public static final ModeCodec<Tag> tagAltFactory = new ModeCodec<Tag>(DeviceCodeTable.CODE_2378, ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<Tag, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new app.asn.Tag(decoder), DeviceCodeTable.CODE_2378);
    }
  };

  /**
   * The fixed message is logged before construction and carries no attribute-set data. A decoding
   * failure still leaves the log line behind.
   */
  public static final ModeCodec<BaseChoice> basicNuObsValueFactory = new ModeCodec<BaseChoice>(DeviceCodeTable.CODE_2636,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<BaseChoice, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating BasicNuObsValue");
      return new AttributeEntry(new app.asn.BaseChoice(decoder), DeviceCodeTable.CODE_2636) {
      };
    }
  };

  public static final ModeCodec<OidSequence> oidSequenceFactory = new ModeCodec<OidSequence>(DeviceCodeTable.CODE_2677,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<OidSequence, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.OidSequence(decoder), DeviceCodeTable.CODE_2677) {
      };
    }

  };

  public static final ModeCodec<ElementArray> elementArrayFactory = new ModeCodec<ElementArray>(
      DeviceCodeTable.CODE_2379, ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<ElementArray, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.ElementArray(decoder), DeviceCodeTable.CODE_2379) {
      };
    }
  };

  public static final ModeCodec<ScaledValue> scaledValueFactory = new ModeCodec<ScaledValue>(DeviceCodeTable.CODE_2676,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<ScaledValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.ScaledValue(decoder), DeviceCodeTable.CODE_2676) {
      };
    }
  };

  public static final ModeCodec<Descriptor> descriptorFactory = new ModeCodec<Descriptor>(DeviceCodeTable.CODE_2384,
      ModeCodec.MODE_APPEND) {
    @Override
    public AttributeEntry<Descriptor, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.Descriptor(decoder), DeviceCodeTable.CODE_2384) {
      };
    }
  };

  public static final ModeCodec<LongValue> longValueThirdFactory = new ModeCodec<LongValue>(DeviceCodeTable.CODE_2449,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<LongValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.LongValue(decoder), DeviceCodeTable.CODE_2449) {
      };
    }
  };

  /**
   * Decodes a Tag under CODE_2646 and, like basicNuObsValueFactory, logs a fixed message before
   * decoding.
   */
  public static final ModeCodec<Tag> simpleNuObsValueFactory = new ModeCodec<Tag>(
      DeviceCodeTable.CODE_2646, ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<Tag, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating SimpleNuObsValue");
      return new AttributeEntry(new app.asn.Tag(decoder), DeviceCodeTable.CODE_2646) {
      };
    }
  };

  public static final ModeCodec<IntValue2> intValue2Factory = new ModeCodec<IntValue2>(DeviceCodeTable.CODE_2310,
      ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<IntValue2, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.IntValue2(decoder), DeviceCodeTable.CODE_2310) {
      };
    }
  };

  public static final ModeCodec<DualSequence> dualSequenceFactory = new ModeCodec<DualSequence>(DeviceCodeTable.CODE_2356,
      ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<DualSequence, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.DualSequence(decoder), DeviceCodeTable.CODE_2356) {
      };
    }
  };

  /**
   * TwoOctets here uses a raw anonymous subclass; deviceNamePairFactory decodes the same type with
   * the diamond.
   */
  public static final ModeCodec<TwoOctets> twoOctetsFactory = new ModeCodec<TwoOctets>(DeviceCodeTable.CODE_2478,
      ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<TwoOctets, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.TwoOctets(decoder), DeviceCodeTable.CODE_2478) {
      };
    }
  };

  public static final ModeCodec<PairS> pairSFactory = new ModeCodec<PairS>(DeviceCodeTable.CODE_2700, ModeCodec.MODE_APPEND) {
    @Override
    public AttributeEntry<PairS, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.PairS(decoder), DeviceCodeTable.CODE_2700) {
      };
    }
  };

  public static final ModeCodec<OctetString> octetStringFourthFactory = new ModeCodec<OctetString>(
      DeviceCodeTable.CODE_2696, ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<OctetString, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new app.asn.OctetString(decoder), DeviceCodeTable.CODE_2696) {
      };
    }
  };

  /**
   * This shares CODE_2632 with simpleSaObservationValueFactory but decodes SampleSpecs.RtsaSamples
   * instead of an OctetString. It is the only factory here whose value constructor receives the
   * attribute set as well as the decoder.
   */
  public static final ModeCodec<SampleSpecs.RtsaSamples> simpleSaObservedValueFactory = new ModeCodec<SampleSpecs.RtsaSamples>(
      DeviceCodeTable.CODE_2632, ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<SampleSpecs.RtsaSamples, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating SimpleSaObservedValue");
      // attributeSet is passed first and the decoder second.
      return new AttributeEntry(new SampleSpecs.RtsaSamples(attributeSet, decoder),
          DeviceCodeTable.CODE_2632) {
      };
    }

  };

  /**
   * This is built on the same code as simpleSaObservedValueFactory and keeps the decoded bytes as
   * an OctetString.
   */
  public static final ModeCodec<OctetString> simpleSaObservationValueFactory = new ModeCodec<OctetString>(
      DeviceCodeTable.CODE_2632, ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<OctetString, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating SimpleSaObservationValue in RTSAAttributes");
      return new AttributeEntry<>(new app.asn.OctetString(decoder), DeviceCodeTable.CODE_2632);
    }

  };

  /**
   * Decodes a ParallelMeasurementSet and logs a fixed message before decoding. Like the three
   * factories after it, it uses a mode constant of MODE_READ and the diamond.
   */
  public static final ModeCodec<ParallelMeasurementSet> scaleAndRangeI8Factory = new ModeCodec<ParallelMeasurementSet>(
      DeviceCodeTable.CODE_2417, ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<ParallelMeasurementSet, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating ScaleAndRangeSpecificationI8");
      return new AttributeEntry<>(new ParallelMeasurementSet(decoder), DeviceCodeTable.CODE_2417);
    }

  };

  public static final ModeCodec<QuadField> scaleAndRangeI16Factory = new ModeCodec<QuadField>(DeviceCodeTable.CODE_2415,
      ModeCodec.MODE_READ) {
    @Override
    public AttributeEntry<QuadField, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating ScaleAndRangeSpecificationI16");
      return new AttributeEntry<>(new QuadField(decoder), DeviceCodeTable.CODE_2415);
    }
  };

  /**
   * Unlike the neighbouring factories for CODE_2417, CODE_2415 and CODE_2413, this one writes no
   * debug log.
   */
  public static final ModeCodec<MeasurementSet> measurementSetFactory = new ModeCodec<MeasurementSet>(DeviceCodeTable.CODE_2416,
      ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<MeasurementSet, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry<>(new MeasurementSet(decoder), DeviceCodeTable.CODE_2416);
    }
  };

  public static final ModeCodec<TripleField> saSpecificationFactory = new ModeCodec<TripleField>(DeviceCodeTable.CODE_2413,
      ModeCodec.MODE_READ) {
    @Override
    public AttributeEntry<TripleField, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating SaSpecification in RTSAAttributes");
      return new AttributeEntry<>(new TripleField(decoder), DeviceCodeTable.CODE_2413);
    }
  };

  /**
   * The return type is spelled with ? extends Object, which means the same as a plain wildcard.
   */
  public static final ModeCodec<ProdSpecGroup> prodSpecGroupFactory = new ModeCodec<ProdSpecGroup>(DeviceCodeTable.CODE_2462,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<ProdSpecGroup, ? extends Object> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new ProdSpecGroup(decoder), DeviceCodeTable.CODE_2462) {
      };
    }

  };

  public static final ModeCodec<IntegerValue> integerValueFactory = new ModeCodec<IntegerValue>(DeviceCodeTable.CODE_2662,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<IntegerValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new IntegerValue(decoder), DeviceCodeTable.CODE_2662) {
      };
    }

  };

  /**
   * IntegerValue is decoded under CODE_2662, CODE_2705 and CODE_2707. This factory and
   * integerValueThirdFactory share a mode constant, while integerValueFactory uses a different
   * one.
   */
  public static final ModeCodec<IntegerValue> integerValueAltFactory = new ModeCodec<IntegerValue>(DeviceCodeTable.CODE_2705,
      ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<IntegerValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new IntegerValue(decoder), DeviceCodeTable.CODE_2705) {
      };
    }

  };

  /**
   * Counter appears under CODE_2706, CODE_2704 and CODE_2661. Only counterThirdFactory uses a
   * different mode constant.
   */
  public static final ModeCodec<Counter> counterFactory = new ModeCodec<Counter>(DeviceCodeTable.CODE_2706,
      ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<Counter, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new Counter(decoder), DeviceCodeTable.CODE_2706) {
      };
    }

  };

  public static final ModeCodec<Counter> counterAltFactory = new ModeCodec<Counter>(DeviceCodeTable.CODE_2704,
      ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<Counter, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new Counter(decoder), DeviceCodeTable.CODE_2704) {
      };
    }

  };

  public static final ModeCodec<IntegerValue> integerValueThirdFactory = new ModeCodec<IntegerValue>(DeviceCodeTable.CODE_2707,
      ModeCodec.MODE_READ) {

    @Override
    public AttributeEntry<IntegerValue, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new IntegerValue(decoder), DeviceCodeTable.CODE_2707) {
      };
    }

  };

  /**
   * DeviceCode appears under five codes here; this one is in write mode.
   */
  public static final ModeCodec<DeviceCode> lengthValueThirdFactory = new ModeCodec<DeviceCode>(
      DeviceCodeTable.CODE_2656, ModeCodec.MODE_WRITE) {

    @Override
    public AttributeEntry<DeviceCode, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      // This is the only DeviceCode factory that uses the diamond; the others create anonymous
      // AttributeEntry subclasses.
      return new AttributeEntry<>(new DeviceCode(decoder), DeviceCodeTable.CODE_2656);
    }

  };

  public static final ModeCodec<Counter> counterThirdFactory = new ModeCodec<Counter>(DeviceCodeTable.CODE_2661,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<Counter, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new Counter(decoder), DeviceCodeTable.CODE_2661) {
      };
    }

  };

  public static final ModeCodec<DeviceCode> lengthValueFourthFactory = new ModeCodec<DeviceCode>(
      DeviceCodeTable.CODE_2633, ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<DeviceCode, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new DeviceCode(decoder), DeviceCodeTable.CODE_2633) {
      };
    }

  };

  /**
   * CODE_2634 is not used by any other OctetString factory in this class.
   */
  public static final ModeCodec<OctetString> octetStringFifthFactory = new ModeCodec<OctetString>(DeviceCodeTable.CODE_2634,
      ModeCodec.MODE_APPEND) {

    @Override
    public AttributeEntry<OctetString, ?> createEncoder(AttributeSet2 attributeSet, MderDecoder decoder) {
      return new AttributeEntry(new OctetString(decoder), DeviceCodeTable.CODE_2634) {
      };
    }

  };

  /**
   * Rebuilds a Calendar from eight BCD fields, in order: century, year within century, month, day,
   * hour, minute, second and hundredths. Each field goes through fromBcd.
   */
  public static Calendar toCalendar(final EightFieldGroup packedCalendar) {
    // getInstance starts from the current time in the default zone and locale. Every field set
    // below overwrites part of that time, and the packed form carries no zone, so the instant is
    // read in the default zone.
    Calendar calendar = Calendar.getInstance();
    // Year = century*100 + year within century. For example, fields 0x12 and 0x34 give 12*100 + 34
    // = 1234.
    calendar.set(Calendar.YEAR, fromBcd(packedCalendar.firstField.value) * 100 + fromBcd(packedCalendar.secondField.value));
    // Calendar months are zero-based, so a month field of 0x12 (12) is stored as 11. There is no
    // range check: a month of 0x00 gives -1, which a lenient Calendar rolls back into the previous
    // year.
    calendar.set(Calendar.MONTH, fromBcd(packedCalendar.thirdField.value) - 1);
    calendar.set(Calendar.DAY_OF_MONTH, fromBcd(packedCalendar.fourthField.value));
    calendar.set(Calendar.HOUR_OF_DAY, fromBcd(packedCalendar.fifthField.value));
    calendar.set(Calendar.MINUTE, fromBcd(packedCalendar.sixthField.value));
    calendar.set(Calendar.SECOND, fromBcd(packedCalendar.seventhField.value));
    // The last field holds hundredths of a second, so 0x45 becomes 45*10 = 450 ms.
    calendar.set(Calendar.MILLISECOND, fromBcd(packedCalendar.eighthField.value) * 10);
    return calendar;
  }

  /**
   * Reads two BCD digits from the low byte, with the high nibble as tens and the low nibble as
   * ones: 0x59 gives 5*10 + 9 = 59. Bits above the low byte are masked off. Nibbles above 9 are
   * not rejected: 0x1A gives 1*10 + 10 = 20.
   */
  private static int fromBcd(final int bcd) {
    int ten = (bcd >> 4) & 0x0f;
    int one = bcd & 0x0f;
    return ten * 10 + one;
  }

  /**
   * Treats every byte from index 3 onward as one big-endian unsigned number, skipping the three
   * OUI bytes. An input of exactly three bytes gives 0, and trailing bytes 0x01 0x02 give 258.
   * With more than eight trailing bytes, the earliest ones shift out of the 64-bit result.
   */
  public static long bytesAfterOuiToLong(OctetString octets) {
    if (octets.bytes.length < 3) throw new IllegalArgumentException();
    long result = 0;
    for (int i = 3; i < octets.bytes.length; i++) {
      // The & 0xFF stops sign extension, so a byte of 0xFF adds 255 rather than -1.
      result = (result << 8) + (octets.bytes[i] & 0xFF);
    }
    return result;
  }

  /**
   * Packs bytes 0 to 2 big-endian into the low 24 bits: 0x01 0x02 0x03 gives 0x010203 = 66051.
   * Bytes after index 2 are ignored. Each byte is masked, so the result is never negative.
   */
  public static int ouiFromBytes(OctetString octets) {
    // Fewer than three bytes throw IllegalArgumentException with no message, the same guard
    // bytesAfterOuiToLong uses.
    if (octets.bytes.length < 3) throw new IllegalArgumentException();
    return ((octets.bytes[0] & 0xFF) << 16) + ((octets.bytes[1] & 0xFF) << 8) + (octets.bytes[2] & 0xFF);
  }

  /**
   * Works as the inverse of toCalendar, encoding each Calendar field as two BCD digits through
   * toBcd. Fields are read in the Calendar's own time zone. Milliseconds are cut to hundredths, so
   * 987 ms becomes 0x98 and comes back from toCalendar as 980 ms.
   */
  public static EightFieldGroup toDateTime(Calendar calendar) {
    // Dividing and taking the remainder by 100 gives century and year within century: 1234 becomes
    // 12 and 34, encoded as 0x12 and 0x34. A year above 9999 gives a century above 99, which does
    // not fit in two BCD digits.
    int iso8859Year = calendar.get(Calendar.YEAR);
    // The +1 turns the zero-based Calendar month back into the one-based value that toCalendar
    // expects.
    return new EightFieldGroup(toBcd(iso8859Year / 100), toBcd(iso8859Year % 100), toBcd(
        calendar.get(Calendar.MONTH) + 1), toBcd(calendar.get(Calendar.DAY_OF_MONTH)),
        toBcd(calendar.get(Calendar.HOUR_OF_DAY)), toBcd(calendar.get(Calendar.MINUTE)),
        toBcd(calendar.get(Calendar.SECOND)), toBcd(calendar.get(Calendar.MILLISECOND) / 10));
  }

  /**
   * Builds a TimeValue from three parts: whole seconds counted from the 1900 start, a fraction of
   * a second in 1/65536 units, and the zone's standard offset in minutes. For an instant before
   * 1970, epochMillis % 1000 is negative, so the fraction comes out negative as well.
   */
  public static TimeValue toRelativeTime(Calendar calendar) {
    long epochMillis = calendar.getTimeInMillis();
    // The offset is added before dividing, so Unix time 0 becomes 2208988800 seconds. Division
    // truncates toward zero, dropping the sub-second part, which the fraction carries instead.
    LongValue2 seconds = new LongValue2((epochMillis + epochOffsetMillis) / 1000L);
    // Only the part of the millis below one second is used, in units of 1/65536 s, so 500 ms
    // gives 32768.
    IntegerBase fraction = new IntegerBase((int) (epochMillis % 1000) * 65536 / 1000);
    // getRawOffset excludes daylight saving, so a zone at UTC+5:30 gives 19800000 / 60000 = 330
    // minutes in every season. Zones west of UTC give negative values.
    ByteValue3 deviationFromUtcInMinutes = new ByteValue3(calendar.getTimeZone().getRawOffset() / (60 * 1000));
    return new TimeValue(seconds, fraction, deviationFromUtcInMinutes);
  }

  /**
   * Puts tens in the high nibble and ones in the low nibble: 45 gives 4*16 + 5 = 69 = 0x45. Only 0
   * to 99 fits in two digits; 123 gives 12*16 + 3 = 195, whose high nibble is not a decimal digit.
   */
  private static BaseRecord toBcd(int i) {
    return new BaseRecord(i / 10 * 16 + i % 10);
  }

  /**
   * Assigned once in the static block below. toRelativeTime adds it to Unix-epoch milliseconds so
   * that seconds count from the 1900 start instead of from 1970.
   */
  private final static long epochOffsetMillis;

  static {
    Calendar androidEpochStart = Calendar.getInstance();
    androidEpochStart.set(1900, Calendar.JANUARY, 1, 0, 0);

    Calendar unixEpochStart = Calendar.getInstance();
    unixEpochStart.set(1970, Calendar.JANUARY, 1, 0, 0);

    // Milliseconds from 1900-01-01 to 1970-01-01
    epochOffsetMillis = 2208988800000L;
  }

  /**
   * Works as the inverse of ouiFromBytes and bytesAfterOuiToLong. It writes an 8-byte OctetString
   * of three OUI bytes followed by five id bytes, both big-endian, so reading it back with those
   * two methods returns the same numbers.
   */
  public static OctetString createOuiManufacturerId(int oui, long manufacturerId) {
    // The OUI must fit in 24 bits and the id in 40 bits. A negative value has high bits set and is
    // rejected too, as is an oui of 0x1000000.
    if ((oui & ~0xffffff) != 0 || (manufacturerId & ~0xffffffffffL) != 0) {
      throw new IllegalArgumentException("The oui or manufacturer id is invalid");
    }

    // Each cast to byte keeps the low eight bits of its shift. For example, oui 0x010203 with id
    // 0x0405060708 gives bytes 01 02 03 04 05 06 07 08.
    byte[] bytes = new byte[]{(byte) (oui >> 16), (byte) (oui >> 8), (byte) oui, (byte) (manufacturerId >> 32),
        (byte) (manufacturerId >> 24),
        (byte) (manufacturerId >> 16),
        (byte) (manufacturerId >> 8),
        (byte) manufacturerId};
    return new OctetString(bytes);
  }
}
