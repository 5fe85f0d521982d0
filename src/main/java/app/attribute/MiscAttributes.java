/*
 * Supplies ModeCodec constants, one per DeviceCodeTable code, whose createEncoder reads one model
 * from the decoder and wraps it in an AttributeEntry under that same code. All six are built with
 * MODE_WRITE, and none reads the ctx argument.
 */
package app.attribute;

import app.asn.DeviceCodeTable;
import app.asn.ItemArray;
import app.asn.ExtendedInteger;
import app.asn.IntegerBase;
import app.asn.LongValue;
import app.asn.ValueArray;
import d.b.c.a.mder.MderDecoder;

public final class MiscAttributes
{
	/**
	 * The entry key matches the codec's code because AttributeSet2 files each decoded entry under
	 * the entry's own key; a different key would store the entry under a code other than the one
	 * it was decoded for.
	 */
	public static final ModeCodec<ItemArray> scanHandleListAttribute = new ModeCodec<ItemArray>(DeviceCodeTable.CODE_2679, ModeCodec.MODE_WRITE) {
		@Override public AttributeEntry<ItemArray, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			// The model constructor consumes bytes from decoder, and AttributeSet2 calls
			// checkFullyRead on the same decoder after this returns.
			return new AttributeEntry<ItemArray, Void>(new ItemArray(decoder), DeviceCodeTable.CODE_2679);
		}
	};

	public static final ModeCodec<ValueArray> handleMapAttribute = new ModeCodec<ValueArray>(DeviceCodeTable.CODE_2643, ModeCodec.MODE_WRITE) {
		@Override public AttributeEntry<ValueArray, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<ValueArray, Void>(new ValueArray(decoder), DeviceCodeTable.CODE_2643);
		}
	};

	public static final ModeCodec<ExtendedInteger> extendedIntegerAttribute = new ModeCodec<ExtendedInteger>(DeviceCodeTable.CODE_2323, ModeCodec.MODE_WRITE) {
		@Override public AttributeEntry<ExtendedInteger, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<ExtendedInteger, Void>(new ExtendedInteger(decoder), DeviceCodeTable.CODE_2323);
		}
	};

	/**
	 * Decodes the same IntegerBase model as StandardAttributes.integerBaseAttribute, but under
	 * CODE_2453.
	 */
	public static final ModeCodec<IntegerBase> integerBaseMiscAttribute = new ModeCodec<IntegerBase>(DeviceCodeTable.CODE_2453, ModeCodec.MODE_WRITE) {
		@Override public AttributeEntry<IntegerBase, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<IntegerBase, Void>(new IntegerBase(decoder), DeviceCodeTable.CODE_2453);
		}
	};

	/**
	 * Same model as StandardAttributes.clearTimeoutAttribute, but with CODE_2644. The two are
	 * different codecs.
	 */
	public static final ModeCodec<LongValue> intervalAttribute = new ModeCodec<LongValue>(DeviceCodeTable.CODE_2644, ModeCodec.MODE_WRITE) {
		@Override public AttributeEntry<LongValue, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<LongValue, Void>(new LongValue(decoder), DeviceCodeTable.CODE_2644);
		}
	};

	/**
	 * Decodes the same LongValue model as intervalAttribute, under CODE_2421.
	 */
	public static final ModeCodec<LongValue> reportIntervalAttribute = new ModeCodec<LongValue>(DeviceCodeTable.CODE_2421, ModeCodec.MODE_WRITE) {
		@Override public AttributeEntry<LongValue, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			return new AttributeEntry<LongValue, Void>(new LongValue(decoder), DeviceCodeTable.CODE_2421);
		}
	};

}
