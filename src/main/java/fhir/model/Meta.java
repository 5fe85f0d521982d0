/*
 * Collects profile strings and security Codings for a resource's meta element and writes them out
 * as JSON. Both lists are created on first add, so a null list means nothing was added, and null
 * or empty input never creates one. toJson returns null while both lists are null.
 */
package fhir.model;

import java.util.ArrayList;
import com.eclipsesource.json.JsonObject;

public class Meta {

	private boolean empty = true;

	private ArrayList<String> profiles;
	private ArrayList<Coding> securityLabels;

	private void refreshEmpty() {
		empty = ( ( profiles == null ) &&
				( securityLabels == null )
			);
	}

	/**
	 * An empty string is dropped like null, so it never creates the list.
	 */
	public Meta addProfile( String profile ) {
		if( ( profile != null ) && ! profile.isEmpty() ) {
			if( profiles == null ) {
				profiles = new ArrayList<>();
			}
			profiles.add( profile );
		}
		return this;
	}

	/**
	 * A Coding whose isEmpty is true is skipped, so no blank entries reach the "security" array.
	 */
	public Meta addSecurity(Coding security) {
		if( ( security != null ) && ! security.isEmpty() ) {
			if( securityLabels == null ) {
				securityLabels = new ArrayList<>();
			}
			securityLabels.add( security );
		}
		return this;
	}

	public JsonObject toJson( ) {
		if( isEmpty() )
		   return null;

		JsonObject root = new JsonObject();

		if( ( profiles != null ) && ! profiles.isEmpty() ) {
			root = JsonUtil.putStringList( profiles, "profile", root );
		}
		if( ( securityLabels != null ) && ! securityLabels.isEmpty() ) {
			root = JsonUtil.putCodingList( securityLabels, "security", root );
		}

		return root;
	}

	/**
	 * Returns the live list, or null if no profile was ever added.
	 */
	public ArrayList<String> getProfiles( ) {return profiles; }

	/** @return Returns true iff none of this resources properties have content. */
	public boolean isEmpty( ) {
		refreshEmpty( );
		return empty;
	}
}
