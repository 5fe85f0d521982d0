package fhir.model;

import com.eclipsesource.json.JsonObject;

/**
 * A business identifier. toJson returns null while all five fields are null.
 */
public class Identifier {

	private boolean empty = true;
	private FhirCodes.IdentifierUse use;
	private CodeableConcept type;
	private String system;
	private String value;
	private Reference assigner;

	private void refreshEmpty() {
		empty = ( ( use == null ) &&
				( type == null ) &&
				( system == null ) &&
				( value == null ) &&
				( assigner == null )
			);
	}

	public JsonObject toJson( ) {
		if( isEmpty() )
			return null;

		JsonObject root = new JsonObject();

		if( use != null ) {
			// Writes the enum's code, e.g. "official", not the constant name OFFICIAL.
			root.add( "use", use.code );
		}
		// type is only kept when non-empty, but buildElement can still return null. This check
		// keeps a null out of the "type" key. The same holds for assigner below.
		if( ( type != null ) && ( type.buildElement() != null ) ) {
			root.add( "type", type.buildElement() );
		}
		if( system != null ) {
			root.add( "system", system );
		}
		if( value != null ) {
			root.add( "value", value );
		}
		if( ( assigner != null ) && ( assigner.buildElement() != null ) ) {
			root.add( "assigner", assigner.buildElement() );
		}

		return root;
	}

	public String getSystem( ) { return system; }
	public CodeableConcept getType( ) { return type; }
	public String getValue( ) { return value; }

	/** @return Returns true iff none of this resource's properties have content. */
	public boolean isEmpty( ) {
		refreshEmpty( );
		return empty;
	}

	/**
	 * Establishes the namespace in which set of possible id values is unique.
	 * Cleared if null, or blank.
	 * @param ns The new value for system. May be null, or empty.
	 * @return Returns this resource to make chaining easier.
	 */
	public Identifier setSystem( String ns ) {
		system = JsonUtil.nullIfBlank( ns );
		return this;
	}

	/**
	 * Description of identifier type.
	 * Cleared if null, or empty.
	 * @param t New value for the type of this identifier. May be null.
	 * @return Returns this resource to make chaining easier.
	 */
	public Identifier setType( CodeableConcept t ) {
		// An empty concept is dropped, so an identifier whose only content is an empty type still
		// counts as empty.
		type = ( ( t == null ) || t.isEmpty( ) ) ? null : t;
		return this;
	}

	/**
	 * The portion of the identifier typically relevant to the
	 * user and which is unique within the context of the system.
	 * Cleared if null, or blank.
	 * @param val New value for the unique part of the identifier. May be null, or empty.
	 * @return Returns this resource to make chaining easier.
	 */
	public Identifier setValue( String val ) {
		value = JsonUtil.nullIfBlank( val );
		return this;
	}

}
