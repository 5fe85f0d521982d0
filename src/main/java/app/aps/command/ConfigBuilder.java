package app.aps.command;

import android.content.Context;

import app.http.SamlTokenStore;

import com.valravik.health.at.home.ConfigHolder;
import com.valravik.health.at.home.Contact;
import com.valravik.health.at.home.DebugLogActivity;
import com.valravik.health.at.home.SessionEntry;

import java.util.Map;
import java.util.TimeZone;

public class ConfigBuilder {

	private Context context = null;
	private final d.b.f.e_2 root = new d.b.f.e_2();

	public d.b.f.e_2 getRoot() {
		return root;
	}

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
	
	public ConfigBuilder(Context context, String name, boolean bogus) {
		buildPatientList(bogus);
	}

	private void buildAdvanced() {
		d.b.f.e_2 settings = new d.b.f.e_2();
		settings.M("dontRetrieveStoredMeasurements", ! ConfigHolder.getStoredMeasurements);
		settings.M("dontDeleteStoredMeasurements", ! ConfigHolder.deleteStoredMeasurements);

		synchronized (ConfigHolder.getRejectedConfigs()) {
			settings.M("stream11073PulseOxMeasurements",
					ConfigHolder.getRejectedConfigs().contains(401));
			if (ConfigHolder.getRejectedConfigs().contains(401)) {
				ConfigHolder.filterContinuous = false;
				ConfigHolder.filterFast = false;
				ConfigHolder.filterSlow = false;
			}
		}

		root.K("config", settings);
		root.K("schema", new d.b.f.e_2());
	}
	
	private void buildAhd() {
		d.b.f.e_2 settings = new d.b.f.e_2();
		settings.M("emergencyLoginEnabled", false);
		settings.L("timeZone", TimeZone.getDefault().getID());

		root.K("config", settings);
		root.K("schema", new d.b.f.e_2());
	}
	
	private void buildAutopair() {
		d.b.f.e_2 settings = new d.b.f.e_2();
		d.b.f.b_2 pairs = new d.b.f.b_2();

		Map<String, SessionEntry> entries = ConfigHolder.getEntriesByKey();
		for (String key : entries.keySet()) {
			SessionEntry entry = entries.get(key);
			if (entry == null) {
				continue;
			}
			d.b.f.e_2 device = new d.b.f.e_2();
			device.L("address", entry.getAddress());
			device.L("pin", entry.getPin());
			pairs.J(device);
		}
		settings.K("devices", pairs);

		root.K("config", settings);
		root.K("schema", new d.b.f.e_2());
	}
	
	private void buildBluetooth() {
		d.b.f.e_2 settings = new d.b.f.e_2();

		settings.L("bluetoothAdapter",
				com.valravik.manager.PhdManager.getBluetoothAddress(context));

		settings.M("connectToBleRandomAddressDevices", ConfigHolder.autoConnectStaticRandom);
		settings.M("autoPairingEnabled", ConfigHolder.autoPairingEnabled);
		
		root.K("config", settings);
		root.K("schema", new d.b.f.e_2());
	}
	
	private void buildCapability() {
		d.b.f.e_2 settings = new d.b.f.e_2();
		
		settings.M("enabled", true);
		settings.L("wanBaseUrl", ConfigHolder.apsConfig.getWanBaseUrl());
		settings.L("oauthUsername", ConfigHolder.apsConfig.getOauthUsername());
		settings.L("oauthPassword", ConfigHolder.apsConfig.getOauthPassword());
		
		root.K("config", settings);
		root.K("schema", new d.b.f.e_2());
	}
	
	private void buildContact() {
		d.b.f.e_2 settings = new d.b.f.e_2();
		settings.L("name", ConfigHolder.contactName);
		settings.L("address", ConfigHolder.contactAddress);
		settings.L("email", ConfigHolder.contactEmail);
		settings.L("phone", ConfigHolder.contactPhone);
		
		root.K("config", settings);
		root.K("schema", new d.b.f.e_2());
	}

