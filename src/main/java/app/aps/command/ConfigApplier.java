/*
 * Applies one group of configuration values sent by the APS to the app's shared settings, with the
 * group chosen by the path string given to the constructor. The constructor dispatches to exactly
 * one apply method. That method copies values from the config JSON into static fields of
 * ConfigStore, DebugLogActivity or SamlTokenStore, or into PhdManager, mostly keeping the current
 * value when a key is absent. Each method sets the applied flag when it accepts the group, and the
 * caller reads it through isApplied right after construction; an unknown path or
 * CAPABILITY_EXCHANGE leaves it false. Some methods also send local broadcasts so other parts of
 * the app react to the change.
 */
package app.aps.command;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.http.SamlTokenStore;
import app.phd.mapping.TransactionBundler;

import com.valravik.health.at.home.Contact;
import com.valravik.health.at.home.ConfigHolder;
import com.valravik.health.at.home.ConfigStore;
import com.valravik.health.at.home.DebugLogActivity;
import com.valravik.health.at.home.HealthAtHome;
import com.valravik.health.at.home.SessionEntry;
import com.valravik.manager.PhdInformation;
import com.valravik.manager.PhdManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TimeZone;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.JsonObject;

/**
 * ConfigApplier class contains the logic to take a config specific set of JSON objects and apply to the application configuration.
 */
class ConfigApplier {

    private final Context context;
    /**
     * Payload of the SET_CONFIG request, which CommandResponse has already checked to be a JSON
     * object.
     */
    private final JsonObject config;
    /**
     * Stays false unless the chosen apply method accepts the group, and CommandResponse turns
     * false into UNSUPPORTED_COMMAND.
     */
    private boolean applied = false;

    ConfigApplier(Context context, String path, JsonObject config) {
        this.context = context;
        this.config = config;

        // Switching on a String throws for a null path. CommandResponse defaults a missing path to
        // an empty string, which matches no case and leaves applied false.
        switch (path) {
            case "CONTACT":
                applyContactInfo();
                break;
            case "AHD":
                applyTimeZone();
                break;
            case "PATIENTS":
                applyPatients();
                break;
            case "FHIR_UPLOAD":
                applyFhirSettings();
                break;
            case "OBSERVATION_UPLOAD":
                applyPcd01Settings();
                break;
            case "CAPABILITY_EXCHANGE":
                applyNoop();
                break;
            case "WHITELIST":
                applyWhitelist();
                break;
            case "AUTOPAIR":
                applyPairedDevices();
                break;
            case "ADVANCED":
                applyAdvancedSettings();
                break;
            case "LOGGING":
                applyLogSettings();
                break;
            case "BLUETOOTH":
                applyBluetoothSettings();
                break;
        }
    }// ConfigApplier

    /**
     * Sets FilterContinuous, FilterFast, filterSlow, and sets rejected configs based on the ADVANCED JSON.
     */
    private void applyAdvancedSettings() {
        // Flags stored in inverted form are read by passing the negated current value as the
        // default and negating the result, so an absent key keeps the value. Example: with
        // getStoredMeasurements true and no key, getBoolean returns false, which is negated back
        // to true. dontRetrieveStoredMeasurements true sets it to false.
        ConfigStore.getStoredMeasurements = !config.getBoolean("dontRetrieveStoredMeasurements", !ConfigStore.getStoredMeasurements);
        ConfigStore.deleteStoredMeasurements = !config.getBoolean("dontDeleteStoredMeasurements", !ConfigStore.deleteStoredMeasurements);

        // All three filter flags follow the same stream11073PulseOxMeasurements key, so a present
        // key gives them the same value, while an absent key keeps each one's own value.
        ConfigStore.filterContinuous = !config.getBoolean("stream11073PulseOxMeasurements", !ConfigStore.filterContinuous);
        ConfigStore.filterFast = !config.getBoolean("stream11073PulseOxMeasurements", !ConfigStore.filterFast);
        ConfigStore.filterSlow = !config.getBoolean("stream11073PulseOxMeasurements", !ConfigStore.filterSlow);

        // The updated flags are pushed into PhdManager after ConfigStore is written, so both hold
        // the same values.
        PhdManager.setAutoSave(ConfigStore.filterContinuous);
        PhdManager.setRetryEnabled(ConfigStore.filterFast);
        PhdManager.setSaveEnabled(ConfigStore.filterSlow);
        PhdManager.setLoggingEnabled(ConfigStore.deleteStoredMeasurements);

        applied = true;

        // Locks on the collection itself while checking and changing it. Code 401 is added when
        // the key is true and removed when it is false. An absent key defaults to the current
        // membership, so nothing changes.
        synchronized (ConfigStore.getRejectedConfigs()){
            boolean contains = ConfigStore.getRejectedConfigs().contains(401);
            if (config.getBoolean("stream11073PulseOxMeasurements", contains) && !contains) {
                ConfigStore.getRejectedConfigs().add(Integer.valueOf(401));
            } else if (!config.getBoolean("stream11073PulseOxMeasurements", contains) && contains) {
                ConfigStore.getRejectedConfigs().remove(Integer.valueOf(401));
            }
        }
    }// applyAdvancedSettings

