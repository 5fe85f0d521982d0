/*
 * Holds a fixed JSON object whose "config" array names nine sections in order: the names
 * ConfigBuilder accepts, without CONTACT and LOGGING.
 */
package app.aps.command;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

class DefaultConfig {

	private final JsonObject settings = new JsonObject();

	DefaultConfig() {
		populate();
	}

	private void populate() {
		JsonArray entries = new JsonArray();
		
		entries.add("AHD");
		entries.add("ADVANCED");
		entries.add("AUTOPAIR");
		entries.add("BLUETOOTH");
		entries.add("WHITELIST");
		entries.add("CAPABILITY_EXCHANGE");
		entries.add("OBSERVATION_UPLOAD");
		entries.add("FHIR_UPLOAD");
		entries.add("PATIENTS");
		
		settings.add("config", entries);
	}

	JsonObject getSettings() {
		return settings;
	}
}
