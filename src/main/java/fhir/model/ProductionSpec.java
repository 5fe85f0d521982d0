package fhir.model;

import com.eclipsesource.json.JsonObject;

public class ProductionSpec {

	/**
	 * These fields have package access. componentId is not screened for emptiness here. If it is
	 * non-null but empty, its toJson returns null, and that null is what gets passed to K.
	 */
	CodeableConcept specType = null;			// What type file production specification is
	Identifier componentId = null;         // Internal Component Identifier
	String productionSpec = null;           // Values for the production specification properties
	private boolean empty = true;

	private void refreshEmpty() {
		empty = ( ( specType == null ) &&
				( componentId == null ) &&
				( productionSpec == null ) );
	}

	public JsonObject toJson( ) {
		if( isEmpty() )
			return null;

		JsonObject root = new JsonObject();

		if( specType != null ) {
			root.add( "specType", specType.buildElement() );
		}
		if( componentId != null ) {
			root.add( "componentId", componentId.toJson() );
		}
		if( productionSpec != null ) {
			root.add( "productionSpec", productionSpec );
		}

		return root;
	}

	/** @return Returns true iff none of this resource's properties have content. */
	public boolean isEmpty() {
		refreshEmpty();
		return empty;
	}

	/**
	 * Describes the values for the production specification properties. Example: for a serial file, associated properties may include record length, block size, and character set.
	 * <p>
	 * Cleared if null, or empty.
	 *
	 * @param pSpec New value for string for properties. May be null, or empty.
	 * @return Returns this resource to make chaining easier.
	 */
	public ProductionSpec setProductionSpec( String pSpec ) {
		// Only null and "" are cleared; a string of spaces is kept.
		productionSpec = ( pSpec == null || pSpec.isEmpty() ) ? null : pSpec;
		return this;
	}

	/**
	 * Specifies the aspect of device configuration to which this production specification applies.
	 * Cleared if null, or empty.
	 *
	 * @param type New value defining the type of component described by this spec. May be null, or empty.
	 * @return Returns this resource to make chaining easier.
	 */
	public ProductionSpec setSpecType( CodeableConcept type ) {
		specType = ( type == null || type.isEmpty() ) ? null : type;
		return this;
	}
}
