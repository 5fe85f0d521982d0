package com.valravik.health.at.home;

import android.content.Context;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;
import com.valravik.intermediary.TimeStruct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A ConnectionBatch tracks the metric observations and the MDS configuration of a single connection session.
 * A MeasurementSet is a group of observations with the same time.
 */
public class ConnectionBatch {

    /**
     * The lock is static, so every ConnectionBatch shares one monitor. currentTime, setConfig and
     * all locked accessors here are serialized across all instances, not just within one batch.
     */
    static final Object lock = new Object();
    private int kind;
    private MdsIntermediary mdsIntermediary;
    private Contact config;
    private ArrayList<MeasurementSet> groups;
    private Context context;
    private int count;

    // Defines max number of observations to batch.
    private int limit;

    /**
     * Config and MDS intermediary are stored as newly constructed objects built from the
     * arguments, not as the caller's references.
     */
    ConnectionBatch(Contact config, MdsIntermediary mdsIntermediary, int kind, Context ctx) {

        // Starts at 3 observations until setLimit changes it.
        limit = 3;
        count = 0;
        groups = new ArrayList<>();
        this.kind = kind;
        setConfig(config);
        setMdsIntermediary(mdsIntermediary);
        this.context = ctx;
    }

    /**
     * Looks up the time of an observation, either its own time or the time resolved against the MDS
     */
    static TimeStruct currentTime(MetricIntermediary mIntermediary, MdsIntermediary mdsIntermediary, boolean isSubject) {

        // With isSubject true, the observation's own times are skipped and the time is always
        // resolved against the MDS. addMetrics always passes true.
        synchronized (lock) {
            if (!isSubject) {
                // Order matters: a backward or forward reference time wins over the measurement
                // time, which is used only when no base offset applies.
                if (mIntermediary.isBackward() || mIntermediary.isForward()) {
                    return mIntermediary.getReferenceTime();
                }
                if (!mIntermediary.usesBaseOffset()) {
                    return mIntermediary.getMeasurementTime();
                }
            }
            // Resolve the observation time against the MDS clock
            return mIntermediary.resolveTime(mdsIntermediary);
        }
    }

    /**
     * Stores a copy of the MDS intermediary
     */
    private void setMdsIntermediary(MdsIntermediary mInt) {
        this.mdsIntermediary = new MdsIntermediary(mInt);
    }

    /**
     * Assigns connection session patient configuration info
     */
    private void setConfig(Contact mdsPatConfig) {

        synchronized (lock) {
            this.config = new Contact(mdsPatConfig.getGivenName(), mdsPatConfig.getFamilyName(), mdsPatConfig.getMiddleName(),
                    mdsPatConfig.getCodeSystem(), mdsPatConfig.getCode(), mdsPatConfig.getType());
        }
    }

    /**
     * Given a list of observations, checks time and creates "observation sets" to organize observations
     * of the same time
     *
     * @return true if a new observation set was added
     */
    boolean addMetrics(List<MetricIntermediary> intermediaries) {

        // An empty list adds nothing and returns false. The result is true if at least one new
        // group was created during this call.
        boolean refresh = false;
        synchronized (lock) {
            for (MetricIntermediary mIntermediary : intermediaries) {
                TimeStruct currentTime = currentTime(mIntermediary, this.mdsIntermediary, true);
                // ObservationSet is assigned if its timestamp matches
                if (this.groups.size() > 0) {
                    // Only the newest group, at index 0, is compared. Observations with times 10,
                    // 20, 10 produce three groups, because the second 10 no longer matches the
                    // head.
                    MetricIntermediary mI0Struct = this.groups.get(0).getMetrics().get(0);
                    TimeStruct mI0Time = currentTime(mI0Struct, this.mdsIntermediary, true);
                    if (mI0Time.getMillis() == currentTime.getMillis()) {
                        this.groups.get(0).addMetric(mIntermediary);
                    } else {
                        List<MetricIntermediary> set = new ArrayList<MetricIntermediary>();
                        set.add(mIntermediary);
                        // New groups are inserted at index 0, so groups run newest first.
                        this.groups.add(0, new MeasurementSet(set, this.context, mdsIntermediary));
                        refresh = true;
                    }
                } else {
                    List<MetricIntermediary> set = new ArrayList<MetricIntermediary>();
                    set.add(mIntermediary);
                    this.groups.add(0, new MeasurementSet(set, this.context, this.mdsIntermediary));
                    refresh = true;
                }
            }
        }
        return refresh;
    }

    /**
     * Remove specified Observation group if it matches by index
     */
    void removeGroup(int index, boolean isSubject) {

        // The index counts only groups whose valid field is false. Valid groups are skipped
        // without advancing i, and an index past the end removes nothing.
        synchronized (lock) {
            int i = 0;
            Iterator<MeasurementSet> obsGroupIterator = groups.iterator();
            while (obsGroupIterator.hasNext()) {
                MeasurementSet g = obsGroupIterator.next();
                if (g.valid) continue;
                if (index == i) {
                    obsGroupIterator.remove();
                    return;
                }
                i++;
            }
        }
    }

    /*
        Getters and Setters
     */

    /**
     * @return Number of observations to gather in this batch
     */
    int getLimit() {
        synchronized (lock) {
            return limit;
        }
    }

    /**
     * Sets the number of observations to gather in this batch
     *
     * @param newLimit new batch limit
     */
    void setLimit(int newLimit) {

        synchronized (lock) {
            limit = newLimit;
        }
    }

    /**
     * Gets all Observations for this batch
     *
     * @return List<MetricIntermediary>
     */
    List<MetricIntermediary> getMetrics(boolean valid) {

        ArrayList<MetricIntermediary> ret = new ArrayList<MetricIntermediary>();
        synchronized (lock) {
            for (int g = 0; g < this.groups.size(); g++) {
                // Walks groups from last to first, so the result lists the oldest group first.
                // With valid true, only groups whose isValid is false contribute. With valid
                // false, all groups contribute.
                int gI = groups.size() - 1 - g;
                if (!valid || !groups.get(gI).isValid()) {
                    ret.addAll(groups.get(gI).getMetrics());
                }
            }
        }
        return ret;
    }

    /**
     * Sets the valid flag of the observation group at the given index
     */
    void setGroupVisibility(int index, boolean valid) {
        synchronized (lock) {
            // Here the index is a raw position in groups, valid ones included, unlike removeGroup.
            // An out-of-range index throws IndexOutOfBoundsException.
            groups.get(index).setValid(valid);
        }
    }

    int getCount() {
        synchronized (lock) {
            return count;
        }
    }

    void setCount(int count) {
        synchronized (lock) {
            this.count = count;
        }
    }

    MdsIntermediary getMdsIntermediary() {
        return mdsIntermediary;
    }

    ArrayList<MeasurementSet> getGroups(boolean filtered) {
        // Unfiltered, the stored list itself is returned, so changes through it change this batch.
        if (!filtered) return groups;
        ArrayList<MeasurementSet> ret = new ArrayList<>();
        synchronized (lock) {
            for (MeasurementSet g : groups) {
                // Filtered keeps only groups whose valid field is false, the same rule removeGroup
                // uses for indexing.
                if (!g.valid) ret.add(g);
            }
        }
        return ret;
    }

    public Contact getConfig() {
        return config;
    }
}
