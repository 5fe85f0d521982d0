/*
 * Declares the attribute codecs for sample-array specifications, groups them into one object
 * group, and decodes a real-time sample array into scaled double values. RtsaSamples keeps the raw
 * length-prefixed bytes for re-encoding and, at construction, looks up the SA specification and
 * the scale range matching its bit depth in the attribute set it is given. The raw samples are
 * then read big-endian, optionally masked to their valid bits, range-checked and mapped linearly
 * onto the value range. If a needed attribute is missing or the bit depth is not 8, 16 or 32,
 * every value becomes NaN instead.
 */
package app.agent.image;

import app.asn.DeviceCodeTable;
import app.asn.EventLog.LogCategory;
import app.asn.EventLog.LogLevel;
import app.asn.LongValue;
import app.asn.MeasurementSet;
import app.asn.PairOfFields;
import app.asn.ParallelMeasurementSet;
import app.asn.QuadField;
import app.asn.TripleField;
import app.attribute.AttributeEntry;
import app.attribute.AttributeFactories;
import app.attribute.AttributeSet2;
import app.attribute.ModeCodec;
import d.b.c.a.mder.Encodable;
import d.b.c.a.mder.MderDecoder;
import d.b.c.a.mder.MderEncoder;
import d.b.c.a.mder.Sequence;

import java.util.Iterator;

public final class SampleSpecs {
  /**
   * Object group holding the codecs below; package-private and filled in the static block.
   */
  static final ObjectGroup rtsaType;
  public static final ModeCodec<ParallelMeasurementSet> scaleRangeI8Type;
  public static final ModeCodec<QuadField>  scaleRangeI16Type;
  public static final ModeCodec<MeasurementSet> scaleRangeI32Type;
  public static final ModeCodec<LongValue> samplePeriodType;
  public static final ModeCodec<TripleField> saSpecType;

  /**
   * Only rawBytes is written back by encode; values holds the decoded doubles that the iterator
   * and length expose.
   */
  public static class RtsaSamples implements Encodable, Sequence<Double> {
    private final byte[] rawBytes;
    private double minValue;
    private double maxValue;
    private long minRaw;
    private long maxRaw;
    private int bitOffset;
    private double[] values;

    public RtsaSamples(AttributeSet2 attributeSet, MderDecoder decoder) {
      try {
        // Read before any lookup so that encode and the NaN path, which sizes its array from these
        // bytes, always have them.
        rawBytes = decoder.readLengthPrefixed();
        TripleField spec = attributeSet.findPart(SampleSpecs.saSpecType);
        if (spec == null) {
          fillNaN();
          return;
        }

        // The bit depth selects which of the three scale-range attributes must be present; for
        // example, 16 selects the I16 range.
        int bitDepth = spec.second.first.value;
        if (bitDepth == 8) {
          ParallelMeasurementSet range = attributeSet.findPart(SampleSpecs.scaleRangeI8Type);
          if (range == null) {
            fillNaN();
            return;
          }

          // For the 8-bit range, the header pair gives the value bounds and the timestamp pair
          // gives the raw bounds.
          this.minValue = range.primaryHeader.asDouble();
          this.maxValue = range.secondaryHeader.asDouble();
          this.minRaw = range.primaryTimestamp.asLong();
          this.maxRaw = range.secondaryTimestamp.asLong();
          this.bitOffset =
              (range.secondaryHeader.asLong() < 0)
                  ? -range.secondaryHeader.asLong()
                  : 0;
        } else if (bitDepth == 16) {
          QuadField range = attributeSet.findPart(SampleSpecs.scaleRangeI16Type);
          if (range == null) {
            fillNaN();
            return;
          }

          this.minValue = range.first.asDouble();
          this.maxValue = range.second.asDouble();
          this.minRaw = range.third.asLong();
          this.maxRaw = range.fourth.asLong();
          this.bitOffset =
              (range.second.asLong() < 0)
                  ? -range.second.asLong()
                  : 0;
        } else if (bitDepth == 32) {
          MeasurementSet range = attributeSet.findPart(SampleSpecs.scaleRangeI32Type);
          if (range == null) {
            fillNaN();
            return;
          }

          this.minValue = range.primaryHeader.asDouble();
          this.maxValue = range.secondaryHeader.asDouble();
          this.minRaw = range.primaryTimestamp.asLong();
          this.maxRaw = range.secondaryTimestamp.asLong();
          this.bitOffset =
              (range.secondaryHeader.asLong() < 0)
                  ? -range.secondaryHeader.asLong()
                  : 0;
        } else {
          fillNaN();
          return;
        }
        this.values = computeSamples(rawBytes,
            spec,
            minValue,
            maxValue,
            minRaw,
            maxRaw);
      } catch (RuntimeException ex) {
        // Any failure, including a PmStoreException thrown by computeSamples, is rewrapped with
        // the cause's message and the original stack trace.
        RuntimeException e = new PmStoreException("failed to decode RT-SA: " + ex);
        e.setStackTrace(ex.getStackTrace());
        throw e;
      }
    }

