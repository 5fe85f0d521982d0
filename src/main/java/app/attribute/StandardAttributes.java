/*
 * Supplies eighteen ModeCodec constants, each tied to one DeviceCodeTable code and a mode. Each
 * createEncoder reads one model from decoder and wraps it in an AttributeEntry under the same
 * code, ignoring ctx. Several codecs share a model type under different codes or modes, so it is
 * the code, not the model, that tells entries apart in an AttributeSet2.
 */
package app.attribute;

import app.asn.DeviceCodeTable;
import app.asn.EightFieldGroup;
import app.asn.EntryArray;
import app.asn.ExtendedIntegerValue;
import app.asn.IntegerBase;
import app.asn.IntegerValue2;
import app.asn.LongValue;
import app.asn.LongValue2;
import app.asn.OctetString;
import app.asn.SmallValue;
import app.asn.Uint16Value;
import app.asn.AttributeListValue;
import app.asn.TimeValue;
import app.asn.Uint32Value;
import d.b.c.a.mder.MderDecoder;

public final class StandardAttributes
{
	/**
	 * Read mode; the second type argument IntegerValue2 is not used by any field of
	 * AttributeEntry, so it does not affect the stored entry.
	 */
	public static final ModeCodec<SmallValue> storeCapabilitiesAttribute = new ModeCodec<SmallValue>(
		DeviceCodeTable.CODE_2637, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<SmallValue, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<SmallValue, IntegerValue2>(
				new SmallValue(decoder),
				DeviceCodeTable.CODE_2637
			);
		}
	};

	/**
	 * The entry names LongValue2 as its second type argument while holding a Uint16Value model;
	 * only the first argument governs what getModel returns.
	 */
	public static final ModeCodec<Uint16Value> secondaryRecordAttribute = new ModeCodec<Uint16Value>(
		DeviceCodeTable.CODE_2371, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<Uint16Value, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<Uint16Value, LongValue2>(
				new Uint16Value(decoder),
				DeviceCodeTable.CODE_2371
			);
		}
	};

	/**
	 * One of three LongValue2 codecs: this one reads under CODE_2369, longValue2SecondAttribute
	 * writes under CODE_2372, and longValue2AltAttribute writes under CODE_2427.
	 */
	public static final ModeCodec<LongValue2> longValue2Attribute = new ModeCodec<LongValue2>(
		DeviceCodeTable.CODE_2369, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<LongValue2, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<LongValue2, LongValue2>(
				new LongValue2(decoder),
				DeviceCodeTable.CODE_2369
			);
		}
	};

	/**
	 * Writes under CODE_2372; its decode is identical to longValue2Attribute, so only the code and
	 * the mode differ.
	 */
	public static final ModeCodec<LongValue2> longValue2SecondAttribute = new ModeCodec<LongValue2>(
		DeviceCodeTable.CODE_2372, ModeCodec.MODE_WRITE
	) {
		@Override
		public AttributeEntry<LongValue2, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<LongValue2, LongValue2>(
				new LongValue2(decoder),
				DeviceCodeTable.CODE_2372
			);
		}
	};


	/**
	 * Paired with octetStringAltAttribute: both read OctetString, under CODE_2647 and CODE_2648
	 * respectively, so each is looked up separately.
	 */
	public static final ModeCodec<OctetString> octetStringAttribute = new ModeCodec<OctetString>(
		DeviceCodeTable.CODE_2647, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<OctetString, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<OctetString, Void>(
				new OctetString(decoder),
				DeviceCodeTable.CODE_2647
			);
		}
	};

	/**
	 * Write mode; MiscAttributes.integerBaseMiscAttribute decodes the same IntegerBase model under
	 * CODE_2453.
	 */
	public static final ModeCodec<IntegerBase> integerBaseAttribute = new ModeCodec<IntegerBase>(
		DeviceCodeTable.CODE_2385, ModeCodec.MODE_WRITE
	) {
		@Override
		public AttributeEntry<IntegerBase, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<IntegerBase, Void>(
				new IntegerBase(decoder),
				DeviceCodeTable.CODE_2385
			);
		}
	};

	/**
	 * LongValue is also decoded by codecs in MiscAttributes and RtsaAttributes, so a LongValue
	 * model alone does not show which attribute it came from.
	 */
	public static final ModeCodec<LongValue> clearTimeoutAttribute = new ModeCodec<LongValue>(
		DeviceCodeTable.CODE_2659, ModeCodec.MODE_WRITE
	) {
		@Override
		public AttributeEntry<LongValue, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<LongValue, Void>(
				new LongValue(decoder),
				DeviceCodeTable.CODE_2659
			);
		}
	};

	/**
	 * Reads an ExtendedIntegerValue, a different model from the ExtendedInteger that
	 * MiscAttributes.extendedIntegerAttribute decodes.
	 */
	public static final ModeCodec<ExtendedIntegerValue> instanceNumberAttribute = new ModeCodec<ExtendedIntegerValue>(
		DeviceCodeTable.CODE_2338, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<ExtendedIntegerValue, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<ExtendedIntegerValue, Void>(
				new ExtendedIntegerValue(decoder),
				DeviceCodeTable.CODE_2338
			);
		}
	};

	/**
	 * Reads under CODE_2638, and the decoded AttributeListValue is kept as one model rather than
	 * split into separate entries.
	 */
	public static final ModeCodec<AttributeListValue> segmentEntryMapAttribute = new ModeCodec<AttributeListValue>(
		DeviceCodeTable.CODE_2638, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<AttributeListValue, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<AttributeListValue, Void>(
				new AttributeListValue(decoder),
				DeviceCodeTable.CODE_2638
			);
		}
	};

	public static final ModeCodec<Uint32Value> uint32Attribute = new ModeCodec<Uint32Value>(
		DeviceCodeTable.CODE_2639, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<Uint32Value, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<Uint32Value, Void>(
				new Uint32Value(decoder),
				DeviceCodeTable.CODE_2639
			);
		}
	};

	public static final ModeCodec<OctetString> octetStringAltAttribute = new ModeCodec<OctetString>(
		DeviceCodeTable.CODE_2648, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<OctetString, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<OctetString, Void>(
				new OctetString(decoder),
				DeviceCodeTable.CODE_2648
			);
		}
	};

	/**
	 * Read under CODE_2450 here and written under CODE_2442 by eightFieldGroupAltAttribute, with
	 * the same EightFieldGroup decode.
	 */
	public static final ModeCodec<EightFieldGroup> eightFieldGroupAttribute = new ModeCodec<EightFieldGroup>(
		DeviceCodeTable.CODE_2450, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<EightFieldGroup, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<EightFieldGroup, Void>(
				new EightFieldGroup(decoder),
				DeviceCodeTable.CODE_2450
			);
		}
	};

	public static final ModeCodec<EightFieldGroup> eightFieldGroupAltAttribute = new ModeCodec<EightFieldGroup>(
		DeviceCodeTable.CODE_2442, ModeCodec.MODE_WRITE
	) {
		@Override
		public AttributeEntry<EightFieldGroup, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<EightFieldGroup, Void>(
				new EightFieldGroup(decoder),
				DeviceCodeTable.CODE_2442
			);
		}
	};

	/**
	 * timeValueAttribute and timeValueAltAttribute both read TimeValue, under CODE_2691 and
	 * CODE_2692, so one set can hold both at once.
	 */
	public static final ModeCodec<TimeValue> timeValueAttribute = new ModeCodec<TimeValue>(
		DeviceCodeTable.CODE_2691, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<TimeValue, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<TimeValue, Void>(
				new TimeValue(decoder),
				DeviceCodeTable.CODE_2691
			);
		}
	};

	public static final ModeCodec<TimeValue> timeValueAltAttribute = new ModeCodec<TimeValue>(
		DeviceCodeTable.CODE_2692, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<TimeValue, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<TimeValue, Void>(
				new TimeValue(decoder),
				DeviceCodeTable.CODE_2692
			);
		}
	};

	/**
	 * Write mode under CODE_2427; unlike the other two LongValue2 codecs, its entry's second type
	 * argument is Void.
	 */
	public static final ModeCodec<LongValue2> longValue2AltAttribute = new ModeCodec<LongValue2>(
		DeviceCodeTable.CODE_2427, ModeCodec.MODE_WRITE
	) {
		@Override
		public AttributeEntry<LongValue2, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<LongValue2, Void>(
				new LongValue2(decoder),
				DeviceCodeTable.CODE_2427
			);
		}
	};

	/**
	 * The entry key is fixed to CODE_2640 whatever envelope header it came from, while
	 * AttributeSet2 picks this codec by that header.
	 */
	public static final ModeCodec<EntryArray> entryArrayAttribute = new ModeCodec<EntryArray>(
		DeviceCodeTable.CODE_2640, ModeCodec.MODE_READ
	) {
		@Override
		public AttributeEntry<EntryArray, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<EntryArray, Void>(
				new EntryArray(decoder),
				DeviceCodeTable.CODE_2640
			);
		}
	};

	/**
	 * Same model as clearTimeoutAttribute, but in read mode and under a different code.
	 */
	public static final ModeCodec<LongValue> transferTimeoutAttribute = new ModeCodec<LongValue>(
		DeviceCodeTable.CODE_2660, ModeCodec.MODE_READ
	) {
		// Any exception the LongValue constructor throws passes through
		// AttributeSet2.createAttribute uncaught.
		@Override
		public AttributeEntry<LongValue, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<LongValue, Void>(
				new LongValue(decoder),
				DeviceCodeTable.CODE_2660
			);
		}
	};
}
