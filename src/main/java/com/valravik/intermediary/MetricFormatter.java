/*
 * Holds a fixed table of nomenclature codes. Each code is built by compose from a partition and a
 * 16-bit term, and each maps to a reference id, a display description and a UCUM unit text. The
 * static block fills two maps through add during class initialization: one from code to Term, one
 * from reference id back to code. No method changes them afterwards. lookupName and lookupCode
 * return null for unknown input, while getReferenceId, getDescription, format, getUcumUnit and
 * specializationName return a fallback string. The overloads taking a partition and a term compose
 * the code first, so callers never shift bits themselves.
 */
package com.valravik.intermediary;

import java.util.HashMap;
import java.util.Map;

/**
 * ISO/IEEE 11073-10101 nomenclature helper: builds 32-bit codes from a partition and a term code,
 * and names the codes this code base uses (reference id, description, UCUM unit).
 */
public final class MetricFormatter {

    /**
     * Immutable record of one table entry. referenceId is also the key of the reverse map and
     * description is the display text. ucum is empty for every entry outside partition 4 and for
     * the tick unit.
     */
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

    /**
     * Maps each code to its entry. Every lookup method takes a long parameter, so the key boxes as
     * a Long and matches the long codes stored by add. An Integer key would never match.
     */
    private static final Map<Long, Term> terms = new HashMap<>();
    /**
     * Reverse index from reference id to code, read only by lookupCode; if two entries shared a
     * reference id, the later add would win.
     */
    private static final Map<String, Long> codesByReferenceId = new HashMap<>();

    /**
     * Registers one entry in both maps. Example: add(2, 18949, ...) stores code 150021, since 2 <<
     * 16 is 131072 and 131072 plus 18949 is 150021. A second add with the same code or the same
     * reference id replaces the earlier mapping.
     */
    private static void add(int partition, int term, String referenceId, String description, String ucum) {
        long code = compose(partition, term);
        terms.put(code, new Term(referenceId, description, ucum));
        codesByReferenceId.put(referenceId, code);
    }

