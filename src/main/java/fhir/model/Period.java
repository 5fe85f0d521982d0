package fhir.model;

import com.eclipsesource.json.JsonObject;

/**
 * start and end are both optional. toJson returns null when neither is set.
 */
public class Period {

	private boolean empty = true;

	private DateTime start;
	private DateTime end;

	private void refreshEmpty() {
		empty = ( ( start == null ) && ( end == null ) );
	}

	public JsonObject toJson( ) {
		if( isEmpty() )
			return null;

		JsonObject root = new JsonObject();

		if( start != null ) {
			root.add( "start", start.buildElement() );
		}
		if( end != null ) {
			root.add( "end", end.buildElement() );
		}

		return root;
	}

	/** @return Returns true iff none of this resource's properties have content. */
	public boolean isEmpty() {
		refreshEmpty();
		return empty;
	}

	/**
	 * The end of the time period. Cleared if null, or empty.
	 *
	 * @param dt The new value for the end of the time period. May be null, or empty.
	 * @return Returns this resource to make chaining easier.
	 */
	public Period setEnd( DateTime dt ) {
		// An empty DateTime is stored as null, so a Period built only from empty dates stays
		// empty.
		end = ( ( dt == null )|| dt.isEmpty() ) ? null : dt;
		return this;
	}

	/**
	 * The start of the time period. Cleared if null, or empty.
	 *
	 * @param dt The new value for the start of the time period. May be null, or empty.
	 * @return Returns this resource to make chaining easier.
	 */
	public Period setStart( DateTime dt ) {
		start = ( ( dt == null )|| dt.isEmpty() ) ? null : dt;
		return this;
	}

}
