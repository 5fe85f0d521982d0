/*
 * Reads and writes one JSON issue object with two optional string members. fromElement copies
 * severity and code only from a non-null, non-empty element, so a null element gives an issue with
 * both unset. The enums supply the wire codes.
 */
package fhir.model;

import com.eclipsesource.json.JsonObject;

/**
 * One "issue" of an OperationOutcome: its severity and issue-type codes, kept as the wire strings.
 */
public class OperationOutcomeIssue {

	private String severity;
	private String code;

	public static OperationOutcomeIssue fromElement(JsonObject element) {
		OperationOutcomeIssue result = new OperationOutcomeIssue();
		if ((element != null) && !element.isEmpty()) {
			result.severity = JsonUtil.getString("severity", element);
			result.code = JsonUtil.getString("code", element);
		}
		return result;
	}

	/**
	 * Returns null rather than an empty object when neither member is set, and writes only the
	 * members present.
	 */
	public JsonObject toJson() {
		if (isEmpty())
			return null;
		JsonObject root = new JsonObject();
		if (severity != null) {
			root.add("severity", severity);
		}
		if (code != null) {
			root.add("code", code);
		}
		return root;
	}

	public boolean isEmpty() {
		return (severity == null) && (code == null);
	}

	public String getSeverity() {
		return severity;
	}

	public String getCode() {
		return code;
	}

	public enum IssueSeverity {
		ERROR("error");

		public final String code;

		private IssueSeverity(String code) {
			this.code = code;
		}
	}

	public enum IssueCode {
		PROCESSING("processing"),
		NOT_FOUND("not-found"),
		DELETED("deleted"),
		MULTIPLE_MATCHES("multiple-matches");

		public final String code;

		private IssueCode(String code) {
			this.code = code;
		}
	}
}
