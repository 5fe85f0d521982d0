/*
 * Supplies ModeCodec constants for a set of DeviceCodeTable codes. Each createEncoder logs a Debug
 * line in the Process20601 category through Nexus.logger, then decodes one model from the decoder
 * and wraps it in an AttributeEntry under the codec's own code. simpleSaObservationAttribute uses
 * MODE_APPEND, and the other five use MODE_READ.
 */
package app.attribute;

import app.agent.image.Nexus;
import app.asn.DeviceCodeTable;
import app.asn.EventLog;
import app.asn.MeasurementSet;
import app.asn.OctetString;
import app.asn.ParallelMeasurementSet;
import app.asn.QuadField;
import app.asn.TripleField;
import app.asn.LongValue;
import d.b.c.a.mder.MderDecoder;

public final class RtsaAttributes
{
	public static final ModeCodec<OctetString> simpleSaObservationAttribute = new ModeCodec<OctetString>(DeviceCodeTable.CODE_2632, ModeCodec.MODE_APPEND) {
		// ctx is not used, so the entry depends only on the bytes in decoder.
		@Override public AttributeEntry<OctetString, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			// The log call runs before decoding, so the line appears even when the model
			// constructor then fails on the body.
			Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating SimpleSaObservationValue in RTSAAttributes");
			return new AttributeEntry<OctetString, Void>(new OctetString(decoder), DeviceCodeTable.CODE_2632);
		}
	};

	public static final ModeCodec<ParallelMeasurementSet> scaleAndRangeI8Attribute = new ModeCodec<ParallelMeasurementSet>(DeviceCodeTable.CODE_2417, ModeCodec.MODE_READ) {
		@Override public AttributeEntry<ParallelMeasurementSet, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			// Each log text is fixed per codec and says nothing of the decoded value, so repeated
			// decodes log identical lines.
			Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating ScaleAndRangeSpecificationI8 in RTSAAttributes");
			return new AttributeEntry<ParallelMeasurementSet, Void>(new ParallelMeasurementSet(decoder), DeviceCodeTable.CODE_2417);
		}
	};

	/**
	 * Each scale-and-range codec decodes a different model type, so findPart must be given the
	 * matching codec for its cast to yield the right type.
	 */
	public static final ModeCodec<QuadField> scaleAndRangeI16Attribute = new ModeCodec<QuadField>(DeviceCodeTable.CODE_2415, ModeCodec.MODE_READ) {
		@Override public AttributeEntry<QuadField, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating ScaleAndRangeSpecificationI16 in RTSAAttributes");
			return new AttributeEntry<QuadField, Void>(new QuadField(decoder), DeviceCodeTable.CODE_2415);
		}
	};

	public static final ModeCodec<MeasurementSet> scaleAndRangeI32Attribute = new ModeCodec<MeasurementSet>(DeviceCodeTable.CODE_2416, ModeCodec.MODE_READ) {
		@Override public AttributeEntry<MeasurementSet, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating ScaleAndRangeSpecificationI32 in RTSAAttributes");
			return new AttributeEntry<MeasurementSet, Void>(new MeasurementSet(decoder), DeviceCodeTable.CODE_2416);
		}
	};

	public static final ModeCodec<TripleField> saSpecificationAttribute = new ModeCodec<TripleField>(DeviceCodeTable.CODE_2413, ModeCodec.MODE_READ) {
		@Override public AttributeEntry<TripleField, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating SaSpecification in RTSAAttributes");
			return new AttributeEntry<TripleField, Void>(new TripleField(decoder), DeviceCodeTable.CODE_2413);
		}
	};

	/**
	 * Decodes the same LongValue model as the interval codecs in MiscAttributes and the timeout
	 * codecs in StandardAttributes, here under CODE_2445 in read mode.
	 */
	public static final ModeCodec<LongValue> samplePeriodAttribute = new ModeCodec<LongValue>(DeviceCodeTable.CODE_2445, ModeCodec.MODE_READ) {
		@Override public AttributeEntry<LongValue, ?> createEncoder(final AttributeSet2 ctx, final MderDecoder decoder) {
			Nexus.logger.log(EventLog.LogLevel.Debug, EventLog.LogCategory.Process20601, "Creating SamplePeriod in RTSAAttributes");
			return new AttributeEntry<LongValue, Void>(new LongValue(decoder), DeviceCodeTable.CODE_2445);
		}
	};

}
