/*
 * Holds the code strings this model writes into FHIR JSON: arrays of code-system URL spellings,
 * and nested enums whose constants each carry a wire code in a public code field. Each enum also
 * fills a private code-to-constant map once all its constants exist. Constant names use
 * underscores where the wire codes use hyphens, so the JSON uses the code field, not name().
 */
package fhir.model;

import java.util.HashMap;
import java.util.Map;

public class FhirCodes {
	/**
	 * Each URL array holds three spellings of one code system's URL. The first two entries use the
	 * terminology.hl7.org form and the last uses the hl7.org/fhir path form.
	 */
	public static final String[] v2Table0136Urls = new String[] {
		"http://terminology.hl7.org/CodeSystem/v2-0136",
		"http://terminology.hl7.org/CodeSystem/v2-0136",
		"http://hl7.org/fhir/v2/0136"
	};

	public static final String[] v2Table0004Urls = new String[] {
		"http://terminology.hl7.org/CodeSystem/v2-0004",
		"http://terminology.hl7.org/CodeSystem/v2-0004",
		"http://hl7.org/fhir/v2/0004"
	};

	public static final String[] v2Table0203Urls = new String[] {
		"http://terminology.hl7.org/CodeSystem/v2-0203",
		"http://terminology.hl7.org/CodeSystem/v2-0203",
		"http://hl7.org/fhir/v2/0203"
	};

	public static final String[] observationCategoryUrls = new String[] {
		"http://terminology.hl7.org/CodeSystem/observation-category",
		"http://terminology.hl7.org/CodeSystem/observation-category",
		"http://hl7.org/fhir/observation-category"
	};

	public static final String[] dataAbsentReasonUrls = new String[] {
		"http://terminology.hl7.org/CodeSystem/data-absent-reason",
		"http://terminology.hl7.org/CodeSystem/data-absent-reason",
		"http://hl7.org/fhir/data-absent-reason"
	};

	/**
	 * These codes match the constant names exactly, including their upper case, unlike the
	 * lowercase codes of the other enums.
	 */
	public enum HttpVerb {
		GET("GET"),
		HEAD("HEAD"),
		POST("POST"),
		PUT("PUT"),
		DELETE("DELETE"),
		PATCH("PATCH");

		public final String code;

		private static Map<String, HttpVerb> byCode = new HashMap<>();

		static {
			// Enum constants are built before the other static fields, so byCode is still null
			// inside the constructor. The map can only be filled here, after every constant exists
			// and byCode has been created.
			HttpVerb[] vals = HttpVerb.values();
			for(HttpVerb val: vals)
				byCode.put(val.code, val);
		}

		private HttpVerb(String code) {
			this.code = code;
		}
	}

	/**
	 * Hyphenated codes map from underscored names, for example TRANSACTION_RESPONSE to
	 * "transaction-response".
	 */
	public enum BundleType {
		DOCUMENT("document"),
		MESSAGE("message"),
		TRANSACTION("transaction"),
		TRANSACTION_RESPONSE("transaction-response"),
		BATCH("batch"),
		HISTORY("history"),
		SEARCHSET("searchset"),
		COLLECTION("collection");

		public final String code;

		private static Map<String, BundleType> byCode = new HashMap<>();

		static {
			BundleType[] vals = BundleType.values();
			for(BundleType val: vals)
				byCode.put(val.code, val);
		}

		private BundleType(String code) {
			this.code = code;
		}
	}

	/**
	 * Identifier.toJson writes use.code, for example "official", under the "use" key.
	 */
	public enum IdentifierUse {
		USUAL("usual"),
		OFFICIAL("official"),
		TEMP("temp"),
		SECONDARY("secondary"),
		OLD("old");

		public final String code;

		private static Map<String, IdentifierUse> byCode = new HashMap<>();

		static {
			IdentifierUse[] vals = IdentifierUse.values();
			for(IdentifierUse val: vals)
				byCode.put(val.code, val);
		}

		private IdentifierUse(String code) {
			this.code = code;
		}
	}

	/**
	 * Observation2.setStatus stores one of these, and its buildElement writes status.code, for
	 * example "entered-in-error" for ENTERED_IN_ERROR.
	 */
	public enum ObservationStatus {
		REGISTERED("registered"),
		PRELIMINARY("preliminary"),
		FINAL("final"),
		AMENDED("amended"),
		CORRECTED("corrected"),
		CANCELLED("cancelled"),
		ENTERED_IN_ERROR("entered-in-error"),
		UNKNOWN("unknown");

		public final String code;

		private static Map<String, ObservationStatus> byCode = new HashMap<>();

		static {
			ObservationStatus[] vals = ObservationStatus.values();
			for(ObservationStatus val: vals)
				byCode.put(val.code, val);
		}

		private ObservationStatus(String code) {
			this.code = code;
		}
	}

	public enum DataAbsentReason {
		UNKNOWN("unknown"),
		ASKED_UNKNOWN("asked-unknown"),
		TEMP_UNKNOWN("temp-unknown"),
		NOT_ASKED("not-asked"),
		ASKED_DECLINED("asked-declined"),
		MASKED("masked"),
		NOT_APPLICABLE("not-applicable"),
		UNSUPPORTED("unsupported"),
		AS_TEXT("as-text"),
		ERROR("error"),
		/**
		 * NAN, NINF and PINF abbreviate their codes, "not-a-number", "negative-infinity" and
		 * "positive-infinity".
		 */
		NAN("not-a-number"),
		NINF("negative-infinity"),
		PINF("positive-infinity"),
		NOT_PERFORMED("not-performed"),
		NOT_PERMITTED("not-permitted");

		public final String code;

		private static Map<String, DataAbsentReason> byCode = new HashMap<>();

		static {
			DataAbsentReason[] vals = DataAbsentReason.values();
			for(DataAbsentReason val: vals)
				byCode.put(val.code, val);
		}

		private DataAbsentReason(String code) {
			this.code = code;
		}

		/**
		 * Returns the same string as the public code field.
		 */
		public String getCode() {
			return code;
		}
	}

	public enum DeviceIdentifierType {
		UNSPECIFIED("unspecified"),
		SERIAL_NUMBER("serial-number"),
		PART_NUMBER("part-number"),
		HARDWARE_REVISION("hardware-revision"),
		SOFTWARE_REVISION("software-revision"),
		FIRMWARE_REVISION("firmware-revision"),
		PROTOCOL_REVISION("protocol-revision"),
		GMDN("gmdn");

		public final String code;

		/**
		 * The map is keyed by the wire code, so a duplicate code would replace the earlier
		 * constant; all eight codes here differ.
		 */
		private static Map<String, DeviceIdentifierType> byCode = new HashMap<>();

		static {
			DeviceIdentifierType[] vals = DeviceIdentifierType.values();
			for(DeviceIdentifierType val: vals)
				byCode.put(val.code, val);
		}

		private DeviceIdentifierType(String code) {
			this.code = code;
		}
	}
}
