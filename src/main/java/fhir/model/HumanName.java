package fhir.model;

import java.util.ArrayList;
import com.eclipsesource.json.JsonObject;

/**
 * One name of a person. The shown setters turn null or empty input into null, so the null checks
 * in refreshEmpty are enough to decide emptiness.
 */
public class HumanName {

	private boolean empty = true;
	private String use;                             // Usage context of this name
	private String text;                            // Current name display
	private String family;                          // Last Name
	private ArrayList<String> given;                // First Name
	private ArrayList<String> prefix;               // Prefix
	private ArrayList<String> suffix;               // Suffix
	private Period period;                          // Time this is/was valid

	/**
	 * Recomputed on every isEmpty call rather than kept current by the setters.
	 */
	private void refreshEmpty() {
		empty = ( ( use == null ) &&
				( text == null ) &&
				( family == null ) &&
				( given == null ) &&
				( prefix == null ) &&
				( suffix == null ) &&
				( period == null ) );
	}

	/**
	 * Adds a string to the list of given names (first names).
	 * @param name The given name to add. Ignored if null, or empty.
	 * @return Returns this resource to make chaining easier.
	 */
	public HumanName addGiven(String name) {
		if( name != null && ! name.isEmpty() ) {
			if( given == null )
				given = new ArrayList<>();
			given.add( name );
		}
		return this;
	}

	/**
	 * Returns null when nothing is set, so callers must skip a null result. Only non-null fields
	 * are written. List fields go through JsonUtil.putStringList, and the object it returns
	 * replaces root.
	 */
	public JsonObject toJson( ) {
		if( isEmpty() )
			return null;

		JsonObject root = new JsonObject();

		if( use != null ) {
			root.add( "use", use );
		}
		if( text != null ) {
			root.add( "text", text );
		}
		if( family != null ) {
			root.add( "family", family );
		}
		if( given != null ) {
			root = JsonUtil.putStringList( given, "given", root );
		}
		if( prefix != null ) {
			root = JsonUtil.putStringList( prefix, "prefix", root );
		}
		if( suffix != null ) {
			root = JsonUtil.putStringList( suffix, "suffix", root );
		}
		if( period != null ) {
			root.add( "period", period.toJson() );
		}

		return root;
	}

	/** @return Returns true iff none of this resource's properties have content. */
	public boolean isEmpty() {
		refreshEmpty();
		return empty;
	}

	/**
	 * Last name
	 * @param name Last name to set. May be null, or empty.
	 * @return Returns this resource to make chaining easier.
	 */
	public HumanName setFamily(String name) {
		// An empty string is stored as null so it counts as absent in isEmpty and toJson.
		family = ( name == null || name.isEmpty() ) ? null : name;
		return this;
	}

}