    static {
        // Object infrastructure (partition 1, MDC_PART_OBJ)
        add(1, 37, "MDC_MOC_VMS_MDS_SIMP", "Personal health device", "");
        // Partition 1 codes start at 1 << 16 = 65536, so this attribute is 65536 + 2310 = 67846.
        add(1, 2310, "MDC_ATTR_AL_OP_STAT", "Alert operational state", "");
        add(1, 2343, "MDC_ATTR_ID_LABEL_STRING", "Label", "");
        add(1, 2356, "MDC_ATTR_LIMIT_CURR", "Current limits", "");
        add(1, 2378, "MDC_ATTR_NU_ACCUR_MSMT", "Measurement accuracy", "");
        add(1, 2389, "MDC_ATTR_POWER_STAT", "Power status", "");
        add(1, 2439, "MDC_ATTR_TIME_ABS", "Absolute time", "");
        add(1, 2440, "MDC_ATTR_TIME_BATT_REMAIN", "Remaining battery time", "");
        add(1, 2445, "MDC_ATTR_TIME_PD_SAMP", "Sample period", "");
        add(1, 2457, "MDC_ATTR_UNIT_LABEL_STRING", "Unit label", "");
        add(1, 2460, "MDC_ATTR_VAL_BATT_CHARGE", "Battery level", "");
        add(1, 2478, "MDC_ATTR_AL_OP_TEXT_STRING", "Alert text", "");
        add(1, 2536, "MDC_ATTR_TIME_REL_HI_RES", "High-resolution relative time", "");
        add(1, 2537, "MDC_ATTR_TIME_STAMP_REL_HI_RES", "High-resolution relative time stamp", "");
        add(1, 2631, "MDC_ATTR_SOURCE_HANDLE_REF", "Source handle", "");
        add(1, 2649, "MDC_ATTR_TIME_PD_MSMT_ACTIVE", "Measurement duration", "");
        add(1, 2650, "MDC_ATTR_SYS_TYPE_SPEC_LIST", "Specializations", "");
        add(1, 2657, "MDC_ATTR_SUPPLEMENTAL_TYPES", "Supplemental types", "");
        add(1, 2680, "MDC_ATTR_CONTEXT_KEY", "Context key", "");
        add(1, 2682, "MDC_REG_CERT_DATA_AUTH_BODY", "Regulatory authority", "");
        add(1, 2683, "MDC_TIME_CAP_STATE", "Time capabilities", "");
        add(1, 2684, "MDC_TIME_SYNC_PROTOCOL", "Time synchronization protocol", "");
        add(1, 2685, "MDC_TIME_SYNC_ACCURACY", "Time synchronization accuracy", "");
        add(1, 2686, "MDC_TIME_RES_ABS", "Absolute time resolution", "");
        add(1, 2688, "MDC_TIME_RES_REL_HI_RES", "High-resolution relative time resolution", "");
        add(1, 2689, "MDC_ATTR_TIME_BO", "Base-offset time", "");
        add(1, 2693, "MDC_ATTR_TICK_RES", "Tick resolution", "");
        add(1, 2696, "MDC_ATTR_THRES_NOTIF_TEXT_STRING", "Threshold notification text", "");
        add(1, 2700, "MDC_ATTR_MSMT_CONFIDENCE_95", "95% confidence interval", "");
        add(1, 2703, "MDC_TIME_RES_BO", "Base-offset time resolution", "");
        // Metrics (partition 2, MDC_PART_SCADA)
        add(2, 256, "MDC_ECG_ELEC_POTL", "ECG", "");
        // Partition 2 codes start at 131072, so the R-R interval is 131072 + 16168 = 147240.
        add(2, 16168, "MDC_ECG_TIME_PD_RR_GL", "R-R interval", "");
        add(2, 16770, "MDC_ECG_HEART_RATE", "Heart rate", "");
        add(2, 18458, "MDC_PULS_OXIM_PULS_RATE", "Pulse rate", "");
        add(2, 18474, "MDC_PULS_RATE_NON_INV", "Pulse rate", "");
        // Blood pressure 18948 is the base of a compound. When an object has no Metric-Id-List,
        // MetricTranslator codes its i-th value as term 18948 + 1 + i, which gives the systolic,
        // diastolic and mean entries listed next.
        add(2, 18948, "MDC_PRESS_BLD_NONINV", "Blood pressure", "");
        add(2, 18949, "MDC_PRESS_BLD_NONINV_SYS", "Systolic", "");
        add(2, 18950, "MDC_PRESS_BLD_NONINV_DIA", "Diastolic", "");
        add(2, 18951, "MDC_PRESS_BLD_NONINV_MEAN", "Mean arterial pressure", "");
        add(2, 19248, "MDC_SAT_O2_QUAL", "SpO2 signal quality", "");
        add(2, 19292, "MDC_TEMP_BODY", "Body temperature", "");
        add(2, 19320, "MDC_TEMP_TYMP", "Tympanic temperature", "");
        add(2, 19384, "MDC_PULS_OXIM_SAT_O2", "SpO2", "");
        add(2, 19508, "MDC_MODALITY_FAST", "Fast response", "");
        add(2, 19512, "MDC_MODALITY_SLOW", "Slow response", "");
        add(2, 19516, "MDC_MODALITY_SPOT", "Spot check", "");
        add(2, 19532, "MDC_PULS_OXIM_DEV_STATUS", "Pulse oximeter status", "");
        add(2, 20490, "MDC_RESP_RATE", "Respiration rate", "");
        add(2, 28788, "MDC_CONC_GLU_URINE", "Urine glucose", "");
        add(2, 28948, "MDC_CONC_GLU_GEN", "Glucose", "");
        add(2, 29112, "MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD", "Glucose, capillary whole blood", "");
        add(2, 29116, "MDC_CONC_GLU_CAPILLARY_PLASMA", "Glucose, capillary plasma", "");
        add(2, 29120, "MDC_CONC_GLU_VENOUS_WHOLEBLOOD", "Glucose, venous whole blood", "");
        add(2, 29124, "MDC_CONC_GLU_VENOUS_PLASMA", "Glucose, venous plasma", "");
        add(2, 29128, "MDC_CONC_GLU_ARTERIAL_WHOLEBLOOD", "Glucose, arterial whole blood", "");
        add(2, 29132, "MDC_CONC_GLU_ARTERIAL_PLASMA", "Glucose, arterial plasma", "");
        add(2, 29136, "MDC_CONC_GLU_CONTROL", "Glucose, control solution", "");
        add(2, 29140, "MDC_CONC_GLU_ISF", "Glucose, interstitial fluid", "");
        add(2, 29148, "MDC_CONC_HBA1C", "HbA1c", "");
        add(2, 29172, "MDC_CONC_PROTEIN_URINE", "Urine protein", "");
        add(2, 29292, "MDC_CONC_GLU_UNDETERMINED_WHOLEBLOOD", "Glucose, whole blood", "");
        add(2, 29296, "MDC_CONC_GLU_UNDETERMINED_PLASMA", "Glucose, plasma", "");
        // Terms at or above 32768 still fit the 16-bit mask in compose; rectal temperature is
        // 131072 + 57348 = 188420.
        add(2, 57348, "MDC_TEMP_RECT", "Rectal temperature", "");
        add(2, 57352, "MDC_TEMP_ORAL", "Oral temperature", "");
        add(2, 57356, "MDC_TEMP_EAR", "Ear temperature", "");
        add(2, 57360, "MDC_TEMP_FINGER", "Finger temperature", "");
        add(2, 57376, "MDC_TEMP_TOE", "Toe temperature", "");
        add(2, 57380, "MDC_TEMP_AXILLA", "Axillary temperature", "");
        add(2, 57384, "MDC_TEMP_GIT", "Gastro-intestinal temperature", "");
        add(2, 57664, "MDC_MASS_BODY_ACTUAL", "Body weight", "");
        add(2, 57668, "MDC_LEN_BODY_ACTUAL", "Body height", "");
        add(2, 57680, "MDC_RATIO_MASS_BODY_LEN_SQ", "Body mass index", "");
        // Units (partition 4, MDC_PART_DIM)
        add(4, 544, "MDC_DIM_PERCENT", "%", "%");
        // Partition 4 holds the units. The third argument is the display symbol and the fourth the
        // UCUM code; they differ where UCUM has its own notation, such as [lb_av] for lb or Cel
        // for degrees Celsius. getUnitCode and MetricTranslator compose their unit terms in this
        // partition.
        add(4, 1297, "MDC_DIM_CENTI_M", "cm", "cm");
        add(4, 1376, "MDC_DIM_INCH", "in", "[in_i]");
        add(4, 1618, "MDC_DIM_MILLI_L", "mL", "mL");
        add(4, 1728, "MDC_DIM_X_G", "g", "g");
        add(4, 1731, "MDC_DIM_KILO_G", "kg", "kg");
        add(4, 1746, "MDC_DIM_MILLI_G", "mg", "mg");
        add(4, 1760, "MDC_DIM_LB", "lb", "[lb_av]");
        add(4, 1952, "MDC_DIM_KG_PER_M_SQ", "kg/m\u00b2", "kg/m2");
        add(4, 2130, "MDC_DIM_MILLI_G_PER_DL", "mg/dL", "mg/dL");
        add(4, 2176, "MDC_DIM_SEC", "s", "s");
        add(4, 2195, "MDC_DIM_MICRO_SEC", "\u00b5s", "us");
        // Beats per minute and breaths per minute both have the UCUM text /min, so getUcumUnit
        // cannot tell them apart while getDescription can.
        add(4, 2720, "MDC_DIM_BEAT_PER_MIN", "bpm", "/min");
        add(4, 2784, "MDC_DIM_RESP_PER_MIN", "breaths/min", "/min");
        add(4, 3843, "MDC_DIM_KILO_PASCAL", "kPa", "kPa");
        add(4, 3872, "MDC_DIM_MMHG", "mmHg", "mm[Hg]");
        add(4, 3968, "MDC_DIM_X_JOULES", "J", "J");
        add(4, 4256, "MDC_DIM_X_VOLT", "V", "V");
        add(4, 4274, "MDC_DIM_MILLI_VOLT", "mV", "mV");
        add(4, 4416, "MDC_DIM_FAHR", "\u00b0F", "[degF]");
        add(4, 4722, "MDC_DIM_MILLI_MOLE_PER_L", "mmol/L", "mmol/L");
        add(4, 6048, "MDC_DIM_DEGC", "\u00b0C", "Cel");
        // Tick stores an empty UCUM text, the same result getUcumUnit gives for a code it does not
        // know.
        add(4, 6848, "MDC_DIM_TICK", "tick", "");
        // Specializations, production specifications, time sync and certification (partition 8, MDC_PART_INFRA)
        add(8, 4096, "MDC_DEV_SPEC_PROFILE_HYDRA", "Multi-function device", "");
        // Partition 8 starts at 524288, so the pulse oximeter profile is 524288 + 4100 = 528388.
        // specializationName returns these descriptions.
        add(8, 4100, "MDC_DEV_SPEC_PROFILE_PULS_OXIM", "Pulse Oximeter", "");
        add(8, 4102, "MDC_DEV_SPEC_PROFILE_ECG", "One to Three-lead ECG", "");
        add(8, 4103, "MDC_DEV_SPEC_PROFILE_BP", "Blood Pressure Monitor", "");
        add(8, 4104, "MDC_DEV_SPEC_PROFILE_TEMP", "Thermometer", "");
        add(8, 4109, "MDC_DEV_SPEC_PROFILE_RESP_RATE", "Respiration rate monitor", "");
        add(8, 4111, "MDC_DEV_SPEC_PROFILE_SCALE", "Weigh Scale", "");
        add(8, 4113, "MDC_DEV_SPEC_PROFILE_GLUCOSE", "Glucometer", "");
        add(8, 4114, "MDC_DEV_SPEC_PROFILE_COAG", "International Normalized Ratio (INR)", "");
        add(8, 4115, "MDC_DEV_SPEC_PROFILE_INSULIN_PUMP", "Insulin Pump", "");
        add(8, 4116, "MDC_DEV_SPEC_PROFILE_BCA", "Body Composition Analyzer", "");
        add(8, 4117, "MDC_DEV_SPEC_PROFILE_PEAK_FLOW", "Peak Flow meter", "");
        add(8, 4118, "MDC_DEV_SPEC_PROFILE_URINE", "Urine Analyzer", "");
        add(8, 4120, "MDC_DEV_SPEC_PROFILE_SABTE", "Sleep Apnoea breathing therapy equipment", "");
        add(8, 4121, "MDC_DEV_SPEC_PROFILE_CGM", "Continuous Glucose Meter", "");
        add(8, 4124, "MDC_DEV_SPEC_PROFILE_PSM", "Power status monitor", "");
        add(8, 4137, "MDC_DEV_SPEC_PROFILE_HF_CARDIO", "Cardiometer", "");
        add(8, 4138, "MDC_DEV_SPEC_PROFILE_HF_STRENGTH", "Strength & Fitness", "");
        add(8, 4167, "MDC_DEV_SPEC_PROFILE_AI_ACTIVITY_HUB", "Independent Living Hub", "");
        add(8, 4168, "MDC_DEV_SPEC_PROFILE_AI_MED_MINDER", "Medication Monitor", "");
        add(8, 4169, "MDC_DEV_SPEC_PROFILE_GENERIC", "Generic 20601 device", "");
        add(8, 4200, "MDC_DEV_SUB_SPEC_PROFILE_STEP_COUNTER", "Step counter", "");
        add(8, 4213, "MDC_DEV_SUB_SPEC_PROFILE_FALL_SENSOR", "Fall sensor", "");
        add(8, 4214, "MDC_DEV_SUB_SPEC_PROFILE_PERS_SENSOR", "Person sensor", "");
        add(8, 4215, "MDC_DEV_SUB_SPEC_PROFILE_SMOKE_SENSOR", "Smoke sensor", "");
        add(8, 4216, "MDC_DEV_SUB_SPEC_PROFILE_CO_SENSOR", "Carbon Monoxide sensor", "");
        add(8, 4217, "MDC_DEV_SUB_SPEC_PROFILE_WATER_SENSOR", "Water sensor", "");
        add(8, 4218, "MDC_DEV_SUB_SPEC_PROFILE_GAS_SENSOR", "Gas sensor", "");
        add(8, 4219, "MDC_DEV_SUB_SPEC_PROFILE_MOTION_SENSOR", "Motion sensor", "");
        add(8, 4220, "MDC_DEV_SUB_SPEC_PROFILE_PROPEXIT_SENSOR", "Property exit sensor", "");
        add(8, 4221, "MDC_DEV_SUB_SPEC_PROFILE_ENURESIS_SENSOR", "Enuresis sensor", "");
        add(8, 4222, "MDC_DEV_SUB_SPEC_PROFILE_CONTACTCLOSURE_SENSOR", "Contact closure sensor", "");
        add(8, 4223, "MDC_DEV_SUB_SPEC_PROFILE_USAGE_SENSOR", "Usage sensor", "");
        add(8, 4224, "MDC_DEV_SUB_SPEC_PROFILE_SWITCH_SENSOR", "Switch sensor", "");
        add(8, 4225, "MDC_DEV_SUB_SPEC_PROFILE_DOSAGE_SENSOR", "Dosage sensor", "");
        add(8, 4226, "MDC_DEV_SUB_SPEC_PROFILE_TEMP_SENSOR", "Temperature sensor", "");
        add(8, 4236, "MDC_DEV_SUB_SPEC_PROFILE_ECG", "Electrocardiogram trace", "");
        add(8, 4237, "MDC_DEV_SUB_SPEC_PROFILE_HR", "Electrocardiogram Heart Rate", "");
        add(8, 4244, "MDC_DEV_SUB_SPEC_PROFILE_CPAP", "Sleep Apnoea CPAP profile", "");
        add(8, 4245, "MDC_DEV_SUB_SPEC_PROFILE_CPAP_AUTO", "Sleep Apnoea Auto CPAP profile", "");
        add(8, 4246, "MDC_DEV_SUB_SPEC_PROFILE_BPAP", "Sleep Apnoea BPAP profile", "");
        add(8, 4247, "MDC_DEV_SUB_SPEC_PROFILE_BPAP_AUTO", "Sleep Apnoea Auto BPAP profile", "");
        add(8, 4248, "MDC_DEV_SUB_SPEC_PROFILE_ACSV", "Sleep Apnoea ACSV profile", "");
        // Production specification components share partition 8 with the specializations.
        // specializationName looks up any code, so it returns these descriptions too.
        add(8, 7681, "MDC_ID_MODEL_NUMBER", "Model number", "");
        add(8, 7682, "MDC_ID_MODEL_MANUFACTURER", "Manufacturer", "");
        add(8, 7683, "MDC_ID_PROD_SPEC_UNSPECIFIED", "Unspecified", "");
        add(8, 7684, "MDC_ID_PROD_SPEC_SERIAL", "Serial number", "");
        add(8, 7685, "MDC_ID_PROD_SPEC_PART", "Part number", "");
        add(8, 7686, "MDC_ID_PROD_SPEC_HW", "Hardware revision", "");
        add(8, 7687, "MDC_ID_PROD_SPEC_SW", "Software revision", "");
        add(8, 7688, "MDC_ID_PROD_SPEC_FW", "Firmware revision", "");
        add(8, 7689, "MDC_ID_PROD_SPEC_PROTOCOL", "Protocol revision", "");
        add(8, 7690, "MDC_ID_PROD_SPEC_GMDN", "GMDN", "");
        add(8, 7693, "MDC_MOC_VMS_MDS_AHD", "Continua compliant Gateway", "");
        add(8, 7936, "MDC_TIME_SYNC_NONE", "Not synchronized", "");
        add(8, 7937, "MDC_TIME_SYNC_NTPV3", "NTP v3", "");
        add(8, 7938, "MDC_TIME_SYNC_NTPV4", "NTP v4", "");
        add(8, 7939, "MDC_TIME_SYNC_SNTPV4", "SNTP v4 (RFC 2030)", "");
        add(8, 7940, "MDC_TIME_SYNC_SNTPV4330", "SNTP v4 (RFC 4330)", "");
        add(8, 7941, "MDC_TIME_SYNC_BTV1", "Bluetooth", "");
        add(8, 7942, "MDC_TIME_SYNC_RADIO", "Radio clock", "");
        add(8, 7943, "MDC_TIME_SYNC_HL7_NCK", "HL7 network clock", "");
        add(8, 7944, "MDC_TIME_SYNC_CDMA", "CDMA", "");
        add(8, 7945, "MDC_TIME_SYNC_GSM", "GSM", "");
        add(8, 7946, "MDC_TIME_SYNC_EBWW", "Set by hand", "");
        add(8, 7947, "MDC_TIME_SYNC_USB_SOF", "USB start of frame", "");
        add(8, 8064, "MDC_REG_CERT_DATA_CONTINUA_VERSION", "Continua version", "");
        add(8, 8065, "MDC_REG_CERT_DATA_CONTINUA_CERT_DEV_LIST", "Continua certified device list", "");
        add(8, 8066, "MDC_REG_CERT_DATA_CONTINUA_REG_STATUS", "Regulation status", "");
        add(8, 8067, "MDC_REG_CERT_DATA_CONTINUA_AHD_CERT_LIST", "Continua certified services", "");
        // Personal health devices, disease management (partition 128, MDC_PART_PHD_DM)
        add(128, 21982, "MDC_ECG_HEART_RATE_INSTANT", "Heart rate", "");
        // Partition 128 starts at 128 << 16 = 8388608, so this status is 8388608 + 22000 =
        // 8410608.
        add(128, 22000, "MDC_BLOOD_PRESSURE_MEASUREMENT_STATUS", "Blood pressure measurement status", "");
        add(128, 29144, "MDC_GLU_METER_DEV_STATUS", "Glucose meter status", "");
        add(128, 29152, "MDC_CTXT_GLU_EXERCISE", "Exercise", "");
        add(128, 29156, "MDC_CTXT_GLU_CARB", "Carbohydrates", "");
        add(128, 29160, "MDC_CTXT_GLU_CARB_BREAKFAST", "Carbohydrates, breakfast", "");
        add(128, 29164, "MDC_CTXT_GLU_CARB_LUNCH", "Carbohydrates, lunch", "");
        add(128, 29168, "MDC_CTXT_GLU_CARB_DINNER", "Carbohydrates, dinner", "");
        // Term 29172 also appears in partition 2 as urine protein. compose gives 160244 there and
        // 8417780 here, so both entries coexist in both maps.
        add(128, 29172, "MDC_CTXT_GLU_CARB_SNACK", "Carbohydrates, snack", "");
        add(128, 29176, "MDC_CTXT_GLU_CARB_DRINK", "Carbohydrates, drink", "");
        add(128, 29180, "MDC_CTXT_GLU_CARB_SUPPER", "Carbohydrates, supper", "");
        add(128, 29184, "MDC_CTXT_GLU_CARB_BRUNCH", "Carbohydrates, brunch", "");
        add(128, 29188, "MDC_CTXT_MEDICATION", "Medication", "");
        add(128, 29192, "MDC_CTXT_MEDICATION_RAPIDACTING", "Rapid-acting insulin", "");
        add(128, 29196, "MDC_CTXT_MEDICATION_SHORTACTING", "Short-acting insulin", "");
        add(128, 29200, "MDC_CTXT_MEDICATION_INTERMEDIATEACTING", "Intermediate-acting insulin", "");
        add(128, 29204, "MDC_CTXT_MEDICATION_LONGACTING", "Long-acting insulin", "");
        add(128, 29208, "MDC_CTXT_MEDICATION_PREMIX", "Pre-mixed insulin", "");
        add(128, 29212, "MDC_CTXT_GLU_HEALTH", "Health", "");
        add(128, 29216, "MDC_CTXT_GLU_HEALTH_MINOR", "Minor health issues", "");
        add(128, 29220, "MDC_CTXT_GLU_HEALTH_MAJOR", "Major health issues", "");
        add(128, 29224, "MDC_CTXT_GLU_HEALTH_MENSES", "During menses", "");
        add(128, 29228, "MDC_CTXT_GLU_HEALTH_STRESS", "Under stress", "");
        add(128, 29232, "MDC_CTXT_GLU_HEALTH_NONE", "No health issues", "");
        add(128, 29236, "MDC_CTXT_GLU_SAMPLELOCATION", "Sample location", "");
        add(128, 29240, "MDC_CTXT_GLU_SAMPLELOCATION_FINGER", "Finger", "");
        add(128, 29244, "MDC_CTXT_GLU_SAMPLELOCATION_AST", "Alternate site", "");
        add(128, 29248, "MDC_CTXT_GLU_SAMPLELOCATION_EARLOBE", "Earlobe", "");
        add(128, 29252, "MDC_CTXT_GLU_SAMPLELOCATION_CTRLSOLUTION", "Control solution", "");
        add(128, 29256, "MDC_CTXT_GLU_MEAL", "Meal", "");
        add(128, 29260, "MDC_CTXT_GLU_MEAL_PREPRANDIAL", "Before meal", "");
        add(128, 29264, "MDC_CTXT_GLU_MEAL_POSTPRANDIAL", "After meal", "");
        add(128, 29268, "MDC_CTXT_GLU_MEAL_FASTING", "Fasting", "");
        add(128, 29272, "MDC_CTXT_GLU_MEAL_CASUAL", "Casual", "");
        add(128, 29276, "MDC_CTXT_GLU_TESTER", "Tester", "");
        add(128, 29280, "MDC_CTXT_GLU_TESTER_SELF", "Self", "");
        add(128, 29284, "MDC_CTXT_GLU_TESTER_HCP", "Health care professional", "");
        add(128, 29288, "MDC_CTXT_GLU_TESTER_LAB", "Laboratory", "");
        // Personal health devices, health and fitness (partition 129, MDC_PART_PHD_HF)
        add(129, 119, "MDC_HF_ENERGY", "Energy expended", "");
    }