    /**
     * Sets the default time zone based on the TimeZone name parsed from the AHD JSON.
     */
    private void applyTimeZone() {
        // An absent timeZone keeps the current default ID, and an ID that TimeZone.getTimeZone
        // cannot understand yields GMT. The default changes for the whole process.
        TimeZone.setDefault(TimeZone.getTimeZone(config.asObject().getString("timeZone", TimeZone.getDefault().getID())));
        applied = true;
    }// applyTimeZone

    /**
     * Sets the devices in ConfigStore.getEntriesByKey() from the device array from the AUTOPAIR JSON
     */
    private void applyPairedDevices() {
        // Without a devices array the method returns before clearing, so the stored pairs stay and
        // applied remains false.
        JsonArray devices = config.get("devices") == null ? null : config.get("devices").asArray();
        if (devices == null) {
            return;
        }
        synchronized (ConfigStore.getEntriesByKey()) {
            // The incoming list replaces the stored entries rather than merging with them. Entries
            // are keyed by address, so a duplicate address keeps the last entry and entries
            // without an address all land on the empty-string key. A missing pin defaults to 1234.
            ConfigStore.getEntriesByKey().clear();
            for (JsonValue device : devices) {
                String addr = device.asObject().getString("address", "");
                SessionEntry entry = new SessionEntry();
                entry.setAddress(addr).setPin(device.asObject().getString("pin", "1234"));
                ConfigStore.getEntriesByKey().put(addr, entry);
            }
        }
        applied = true;
    }// applyPairedDevices

    private void applyBluetoothSettings() {
        // Each flag keeps its current value when its key is absent.
        ConfigStore.autoConnectStaticRandom = config.getBoolean("connectToBleRandomAddressDevices", ConfigStore.autoConnectStaticRandom);
        ConfigStore.autoPairingEnabled = config.getBoolean("autoPairingEnabled", ConfigStore.autoPairingEnabled);
        applied = true;
    }

    /**
     * Nothing is applied from the CAPABILITY_EXCHANGE JSON.
     */
    private void applyNoop() {
    }// applyNoop

    /**
     * Sets contact information based on the payload from the CONTACT JSON
     */
    private void applyContactInfo() {
        // Absent keys keep the stored values, and the group counts as applied even when none of
        // the keys is present.
        ConfigStore.contactName = config.getString("name", ConfigStore.contactName);
        ConfigStore.contactAddress = config.getString("address", ConfigStore.contactAddress);
        ConfigStore.contactEmail = config.getString("email", ConfigStore.contactEmail);
        ConfigStore.contactPhone = config.getString("phone", ConfigStore.contactPhone);
        applied = true;
    }// applyContactInfo

