/*
 * Holds a catalogue of DeviceCode constants and a two-level description registry. The outer map is
 * keyed by a category code, and each entry points to an inner map from an individual code to
 * readable text. Named device-type constants are built through a helper that files their
 * description under CODE_8 while the field initializes. The static block at the end then files
 * unit symbols under UNIT_KEY. All state is static and is filled during class initialization in
 * textual order, so each initializer can rely on the ones above it. registerDescription is the
 * public way to add or replace entries.
 */
package app.asn;

import d.b.c.a.mder.LongValue;
import java.util.HashMap;
import java.util.Map;

public final class DeviceCodeTable {
	/**
	 * The outer key is the category and the inner key is the individual code. Because put is
	 * called with a DeviceCode as the outer key, DeviceCode must be a LongValue subtype. A lookup
	 * with a different instance carrying the same number succeeds only if DeviceCode implements
	 * value-based equals and hashCode. This field must stay above every createNamedCode
	 * initializer: static fields initialize top to bottom, and declaring it lower would leave it
	 * null when the first registration runs.
	 */
	private static final Map<LongValue,Map<DeviceCode,String>> descriptionsByClass = new HashMap<LongValue,Map<DeviceCode,String>>();
	/**
	 * Plain codes like this one are created directly with new, so they only wrap their number and
	 * get no description.
	 */
	public static final DeviceCode CODE_1 = new DeviceCode(1);
	public static final DeviceCode CODE_2 = new DeviceCode(2);
	public static final DeviceCode CODE_3 = new DeviceCode(3);
	/**
	 * The category key under which the static block files unit symbols; it wraps the number 4.
	 */
	public static final DeviceCode UNIT_KEY = new DeviceCode(4);
	public static final DeviceCode CODE_7 = new DeviceCode(7);
	public static final DeviceCode CODE_8 = new DeviceCode(8);
	public static final DeviceCode CODE_128 = new DeviceCode(128);
	public static final DeviceCode CODE_129 = new DeviceCode(129);
	public static final DeviceCode CODE_130 = new DeviceCode(130);
	public static final DeviceCode CODE_255 = new DeviceCode(255);
	public static final DeviceCode CODE_256 = new DeviceCode(256);
	/**
	 * Each named constant is created and registered in one step, so its description exists as soon
	 * as the field does. Here DeviceCode(4100) is created, "Pulse Oximeter" is stored in CODE_8's
	 * inner map, and that same instance is returned. CODE_8 is declared above, so it is already
	 * non-null when these initializers run.
	 */
	public static final DeviceCode PULSE_OXIMETER = createNamedCode(DeviceCodeTable.CODE_8, 4100, "Pulse Oximeter");
	public static final DeviceCode ONE_TO_THREE_LEAD_ECG = createNamedCode(DeviceCodeTable.CODE_8, 4102, "One to Three-lead ECG");
	public static final DeviceCode BLOOD_PRESSURE_CUFF = createNamedCode(DeviceCodeTable.CODE_8, 4103, "Blood Pressure Cuff");
	public static final DeviceCode THERMOMETER = createNamedCode(DeviceCodeTable.CODE_8, 4104, "Thermometer");
	public static final DeviceCode RESPIRATION_RATE_MONITOR = createNamedCode(DeviceCodeTable.CODE_8, 4109, "Respiration rate monitor");
	public static final DeviceCode WEIGH_SCALE = createNamedCode(DeviceCodeTable.CODE_8, 4111, "Weigh Scale");
	public static final DeviceCode GLUCOMETER = createNamedCode(DeviceCodeTable.CODE_8, 4113, "Glucometer");
	public static final DeviceCode INTERNATIONAL_NORMALIZED_RATIO = createNamedCode(DeviceCodeTable.CODE_8, 4114, "International Normalized Ratio (INR)");
	public static final DeviceCode INSULIN_PUMP = createNamedCode(DeviceCodeTable.CODE_8, 4115, "Insulin Pump");
	public static final DeviceCode BODY_COMPOSITION_ANALYZER = createNamedCode(DeviceCodeTable.CODE_8, 4116, "Body Composition Analyzer");
	public static final DeviceCode PEAK_FLOW_METER = createNamedCode(DeviceCodeTable.CODE_8, 4117, "Peak Flow meter");
	public static final DeviceCode SLEEP_APNOEA_THERAPY_EQUIPMENT = createNamedCode(DeviceCodeTable.CODE_8, 4120, "Sleep Apnoea breathing therapy equipment");
	public static final DeviceCode CONTINUOUS_GLUCOSE_METER = createNamedCode(DeviceCodeTable.CODE_8, 4121, "Continuous Glucose Meter");
	public static final DeviceCode POWER_STATUS_MONITOR = createNamedCode(DeviceCodeTable.CODE_8, 4124, "Power status monitor");
	public static final DeviceCode CARDIOMETER = createNamedCode(DeviceCodeTable.CODE_8, 4137, "Cardiometer");
	public static final DeviceCode STRENGTH_FITNESS = createNamedCode(DeviceCodeTable.CODE_8, 4138, "Strength & Fitness");
	public static final DeviceCode INDEPENDENT_LIVING_HUB = createNamedCode(DeviceCodeTable.CODE_8, 4167, "Independent Living Hub");
	public static final DeviceCode MEDICATION_MONITOR = createNamedCode(DeviceCodeTable.CODE_8, 4168, "Medication Monitor");
	/**
	 * List position does not affect lookups: this is the lowest number among the named codes but
	 * it is registered after 4168.
	 */
	public static final DeviceCode MULTI_FUNCTION_DEVICE = createNamedCode(DeviceCodeTable.CODE_8, 4096, "Multi-function device");
	public static final DeviceCode GENERIC_20601_DEVICE = createNamedCode(DeviceCodeTable.CODE_8, 4169, "Generic 20601 device");
	public static final DeviceCode STEP_COUNTER = createNamedCode(DeviceCodeTable.CODE_8, 4200, "Step counter");
	public static final DeviceCode FALL_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4213, "Fall sensor");
	public static final DeviceCode PERSON_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4214, "Person sensor");
	public static final DeviceCode SMOKE_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4215, "Smoke sensor");
	public static final DeviceCode CARBON_MONOXIDE_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4216, "Carbon Monoxide sensor");
	public static final DeviceCode WATER_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4217, "Water sensor");
	public static final DeviceCode GAS_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4218, "Gas sensor");
	public static final DeviceCode MOTION_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4219, "Motion sensor");
	public static final DeviceCode PROPERTY_EXIT_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4220, "Property exit sensor");
	public static final DeviceCode ENURESIS_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4221, "Enuresis sensor");
	public static final DeviceCode CONTACT_CLOSURE_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4222, "Contact closure sensor");
	public static final DeviceCode USAGE_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4223, "Usage sensor");
	public static final DeviceCode SWITCH_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4224, "Switch sensor");
	public static final DeviceCode DOSAGE_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4225, "Dosage sensor");
	public static final DeviceCode TEMPERATURE_SENSOR = createNamedCode(DeviceCodeTable.CODE_8, 4226, "Temperature sensor");
	public static final DeviceCode ELECTROCARDIOGRAM_TRACE = createNamedCode(DeviceCodeTable.CODE_8, 4236, "Electrocardiogram trace");
	public static final DeviceCode ELECTROCARDIOGRAM_HEART_RATE = createNamedCode(DeviceCodeTable.CODE_8, 4237, "Electrocardiogram Heart Rate");
	public static final DeviceCode SLEEP_APNOEA_CPAP_PROFILE = createNamedCode(DeviceCodeTable.CODE_8, 4244, "Sleep Apnoea CPAP profile");
	public static final DeviceCode SLEEP_APNOEA_AUTO_CPAP_PROFILE = createNamedCode(DeviceCodeTable.CODE_8, 4245, "Sleep Apnoea Auto CPAP profile");
	public static final DeviceCode SLEEP_APNOEA_BPAP_PROFILE = createNamedCode(DeviceCodeTable.CODE_8, 4246, "Sleep Apnoea BPAP profile");
	public static final DeviceCode SLEEP_APNOEA_AUTO_BPAP_PROFILE = createNamedCode(DeviceCodeTable.CODE_8, 4247, "Sleep Apnoea Auto BPAP profile");
	public static final DeviceCode SLEEP_APNOEA_ACSV_PROFILE = createNamedCode(DeviceCodeTable.CODE_8, 4248, "Sleep Apnoea ACSV profile");
	/**
	 * From here to the last constant, every code is created with new, so this class attaches no
	 * description to any of them. A description for one of these numbers can only come from a
	 * later registerDescription call.
	 */
	public static final DeviceCode CODE_3084 = new DeviceCode(3084);
	public static final DeviceCode CODE_3085 = new DeviceCode(3085);
	public static final DeviceCode CODE_3095 = new DeviceCode(3095);
	public static final DeviceCode CODE_3099 = new DeviceCode(3099);
	public static final DeviceCode CODE_3100 = new DeviceCode(3100);
	public static final DeviceCode CODE_3101 = new DeviceCode(3101);
	public static final DeviceCode CODE_3356 = new DeviceCode(3356);
	public static final DeviceCode CODE_3357 = new DeviceCode(3357);
	public static final DeviceCode CODE_3358 = new DeviceCode(3358);
	public static final DeviceCode CODE_3359 = new DeviceCode(3359);
	public static final DeviceCode CODE_3360 = new DeviceCode(3360);
	public static final DeviceCode CODE_3361 = new DeviceCode(3361);
	public static final DeviceCode CODE_3362 = new DeviceCode(3362);
	public static final DeviceCode CODE_3363 = new DeviceCode(3363);
	public static final DeviceCode CODE_3364 = new DeviceCode(3364);
	public static final DeviceCode CODE_3365 = new DeviceCode(3365);
	public static final DeviceCode CODE_3366 = new DeviceCode(3366);
	public static final DeviceCode CODE_3367 = new DeviceCode(3367);
	public static final DeviceCode CODE_3368 = new DeviceCode(3368);
	public static final DeviceCode CODE_3369 = new DeviceCode(3369);
	public static final DeviceCode CODE_3370 = new DeviceCode(3370);
	public static final DeviceCode CODE_3371 = new DeviceCode(3371);
	public static final DeviceCode CODE_3372 = new DeviceCode(3372);
	public static final DeviceCode CODE_3373 = new DeviceCode(3373);
	/**
	 * CODE_4 wraps the same number as UNIT_KEY but is a separate object. Whether it can stand in
	 * for UNIT_KEY as a map key depends on how DeviceCode implements equals and hashCode.
	 */
	public static final DeviceCode CODE_261 = new DeviceCode(261);
	public static final DeviceCode CODE_4 = new DeviceCode(4);
	public static final DeviceCode CODE_5 = new DeviceCode(5);
	public static final DeviceCode CODE_6 = new DeviceCode(6);
	public static final DeviceCode CODE_9 = new DeviceCode(9);
	public static final DeviceCode CODE_16 = new DeviceCode(16);
	public static final DeviceCode CODE_17 = new DeviceCode(17);
	public static final DeviceCode CODE_18 = new DeviceCode(18);
	public static final DeviceCode CODE_19 = new DeviceCode(19);
	public static final DeviceCode CODE_37 = new DeviceCode(37);
	public static final DeviceCode CODE_61 = new DeviceCode(61);
	public static final DeviceCode CODE_62 = new DeviceCode(62);
	public static final DeviceCode CODE_2337 = new DeviceCode(2337);
	public static final DeviceCode CODE_2436 = new DeviceCode(2436);
	public static final DeviceCode CODE_2628 = new DeviceCode(2628);
	public static final DeviceCode CODE_2344 = new DeviceCode(2344);
	public static final DeviceCode CODE_2439 = new DeviceCode(2439);
	public static final DeviceCode CODE_2689 = new DeviceCode(2689);
	public static final DeviceCode CODE_2447 = new DeviceCode(2447);
	public static final DeviceCode CODE_2536 = new DeviceCode(2536);
	public static final DeviceCode CODE_2658 = new DeviceCode(2658);
	public static final DeviceCode CODE_2629 = new DeviceCode(2629);
	public static final DeviceCode CODE_2389 = new DeviceCode(2389);
	public static final DeviceCode CODE_2460 = new DeviceCode(2460);
	public static final DeviceCode CODE_2440 = new DeviceCode(2440);
	public static final DeviceCode CODE_2635 = new DeviceCode(2635);
	public static final DeviceCode CODE_2650 = new DeviceCode(2650);
	public static final DeviceCode CODE_2324 = new DeviceCode(2324);
	public static final DeviceCode CODE_2349 = new DeviceCode(2349);
	public static final DeviceCode CODE_2680 = new DeviceCode(2680);
	public static final DeviceCode CODE_2681 = new DeviceCode(2681);
	public static final DeviceCode CODE_2693 = new DeviceCode(2693);
	public static final DeviceCode CODE_2351 = new DeviceCode(2351);
	public static final DeviceCode CODE_2657 = new DeviceCode(2657);
	public static final DeviceCode CODE_2630 = new DeviceCode(2630);
	public static final DeviceCode CODE_2675 = new DeviceCode(2675);
	public static final DeviceCode CODE_2375 = new DeviceCode(2375);
	public static final DeviceCode CODE_2347 = new DeviceCode(2347);
	public static final DeviceCode CODE_2678 = new DeviceCode(2678);
	public static final DeviceCode CODE_2655 = new DeviceCode(2655);
	public static final DeviceCode CODE_2454 = new DeviceCode(2454);
	public static final DeviceCode CODE_2645 = new DeviceCode(2645);
	public static final DeviceCode CODE_2631 = new DeviceCode(2631);
	public static final DeviceCode CODE_2343 = new DeviceCode(2343);
	public static final DeviceCode CODE_2457 = new DeviceCode(2457);
	public static final DeviceCode CODE_2448 = new DeviceCode(2448);
	public static final DeviceCode CODE_2690 = new DeviceCode(2690);
	public static final DeviceCode CODE_2449 = new DeviceCode(2449);
	public static final DeviceCode CODE_2537 = new DeviceCode(2537);
	public static final DeviceCode CODE_2649 = new DeviceCode(2649);
	public static final DeviceCode CODE_2438 = new DeviceCode(2438);
	public static final DeviceCode CODE_2646 = new DeviceCode(2646);
	public static final DeviceCode CODE_2676 = new DeviceCode(2676);
	public static final DeviceCode CODE_2636 = new DeviceCode(2636);
	public static final DeviceCode CODE_2677 = new DeviceCode(2677);
	public static final DeviceCode CODE_2384 = new DeviceCode(2384);
	public static final DeviceCode CODE_2379 = new DeviceCode(2379);
	public static final DeviceCode CODE_2378 = new DeviceCode(2378);
	public static final DeviceCode CODE_2700 = new DeviceCode(2700);
	public static final DeviceCode CODE_2356 = new DeviceCode(2356);
	public static final DeviceCode CODE_2478 = new DeviceCode(2478);
	public static final DeviceCode CODE_2310 = new DeviceCode(2310);
	public static final DeviceCode CODE_2696 = new DeviceCode(2696);
	public static final DeviceCode CODE_2633 = new DeviceCode(2633);
	public static final DeviceCode CODE_2634 = new DeviceCode(2634);
	public static final DeviceCode CODE_2656 = new DeviceCode(2656);
	public static final DeviceCode CODE_2661 = new DeviceCode(2661);
	public static final DeviceCode CODE_2662 = new DeviceCode(2662);
	public static final DeviceCode CODE_2705 = new DeviceCode(2705);
	public static final DeviceCode CODE_2707 = new DeviceCode(2707);
	public static final DeviceCode CODE_2704 = new DeviceCode(2704);
	public static final DeviceCode CODE_2706 = new DeviceCode(2706);
	public static final DeviceCode CODE_2462 = new DeviceCode(2462);
	public static final DeviceCode CODE_2632 = new DeviceCode(2632);
	public static final DeviceCode CODE_2413 = new DeviceCode(2413);
	public static final DeviceCode CODE_2415 = new DeviceCode(2415);
	public static final DeviceCode CODE_2416 = new DeviceCode(2416);
	public static final DeviceCode CODE_2417 = new DeviceCode(2417);
	public static final DeviceCode CODE_2637 = new DeviceCode(2637);
	public static final DeviceCode CODE_2371 = new DeviceCode(2371);
	public static final DeviceCode CODE_2369 = new DeviceCode(2369);
	public static final DeviceCode CODE_2372 = new DeviceCode(2372);
	public static final DeviceCode CODE_2387 = new DeviceCode(2387);
	public static final DeviceCode CODE_2647 = new DeviceCode(2647);
	public static final DeviceCode CODE_2445 = new DeviceCode(2445);
	public static final DeviceCode CODE_2385 = new DeviceCode(2385);
	public static final DeviceCode CODE_2659 = new DeviceCode(2659);
	public static final DeviceCode CODE_2338 = new DeviceCode(2338);
	public static final DeviceCode CODE_2638 = new DeviceCode(2638);
	public static final DeviceCode CODE_2639 = new DeviceCode(2639);
	public static final DeviceCode CODE_2648 = new DeviceCode(2648);
	public static final DeviceCode CODE_2450 = new DeviceCode(2450);
	public static final DeviceCode CODE_2442 = new DeviceCode(2442);
	public static final DeviceCode CODE_2427 = new DeviceCode(2427);
	public static final DeviceCode CODE_2640 = new DeviceCode(2640);
	public static final DeviceCode CODE_2641 = new DeviceCode(2641);
	public static final DeviceCode CODE_2660 = new DeviceCode(2660);
	public static final DeviceCode CODE_2691 = new DeviceCode(2691);
	public static final DeviceCode CODE_2692 = new DeviceCode(2692);
	public static final DeviceCode CODE_2679 = new DeviceCode(2679);
	public static final DeviceCode CODE_2643 = new DeviceCode(2643);
	public static final DeviceCode CODE_2323 = new DeviceCode(2323);
	public static final DeviceCode CODE_2453 = new DeviceCode(2453);
	public static final DeviceCode CODE_2421 = new DeviceCode(2421);
	public static final DeviceCode CODE_2644 = new DeviceCode(2644);
	public static final DeviceCode CODE_2683 = new DeviceCode(2683);
	public static final DeviceCode CODE_2684 = new DeviceCode(2684);
	public static final DeviceCode CODE_7936 = new DeviceCode(7936);
	public static final DeviceCode CODE_7937 = new DeviceCode(7937);
	public static final DeviceCode CODE_7938 = new DeviceCode(7938);
	public static final DeviceCode CODE_7939 = new DeviceCode(7939);
	public static final DeviceCode CODE_7940 = new DeviceCode(7940);
	public static final DeviceCode CODE_7941 = new DeviceCode(7941);
	public static final DeviceCode CODE_7942 = new DeviceCode(7942);
	public static final DeviceCode CODE_7943 = new DeviceCode(7943);
	public static final DeviceCode CODE_7944 = new DeviceCode(7944);
	public static final DeviceCode CODE_7945 = new DeviceCode(7945);
	public static final DeviceCode CODE_7946 = new DeviceCode(7946);
	public static final DeviceCode CODE_7947 = new DeviceCode(7947);
	public static final DeviceCode CODE_61440 = new DeviceCode(61440);
	
	/**
	 * Every member is static, so an instance carries no state; the body is empty.
	 */
	protected DeviceCodeTable() {
	}

	/**
	 * Builds a new DeviceCode for deviceModel, files the description under permittedType and
	 * returns that code, so one field initializer both defines and registers a constant. If an
	 * equal code already had a description in that category, it is replaced.
	 */
	private static DeviceCode createNamedCode(final DeviceCode permittedType, final int deviceModel, final String description) {
		final DeviceCode deviceCode = new DeviceCode(deviceModel);
		DeviceCodeTable.registerDescription(permittedType,deviceCode,description);
		return deviceCode;
	}
	/**
	 * Registers the same way as createNamedCode, for entries that need no constant of their own.
	 * Instead of the new code, it returns the description previously held for an equal key, or
	 * null if there was none. Example: registerUnit(UNIT_KEY, 544, "%") stores "%" for
	 * DeviceCode(544) in UNIT_KEY's inner map and returns null the first time.
	 */
	private static String registerUnit(final DeviceCode permittedType, final int deviceModel, final String description) {
		final DeviceCode deviceCode = new DeviceCode(deviceModel);
		return DeviceCodeTable.registerDescription(permittedType,deviceCode,description);
	}
	/**
	 * Adds or replaces one description and returns the replaced text, or null on a first
	 * registration, as HashMap.put does. A category's inner map is created only when its first
	 * entry arrives, so a category with no registrations has no inner map at all. Nothing here is
	 * locked, so registrations from several threads need outside synchronization.
	 */
	public static String registerDescription(final DeviceCode permittedType, final DeviceCode deviceCode, final String description) {
		Map<DeviceCode,String> deviceCodesByCode = DeviceCodeTable.descriptionsByClass.get(permittedType);
		// A missing category gets an empty inner map, which is stored in the outer map before use.
		// The next call for the same category then finds and extends this map instead of starting
		// a new one.
		if (deviceCodesByCode == null) {
			deviceCodesByCode = new HashMap<DeviceCode,String>();
			DeviceCodeTable.descriptionsByClass.put(permittedType,deviceCodesByCode);
		}		
		// Duplicates are not rejected: a second description for an equal code overwrites the
		// first, and the old text is returned to the caller.
		return deviceCodesByCode.put(deviceCode,description);
	}
	static {
		/* unit symbols */
		registerUnit(DeviceCodeTable.UNIT_KEY,544, "%");
		// This block comes after every field initializer in the file, so it runs after them and
		// UNIT_KEY is already set. The order of these calls does not affect lookups, because each
		// one files its own key.
		registerUnit(DeviceCodeTable.UNIT_KEY,1280, "m");
		registerUnit(DeviceCodeTable.UNIT_KEY,1297, "㎝");
		// Some descriptions start with a space and others do not. Placing a number directly before
		// the text gives "5 feet" here but "5m" for the entry above.
		registerUnit(DeviceCodeTable.UNIT_KEY,1344, " feet");
		registerUnit(DeviceCodeTable.UNIT_KEY,1376, " inches");
		// Symbols may be written as literal characters or as Unicode escapes; the compiler turns
		// both into ordinary String values, so the map sees no difference.
		registerUnit(DeviceCodeTable.UNIT_KEY,1731, "\u338f");
		registerUnit(DeviceCodeTable.UNIT_KEY,2208, "min");
		registerUnit(DeviceCodeTable.UNIT_KEY,2240, "hour");
		registerUnit(DeviceCodeTable.UNIT_KEY,2272, "day");
		registerUnit(DeviceCodeTable.UNIT_KEY,2368, " years");
		// These calls are not in numeric order (6048 comes before 4384); a HashMap ignores
		// insertion order, so lookups are unaffected.
		registerUnit(DeviceCodeTable.UNIT_KEY,6048, "℃");
		registerUnit(DeviceCodeTable.UNIT_KEY,4384, "\u212a");
		registerUnit(DeviceCodeTable.UNIT_KEY,4416, "℉");
		registerUnit(DeviceCodeTable.UNIT_KEY,2720, "bpm");
		// A description can be more than one character; this one joins two escapes into a single
		// string.
		registerUnit(DeviceCodeTable.UNIT_KEY,3872, "\u339c\u32cc");
		registerUnit(DeviceCodeTable.UNIT_KEY,3843, "㎪");
		registerUnit(DeviceCodeTable.UNIT_KEY,1600, "liters");
		registerUnit(DeviceCodeTable.UNIT_KEY,3968, "joules");
		registerUnit(DeviceCodeTable.UNIT_KEY,2848, "l/min");
		registerUnit(DeviceCodeTable.UNIT_KEY,2130, "mg/\u3397");
		registerUnit(DeviceCodeTable.UNIT_KEY,4722, "mmol/l");
		registerUnit(DeviceCodeTable.UNIT_KEY,1760, "lb");
		registerUnit(DeviceCodeTable.UNIT_KEY,1618, "ml");
		registerUnit(DeviceCodeTable.UNIT_KEY,5472, "iu");
		// Every number registered in this block is distinct, so each put finds no earlier entry in
		// UNIT_KEY's map and registerUnit returns null on every call here.
		registerUnit(DeviceCodeTable.UNIT_KEY,6656, " steps");
		new DeviceCodeTable();
	}
}
