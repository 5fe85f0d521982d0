package fhir.model;

import com.eclipsesource.json.JsonObject;

/**
 * Only relation and url are held. toJson returns null while both are null.
 */
public class RelatedArtifact {

	private String relation;                // RelatedArtifact relationship type
	private String url;                     // Where the artifact can be accessed
	/**
	 * Package-visible, but only refreshed inside isEmpty. Read it through isEmpty.
	 */
	boolean empty = true;

	private void refreshEmpty( ) {
		empty = ( ( relation == null ) &&
				( url == null )
			);
	}

	public JsonObject toJson( ) {
		if( isEmpty() )
			return null;

		JsonObject root = new JsonObject();

		if( relation != null ) {
			root.add( "relation", relation );
		}
		if( url != null ) {
			root.add( "url", url );
		}

		return root;
	}

	/** @return Returns true iff none of this resource's properties have content. */
	public boolean isEmpty() {
		refreshEmpty();
		return empty;
	}
}