    /**
     * Sets FHIR flag and related configuration, based on the contents of the FHIR_UPLOAD JSON
     */
    private void applyFhirSettings() {
        ConfigStore.sendFhir = config.getBoolean("enabled", ConfigStore.sendFhir);
        // FHIR_CHANGED is broadcast before the enabled check, so listeners hear about it whether
        // FHIR was turned on or off.
        Intent localIntent = new Intent(HealthAtHome.apsCommandAction).putExtra(HealthAtHome.apsMessageAction, ("FHIR_CHANGED"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        // When FHIR is disabled, the remaining FHIR fields are left untouched, but the group still
        // counts as applied.
        if (!ConfigStore.sendFhir) {
            applied = true;
            return;
        }
        String url = config.getString("fhirBaseUrl", "");
        // An empty or missing fhirBaseUrl keeps the current FHIR settings as they are, and the
        // group is still reported as applied.
        if (!url.isEmpty()) {
            // When the current settings have certificate verification on, a new non-editable entry
            // with FhirRelease.R_400, named after the URL, is added and made current, so the
            // setters below write into it. Otherwise the current entry is overwritten in place.
            if (ConfigStore.getCurrentFhirConfig().isVerifyCert()) {// create a new config for the APS settings
                ConfigHolder c = new ConfigHolder();
                ConfigHolder.FhirSettings settings = c.new FhirSettings();
                settings.setEditable(false);
                settings.setName("APS_" + url); // the name
                settings.setFhirVersion(TransactionBundler.FhirRelease.R_400);
                ConfigStore.fhirConfigs.add(settings);
                ConfigStore.setCurrentFhirConfig(settings);
            }
            ConfigStore.getCurrentFhirConfig().setServerUrl(url);
            // Unlike the enabled flag, absent OAuth keys reset these fields to empty strings or
            // false instead of keeping the old values.
            ConfigStore.getCurrentFhirConfig().setOauthUrl(config.getString("oauthAuthServer", ""));
            ConfigStore.getCurrentFhirConfig().setSslEnabled(config.getBoolean("oauthSecured", Boolean.FALSE));
            ConfigStore.getCurrentFhirConfig().setCredentialId(config.getString("oauthClientId", ""));
            ConfigStore.getCurrentFhirConfig().setCredentialSecret(config.getString("oauthClientPassword", ""));
            ConfigStore.getCurrentFhirConfig().setOauthUser(config.getString("oauthUsername", ""));
            ConfigStore.getCurrentFhirConfig().setOauthPass(config.getString("oauthPassword", ""));
            ConfigStore.getCurrentFhirConfig().setOauthScope(config.getString("oauthScope", ""));
        }
        applied = true;
    }// applyFhirSettings

    /**
     * Sets the log level
     */
    private void applyLogSettings() {
        // An absent level keeps the current trace tag, and a present one is stored as given.
        DebugLogActivity.traceTag = config.getString("level", DebugLogActivity.traceTag);
        applied = true;
    }// applyLogSettings

    /**
     * Sets PCD-01 flag and related configuration, based on the contents of the OBSERVATION_UPLOAD JSON
     */
    private void applyPcd01Settings() {
        ConfigStore.sendPcd01 = config.getBoolean("enabled", ConfigStore.sendPcd01);
        // PCD01_CHANGED is sent before the enabled check, so listeners are told in both cases.
        Intent localIntent = new Intent(HealthAtHome.apsCommandAction).putExtra(HealthAtHome.apsMessageAction, ("PCD01_CHANGED"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        if(!ConfigStore.sendPcd01){
            applied = true;
            return;
        }

        // Stored inverted like the ADVANCED flags: useEnteredUrls true clears useCapsExchangeUrls,
        // and an absent key keeps the current value.
        ConfigStore.useCapsExchangeUrls = !config.getBoolean("useEnteredUrls", !ConfigStore.useCapsExchangeUrls);
        String url = config.getString("uploadUrl", "");
        // The SOAP and STS fields are overwritten only when an uploadUrl is supplied, and absent
        // STS keys then become empty strings.
        if (!url.isEmpty()) {
            ConfigStore.getCurrentSoapConfig().setUrl(url);
            ConfigStore.getCurrentSoapConfig().setStsUrl(config.getString("stsUrl", ""));
            ConfigStore.getCurrentSoapConfig().setStsUser(config.getString("stsUser", ""));
            ConfigStore.getCurrentSoapConfig().setStsPass(config.getString("stsPassword", ""));
            ConfigStore.getCurrentSoapConfig().setToken(config.getString("stsClaim", ""));
        } else {
            applied = false;
        }


        // Token handling runs whether or not a URL was given, and an absent storedToken keeps the
        // current setting. When it is on, a non-empty samlToken becomes the alternate token and is
        // written to a private app file. An empty token or a failed write switches the alternate
        // token off again.
        boolean storedToken = config.getBoolean("storedToken", SamlTokenStore.isUseAltToken());
        SamlTokenStore.setUseAltToken(storedToken);
        if (storedToken) {
            String token = config.getString("samlToken", "");
            if (!token.isEmpty()) {
                SamlTokenStore.setAltToken(token);
                try {
                    FileOutputStream fos = context.openFileOutput("temporaryName", Context.MODE_PRIVATE);
                    try {
                        fos.write(token.getBytes());
                    } finally {
                        // Closing in finally releases the file even when write throws, and the
                        // IOException is then handled by the outer catch.
                        fos.close();
                    }
                } catch (IOException e) {
                    SamlTokenStore.setUseAltToken(false);
                    e.printStackTrace();
                }
            } else {
                SamlTokenStore.setUseAltToken(false);
            }
        }

        // The final result depends only on uploadUrl, so enabling PCD-01 without a URL is reported
        // to the APS as UNSUPPORTED_COMMAND even though the flags and token were changed.
        applied = !url.isEmpty();

    }// applyPcd01Settings

    /**
     * Sets the list of patients and selects the default patient based on the contents of the PATIENTS JSON
     */
    private void applyPatients() {

        // A missing patients array returns early with applied false, leaving the stored patient
        // list intact.
        JsonArray patients = config.get("patients") == null ? null : config.get("patients").asArray();
        // -1 matches no index, so without defaultPatient the list is replaced but the current
        // patient is not changed.
        Integer defIndex = config.getInt("defaultPatient", -1);
        int indx = 0;
        // Biometric auth is switched off before the null check, so even a request without a
        // patients array clears it.
        ConfigStore.useBiometricAuth = false;
        if (patients == null) {
            return;
        }
        synchronized (ConfigStore.patientsLock) {
            // The incoming array replaces the whole list under patientsLock, and each patient's
            // index is its position in the array.
            ConfigStore.getPatients().clear();
            for (JsonValue pat : patients) {
                Contact patient = new Contact();
                patient.setCodeSystem(pat.asObject().getString("idNumber", patient.getCodeSystem()));
                patient.setCode(pat.asObject().getString("assigningAuthorityId", patient.getCode()));
                patient.setType(pat.asObject().getString("assigningAuthorityIdType", patient.getType()));
                patient.setFamilyName(pat.asObject().getString("familyName", patient.getFamilyName()));
                patient.setGivenName(pat.asObject().getString("givenName", patient.getGivenName()));
                patient.setMiddleName(pat.asObject().getString("secondName", patient.getMiddleName()));
                patient.setTitle(pat.asObject().getString("prefix", patient.getTitle()));
                patient.setNickname(pat.asObject().getString("suffix", patient.getNickname()));
                patient.setNote(pat.asObject().getString("dateOfBirth", patient.getNote()));
                patient.setIndex(indx);
                String name = patient.getCodeSystem() + "_" + patient.getCode();
                // The display name is the given and family names joined by a space when either is
                // non-empty, and codeSystem_code otherwise. Example: given name Ann with an empty
                // family name gives "Ann ", and empty names with values X and 7 give "X_7".
                if (!patient.getGivenName().isEmpty() || !patient.getFamilyName().isEmpty()) {
                    name = patient.getGivenName() + " " + patient.getFamilyName();
                }
                patient.setDisplayName(name);
                ConfigStore.getPatients().add(patient);

                // Example: defaultPatient 1 with three patients makes the second one current. It
                // is published through Contact.instance and announced with a CURRENT_PATIENT
                // broadcast and a short toast message.
                if (defIndex != null && defIndex == indx) {// found our default
                    ConfigStore.currentPatient = patient.getDisplayName();
                    Contact.instance = patient;
                    Intent localIntent = new Intent(HealthAtHome.apsCommandAction).putExtra(HealthAtHome.apsMessageAction, ("CURRENT_PATIENT"));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

                    localIntent = new Intent("Show Toast Short").putExtra("Show Toast Short",
                            "Patients have been configured from Exchange AND the current patient has been set to " + patient.getDisplayName());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                }// have reached the default
                ++indx;
            }
        }
        // Patients are persisted after patientsLock is released.
        ConfigStore.savePatients(context);
        applied = true;
    }// applyPatients

    /**
     * Sets the whitelisting flag and white list, based on the contents of the WHITELIST JSON
     */
    private void applyWhitelist() {
        // A missing devices array returns before the enabled flag is read, so neither the flag nor
        // the list changes and applied stays false.
        JsonArray devices = config.get("devices") == null ? null : config.get("devices").asArray();
        if (devices == null) {
            return;
        }
        ConfigStore.whitelistingEnabled = config.getBoolean("enabled", ConfigStore.whitelistingEnabled);
        synchronized (ConfigStore.getWhitelist()) {
            // The list is rebuilt from scratch under a lock on the list object, and each array
            // element is read as a JSON string.
            ConfigStore.getWhitelist().clear();
            for (JsonValue device : devices) {
                ConfigStore.getWhitelist().add(device.asString());
            }
            // When whitelisting is enabled, the list is handed to PhdManager. Each known, enabled
            // device whose name matches an entry, ignoring case, is passed to
            // PhdManager.isRegistered, at a cost of known devices times list entries.
            if (ConfigStore.whitelistingEnabled) { // check the known devices against the white list
                PhdManager.setAllowedNames(ConfigStore.getWhitelist());
                for (PhdInformation info : PhdManager.getKnownDevices()) {
                    for (String allowed : ConfigStore.getWhitelist()) {
                        if (allowed.equalsIgnoreCase(info.getDeviceName())) {
                            if (info.isEnabled()) {
                                PhdManager.isRegistered(info);
                            }
                        }
                    }
                }
            }
            // Verbose mode in PhdManager follows the whitelisting flag, whether it is on or off.
            PhdManager.setVerbose(ConfigStore.whitelistingEnabled);
        }
        applied = true;
    }// applyWhitelist

    /**
     * Meaningful as soon as the constructor returns, because the constructor has already run the
     * apply method.
     */
    boolean isApplied() {
        return applied;
    }// isApplied
}// ConfigApplier
