/*
 * Holds the state of a personal health device: its information, payload, clock capabilities, times
 * and a type code. Each setter returns the builder so calls can be chained.
 */
package com.valravik.manager;

import com.valravik.intermediary.TimeStruct;

import java.util.ArrayList;
import java.util.List;

public final class PhdStateBuilder {
    private PhdInformation information = null;
    private byte[] payload = null;
    private long timestamp = 0L;
    private long interval = 0L;
    private boolean absolute = false;
    private boolean valid = false;
    /**
     * addClock skips null but keeps duplicates. getClocks returns this same list, so changes a
     * caller makes to it change the builder.
     */
    private final ArrayList<ClockCapability> clocks = new ArrayList<>();

    private TimeStruct relativeTime = null;
    private TimeStruct absoluteTime = null;
    private boolean knowsDst = false;

    /**
     * Starts at a fixed default until setTypeCode replaces it.
     */
    private long typeCode = 532224L;
    private long relativeOffset = 0L;
    private boolean offsetSet = false;


    /**
     * Capabilities include clockMode and the 'knowing' of DST.
     */
    public enum ClockCapability {
        ABS_CLOCK,
        BO_CLOCK,
        RELATIVE_TIME_CLOCK,
        SET_TIME,
        UTC_BASED,
        KNOWS_DST;

        private ClockCapability() {
        }
    }

    /**
     * Adding the same capability twice stores it twice.
     */
    public PhdStateBuilder addClock(ClockCapability clock) {
        if (clock != null) {
            clocks.add(clock);
        }
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public TimeStruct getAbsoluteTime() {
        return absoluteTime;
    }

    public PhdInformation getInformation() {
        return information;
    }

    public TimeStruct getRelativeTime() {
        return relativeTime;
    }

    public byte[] getPayload() {
        return payload;
    }

    public List<ClockCapability> getClocks() {
        return clocks;
    }

    public long getTypeCode() {
        return typeCode;
    }

    public long getRelativeOffset() {
        return relativeOffset;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isOffsetSet() {
        return offsetSet;
    }

    public boolean isKnowsDst() {
        return knowsDst;
    }

    // Mutators
    public PhdStateBuilder setAbsoluteTime(TimeStruct absoluteTime) {
        this.absoluteTime = absoluteTime;
        return this;
    }

    public PhdStateBuilder setInformation(PhdInformation information) {
        this.information = information;
        return this;
    }

    public PhdStateBuilder setRelativeTime(TimeStruct relativeTime) {
        this.relativeTime = relativeTime;
        return this;
    }

    public PhdStateBuilder setKnowsDst(boolean knowsDst) {
        this.knowsDst = knowsDst;
        return this;
    }

    public PhdStateBuilder setPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    public PhdStateBuilder setTypeCode(long typeCode) {
        this.typeCode = typeCode;
        return this;
    }

    /**
     * Sets the relative offset; values that are not positive are ignored.
     */
    public PhdStateBuilder setRelativeOffset(long interval) {
        if (interval > 0L) {
            offsetSet = true;
            relativeOffset = interval;
        }
        return this;
    }
};