    /**
     * No instances are made; every member is static.
     */
    private MetricFormatter() {
    }

    /** The 32-bit nomenclature code: (partition << 16) | term. */
    public static int compose(int partition, int term) {
        // The partition is shifted without a mask, while the term keeps only its low 16 bits.
        // compose(8, 4103) is 524288 + 4103 = 528391, and a term of 65536 + 5 would fold to 5.
        return (partition << 16) | (term & 0xFFFF);
    }

    /** The UCUM text of a unit term of the dimensions partition (4). */
    public static String getUnitCode(int term) {
        // Example: getUnitCode(3872) composes 262144 + 3872 = 266016 and returns mm[Hg]. An
        // unlisted term returns an empty string, as does the tick unit.
        return getUcumUnit(compose(4, term));
    }

    /** The reference id (MDC_...), or null when the code is unknown. */
    public static String lookupName(long code) {
        Term t = terms.get(code);
        return t == null ? null : t.referenceId;
    }

    /** The code of a reference id, or null when it is unknown. */
    public static Long lookupCode(String referenceId) {
        // Returns the stored code boxed, e.g. 150021 for MDC_PRESS_BLD_NONINV_SYS; callers must
        // check for null before unboxing.
        return codesByReferenceId.get(referenceId);
    }

    /** A text for display: the description, or "unknown code " when the code is unknown. */
    public static String format(long code) {
        // Unlike getDescription, the unknown case here carries no code number, so all unknown
        // codes format alike.
        Term t = terms.get(code);
        return t == null ? "unknown code " : t.description;
    }

