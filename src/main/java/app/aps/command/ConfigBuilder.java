/*
 * Builds one named configuration section as JSON from application-wide static state, mostly
 * ConfigStore fields and getters. The package-private constructor picks a builder by exact name.
 * Every builder puts a "config" object and an empty "schema" object into the same root, which
 * getRoot returns. A name matching none of the eleven branches leaves the root empty. Building
 * some sections has side effects: ADVANCED can clear ConfigStore filter flags.
 */
package app.aps.command;

import android.content.Context;

import app.http.SamlTokenStore;

import com.valravik.health.at.home.ConfigStore;
import com.valravik.health.at.home.Contact;
import com.valravik.health.at.home.DebugLogActivity;
import com.valravik.health.at.home.SessionEntry;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.Map;
import java.util.TimeZone;

public class ConfigBuilder {

	/**
	 * Only buildBluetooth reads the context; the three-argument constructor never sets it, so
	 * there it stays null.
	 */
	private Context context = null;
	/**
	 * Filled once during construction and handed out by reference, so callers see and share the
	 * same object.
	 */
	private final JsonObject root = new JsonObject();

	public JsonObject getRoot() {
		return root;
	}

	/**
	 * Matching is case-sensitive, so "ahd" builds nothing, and a null name throws
	 * NullPointerException from the first equals call.
	 */
	ConfigBuilder(Context context, String name) {
		this.context = context;
		if (name.equals("AHD")) {
			buildAhd();
		}
		else if (name.equals("ADVANCED")) {
			buildAdvanced();
		}
		else if (name.equals("AUTOPAIR")) {
			buildAutopair();
		}
		else if (name.equals("BLUETOOTH")) {
			buildBluetooth();
		}
		else if (name.equals("WHITELIST")) {
			buildWhitelist();
		}
		else if (name.equals("CAPABILITY_EXCHANGE")) {
			buildCapability();
		}
		else if (name.equals("OBSERVATION_UPLOAD")) {
			buildObservation();
		}
		else if (name.equals("FHIR_UPLOAD")) {
			buildFhir();
		}
		else if (name.equals("PATIENTS")) {
			buildPatients();
		}
		else if (name.equals("CONTACT")) {
			buildContact();
		}
		else if (name.equals("LOGGING")) {
			buildLogging();
		}
	}
	
	/**
	 * Ignores context and name and always builds the patient list; passing true also adds each
	 * patient's display name and index.
	 */
	public ConfigBuilder(Context context, String name, boolean bogus) {
		buildPatientList(bogus);
	}

	private void buildAdvanced() {
		JsonObject settings = new JsonObject();
		// Both stored-measurement keys are inverted: with ConfigStore.getStoredMeasurements true,
		// dontRetrieveStoredMeasurements is false.
		settings.add("dontRetrieveStoredMeasurements", ! ConfigStore.getStoredMeasurements);
		settings.add("dontDeleteStoredMeasurements", ! ConfigStore.deleteStoredMeasurements);

		// Holding the collection's monitor keeps both contains checks and the filter reset
		// consistent with each other. When 401 is present, the section reports streaming as true
		// and switches off all three ConfigStore filter flags as a side effect of building.
		synchronized (ConfigStore.getRejectedConfigs()) {
			settings.add("stream11073PulseOxMeasurements",
					ConfigStore.getRejectedConfigs().contains(401));
			if (ConfigStore.getRejectedConfigs().contains(401)) {
				ConfigStore.filterContinuous = false;
				ConfigStore.filterFast = false;
				ConfigStore.filterSlow = false;
			}
		}

		root.add("config", settings);
		root.add("schema", new JsonObject());
	}
	
	private void buildAhd() {
		JsonObject settings = new JsonObject();
		settings.add("emergencyLoginEnabled", false);
		// The ID of the device's default zone at build time, so a later zone change is not
		// reflected in a root already built.
		settings.add("timeZone", TimeZone.getDefault().getID());

		root.add("config", settings);
		root.add("schema", new JsonObject());
	}
	
	private void buildAutopair() {
		JsonObject settings = new JsonObject();
		JsonArray pairs = new JsonArray();

		// Iteration follows the map's key order; a key mapped to null is skipped, so the array can
		// be shorter than the map.
		Map<String, SessionEntry> entries = ConfigStore.getEntriesByKey();
		for (String key : entries.keySet()) {
			SessionEntry entry = entries.get(key);
			if (entry == null) {
				continue;
			}
			JsonObject device = new JsonObject();
			device.add("address", entry.getAddress());
			device.add("pin", entry.getPin());
			pairs.add(device);
		}
		settings.add("devices", pairs);

		root.add("config", settings);
		root.add("schema", new JsonObject());
	}
	
	private void buildBluetooth() {
		JsonObject settings = new JsonObject();

		settings.add("bluetoothAdapter",
				com.valravik.manager.PhdManager.getBluetoothAddress(context));

		settings.add("connectToBleRandomAddressDevices", ConfigStore.autoConnectStaticRandom);
		settings.add("autoPairingEnabled", ConfigStore.autoPairingEnabled);
		
		root.add("config", settings);
		root.add("schema", new JsonObject());
	}
	
	private void buildCapability() {
		JsonObject settings = new JsonObject();
		
		settings.add("enabled", true);
		settings.add("wanBaseUrl", ConfigStore.apsConfig.getUrl());
		settings.add("oauthUsername", ConfigStore.apsConfig.getToken());
		settings.add("oauthPassword", ConfigStore.apsConfig.getRegion());
		
		root.add("config", settings);
		root.add("schema", new JsonObject());
	}
	
