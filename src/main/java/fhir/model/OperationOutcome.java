/*
 * Models an OperationOutcome resource that holds a list of issues. It can be read from JSON text
 * or a JsonObject and written back with buildElement. setIssues stores null for a null or empty
 * list, so isEmpty and buildElement only need a null check.
 */
package fhir.model;

import java.util.ArrayList;
import java.util.List;
import com.eclipsesource.json.JsonObject;

public class OperationOutcome extends Resource {
	// "issue" : "0..*", // R!  A single issue associated with the action

	private ArrayList<OperationOutcomeIssue> issues;

	public OperationOutcome() {
		super( );
		setResourceType( ResourceType.OPERATION_OUTCOME );
	}

	/**
	 * A null or empty root still yields an OperationOutcome with its resource type set and no
	 * issues.
	 */
	public static OperationOutcome fromJsonObject(JsonObject root) {
		OperationOutcome outcome = new OperationOutcome();
		if ((root != null) && !root.isEmpty()) {
			outcome.setIssues(JsonUtil.getExtensionList("issue", root));
		}
		return outcome;
	}

	public static OperationOutcome fromText(String json) {
		return fromJsonObject(JsonUtil.parseJson(json));
	}

	private void refreshEmpty() {
		empty = ( super.isEmpty() &&
				( issues == null ) );
	}

	@Override
	public JsonObject buildElement( ) {
		if( isEmpty() )
			return null;

		JsonObject root = super.buildElement();

		if( issues != null ) {
			// Issues are written only after the base Resource fields that super.buildElement put
			// into root.
			root = JsonUtil.putExtensionList(issues,"issue",root);
		}
		return root;
	}

	/**
	 * @return Returns true iff none of this resource's properties have content.
	 */
	@Override
	public boolean isEmpty( ) {
		refreshEmpty( );
		return empty;
	}

	public List<OperationOutcomeIssue> getIssues( ) {
		return issues;
	}

	/**
	 * The given list is stored directly rather than copied.
	 */
	public OperationOutcome setIssues( ArrayList<OperationOutcomeIssue> iss ) {
		issues = ( ( iss == null ) || iss.isEmpty( ) ) ? null : iss;
		return this;
	}

}