    private void fillNaN() {
      Nexus.logger.log(
          LogLevel.Error,
          LogCategory.Process20601,
          "Observational RTSA attribute received during configuration OR "
              + "mandatory attributes are missing. Values of data are being set to NaN (Not a Number!)");

      this.minValue = 0.0;
      this.maxValue = 0.0;
      this.minRaw = 0;
      this.maxRaw = 0;
      this.bitOffset = 0;
      // One NaN per raw byte rather than per sample, with all range fields reset to zero above.
      this.values = new double[this.rawBytes.length];

      for (int i = 0; i < this.rawBytes.length; i++) {
        values[i] = Double.NaN;
      }
    }

    private static double[] computeSamples(byte[] blob,
        TripleField spec, 
        double minValue,
        double maxValue,
        long minRaw,
        long maxRaw) {
      Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "Computing the Sample Array values");

      // linear mapping from the raw range onto the value range
      double factor = (maxValue - minValue) / (maxRaw - minRaw);
      // offset makes maxRaw land exactly on maxValue; for example, values 0 to 100 over raw 0 to
      // 200 give factor 0.5 and offset 0, so raw 50 becomes 25.
      double offset = maxValue - (factor * maxRaw);

      // spec.second carries the sample size in bits (first) and the number of valid bits (second);
      // spec.first is the sample count.
      PairOfFields saSpec = spec.second;
      int validBits = saSpec.second.value;
      int sampleSize = saSpec.first.value;
      if (sampleSize != 8 && sampleSize != 16 && sampleSize != 32) {
        throw new PmStoreException("invalid Sa-Specification sample size");
      }
      // Bits to bytes: 8, 16 and 32 give 1, 2 and 4.
      int sampleBytes = sampleSize >> 3;
      int sampleCount = spec.first.value;
      // The product is computed as a long so a huge count cannot overflow past the check; for
      // example, 10 samples of 16 bits need 20 bytes, and extra trailing bytes are allowed.
      if (sampleCount < 0 || (long) sampleCount * sampleBytes > blob.length) {
        throw new PmStoreException("invalid Sa-Specification array size");
      }
      double[] result = new double[sampleCount];
      // 255 means every bit of the sample is used, otherwise only the low validBits are kept
      if (validBits == 255) {
        return decodeUnsigned(
                blob,
                sampleBytes,
                minRaw,
                maxRaw,
                result,
                factor,
                offset);
      } else {
        // The mask keeps the low validBits bits; for example, 12 valid bits give mask 0xFFF.
        return decodeMasked(
                blob,
                sampleBytes,
                (int) ((1L << validBits) - 1),
                minRaw,
                maxRaw,
                result,
                factor,
                offset);
      }
    }

    /**
     * Assembles each sample from sampleBytes consecutive bytes, most significant first, treating
     * each byte as unsigned; samples outside minRaw to maxRaw become NaN and the others are
     * scaled. Example: bytes 0x01 0x2C form 300.
     */
    private static double[] decodeUnsigned(
        byte[] blob,
        int sampleBytes,
        long minRaw,
        long maxRaw,
        double[] result, 
        double factor,
        double offset
    ) {
      int pos = 0;
      for (int i = 0; i < result.length; i++) {
        int limit = pos + sampleBytes;
        long sample = 0L;
        while (pos < limit) {
          sample = (sample << 8) | (blob[pos] & 0xFF);
          pos++;
        }
        if (sample < minRaw || sample > maxRaw) {
          result[i] = Double.NaN;
        } else {
          result[i] = sample * factor + offset;
        }
      }
      return result;
    }

