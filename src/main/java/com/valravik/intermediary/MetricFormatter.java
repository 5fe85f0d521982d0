package com.valravik.intermediary;

import java.util.HashMap;
import java.util.Map;

/**
 * ISO/IEEE 11073-10101 nomenclature helper: builds 32-bit codes from a partition and a term code,
 * and names the codes this code base uses (reference id, description, UCUM unit).
 */
public final class MetricFormatter {

    private static final class Term {
        final String referenceId;
        final String description;
        final String ucum;

        Term(String referenceId, String description, String ucum) {
            this.referenceId = referenceId;
            this.description = description;
            this.ucum = ucum;
        }
    }

    private static final Map<Long, Term> terms = new HashMap<>();
    private static final Map<String, Long> codesByReferenceId = new HashMap<>();

    private static void add(int partition, int term, String referenceId, String description, String ucum) {
        long code = compose(partition, term);
        terms.put(code, new Term(referenceId, description, ucum));
        codesByReferenceId.put(referenceId, code);
    }

    static {
        // Specializations (partition 8, MDC_PART_INFRA)
        add(8, 0x1004, "MDC_DEV_SPEC_PROFILE_PULS_OXIM", "Pulse Oximeter", "");
        add(8, 0x1007, "MDC_DEV_SPEC_PROFILE_BPM", "Blood Pressure Monitor", "");
        // Units (partition 4, MDC_PART_DIM)
        add(4, 3872, "MDC_DIM_MMHG", "mmHg", "mm[Hg]");
        // Metrics (partition 2, MDC_PART_SCADA)
        add(2, 18948, "MDC_PRESS_BLD_NONINV", "Blood pressure", "");
        add(2, 18949, "MDC_PRESS_BLD_NONINV_SYS", "Systolic", "");
    }

    private MetricFormatter() {
    }

    /** The 32-bit nomenclature code: (partition << 16) | term. */
    public static int compose(int partition, int term) {
        return (partition << 16) | (term & 0xFFFF);
    }

    /** The UCUM text of a unit term of the dimensions partition (4). */
    public static String getUnitCode(int term) {
        return getUcumUnit(compose(4, term));
    }

    /** The reference id (MDC_...), or null when the code is unknown. */
    public static String lookupName(long code) {
        Term t = terms.get(code);
        return t == null ? null : t.referenceId;
    }

    /** The code of a reference id, or null when it is unknown. */
    public static Long lookupCode(String referenceId) {
        return codesByReferenceId.get(referenceId);
    }

    /** A text for display: the description, or "unknown code " when the code is unknown. */
    public static String format(long code) {
        Term t = terms.get(code);
        return t == null ? "unknown code " : t.description;
    }

    public static String getReferenceId(long code) {
        String name = lookupName(code);
        return name == null ? "unknown code " + code : name;
    }

    public static String getReferenceId(int partition, int term) {
        return getReferenceId(compose(partition, term));
    }

    public static String getDescription(long code) {
        Term t = terms.get(code);
        return t == null ? "unknown code " + code : t.description;
    }

    public static String getDescription(int partition, int term) {
        return getDescription(compose(partition, term));
    }

    /** The UCUM unit of a unit code, or "" when it has none. */
    public static String getUcumUnit(long code) {
        Term t = terms.get(code);
        return t == null ? "" : t.ucum;
    }

    /** The name of a device specialization (a code of partition 8). */
    public static String specializationName(long code) {
        Term t = terms.get(code);
        return t == null ? "unknown specialization " + (code & 0xFFFF) : t.description;
    }
}