    public static String getReferenceId(long code) {
        // Builds on lookupName and replaces its null with the text plus the decimal code, e.g.
        // "unknown code 999999", so the result is never null.
        String name = lookupName(code);
        return name == null ? "unknown code " + code : name;
    }

    public static String getReferenceId(int partition, int term) {
        // Composes the code first; getReferenceId(2, 18950) yields MDC_PRESS_BLD_NONINV_DIA.
        return getReferenceId(compose(partition, term));
    }

    public static String getDescription(long code) {
        Term t = terms.get(code);
        // Unknown codes get the decimal code appended, as in getReferenceId.
        return t == null ? "unknown code " + code : t.description;
    }

    public static String getDescription(int partition, int term) {
        // Example: getDescription(8, 4111) composes 528399 and gives Weigh Scale.
        return getDescription(compose(partition, term));
    }

    /** The UCUM unit of a unit code, or "" when it has none. */
    public static String getUcumUnit(long code) {
        Term t = terms.get(code);
        // Known codes outside partition 4 also give an empty text, since their entries store an
        // empty UCUM string.
        return t == null ? "" : t.ucum;
    }

    /** The name of a device specialization (a code of partition 8). */
    public static String specializationName(long code) {
        Term t = terms.get(code);
        // The fallback prints only the term, in decimal, with the partition bits masked off. An
        // unknown code 534287 (partition 8, term 9999) gives "unknown specialization 9999".
        return t == null ? "unknown specialization " + (code & 0xFFFF) : t.description;
    }
}