    /**
     * Same big-endian assembly as decodeUnsigned, but only the low mask bits are kept, so bits
     * above validBits never reach the range check or the scaling.
     */
    private static double[] decodeMasked(
        byte[] blob,
        int sampleBytes,
        int mask,
        long minRaw,
        long maxRaw,
        double[] result,
        double factor,
        double offset
    ) {
      int pos = 0;
      for (int i = 0; i < result.length; i++) {
        int limit = pos + sampleBytes;
        long sample = 0L;
        while (pos < limit) {
          sample = (sample << 8) | (blob[pos] & 0xFF);
          pos++;
        }
        sample = sample & mask;
        if (sample < minRaw || sample > maxRaw) {
          result[i] = Double.NaN;
        } else {
          result[i] = sample * factor + offset;
        }
      }
      return result;
    }

    /**
     * Writes back the original bytes, not the decoded values, so the bytes are unchanged even when
     * decoding produced NaN.
     */
    public void encode(MderEncoder encoder) {
      encoder.writeLengthPrefixed(this.rawBytes);
    }

    public Iterator<Double> iterator() {
      return new Iterator<Double>() {
        int index = 0;

        public Double next() {
          return RtsaSamples.this.values[this.index++];
        }

        public boolean hasNext() {
          return this.index < RtsaSamples.this.values.length;
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    /**
     * Number of decoded values, which on the NaN path equals the raw byte count.
     */
    public int length() {
      return this.values.length;
    }
  }

  static {
    // Each codec is tied to one DeviceCodeTable code in read mode; its createEncoder decodes the
    // value from the stream and tags the entry with the same code.
    scaleRangeI8Type = new ModeCodec<ParallelMeasurementSet>(DeviceCodeTable.CODE_2417, ModeCodec.MODE_READ) {
      public AttributeEntry<ParallelMeasurementSet, ?> createEncoder(AttributeSet2 attributes, MderDecoder decoder) {
        Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "Creating ScaleAndRangeSpecificationI8");
        return new AttributeEntry(new ParallelMeasurementSet(decoder), DeviceCodeTable.CODE_2417);
      }
    };
    scaleRangeI16Type = new ModeCodec<QuadField>(DeviceCodeTable.CODE_2415, ModeCodec.MODE_READ) {
      public AttributeEntry<QuadField, ?> createEncoder(AttributeSet2 attributes, MderDecoder decoder) {
        Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "Creating ScaleAndRangeSpecificationI16");
        return new AttributeEntry(new QuadField(decoder), DeviceCodeTable.CODE_2415);
      }
    };
    scaleRangeI32Type = new ModeCodec<MeasurementSet>(DeviceCodeTable.CODE_2416, ModeCodec.MODE_READ) {
      public AttributeEntry<MeasurementSet, ?> createEncoder(AttributeSet2 attributes, MderDecoder decoder) {
        return new AttributeEntry(new MeasurementSet(decoder), DeviceCodeTable.CODE_2416);
      }
    };
    samplePeriodType = new ModeCodec<LongValue>(DeviceCodeTable.CODE_2445, ModeCodec.MODE_READ) {
      public AttributeEntry<LongValue, ?> createEncoder(AttributeSet2 attributes, MderDecoder decoder) {
        Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "Creating SamplePeriod");
        return new AttributeEntry(new LongValue(decoder), DeviceCodeTable.CODE_2445);
      }
    };
    saSpecType = new ModeCodec<TripleField>(DeviceCodeTable.CODE_2413, ModeCodec.MODE_READ) {
      public AttributeEntry<TripleField, ?> createEncoder(AttributeSet2 attributes, MderDecoder decoder) {
        Nexus.logger.log(LogLevel.Debug, LogCategory.Process20601, "Creating SaSpecification");
        return new AttributeEntry(new TripleField(decoder), DeviceCodeTable.CODE_2413);
      }
    };
    // Built last because the array reads the codec fields above, which would still be null if this
    // ran first.
    rtsaType = new ObjectGroup(Profile.standardGroup, DeviceCodeTable.CODE_9, new ModeCodec[] {samplePeriodType,
        AttributeFactories.simpleSaObservedValueFactory, scaleRangeI8Type, scaleRangeI16Type, scaleRangeI32Type, saSpecType});
  }
}
