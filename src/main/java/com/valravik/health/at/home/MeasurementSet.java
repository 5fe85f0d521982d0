/*
 * Holds one group of metrics from a device together with a validity flag, and writes an audit log
 * line for each metric it logs. The constructor logs the metrics in order and clears valid at the
 * first unsuppressed metric with numeric, compound or RTSA data whose code, or any compound
 * subtype code, formats to something other than "unknown code ". addMetric logs and appends later
 * metrics under a stricter rule.
 */
package com.valravik.health.at.home;

import android.content.Context;

import com.valravik.intermediary.CompoundEntry;
import com.valravik.intermediary.EnumEntry;
import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricFormatter;
import com.valravik.intermediary.MetricIntermediary;

import java.util.List;

public class MeasurementSet {

    private final Context context;
    private final MdsIntermediary source;
    private final int id;
    /**
     * Number of metrics logged by this set so far; it forms the second part of the audit label.
     */
    private int messageCount = 0;
    private List<MetricIntermediary> metrics;

    boolean valid;
    /**
     * Shared by all instances; each construction takes the next value as its id, starting at 0.
     */
    private static int idCounter = 0;

    /**
     * The loop stops at the first metric that clears valid, so the constructor does not log the
     * metrics after it in the list.
     */
    MeasurementSet(List<MetricIntermediary> metrics, Context context, MdsIntermediary source) {
        id = idCounter++;
        this.metrics = metrics;
        valid = true;
        this.context = context;
        this.source = source;
        for (MetricIntermediary item : metrics) {
            logReceived(item);
            // the flag is cleared as soon as a metric with a known code is found
            if (!item.hasNumericEntry() && !item.hasCompoundEntries() && !item.hasRtsaEntry())
                continue;
            // Suppressed metrics are still logged but never affect the flag.
            if (item.isSuppressed())
                continue;
            if (!item.hasCompoundEntries()) {
                String text = MetricFormatter.format(item.getCode32());
                if (!text.equals("unknown code ")) {
                    valid = false;
                    break;
                }
            } else {
                for (CompoundEntry entry : item.getCompoundEntries()) {
                    String text = MetricFormatter.format(entry.getSubtypeCode());
                    if (!text.equals("unknown code ")) {
                        valid = false;
                        return;
                    }
                }
            }
        }
    }


    /**
     * Builds one audit line from "MSMT", the id, a dot and messageCount, the vendor name and the
     * formatted code, then the value part; the third metric logged by set 4 is labelled "MSMT
     * 4.2". Numeric, compound and enum entries are checked in that order, and only the first one
     * present is written.
     */
    private void logReceived(MetricIntermediary item) {
        StringBuilder sb = new StringBuilder();
        sb.append("MSMT ").append(id).append(".").append(messageCount);
        sb.append(" received from: ").append(source.getVendorName()).append(". ");
        sb.append(MetricFormatter.format(item.getCode32()));

        if (item.hasNumericEntry()) {
            sb.append(" ").append(item.getNumericEntry().getValue().toDecimalString());
            if (item.getNumericEntry().hasOffset()) {
                sb.append(MetricFormatter.format(item.getNumericEntry().getOffset()));
            }
        } else if (item.hasCompoundEntries()) {
            for (CompoundEntry entry : item.getCompoundEntries()) {
                sb.append("\n ").append(MetricFormatter.format(entry.getSubtypeCode())).append(": ");
                sb.append(entry.getValue().toDecimalString());
                if (entry.hasExtraCode())
                    sb.append(MetricFormatter.format(entry.getExtraCode()));
            }
        } else if (item.hasEnumEntry()) {
            EnumEntry entry = item.getEnumEntry();
            if (!entry.hasLongCode()) {
                if (entry.isEnabled() || entry.isDisabled()) {
                    sb.append(" ").append(entry.getType());
                } else if (entry.hasText()) {
                    sb.append(" ").append(entry.getText());
                }
            } else {
                sb.append(" ").append(MetricFormatter.format(entry.getCode()));
            }
        }
        AppLog.broadcastAuditLog(context, sb.toString());
        ++messageCount;
    }

    /**
     * Unlike the constructor, any numeric metric clears valid here, whatever its code. The metric
     * is appended to the list given at construction, so that list must allow adds.
     */
    void addMetric(MetricIntermediary metric) {
        logReceived(metric);
        if (metric.hasNumericEntry()) {
            valid = false;
        }
        metrics.add(metric);
    }

    int getId() {
        return id;
    }

    List<MetricIntermediary> getMetrics() {
        return metrics;
    }

    boolean isValid() {
        return valid;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

}