	private void buildFhir() {
		d.b.f.e_2 settings = new d.b.f.e_2();

		settings.M("enabled", ConfigHolder.sendFhir);
		settings.M("useEnteredUrls", ! ConfigHolder.useCapsExchangeUrls);
		settings.L("fhirBaseUrl",ConfigHolder.getCurrentFhirConfig().getFhirBaseUrl());
		settings.L("oauthAuthServer",ConfigHolder.getCurrentFhirConfig().getOauthAuthServer());
		settings.L("oauthUsername",ConfigHolder.getCurrentFhirConfig().getOauthUsername());
		settings.L("oauthPassword",ConfigHolder.getCurrentFhirConfig().getOauthPassword());
		settings.L("oauthClientId",ConfigHolder.getCurrentFhirConfig().getOauthClientId());
		settings.L("oauthClientPassword",ConfigHolder.getCurrentFhirConfig().getOauthClientPassword());
		settings.L("oauthScope",ConfigHolder.getCurrentFhirConfig().getOauthScope());
		settings.M("oauthSecured",ConfigHolder.getCurrentFhirConfig().isOauthSecured());
		settings.L("fhirVersion", ConfigHolder.getCurrentFhirConfig().getFhirVersion().toString());
		settings.L("patientLogicalId", ConfigHolder.getCurrentFhirConfig().getPatientLogicalId());

		root.K("config", settings);
		root.K("schema", new d.b.f.e_2());
	}
	
	private void buildLogging() {
		d.b.f.e_2 settings = new d.b.f.e_2();
		
		settings.L("level", DebugLogActivity.traceTag);
		
		root.K("config", settings);
		root.K("schema", new d.b.f.e_2());
	}

	private void buildObservation() {
		d.b.f.e_2 settings = new d.b.f.e_2();

		settings.M("enabled", ConfigHolder.sendPcd01);
		settings.M("useEnteredUrls", ! ConfigHolder.useCapsExchangeUrls);
		settings.L("uploadUrl",ConfigHolder.getCurrentSoapConfig().getUploadUrl());
		settings.L("stsUrl",ConfigHolder.getCurrentSoapConfig().getStsUrl());
		settings.L("stsUser",ConfigHolder.getCurrentSoapConfig().getStsUser());
		settings.L("stsPassword",ConfigHolder.getCurrentSoapConfig().getStsPassword());
		settings.L("stsClaim",ConfigHolder.getCurrentSoapConfig().getStsClaim());
		settings.L("samlToken", SamlTokenStore.getSamlToken());
		settings.M("storedToken", SamlTokenStore.hasStoredToken());

		root.K("config", settings);
		root.K("schema", new d.b.f.e_2());
	}
	
	private void buildPatients() {
		buildPatientList(false);
	}
	
	private void buildPatientList(boolean bogus) {
		d.b.f.e_2 settings = new d.b.f.e_2();
		d.b.f.b_2 patients = new d.b.f.b_2();

		synchronized (ConfigHolder.apsLock) {
			for (Contact contact : ConfigHolder.getPatients()) {
					d.b.f.e_2 patient = new d.b.f.e_2();

					if (bogus) {
						patient.L("configName",contact.getConfigName());
						patient.I("index", contact.getIndex());
					}
					patient.L("idNumber", contact.getIdNumber());
					patient.L("assigningAuthorityId",contact.getAssigningAuthorityId());
					patient.L("assigningAuthorityIdType",contact.getAssigningAuthorityIdType());
					patient.L("familyName",contact.getFamilyName());
					patient.L("givenName",contact.getGivenName());
					patient.L("secondName",contact.getSecondName());
					patient.L("prefix",contact.getPrefix());
					patient.L("suffix",contact.getSuffix());
					patient.L("dateOfBirth",contact.getDateOfBirth());
					patients.J(patient);
			}
		}

		settings.K("patients", patients);
		settings.I("defaultPatient", ConfigHolder.getPatients().indexOf(Contact.defaultPatient));

		root.K("config", settings);
		root.K("schema", new d.b.f.e_2());
	}

	private void buildWhitelist() {
		d.b.f.e_2 settings = new d.b.f.e_2();
		d.b.f.b_2 devices = new d.b.f.b_2();

		settings.M("enabled", ConfigHolder.whitelistingEnabled);

		for (String s : ConfigHolder.getWhitelist()) {
			devices.K(s);
		}
		settings.K("devices", devices);

		root.K("config", settings);
		root.K("schema", new d.b.f.e_2());
	}
}
