/*
 * Holds a time as three parts of different widths: LongValue2, IntegerBase and ByteValue3. The
 * parts can be passed in directly or decoded in that order, and encode writes them in the same
 * order.
 */
package app.asn;

/**
 * Used for representing time in hours, minutes and seconds.
 *
 */
public final class TimeValue implements d.b.c.a.mder.Encodable {
    public final LongValue2 hours;
    public final IntegerBase minutes;
    public final ByteValue3 seconds;

    public TimeValue(LongValue2 hours,
                     IntegerBase minutes,
                     ByteValue3 seconds) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * MetricDecoder hands these three values to TimeStruct.fromNtp.
     */
    public TimeValue(d.b.c.a.mder.MderDecoder decoder){
        this.hours = new LongValue2(decoder);
        this.minutes = new IntegerBase(decoder);
        this.seconds = new ByteValue3(decoder);
    }

    @Override
    public final void encode(d.b.c.a.mder.MderEncoder encoder){
        hours.encode(encoder);
        minutes.encode(encoder);
        seconds.encode(encoder);
    }
}