	private void buildContact() {
		JsonObject settings = new JsonObject();
		settings.add("name", ConfigStore.contactName);
		settings.add("address", ConfigStore.contactAddress);
		settings.add("email", ConfigStore.contactEmail);
		settings.add("phone", ConfigStore.contactPhone);
		
		root.add("config", settings);
		root.add("schema", new JsonObject());
	}

	private void buildFhir() {
		JsonObject settings = new JsonObject();

		settings.add("enabled", ConfigStore.sendFhir);
		// useEnteredUrls is true only while useCapsExchangeUrls is false, the same inversion the
		// observation section uses.
		settings.add("useEnteredUrls", ! ConfigStore.useCapsExchangeUrls);
		settings.add("fhirBaseUrl",ConfigStore.getCurrentFhirConfig().getServerUrl());
		settings.add("oauthAuthServer",ConfigStore.getCurrentFhirConfig().getOauthUrl());
		settings.add("oauthUsername",ConfigStore.getCurrentFhirConfig().getOauthUser());
		settings.add("oauthPassword",ConfigStore.getCurrentFhirConfig().getOauthPass());
		settings.add("oauthClientId",ConfigStore.getCurrentFhirConfig().getCredentialId());
		settings.add("oauthClientPassword",ConfigStore.getCurrentFhirConfig().getCredentialSecret());
		settings.add("oauthScope",ConfigStore.getCurrentFhirConfig().getOauthScope());
		settings.add("oauthSecured",ConfigStore.getCurrentFhirConfig().isSslEnabled());
		// fhirVersion is the toString form of the version object, and patientLogicalId takes the
		// config's custom header value.
		settings.add("fhirVersion", ConfigStore.getCurrentFhirConfig().getFhirVersion().toString());
		settings.add("patientLogicalId", ConfigStore.getCurrentFhirConfig().getCustomHeader());

		root.add("config", settings);
		root.add("schema", new JsonObject());
	}
	
	private void buildLogging() {
		JsonObject settings = new JsonObject();
		
		settings.add("level", DebugLogActivity.traceTag);
		
		root.add("config", settings);
		root.add("schema", new JsonObject());
	}

	private void buildObservation() {
		JsonObject settings = new JsonObject();

		settings.add("enabled", ConfigStore.sendPcd01);
		settings.add("useEnteredUrls", ! ConfigStore.useCapsExchangeUrls);
		settings.add("uploadUrl",ConfigStore.getCurrentSoapConfig().getUrl());
		settings.add("stsUrl",ConfigStore.getCurrentSoapConfig().getStsUrl());
		settings.add("stsUser",ConfigStore.getCurrentSoapConfig().getStsUser());
		settings.add("stsPassword",ConfigStore.getCurrentSoapConfig().getStsPass());
		settings.add("stsClaim",ConfigStore.getCurrentSoapConfig().getToken());
		// samlToken carries the alternate token from SamlTokenStore, and storedToken tells whether
		// that alternate token is in use.
		settings.add("samlToken", SamlTokenStore.getAltToken());
		settings.add("storedToken", SamlTokenStore.isUseAltToken());

		root.add("config", settings);
		root.add("schema", new JsonObject());
	}
	
	private void buildPatients() {
		buildPatientList(false);
	}
	
	/**
	 * Holding ConfigStore.patientsLock while copying keeps other code that uses the same lock from
	 * changing the patients mid-loop.
	 */
	private void buildPatientList(boolean bogus) {
		JsonObject settings = new JsonObject();
		JsonArray patients = new JsonArray();

		synchronized (ConfigStore.patientsLock) {
			for (Contact contact : ConfigStore.getPatients()) {
					JsonObject patient = new JsonObject();

					// Only the flagged variant adds configName and index, so the PATIENTS section
					// omits them.
					if (bogus) {
						patient.add("configName",contact.getDisplayName());
						patient.add("index", contact.getIndex());
					}
					patient.add("idNumber", contact.getCodeSystem());
					patient.add("assigningAuthorityId",contact.getCode());
					patient.add("assigningAuthorityIdType",contact.getType());
					patient.add("familyName",contact.getFamilyName());
					patient.add("givenName",contact.getGivenName());
					patient.add("secondName",contact.getMiddleName());
					patient.add("prefix",contact.getTitle());
					patient.add("suffix",contact.getNickname());
					patient.add("dateOfBirth",contact.getNote());
					patients.add(patient);
			}
		}

		settings.add("patients", patients);
		// The position of Contact.instance in the patient list: 2 when it is the third patient,
		// and -1 when it is not in the list.
		settings.add("defaultPatient", ConfigStore.getPatients().indexOf(Contact.instance));

		root.add("config", settings);
		root.add("schema", new JsonObject());
	}

	private void buildWhitelist() {
		JsonObject settings = new JsonObject();
		JsonArray devices = new JsonArray();

		// enabled is taken from ConfigStore.whitelistingEnabled independently of the list, so an
		// empty devices array can go with enabled true.
		settings.add("enabled", ConfigStore.whitelistingEnabled);

		for (String s : ConfigStore.getWhitelist()) {
			devices.add(s);
		}
		settings.add("devices", devices);

		root.add("config", settings);
		root.add("schema", new JsonObject());
	}
}
