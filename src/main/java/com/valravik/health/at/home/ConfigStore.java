/*
 * Keeps the app's settings, server configurations and patient list in static fields and moves them
 * to and from app-private files. loadSettings reads the globals, APS, SOAP and FHIR files, keeps
 * in-memory values where a file or key is absent, and adds a default SOAP and FHIR entry when none
 * load; loadPatients fills the patient list from its own file. The save methods write the same
 * state back, and each settings file holds one Java-serialized String of JSON text, read by
 * readJsonFile and written by writeJsonFile. resetAll deletes the files, empties the shared
 * collections, restores defaults and makes the next loadSettings skip the globals file. The
 * getters hand out the live shared collections, and patientsLock guards rebuilding the patient
 * list.
 */
package com.valravik.health.at.home;

import android.content.Context;

import app.aps.command.ConfigBuilder;
import app.phd.mapping.TransactionBundler;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigStore {
    /**
     * Tag passed to every AppLog.logMessage call in this class.
     */
    private final static String logTag = "com.valravik.health.at.home.v0";

    // the storage files
    private static final String DEBUG_LOG_FILE = "debuglog_file";
    /**
     * These names go straight to Context.openFileInput, openFileOutput and deleteFile; resetAll
     * deletes the globals, patients, FHIR, SOAP, APS and duplicate-filter files, but not the debug
     * or audit log files.
     */
    private static final String AUDIT_LOG_FILE = "auditlog_file";
    static final String DUPLICATE_FILTER_FILE = "btsaveinfo_file";
    public static final String PATIENTS_FILE = "patients_file";
    private static final String GLOBALS_FILE = "globals_file";
    /**
     * Like the globals file, these three each hold one serialized String of JSON text, and the key
     * names written by each save method must match the ones loadSettings reads, or the value
     * silently falls back to its default on the next load.
     */
    static final String SOAP_STORE_FILE = "soapconfigs_file";
    static final String FHIR_STORE_FILE = "fhirconfigs_file";
    static final String APS_STORE_FILE = "apsconfigs_file";


    // the UI map of keys and individual SessionEntries
    private static final HashMap<String, SessionEntry> entriesByKey = new HashMap<>();
    // the list of INT refs for rejected configs
    private static final List<Integer> rejectedConfigs = new ArrayList<>();
    // the pre-approved device list
    private static final List<String> whitelist = new ArrayList<>();
    // the list of Contacts (patients)
    private static final ArrayList<Contact> patients = new ArrayList<>();
    // the list of SOAP configurations
    public static ArrayList<ConfigHolder.SoapSettings> soapConfigs = new ArrayList<>();
    // the SOAP configuration actively selected
    private static ConfigHolder.SoapSettings currentSoapConfig;
    // the list of FHIR configurations
    public static ArrayList<ConfigHolder.FhirSettings> fhirConfigs = new ArrayList<>();
    // the FHIR configuration actively selected
    private static ConfigHolder.FhirSettings currentFhirConfig;
    // the APS configuration
    public static ConfigHolder.ServerSettings apsConfig;

    public static long storedTimestamp = 0;

    // the name of the file used to save the duplicate filter data
    static String duplicateFilterFileName = "";

    // the debugging log filename
    static String debugLogFileName = DEBUG_LOG_FILE;
    // the audit log filename
    static String auditLogFileName = AUDIT_LOG_FILE;

    // overrides duplicate measurement filtering
    static boolean displayAllMeasurements = false;
    /**
     * Not written by saveGlobals and not changed by resetAll, so it keeps its in-memory value
     * across a reset.
     */
    static boolean filterEnabled = true;

    // block beurer pulse oximeters from reporting anything except SpO2 values
    static boolean filterBeurerPulseOx = true;


    // STORED GLOBAL VARIABLES (These are the states to be saved to a file)
    private static boolean resetNeeded = false;
    /**
     * debugMode and verboseLogging are not written to the globals file, and resetAll leaves them
     * unchanged.
     */
    public static boolean debugMode = false;
    public static boolean verboseLogging = false;
    public static boolean useCapsExchangeUrls = true;
    public static boolean useBiometricAuth = false;
    // send 11073 PCD01 data
    public static boolean sendPcd01 = true;
    /**
     * Not saved by saveGlobals; resetAll sets it back to false.
     */
    public static boolean secureMode = false;
    public static boolean sendFhir = true;
    // auto upload instead of only manual uploads
    public static boolean autoUpload = false;
    /**
     * demoMode, testMode, offlineMode, autoRetry and configVersion are also absent from the
     * globals file, so they hold these initial values until other code sets them, and resetAll
     * restores the same values.
     */
    public static boolean demoMode = true;
    public static boolean testMode = false;
    public static boolean offlineMode = false;
    public static boolean autoRetry = true;
    // config schema version
    public static int configVersion = 1;
    // poll interval from the provisioning globals
    public static int pollInterval = 0;
    // save PCD01 report dumps
    public static boolean savePcd01Dumps = true;
    // save APDU dumps
    public static boolean saveApduDumps = false;
    // save FHIR report dumps
    public static boolean saveFhirDumps = true;
    public static boolean serializeConfig = true;
    // get stored measurements from supported peripherals
    public static boolean getStoredMeasurements = true;
    // delete stored measurements on peripherals
    public static boolean deleteStoredMeasurements = true;
    // auto initiate BOND process with discovered peripherals
    public static boolean autoPairingEnabled = false;
    // only talk to white listed peripherals
    public static boolean whitelistingEnabled = false;
    // also auto connect to static random addresses
    public static boolean autoConnectStaticRandom = false;

    /**
     * The three filter flags are persisted as FILTER_FAST, FILTER_SLOW and FILTER_CONTINUOUS, and
     * resetAll sets each back to true.
     */
    public static boolean filterFast = true;
    public static boolean filterSlow = true;
    public static boolean filterContinuous = true;
    // not persisted, reset to false
    public static boolean reservedFlag = false;

    /**
     * Persisted under the key PLOTTABLE; resetAll sets it back to true.
     */
    public static boolean plottable = true;

    // display name of the current patient
    public static String currentPatient = "";

    // support contact info
    public static String contactName = "";
    /**
     * The contact fields are saved and loaded under the CONTACT_ keys, and resetAll assigns these
     * same initial values again, so a change here must also be made there.
     */
    public static String contactAddress = "100 Example Road Suite 1, Exampleville XX, 00000, USA";
    public static String contactEmail = "support@vendor.example";
    public static String contactPhone = "1 555 010 0100";

    /**
     * Restores state in a fixed order: globals first, then APS, SOAP and FHIR settings; patients
     * are loaded separately by loadPatients. A missing or unreadable file leaves that part at its
     * in-memory value, except the APS settings, which are rebuilt as a new object on every call.
     * The SOAP and FHIR lists always end non-empty, each with a current selection.
     */
    static void loadSettings(Context ctx){

        // The globals file is read only while resetNeeded is false. resetAll sets it true, so the
        // first load after a reset keeps the defaults in memory.
        // Every call clears it at the end, so the next call does read the file.
        if (!resetNeeded) {
            // readJsonFile returns null for a missing or unreadable file, and the whole block is
            // then skipped, so every global keeps its current value.
            JsonValue json = readJsonFile(GLOBALS_FILE, ctx);
            if (null != json) {
                // Each getBoolean or getString passes the current field as its default, so a key
                // absent from the file leaves the in-memory value as it is rather than forcing a
                // fixed one.
                resetNeeded = json.asObject().getBoolean("SAVED_RESET_NEEDED", resetNeeded);
                useCapsExchangeUrls = json.asObject().getBoolean("USE_CAPS_EXCHANGE_URLS", useCapsExchangeUrls);
                useBiometricAuth = json.asObject().getBoolean("USE_BIOMETRIC_AUTHENTICATION", useBiometricAuth);
                savePcd01Dumps = json.asObject().getBoolean("SAVE_PCD01_DUMPS", savePcd01Dumps);
                saveApduDumps = json.asObject().getBoolean("SAVE_APDU_DUMPS", saveApduDumps);
                saveFhirDumps = json.asObject().getBoolean("SAVE_FHIR_DUMPS", saveFhirDumps);
                serializeConfig = json.asObject().getBoolean("SERIALIZE_CONFIG", serializeConfig);
                getStoredMeasurements = json.asObject().getBoolean("GET_STORED_MEASUREMENTS", getStoredMeasurements);
                deleteStoredMeasurements = json.asObject().getBoolean("DELETE_STORED_MEASUREMENTS", deleteStoredMeasurements);
                autoConnectStaticRandom = json.asObject().getBoolean("AUTOCONNECT_TO_STATIC_RANDOM_ADDRESSES", autoConnectStaticRandom);
                autoPairingEnabled = json.asObject().getBoolean("AUTOPAIRING_ENABLED", autoPairingEnabled);
                whitelistingEnabled = json.asObject().getBoolean("WHITELISTING_ENABLED", whitelistingEnabled);
                currentPatient = json.asObject().getString("CURRENT_PATIENT", currentPatient);
                filterFast = json.asObject().getBoolean("FILTER_FAST", filterFast);
                filterSlow = json.asObject().getBoolean("FILTER_SLOW", filterSlow);
                filterContinuous = json.asObject().getBoolean("FILTER_CONTINUOUS", filterContinuous);
                plottable = json.asObject().getBoolean("PLOTTABLE", plottable);
                sendPcd01 = json.asObject().getBoolean("SEND_PCD01", sendPcd01);
                sendFhir = json.asObject().getBoolean("SEND_FHIR", sendFhir);
                autoUpload = json.asObject().getBoolean("AUTO_UPLOAD", autoUpload);
                contactName = json.asObject().getString("CONTACT_NAME", contactName);
                contactAddress = json.asObject().getString("CONTACT_ADDRESS", contactAddress);
                contactEmail = json.asObject().getString("CONTACT_EMAIL", contactEmail);
                contactPhone = json.asObject().getString("CONTACT_PHONE", contactPhone);
                // Both arrays replace the in-memory lists outright: cleared, then refilled in file
                // order, so entries added in memory but never saved are dropped here.
                JsonArray array = json.asObject().get("configsToReject").asArray();
                rejectedConfigs.clear();
                for (int i = 0; i < array.size(); i++) {
                    rejectedConfigs.add(array.get(i).asInt());
                }
                array = json.asObject().get("whitelist").asArray();
                whitelist.clear();
                for (int i = 0; i < array.size(); i++) {
                    whitelist.add(array.get(i).asString());
                }
                // These three keys fall back to fixed values, not to the current fields: a file
                // lacking them sets the duplicate filter name to empty, displayAllMeasurements to
                // false and filterBeurerPulseOx to true.
                duplicateFilterFileName = json.asObject().getString("DUPLICATE_FILTER_FILE_NAME", "");
                displayAllMeasurements = json.asObject().getBoolean("DISPLAY_ALL_MEASUREMENTS", false);
                filterBeurerPulseOx = json.asObject().getBoolean("FILTER_BEURER_PULSEOX", true);
            }
        }
        resetNeeded = false;

        // ServerSettings, SoapSettings and FhirSettings are created through this outer instance
        // with tempHolder.new, and the one holder serves every settings object built in this call.
        ConfigHolder tempHolder = new ConfigHolder();

        JsonValue apsJson = readJsonFile(APS_STORE_FILE, ctx);
        // A new object replaces apsConfig on every call, so a reference to the previous apsConfig
        // held elsewhere no longer reflects the loaded values.
        apsConfig = tempHolder.new ServerSettings();
        if (null != apsJson && !apsJson.asObject().isNull()) {
                // Each key here is paired with the one saveApsConfig writes for the same getter,
                // for example the region under oAuthPassword and the password under oAuthUrl;
                // renaming a key on one side only loses that value on the next load.
                apsConfig.setUrl(apsJson.asObject().getString("apsUrl", ""));
                apsConfig.setUsername(apsJson.asObject().getString("configName", ""));
                apsConfig.setClientId(apsJson.asObject().getString("oAuthCredentialId", ""));
                apsConfig.setClientSecret(apsJson.asObject().getString("oAuthCredentialSecret", ""));
                apsConfig.setRegion(apsJson.asObject().getString("oAuthPassword", ""));
                apsConfig.setTenant(apsJson.asObject().getString("oAuthScope", ""));
                apsConfig.setPassword(apsJson.asObject().getString("oAuthUrl", ""));
                apsConfig.setToken(apsJson.asObject().getString("oAuthUsername", ""));

        } else {
            // When the APS file is missing or unreadable, ServerSettings.initialize supplies the
            // values instead of the file.
            apsConfig.initialize(ctx);
        }

        // RESTORE THE SOAP CONFIG
        JsonValue soapJson = readJsonFile(SOAP_STORE_FILE, ctx);
        if (null != soapJson) {
            // The list is cleared only when the file was read, so a missing SOAP file keeps
            // whatever entries are already in memory.
            JsonArray array = soapJson.asObject().get("soapConfigsList").asArray();
            soapConfigs.clear();
            if ((null != array) && (array.size() > 0)) {
                for (int i = 0; i < array.size(); i++) {
                    ConfigHolder.SoapSettings entry = tempHolder.new SoapSettings();

                    // Each entry is guarded on its own: minimal-json throws
                    // UnsupportedOperationException when a value has the wrong type for asObject
                    // or asString, and only that entry is logged and skipped while the rest still
                    // load.
                    try {
                        JsonValue element = array.get(i);
                        if (null != element) {
                            entry.setToken(element.asObject().getString("claims", ""));
                            entry.setName(element.asObject().getString("configName", ""));
                            entry.setUrl(element.asObject().getString("soapUrl", ""));
                            entry.setStsPass(element.asObject().getString("stsPassword", ""));
                            entry.setStsUrl(element.asObject().getString("stsUrl", ""));
                            entry.setStsUser(element.asObject().getString("stsUserName", ""));
                            soapConfigs.add(entry);
                        }
                    } catch(UnsupportedOperationException e){
                        AppLog.logMessage(logTag, ctx, "e", "Something is corrupt with this soap config entry. Skipping. Message: " + e.getMessage());
                    }
                }

                // After a load the first entry becomes the current SOAP config, replacing any
                // selection made earlier; the chosen selection itself is not stored in the file.
                if(soapConfigs.size() > 0){
                    currentSoapConfig = soapConfigs.get(0);
                }
            }
        }

        // if none loaded (like SOAP reset) add a default
        if (soapConfigs.isEmpty()) {
            // Example: after resetAll the SOAP file is gone and the list was cleared, so the list
            // is empty here and one entry filled by loadDefaults becomes both the only config and
            // the current one.
            ConfigHolder.SoapSettings newOne = tempHolder.new SoapSettings();
            newOne.loadDefaults(ctx);
            soapConfigs.add(newOne);

            currentSoapConfig = soapConfigs.get(0);
        }


        // RESTORE THE FHIR CONFIG
        JsonValue fhirJson = readJsonFile(FHIR_STORE_FILE, ctx);
        if (null != fhirJson) {
            // A file without a fhirConfigsList key leaves the list untouched rather than cleared;
            // only when the key is present is the list rebuilt.
            JsonValue elem = fhirJson.asObject().get("fhirConfigsList");
            if(elem != null){
                JsonArray array = elem.asArray();
                fhirConfigs.clear();
                if ((null != array) && (array.size() > 0)) {
                    for (int i = 0; i < array.size(); i++) {
                        ConfigHolder.FhirSettings entry = tempHolder.new FhirSettings();

                        try {
                            JsonValue element = array.get(i);
                            if (null != element) {
                                entry.setName(element.asObject().getString("configName", ""));
                                entry.setServerUrl(element.asObject().getString("fhirUrl", ""));
                                entry.setCredentialId(element.asObject().getString("oAuthCredentialId", ""));
                                entry.setCredentialSecret(element.asObject().getString("oAuthCredentialSecret", ""));
                                entry.setOauthPass(element.asObject().getString("oAuthPassword", ""));
                                entry.setOauthScope(element.asObject().getString("oAuthScope", ""));
                                entry.setOauthUrl(element.asObject().getString("oAuthUrl", ""));
                                entry.setOauthUser(element.asObject().getString("oAuthUsername", ""));
                                entry.setCustomHeader(element.asObject().getString("logicalId", ""));
                                // The booleans use the key names saveFhirConfigs writes:
                                // logEnabled under useCapsEx, sslEnabled under useoAuth and
                                // verifyCert under isFhirServer, defaulting to false, true and
                                // true when a key is absent.
                                entry.setLogEnabled(element.asObject().getBoolean("useCapsEx", false));
                                entry.setSslEnabled(element.asObject().getBoolean("useoAuth", true));
                                entry.setVerifyCert(element.asObject().getBoolean("isFhirServer", true));
                                // The stored number picks the release: 1 gives R_350, 2 gives
                                // R_320, and 0 or any other number, including a missing key, gives
                                // R_400. saveFhirConfigs writes getFhirVersion().ordinal(), so a
                                // value survives a save and load only while these numbers agree
                                // with FhirRelease's declaration order.
                                int version = element.asObject().getInt("fhirVersion", 0);
                                TransactionBundler.FhirRelease release = TransactionBundler.FhirRelease.R_400;
                                if(version == 1){
                                    release = TransactionBundler.FhirRelease.R_350;
                                } else if(version == 2){
                                    release = TransactionBundler.FhirRelease.R_320;
                                }
                                entry.setFhirVersion(release);
                                fhirConfigs.add(entry);
                            }
                        } catch(UnsupportedOperationException e){
                            AppLog.logMessage(logTag, ctx, "e", "Something is corrupt with this fhir config entry. Skipping. Message: " + e.getMessage());
                        }
                    }

                    // As with SOAP, the first loaded entry becomes the current FHIR config.
                    if(fhirConfigs.size() > 0){
                        currentFhirConfig = fhirConfigs.get(0);
                    }
                }
            }
        }

        // if none loaded add a default
        if (fhirConfigs.isEmpty()) {
            // Reached when no entry loaded, whether the file was missing, had no list, or every
            // entry was skipped; a single loadDefaults entry then becomes the current FHIR config.
            ConfigHolder.FhirSettings newOne = tempHolder.new FhirSettings();
            newOne.loadDefaults(ctx);
            fhirConfigs.add(newOne);

            currentFhirConfig = fhirConfigs.get(0);
        }
    }

    /**
     * Reads back a list written by saveStringList with Java object serialization, returning an
     * empty list when the file is absent or cannot be read; failures are logged, never thrown. The
     * cast is unchecked, so the stored object must be an ArrayList of String.
     */
    static ArrayList<String> readStringListFile(String fileName, Context ctx){
        FileInputStream fis = null;
        ArrayList<String> list = new ArrayList<>();

        // FileNotFoundException and StreamCorruptedException are subclasses of IOException, so
        // they must stay ahead of its catch to get their own messages.
        try {
            fis = ctx.openFileInput(fileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            list = (ArrayList<String>) is.readObject();
            is.close();
            fis.close();
        } catch (FileNotFoundException e) {
            // A missing file is the normal first-run case, so it is logged at info level and the
            // empty list is returned.
            AppLog.logMessage(logTag, ctx, "i", fileName + " file not found. Will generate a new one on exit. " + e.getMessage());
        } catch (StreamCorruptedException e) {
            AppLog.logMessage(logTag, ctx, "e","Output stream is corrupted. Will generate a new one on exit. " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            AppLog.logMessage(logTag, ctx, "e","IOException loading file " + fileName + ". Message: " + e.getMessage());
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            AppLog.logMessage(logTag, ctx, "e","Globals class components not found. How did THAT happen?? " + e.getMessage());
            e.printStackTrace();
        } finally {
            // closeQuietly covers the paths that leave early; on success fis is already closed,
            // and closing a FileInputStream again has no effect.
            closeQuietly(fis);
        }
        return list;
    }

    /**
     * Returns the app to its first-run state: deletes the stored files, empties the shared
     * collections, drops the current selections and the APS settings, and assigns default values
     * to the persisted flags. It does not reload anything, so loadSettings must run before the
     * SOAP, FHIR or APS settings are used again.
     */
    public static void resetAll(Context ctx) {
        // The debug and audit log files are not deleted.
        ctx.deleteFile(GLOBALS_FILE);
        ctx.deleteFile(PATIENTS_FILE);
        ctx.deleteFile(FHIR_STORE_FILE);
        ctx.deleteFile(SOAP_STORE_FILE);
        ctx.deleteFile(APS_STORE_FILE);
        ctx.deleteFile(DUPLICATE_FILTER_FILE);

        // Clearing rather than replacing keeps the same collection objects, so references returned
        // earlier by the getters now see empty lists. The current SOAP and FHIR configs and
        // apsConfig stay null until loadSettings runs, and saveApsConfig returns false meanwhile.
        ConfigStore.entriesByKey.clear();
        ConfigStore.rejectedConfigs.clear();
        ConfigStore.whitelist.clear();
        ConfigStore.patients.clear();
        ConfigStore.soapConfigs.clear();
        ConfigStore.currentSoapConfig = null;
        ConfigStore.fhirConfigs.clear();
        ConfigStore.currentFhirConfig = null;
        ConfigStore.apsConfig = null;

        // restore all defaults
        ConfigStore.resetNeeded = true;

        // These values mirror the field initializers, so a changed default must be changed in both
        // places. debugMode, verboseLogging, pollInterval, filterEnabled, storedTimestamp and the
        // file-name fields are not touched here.
        ConfigStore.useCapsExchangeUrls = true;
        ConfigStore.useBiometricAuth = false;
        ConfigStore.sendPcd01 = true;
        ConfigStore.secureMode = false;
        ConfigStore.sendFhir = true;
        ConfigStore.autoUpload = false;
        ConfigStore.demoMode = true;
        ConfigStore.testMode = false;
        ConfigStore.offlineMode = false;
        ConfigStore.autoRetry = true;
        ConfigStore.configVersion = 1;
        ConfigStore.savePcd01Dumps = true;
        ConfigStore.saveApduDumps = false;
        ConfigStore.saveFhirDumps = true;
        ConfigStore.serializeConfig = true;
        ConfigStore.getStoredMeasurements = true;
        ConfigStore.deleteStoredMeasurements = true;
        ConfigStore.autoPairingEnabled = false;
        ConfigStore.whitelistingEnabled = false;
        ConfigStore.autoConnectStaticRandom = false;
        ConfigStore.filterFast = true;
        ConfigStore.filterSlow = true;
        ConfigStore.filterContinuous = true;
        ConfigStore.reservedFlag = false;
        ConfigStore.plottable = true;
        ConfigStore.displayAllMeasurements = false;
        ConfigStore.filterBeurerPulseOx = true;
        ConfigStore.currentPatient = "";
        ConfigStore.contactName = "";
        ConfigStore.contactAddress = "100 Example Road Suite 1, Exampleville XX, 00000, USA";
        ConfigStore.contactEmail = "support@vendor.example";
        ConfigStore.contactPhone = "1 555 010 0100";
    }

    /**
     * Returns false without writing when apsConfig is null, as after resetAll and before the next
     * loadSettings; otherwise returns the result of writeJsonFile.
     */
    static boolean saveApsConfig(Context ctx){
        if(null == apsConfig){
            return false;
        }

        // The key-to-getter pairing here must match loadSettings exactly, since values are read
        // back only by these key names.
        JsonObject obj = new JsonObject();
        obj.add("configName", apsConfig.getUsername());
        obj.add("apsUrl", apsConfig.getUrl());
        obj.add("oAuthCredentialId", apsConfig.getClientId());
        obj.add("oAuthCredentialSecret", apsConfig.getClientSecret());
        obj.add("oAuthPassword", apsConfig.getRegion());
        obj.add("oAuthScope", apsConfig.getTenant());
        obj.add("oAuthUrl", apsConfig.getPassword());
        obj.add("oAuthUsername", apsConfig.getToken());

        return writeJsonFile(APS_STORE_FILE, ctx, obj);
    }


    /**
     * Writes every FHIR entry, in list order, under fhirConfigsList, replacing the whole file. The
     * current selection is not stored, so after the next load the first entry becomes current
     * again.
     */
    static boolean saveFhirConfigs(Context ctx){
        JsonObject obj = new JsonObject();
        JsonArray array = new JsonArray();

        for(int i = 0; i < fhirConfigs.size(); i++){
            JsonObject entry = new JsonObject();
            entry.add("configName", fhirConfigs.get(i).getName());
            entry.add("fhirUrl", fhirConfigs.get(i).getServerUrl());
            entry.add("oAuthCredentialId", fhirConfigs.get(i).getCredentialId());
            entry.add("oAuthCredentialSecret", fhirConfigs.get(i).getCredentialSecret());
            entry.add("oAuthPassword", fhirConfigs.get(i).getOauthPass());
            entry.add("oAuthScope", fhirConfigs.get(i).getOauthScope());
            entry.add("oAuthUrl", fhirConfigs.get(i).getOauthUrl());
            entry.add("oAuthUsername", fhirConfigs.get(i).getOauthUser());
            entry.add("logicalId", fhirConfigs.get(i).getCustomHeader());
            entry.add("useCapsEx", fhirConfigs.get(i).isLogEnabled());
            entry.add("useoAuth", fhirConfigs.get(i).isSslEnabled());
            entry.add("isFhirServer", fhirConfigs.get(i).isVerifyCert());
            // The release is stored as its enum ordinal, which loadSettings maps back through its
            // own 1 and 2 cases.
            entry.add("fhirVersion", fhirConfigs.get(i).getFhirVersion().ordinal());
            array.add(entry);
        }
        obj.add("fhirConfigsList", array);
        return writeJsonFile(FHIR_STORE_FILE, ctx, obj);
    }

    /**
     * Writes the persisted globals and the rejected-config and whitelist arrays as one JSON object
     * under the keys loadSettings reads. loadSettings reads both arrays without checking they
     * exist, so they are written every time, as empty arrays when the lists are empty.
     */
    static boolean saveGlobals(Context ctx)  {
        JsonObject obj = new JsonObject();

        obj.add("SAVED_RESET_NEEDED", ConfigStore.resetNeeded);
        obj.add("USE_CAPS_EXCHANGE_URLS", ConfigStore.useCapsExchangeUrls);
        obj.add("USE_BIOMETRIC_AUTHENTICATION", ConfigStore.useBiometricAuth);
        obj.add("SAVE_PCD01_DUMPS", ConfigStore.savePcd01Dumps);
        obj.add("SAVE_APDU_DUMPS", ConfigStore.saveApduDumps);
        obj.add("SAVE_FHIR_DUMPS", ConfigStore.saveFhirDumps);
        obj.add("SERIALIZE_CONFIG", ConfigStore.serializeConfig);
        obj.add("GET_STORED_MEASUREMENTS", ConfigStore.getStoredMeasurements);
        obj.add("DELETE_STORED_MEASUREMENTS", ConfigStore.deleteStoredMeasurements);
        obj.add("AUTOCONNECT_TO_STATIC_RANDOM_ADDRESSES", ConfigStore.autoConnectStaticRandom);
        obj.add("AUTOPAIRING_ENABLED", ConfigStore.autoPairingEnabled);
        obj.add("WHITELISTING_ENABLED", ConfigStore.whitelistingEnabled);

        obj.add("CURRENT_PATIENT", ConfigStore.currentPatient);

        obj.add("FILTER_FAST", ConfigStore.filterFast);
        obj.add("FILTER_SLOW", ConfigStore.filterSlow);
        obj.add("FILTER_CONTINUOUS", ConfigStore.filterContinuous);
        obj.add("PLOTTABLE", ConfigStore.plottable);
        obj.add("SEND_PCD01", ConfigStore.sendPcd01);
        obj.add("SEND_FHIR", ConfigStore.sendFhir);
        obj.add("AUTO_UPLOAD", ConfigStore.autoUpload);

        obj.add("CONTACT_NAME", ConfigStore.contactName);
        obj.add("CONTACT_ADDRESS", ConfigStore.contactAddress);
        obj.add("CONTACT_EMAIL", ConfigStore.contactEmail);
        obj.add("CONTACT_PHONE", ConfigStore.contactPhone);

        JsonArray array = new JsonArray();
        // Written in list order; loadSettings refills the lists in the same order.
        for (Integer i : ConfigStore.rejectedConfigs) {
            array.add(i);
        }
        obj.add("configsToReject", array);
        array = new JsonArray();
        for (String bd : ConfigStore.whitelist) {
            array.add(bd);
        }
        obj.add("whitelist", array);


        // Saved as is, so an empty name round-trips as empty.
        obj.add("DUPLICATE_FILTER_FILE_NAME", ConfigStore.duplicateFilterFileName);
        obj.add("DISPLAY_ALL_MEASUREMENTS", ConfigStore.displayAllMeasurements);
        obj.add("FILTER_BEURER_PULSEOX", ConfigStore.filterBeurerPulseOx);


        return ConfigStore.writeJsonFile(GLOBALS_FILE, ctx, obj);
    }

    /**
     * Counterpart of readStringListFile: writes the list as one serialized object and returns true
     * on success, or false after logging when the file cannot be created or written.
     */
    static boolean saveStringList(String fileName, Context ctx, List<String> values){
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(values);
            os.close();
            fos.close();
            return true;
        }catch(FileNotFoundException fnfe){
            AppLog.logMessage(logTag, ctx, "e","Globals save file could not be created. " + fnfe.getMessage());
            fnfe.printStackTrace();
        }catch(IOException ioe){
            AppLog.logMessage(logTag, ctx, "e","IOException saving/creating Globals save file. Message: " + ioe.getMessage());
            ioe.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
        return false;
    }

    /**
     * Takes the JSON root from a ConfigBuilder created for PATIENTS and stores its text as one
     * serialized String, returning true on success. loadPatients reads that text back and looks
     * under config.patients, so the builder's root must keep that shape for the list to load.
     */
    public static boolean savePatients(Context ctx){
        ConfigBuilder builder = new ConfigBuilder(ctx, "PATIENTS", true);
        JsonValue root = builder.getRoot();

        FileOutputStream fos = null;
        try {
            fos = ctx.openFileOutput(PATIENTS_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // Only the JSON text is serialized, not the tree, so the file is read back with
            // readObject and Json.parse.
            os.writeObject(root.toString());
            os.close();
            fos.close();
            return true;
        }catch(FileNotFoundException fnfe){
            AppLog.logMessage(logTag, ctx, "e","Patient Map save file could not be created. " + fnfe.getMessage());
            fnfe.printStackTrace();
        }catch(IOException ioe){
            AppLog.logMessage(logTag, ctx, "e","IOException saving/creating Patient Map. Message: " + ioe.getMessage());
            ioe.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
        return false;

    }

    /**
     * Writes every SOAP entry, in list order, under soapConfigsList, replacing the whole file; as
     * with FHIR, the current selection is not stored.
     */
    static boolean saveSoapConfigs(Context ctx){
        JsonObject obj = new JsonObject();
        JsonArray array = new JsonArray();

        for(int i = 0; i < soapConfigs.size(); i++){
            JsonObject entry = new JsonObject();
            entry.add("claims", soapConfigs.get(i).getToken());
            entry.add("configName", soapConfigs.get(i).getName());
            entry.add("soapUrl", soapConfigs.get(i).getUrl());
            entry.add("stsPassword", soapConfigs.get(i).getStsPass());
            entry.add("stsUrl", soapConfigs.get(i).getStsUrl());
            entry.add("stsUserName", soapConfigs.get(i).getStsUser());
            array.add(entry);
        }
        obj.add("soapConfigsList", array);
        return writeJsonFile(SOAP_STORE_FILE, ctx, obj);
    }

    /**
     * Returns the parsed JSON tree of a file written by writeJsonFile, or null after logging when
     * the file is missing or cannot be read; every caller in loadSettings checks for null before
     * use.
     */
    private static JsonValue readJsonFile(String fileName, Context ctx){
        FileInputStream fis = null;
        JsonValue json = null;
        try {
            fis = ctx.openFileInput(fileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            // The file holds one serialized String, and Json.parse turns that text into the tree
            // the callers read.
            json = Json.parse((String)is.readObject());
            is.close();
            fis.close();
        } catch (FileNotFoundException e) {
            AppLog.logMessage(logTag, ctx, "i", fileName + " file not found. Will generate a new one on exit. " + e.getMessage());
        } catch (StreamCorruptedException e) {
            AppLog.logMessage(logTag, ctx, "e","Output stream is corrupted. Will generate a new one on exit. " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            AppLog.logMessage(logTag, ctx, "e","IOException loading file " + fileName + ". Message: " + e.getMessage());
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            AppLog.logMessage(logTag, ctx, "e","Globals class components not found. How did THAT happen?? " + e.getMessage());
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
        }

        return json;
    }


    /**
     * Stores the object's JSON text as one serialized String in an app-private file, replacing
     * earlier content, and returns true on success or false after logging an I/O failure.
     */
    private static boolean writeJsonFile(String fileName, Context ctx, JsonObject obj){
        FileOutputStream fos = null;
        try {
            fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // the content holds credentials, so only the file name is logged
            AppLog.logMessage(logTag, ctx, "i", "Saving " + fileName);
            os.writeObject(obj.toString());
            os.close();
            fos.close();
            return true;
        }catch(FileNotFoundException fnfe){
            AppLog.logMessage(logTag, ctx, "e","Globals save file could not be created. " + fnfe.getMessage());
            fnfe.printStackTrace();
        }catch(IOException ioe){
            AppLog.logMessage(logTag, ctx, "e","IOException saving/creating Globals save file. Message: " + ioe.getMessage());
            ioe.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
        return false;

    }

    /**
     * Adds a single default patient only when the list is empty, makes it the current patient, and
     * writes the patients file at once so the next loadPatients finds it. A non-empty list leaves
     * everything untouched.
     */
    public static void addDefaultPatient(Context ctx){
        if (patients.isEmpty()) {
            Contact entry = new Contact();
            entry.setDisplayName("Default Patient");
            entry.setCodeSystem(ctx.getString(R.string.patient_id_default));
            entry.setCode(ctx.getString(R.string.assigning_auth_default));
            entry.setType(ctx.getString(R.string.assigning_auth_type_default));
            entry.setFamilyName(ctx.getString(R.string.familyname_default));
            entry.setGivenName(ctx.getString(R.string.givenname_default));
            entry.setMiddleName(ctx.getString(R.string.middlename_default));
            entry.setTitle(ctx.getString(R.string.prefix_default));
            entry.setNickname("");
            // The default patient takes index 0, the first slot in the list.
            entry.setIndex(0);
            entry.setNote("19921110");                                                  // default birthday for the default patient
            ConfigStore.currentPatient = entry.getDisplayName();                        // this assures we always have a patient
            Contact.instance = entry;                                                   // the default entry becomes the current patient

            patients.add(entry);
            ConfigStore.savePatients(ctx);
        }
    }

    /**
     * Returns the shared map itself, not a copy, so callers change the stored state directly.
     */
    public static Map<String, SessionEntry> getEntriesByKey() {
        return entriesByKey;
    }

    /**
     * Also the live list, filled from configsToReject by loadSettings and written back by
     * saveGlobals.
     */
    public static List<Integer> getRejectedConfigs() {
        return rejectedConfigs;
    }

    /**
     * Null after resetAll until loadSettings runs again.
     */
    public static ConfigHolder.FhirSettings getCurrentFhirConfig() {
        return currentFhirConfig;
    }

    /**
     * Null after resetAll until loadSettings runs again.
     */
    public static ConfigHolder.SoapSettings getCurrentSoapConfig() {
        return currentSoapConfig;
    }

    /**
     * A JSON null under the key gives -1 instead of a number; any other value goes through asInt.
     */
    private static int readIntValue(JsonValue elem, String key){
        return elem.asObject().get(key).isNull() ? -1 : elem.asObject().get(key).asInt();
    }

    /**
     * A JSON null under the key gives a Java null; any other value goes through asString.
     */
    private static String readStringValue(JsonValue elem, String key){
        return elem.asObject().get(key).isNull() ? null : elem.asObject().get(key).asString();
    }

    /**
     *
     * @return List of Patient entities
     */
    public static List<Contact> getPatients(){
        // Returns the live list, not a copy; parsePatients changes it while holding patientsLock,
        // so a reader that needs a consistent view should take the same lock.
        return ConfigStore.patients;
    }

    /**
     * Live list filled from the whitelist array by loadSettings and written back by saveGlobals.
     */
    public static List<String> getWhitelist() {
        return whitelist;
    }

    /**
     * Rebuilds the patient list from a JSON array of patient objects, one Contact per element, in
     * array order. Anything other than an array is ignored and the current list is kept.
     */
    private static void parsePatients(JsonValue elem){
        if(elem.isArray()){
            JsonArray array = elem.asArray();
            // The lock is taken separately for the clear and for each add, so the list is rebuilt
            // one entry at a time rather than swapped in a single step.
            synchronized (patientsLock) {
                patients.clear();
            }
            for(JsonValue inner : array){
                Contact add = new Contact();
                add.setCodeSystem(readStringValue(inner,"idNumber"));
                add.setCode(readStringValue(inner,"assigningAuthorityId"));
                add.setType(readStringValue(inner,"assigningAuthorityIdType"));
                add.setGivenName(readStringValue(inner,"givenName"));
                add.setFamilyName(readStringValue(inner,"familyName"));
                add.setMiddleName(readStringValue(inner,"secondName"));
                add.setTitle(readStringValue(inner,"prefix"));
                add.setNickname(readStringValue(inner,"suffix"));
                add.setNote(readStringValue(inner,"dateOfBirth"));
                // A JSON null index becomes -1 through readIntValue.
                add.setIndex(readIntValue(inner,"index"));
                add.setDisplayName(readStringValue(inner,"configName"));

                synchronized (patientsLock) {
                    patients.add(add);
                }
            }
        }
    }


    /**
     * Closes the stream if there is one and ignores any IOException, so a finally block can always
     * call it.
     */
    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try { stream.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Fills the patient list from the patients file and returns true once the file was read and
     * parsed; a missing or unreadable file is logged, the list is left unchanged and false is
     * returned.
     */
    static boolean loadPatients(Context ctx){
        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(ConfigStore.PATIENTS_FILE);

            ObjectInputStream is = new ObjectInputStream(fis);
            JsonValue json = Json.parse((String)is.readObject());
            is.close();
            fis.close();
            // The patient array sits at config.patients inside the stored JSON, the path
            // parsePatients is given.
            parsePatients(json.asObject().get("config").asObject().get("patients"));
            return true;
        } catch (FileNotFoundException e) {
            AppLog.logMessage(logTag, ctx, "i", "Patients save file not found. Will generate a new one on exit. " + e.getMessage());
        } catch (StreamCorruptedException e) {
            AppLog.logMessage(logTag, ctx, "e", "Output stream is corrupted. Will retry on exit. " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            AppLog.logMessage(logTag, ctx, "e", "IOException loading Patients Map. Message: " + e.getMessage());
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            AppLog.logMessage(logTag, ctx, "e", "Patients class not found. How did THAT happen?? " + e.getMessage());
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
        }
        return false;
    }

    /**
     * The setters only change the in-memory selection; nothing is written, and the next
     * loadSettings selects the first entry again.
     */
    public static void setCurrentFhirConfig(ConfigHolder.FhirSettings config) {
        ConfigStore.currentFhirConfig = config;
    }

    public static void setCurrentSoapConfig(ConfigHolder.SoapSettings config) {
        ConfigStore.currentSoapConfig = config;
    }


    public static final Object stateLock = new Object();
    public static final Object dataLock = new Object();
    /**
     * Guards the patient list while parsePatients rebuilds it.
     */
    public static final Object patientsLock = new Object();
    /**
     * Taken while the known-device list is walked or changed for an APS device report.
     */
    public static final Object fhirLock = new Object();
}
