/*
 * Drives app start-up: it installs a crash handler, copies the trust and key store files from raw
 * resources, takes the user through the overlay and location permissions, and then shows the login
 * form. Tapping login copies the form fields into static provisioning strings and starts a
 * background thread. That thread loads the saved settings, fetches a JSON boot record from the
 * boot server, then fetches a protobuf configuration from the exchange URL the record names, and
 * merges it into ConfigStore. Any failure posts a status dialog on the main thread and parks the
 * provisioning thread on a CountDownLatch until the dialog closes. The thread then starts
 * HealthAtHome for a result; onActivityResult saves or resets the state, writes the provisioning
 * strings to preferences, and then finishes or rebuilds the login screen.
 */
package com.valravik.health.at.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.valravik.manager.PhdDiscoveryListener;
import com.valravik.manager.PhdManager;

import com.google.protobuf.InvalidProtocolBufferException;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;
import app.http.Base64Codec;
import app.http.CapabilityClient;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.SocketFactoryProvider;
import app.phd.mapping.TransactionBundler;
import app.proto.ClinicMessage;
import app.proto.ConfigMessage;
import app.proto.FhirConfigMessage;
import app.proto.PatientListMessage;
import app.proto.SoapConfigMessage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLSocketFactory;

/**
 * Health@Home 2
 * <p>
 * Login screen. Checks the needed permissions, fetches the boot record and the provisioning
 * configuration and then starts the HealthAtHome activity.
 *
 *<p>Note:on an uncaught exception, any field that needs to be saved to a file, must be saved in the crash saver location.
 *
 */

@SuppressLint("NewApi")
public class LoginActivity extends AppCompatActivity
{
    private static final String TAG = LoginActivity.class.getName();

    /**
     * Base address of the boot server. initLoginScreen reads it from preferences, with a string
     * resource as the default, and the advanced settings dialog can replace it. When it is empty,
     * markProvisionedIfReady skips both network fetches.
     */
    static String bootUrl;
    /**
     * onActivityResult takes the save or reset path only when this code comes back with RESULT_OK.
     */
    public static int homeRequestCode = 100;    // unique LoginActivity request code for calling HealthAtHome Activity

    /**
     * The provisioning thread sets this after starting HealthAtHome, so the next onResume finishes
     * this activity. onActivityResult runs before that resume and clears the flag when the child
     * returns RESULT_OK. Being static, it also survives a recreated instance.
     */
    private static boolean finishOnResume = false;

    /**
     * These statics are loaded from preferences in initLoginScreen and overwritten by the login
     * form and then by parseBootRecord. They build the two request URLs and are written back to
     * preferences in onActivityResult.
     */
    public static String exchangeUrl    = "";       // Returned in the boot record
    public static String configProgram  = "";       // Program that the App wants to use
    public static String configBp       = "";       // BP name for signing into the program
    public static String configId       = "";       // Configuration Id
    public static String configPassword = "";       // Password
    public static String etag           = "";       // ETag of the last received provisioning configuration
    /**
     * On a 304 response this value is compared with each patient's display name to restore the
     * current patient.
     */
    public static String provisionedPatient= "";    // What was returned as the patient in the provisioning call
    /**
     * Falls back to the Wi-Fi MAC address, then ANDROID_ID, then a random UUID, unless the
     * 'provConfig' preference holds a value. It forms the last path segment of the boot record
     * URL.
     */
    public static String deviceId       = "";       // What name is the config for this device?

    /**
     * Set once fine location is granted on Android 11 or later, so that the next
     * requestRequiredPermissions call also asks for background location. It is cleared again
     * whenever the login screen is started after permission handling.
     */
    static boolean backgroundPermissionRequested = false;

    // EditText fields that have to be refreshed
    Button loginButton;
    Button configureButton;
    /**
     * These fields are prefilled from the provisioning statics and read back into them when login
     * is tapped.
     */
    EditText carespanUrlEdit;
    EditText usernameEdit;
    EditText passwordEdit;

    Context context;            // The base context of the whole App
    private Activity activity;  // Main activity
    /**
     * Null until the help button is tapped or help is restored after recreation.
     * onSaveInstanceState dismisses it and records whether it was showing.
     */
    private HelpDialog helpDialog = null;
    private boolean helpVisible = false;            // Saves whether it is showing or not. When the activity is
                                                    // stopped and recreated (on change of orientation)
    private int touchCount = 0;                     // Number of times the "Configure" button was pushed
    /**
     * Each showStatusDialog call creates a new latch with a count of one. runProvisioning awaits
     * it and then sets this field back to null.
     */
    private CountDownLatch provisionLatch = null;   // Makes the provisioning thread wait until a status dialog is closed

    // Global Uncaught exception handler
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    // Saves our fields to files before handing the exception to the default handler
    class CrashSaveHandler implements Thread.UncaughtExceptionHandler
    {
        /**
         * Kept by uncaughtException so that forwardToDefaultHandler can pass the same thread and
         * throwable on.
         */
        private Thread thread;
        private Throwable throwable;
        private LoginActivity activity;

        CrashSaveHandler(LoginActivity act)
        {
            activity = act;
        }

        /**
         * Uses defaultHandler, which was captured when this LoginActivity instance was
         * constructed, that is, before onCreate replaced the default handler.
         */
        void forwardToDefaultHandler()
        {
            defaultHandler.uncaughtException(thread, throwable);
        }

        /**
         * Runs on the thread that crashed. It writes the globals, patients, APS, SOAP and FHIR
         * configs and both log lists through ConfigStore using the activity context. Anything that
         * must survive a crash has to be saved here before the default handler runs.
         */
        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            thread = t;
            throwable = e;

            AppLog.logMessage(TAG, context, "i", "Saving globals to file");
            ConfigStore.saveGlobals(context);

            AppLog.logMessage(TAG, context, "i", "Saving patients to file");
            ConfigStore.savePatients(context);

            AppLog.logMessage(TAG, context, "i", "Saving APS config to file");
            ConfigStore.saveApsConfig(context);

            AppLog.logMessage(TAG, context, "i", "Saving PCD-01 configs to file");
            ConfigStore.saveSoapConfigs(context);

            AppLog.logMessage(TAG, context, "i", "Saving FHIR configs to file");
            ConfigStore.saveFhirConfigs(context);

            AppLog.logMessage(TAG, context, "e", "Uncaught exception thrown in "+t.getName()+
                ". Exception error message: "+e.getMessage());

            e.printStackTrace();

            // Save whatever log lines are left
            ConfigStore.saveStringList(ConfigStore.debugLogFileName, context, DebugLogActivity.logLines);
            ConfigStore.saveStringList(ConfigStore.auditLogFileName, context, AuditLogActivity.entries);

            // Hand over to the default handler, then end the process
            forwardToDefaultHandler();
            // If the default handler returns, killProcess and then System.exit with status 10 end
            // the process anyway.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * Runs on the provisioning thread and short-circuits. With an empty bootUrl nothing is
     * fetched, and a failed boot record fetch skips the configuration fetch. ConfigStore.demoMode
     * is set only when both fetches return true. fetchProvisioningConfig also returns true on some
     * paths that show a status dialog, such as an empty exchange URL.
     */
    private void markProvisionedIfReady()
    {
        if (!bootUrl.isEmpty())
            if (fetchBootRecord())
                if (fetchProvisioningConfig())
                    ConfigStore.demoMode = true;
    }

    /**
     * Checks permissions, requesting them as necessary.  This must be called from the main thread.
     * @return true if permissions already exist.
     */
    private static boolean requestRequiredPermissions(Activity activity)
    {
        Log.v(TAG, "requestPermissions() called");

        // Below API 23 permissions are granted at install time, so the method returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // permissions collects every permission still missing. message collects an explanation
            // only for a missing permission where shouldShowRequestPermissionRationale returned
            // false, which is the case before the first request.
            List<String> permissions = new ArrayList<>();
            List<String> message = new ArrayList<>();

            // From API 30 on, a different explanation resource is chosen.
            if (!addPermission2(permissions, Manifest.permission.ACCESS_FINE_LOCATION, activity))
                message.add(activity.getString((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                    R.string.permissions_location_11 : R.string.permissions_location));

            // required for Android 8 to 10, or when background permission has been asked for
            if ( ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&  (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) ) ||
                    (backgroundPermissionRequested) )
            {
                // Background location is checked on API 26 to 29, and on any level once
                // backgroundPermissionRequested is set. On API 30 and later it is therefore asked
                // for only in a second round, started from onRequestPermissionsResult after fine
                // location is granted.
                if (!addPermission2(permissions, Manifest.permission.ACCESS_BACKGROUND_LOCATION, activity))
                    message.add(activity.getString((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                            R.string.permissions_background_11 : R.string.permissions_background));
            }

            // With nothing missing, the method falls through and returns true.
            if (permissions.size() > 0)
            {
                // When there are explanations, the request moves into the dialog's dismiss
                // listener, so the system prompt appears only after the user closes the
                // explanation. Without explanations the request is made at once. Both paths use
                // request code 57, which onRequestPermissionsResult handles.
                if (message.size() > 0)
                {
                    // Build a string of all the permissions that have to be requested
                    StringBuilder msgBuilder = new StringBuilder(message.get(0));
                    // Joins the explanations with single spaces; for example, messages A and B
                    // become "A B".
                    for (int i = 1; i < message.size(); i++)
                    {
                        msgBuilder.append(" ");
                        msgBuilder.append(message.get(i));
                    }

                    // Put up a dialog box that explains the permissions
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light));
                    dialogBuilder.setTitle("Health@Home needs the following permissions:");
                    // The Html.fromHtml overload that takes a flags argument exists only from API
                    // 24, hence the version split. The messages may contain HTML markup.
                    dialogBuilder.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msgBuilder.toString(), 0) :
                        Html.fromHtml(msgBuilder.toString()));
                    dialogBuilder.setPositiveButton(android.R.string.ok, null);
                    dialogBuilder.setOnDismissListener(
                        (dialog) ->
                        {
                            AppLog.logMessage(TAG, activity, "v",
                                "HH2: Requesting permissions");
                            activity.requestPermissions(permissions.toArray(new String[0]),
                                57);
                        });
                    dialogBuilder.show();
                }
                else
                    activity.requestPermissions(permissions.toArray(new String[0]),
                        57);

                // false tells the caller to stop here; the flow resumes in
                // onRequestPermissionsResult once the user has answered.
                return false;
            }
        }

        return true;
    }

    /**
     * Called on first start after permissions, after permission results, after recreation and when
     * HealthAtHome returns. Each call inflates the layout again and reloads the provisioning
     * strings from preferences, so the form always shows the stored values.
     */
    private void initLoginScreen()
    {
        AppLog.logMessage(TAG, context, "d", "HH2: " +
            "Starting login screen and getting saved Provisioning Boot record");

        setContentView(R.layout.login);

        // Get the strings from the saved files
        bootUrl          = PreferenceStore.readString(context, "exbootUrl", getString(R.string.default_boot_server_url));
        // Each key falls back to an empty string, so a first run shows an empty form.
        configProgram    = PreferenceStore.readString(context, "configprog", "");
        exchangeUrl      = PreferenceStore.readString(context, "Exchange", "");
        configPassword   = PreferenceStore.readString(context, "configPassword", "");
        configBp         = PreferenceStore.readString(context, "exbootBp", "");
        configId         = PreferenceStore.readString(context, "exbootId", "");
        etag             = PreferenceStore.readString(context, "etag", "");
        provisionedPatient  = PreferenceStore.readString(context, "provPatient", "");

        // When the MAC lookup is empty, ANDROID_ID is used instead. If that is empty as well, a
        // random UUID is used, which is different on every call.
        boolean ans = HealthAtHome.getWifiMacAddress(getApplicationContext()).isEmpty();
        String mac = ans ? Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID): HealthAtHome.getWifiMacAddress(getApplicationContext());
        mac = mac.isEmpty() ? UUID.randomUUID().toString() : mac;
        AppLog.logMessage(TAG, context, "d", "HH2: " +
                "Android ID: " + mac);
        // A 'provConfig' preference, when present, replaces the derived id; the derived id is only
        // the fallback.
        deviceId = PreferenceStore.readString(context, "provConfig", mac);

        loginButton         = (Button)findViewById(R.id.login_button);
        configureButton     = (Button)findViewById(R.id.login_configure_button);
        configureButton.setEnabled(true);
        
        carespanUrlEdit     = (EditText)findViewById(R.id.edit_carespan_url);
        // Prefilling from the statics just read makes the last used program, user and password
        // reappear.
        carespanUrlEdit.setText(configProgram, TextView.BufferType.EDITABLE);

        usernameEdit        = (EditText)findViewById(R.id.edit_login_username);
        usernameEdit.setText(configBp, TextView.BufferType.EDITABLE);

        passwordEdit        = (EditText)findViewById(R.id.edit_login_password);
        passwordEdit.setText(configPassword, TextView.BufferType.EDITABLE);

        // Place the username field relative to the screen height
        int height = getScreenHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) usernameEdit.getLayoutParams();
        // The top margin scales with screen height at the fixed ratio 1080/1776. A 1776-pixel
        // screen gives 1080 and a 2220-pixel screen gives 1350. The product is divided as a float
        // and then truncated to an int.
        params.setMargins(params.leftMargin, (int) (height * 1080 / 1776.0F), params.rightMargin,
            params.bottomMargin);
        usernameEdit.setLayoutParams(params);

        setupHelpButton();

        // Both listeners run on the main thread; login hands the blocking network work to a
        // separate thread.
        loginButton.setOnClickListener((view) -> onLoginClicked(view));
        // Respond to the user tapping the "Configure" button
        configureButton.setOnClickListener(view -> onConfigureClicked(view));
    }

    /**
     * Fills a fresh DisplayMetrics from the default display; heightPixels is in pixels, which the
     * margin ratio above works on.
     */
    private int getScreenHeight()
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    private void setupHelpButton()
    {
        Button helpButton = findViewById(R.id.login_help_button);
        helpButton.setOnClickListener(view -> onHelpClicked(view));
    }

    /**
     * Copies a raw resource into app-private storage only when the file does not exist yet; an
     * existing file is left as it is and counts as success. The buffer is sized by available() and
     * filled with a single read call. A failed write is logged and returns false, while an
     * IOException from the close calls in finally reaches the caller.
     */
    private static boolean copyRawResourceToFile(String rawFileName, int rawResource, Context context)
        throws IOException
    {
        boolean success = false;

        try
        {
            // openFileInput throws FileNotFoundException when the file is absent, which selects
            // the copy branch.
            FileInputStream fileInputStream = context.openFileInput(rawFileName);    // check it's there
            fileInputStream.close();
            success = true;
        }
        catch(java.io.FileNotFoundException noFile)
        {
            AppLog.logMessage(TAG, context, "i", "HH2: " +
                "The File needs to be loaded");
            // read data from raw resource
            InputStream inputStream = context.getResources().openRawResource(rawResource);

            // write to the output stream
            FileOutputStream outputStream = null;
            try
            {
                // open file for writing
                outputStream = context.openFileOutput(rawFileName, Context.MODE_PRIVATE);
                byte[] buffer = new byte[inputStream.available()];

                inputStream.read(buffer);
                outputStream.write(buffer);

                AppLog.logMessage(TAG, context, "i", "HH2: " +
                    "The file " + rawFileName + " was created at location "+
                    context.getFilesDir().getAbsolutePath());
                outputStream.close();
                inputStream.close();
                success = true;
            }
            catch(FileNotFoundException fnfe)
            {
                AppLog.logMessage(TAG, context, "e", "HH2: " +
                    "Could not create a file for writing. " + "Message: " + fnfe.getMessage());
            }
            catch(IOException ioe )
            {
                AppLog.logMessage(TAG, context, "e", "HH2: " +
                    "IOException handling file from raw resource. " + "Message: " + ioe.getMessage());
            }
            finally
            {
                if(outputStream != null)
                    outputStream.close();
                inputStream.close();;
            }
        }

        return success;
    }

    /**
     * Check if the given permission has been granted.  If not, add the permission
     * to the given list.
     *
     * @param permissionsList list to add permission
     * @param permission      String name of the permission in Manifest.permission
     * @return true if granted; otherwise whether a rationale should be shown.
     */
    @TargetApi(23)
    private static boolean addPermission2(List<String> permissionsList, String permission, Activity activity)
    {
        Log.v(TAG, "addPermission() called with: permissionsList = [" + permissionsList +
            "], permission = [" + permission + "]");

        // A missing permission is always appended to the list, whatever is returned. The caller
        // requests everything in the list and uses the return value only to decide whether to add
        // an explanation.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsList.add(permission);
            return activity.shouldShowRequestPermissionRationale(permission);
        }

        return true;
    }

    /**
     * Decodes a ConfigMessage and merges each section that is present into ConfigStore statics:
     * globals, clinic contact, the APS config (probing its capability endpoint to derive SOAP and
     * FHIR targets), the provisioned FHIR and SOAP configs, patients and the whitelist. New SOAP
     * and FHIR entries go in at index 0 so they can become current. Returns false on a parse
     * failure or a TLS setup failure during the probe; changes already made stay in place.
     */
    private boolean applyProvisioningData(byte[] body)
    {
        try
        {
            ConfigMessage tmp = ConfigMessage.parseFrom(body);

            if( tmp.hasGlobals())
            {
                // The message carries keep and skip flags, which are inverted into delete and get
                // flags. A message without a globals section leaves all three values as they were.
                ConfigStore.deleteStoredMeasurements = ! tmp.getGlobals().getKeepStoredMeasurements();
                ConfigStore.getStoredMeasurements = ! tmp.getGlobals().getSkipStoredMeasurements();
                ConfigStore.pollInterval = tmp.getGlobals().getPollInterval();
            }

            if (tmp.hasClinic() )
            {
                ClinicMessage clinic = tmp.getClinic();
                // A clinic section without an email keeps the existing email, while a missing
                // name, address or phone is cleared to an empty string.
                ConfigStore.contactEmail = clinic.hasEmail() ? clinic.getEmail().getValue() : ConfigStore.contactEmail ;
                ConfigStore.contactName = clinic.hasName() ? clinic.getName().getValue() : "";
                ConfigStore.contactAddress = clinic.hasAddress() ? clinic.getAddress().getValue() : "";
                ConfigStore.contactPhone = clinic.hasPhone() ? clinic.getPhone().getValue() : "";
            }

            // These flags record which sources were added, so the current SOAP and FHIR targets
            // can be chosen after all sections have been read.
            boolean addedApsPcd01 = false;
            boolean addedApsFhir = false;
            boolean addedFhir = false;
            boolean addedSoap = false;
            // This holder instance serves as the outer object for creating its inner SoapSettings
            // and FhirSettings.
            ConfigHolder ch = new ConfigHolder();

            if (tmp.hasApsConfig())
            {
                ConfigStore.apsConfig.setUrl(tmp.getApsConfig().getUrl());
                ConfigStore.apsConfig.setUsername(tmp.getApsConfig().getUser());
                ConfigStore.apsConfig.setPassword(tmp.getApsConfig().getPassword());

                // The client id and secret come from string resources, not from the message.
                ConfigStore.apsConfig.setClientId(
                    context.getString(R.string.aps_oauth_credential_id_default));
                ConfigStore.apsConfig.setClientSecret(
                    context.getString(R.string.aps_oauth_credential_secret_default));

                // add PCD-01 config
                CapabilityClient capabilityClient = new CapabilityClient();
                try
                {
                    // This socket factory is built without the trust and key store files that
                    // fetchBootRecord uses. Its security exceptions abort the whole merge with
                    // false.
                    SocketFactoryProvider sfp = new SocketFactoryProvider(false);
                    SSLSocketFactory ssf = sfp.getSocketFactory();

                    // If connect returns false, no SOAP or FHIR config is derived, but the APS URL
                    // and credentials set above remain.
                    if (capabilityClient.connect(ConfigStore.apsConfig.getUrl(), ssf))
                    {
                        // The value from getHdataUrl is stored as the APS token.
                        String token = capabilityClient.getHdataUrl();
                        ConfigStore.apsConfig.setToken(token);

                        String openFhirSoapUrl = capabilityClient.getSoapUploadUrl();
                        // An empty SOAP upload URL means no derived SOAP entry is created.
                        if (!openFhirSoapUrl.isEmpty())
                        {
                            // create a new auto SOAP config (this will be added as first source)
                            ConfigHolder.SoapSettings ss = ch.new SoapSettings();
                            ss.setUrl(openFhirSoapUrl);
                            ss.setStsUrl(capabilityClient.getStsUrl());
                            ss.setName("Exchange SOAP");
                            ss.setStsUser(ConfigStore.apsConfig.getUsername());
                            ss.setStsPass(ConfigStore.apsConfig.getPassword());

                            ConfigStore.soapConfigs.add(0, ss);
                            addedApsPcd01 = true;
                        }

                        if (capabilityClient.isFhirEnabled())
                        {
                            ConfigHolder.FhirSettings fc = ch.new FhirSettings();
                            fc.setName("Exchange FHIR Reporting");
                            fc.setServerUrl(capabilityClient.getFhirResourceUrl());
                            fc.setVerifyCert(true);
                            fc.setFhirVersion(TransactionBundler.FhirRelease.R_400);
                            String fhirToken = capabilityClient.getFhirTokenUrl();
                            // With a token URL, SSL is enabled and OAuth uses the APS username and
                            // password together with the default credential resources. Without
                            // one, the entry keeps only its name, server, certificate check and
                            // version on top of the FhirSettings defaults.
                            if (!fhirToken.isEmpty())
                            {
                                fc.setSslEnabled(true);
                                fc.setOauthUrl(capabilityClient.getFhirTokenUrl());
                                fc.setOauthPass(ConfigStore.apsConfig.getPassword());
                                fc.setOauthUser(ConfigStore.apsConfig.getUsername());
                                fc.setCredentialId(context.getString(
                                    R.string.aps_oauth_credential_id_default));
                                fc.setCredentialSecret(context.getString(
                                    R.string.aps_oauth_credential_secret_default));
                                fc.setLogEnabled(false);
                            }

                            // A provisioned FHIR entry, added later also at index 0, will sit in
                            // front of this derived one.
                            ConfigStore.fhirConfigs.add(0, fc);
                            addedApsFhir = true;

                        }
                    }
                }
                catch (NoSuchAlgorithmException e)
                {
                    Log.e(TAG, "NoSuchAlgorithmException - Message: " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
                catch (KeyManagementException e)
                {
                    Log.e(TAG, "KeyManagementException - Message: " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            }

            // A FHIR section without a server is ignored entirely, so addedFhir stays false.
            if (tmp.hasFhirConfig())
            {
                ConfigHolder.FhirSettings fc = ch.new FhirSettings();
                FhirConfigMessage fcm = tmp.getFhirConfig();

                if (fcm.hasServer())
                {
                    fc.setServerUrl(fcm.getServer().getValue());
                    fc.setFhirVersion(TransactionBundler.FhirRelease.R_400);
                    fc.setName("Provisioned FHIR");
                    fc.setLogEnabled(false);

                    if (fcm.hasOauth())
                    {
                        // OAuth values are applied only when an OAuth URL is present. SSL is then
                        // forced, and a missing scope, id or secret becomes an empty string. User
                        // and password are set only when both are present.
                        if (fcm.getOauth().hasUrl())
                        {
                            fc.setOauthUrl(fcm.getOauth().getUrl().getValue());
                            fc.setOauthScope((fcm.getOauth().hasScope()) ?
                                fcm.getOauth().getScope().getValue() : "");

                            // should an OAuth URL be given, then we must use SSL
                            // this is due to embedded auth header
                            fc.setSslEnabled(true);
                            fc.setCredentialId((fcm.getOauth().hasId()) ?
                                fcm.getOauth().getId().getValue() : "");
                            fc.setCredentialSecret((fcm.getOauth().hasSecret()) ?
                                fcm.getOauth().getSecret().getValue() : "");

                            // set user and password if present
                            if (fcm.getOauth().hasUser() && fcm.getOauth().hasPass())
                            {
                                fc.setOauthUser(fcm.getOauth().getUser().getValue());
                                fc.setOauthPass(fcm.getOauth().getPass().getValue());
                            }
                        }
                    }

                    ConfigStore.fhirConfigs.add(0, fc);
                    addedFhir = true;
                }
            }

            if( tmp.hasSoapConfig())
            {
                SoapConfigMessage scm = tmp.getSoapConfig();

                // The section is used only when both soap and soapAuth are present; otherwise it
                // is ignored.
                if( scm.hasSoap() && scm.hasSoapAuth())
                {
                    ConfigHolder.SoapSettings ss = ch.new SoapSettings();
                    ss.setUrl( scm.getSoap().getUrl());
                    ss.setStsUrl( scm.getSoap().getStsUrl());
                    ss.setName("Provisioned SOAP");
                    ss.setStsUser( scm.getSoapAuth().getUser());
                    ss.setStsPass( scm.getSoapAuth().getPass());
                    ss.setToken( scm.getSoapAuth().hasToken() ? scm.getSoapAuth().getToken().getValue() : "");

                    ConfigStore.soapConfigs.add(0, ss);
                    // hasSoapConfig is always true inside this branch, so sendPcd01 becomes true
                    // whenever a provisioned SOAP entry is added. onActivityResult later uses that
                    // flag to reset stored state.
                    ConfigStore.sendPcd01 = tmp.hasSoapConfig();
                    addedSoap = true;
                }
            }

            // Set that provisioned object as the current SOAP device to send to.
            if (addedSoap)
            {
                // Index 0 holds the most recently inserted SOAP entry. The provisioned entry is
                // inserted after any derived one, so it takes precedence when both exist.
                ConfigHolder.SoapSettings ss = ConfigStore.soapConfigs.get(0);
                ConfigStore.setCurrentSoapConfig(ss);
            }
            else if (addedApsPcd01)
            {
                ConfigHolder.SoapSettings ss = ConfigStore.soapConfigs.get(0);
                ConfigStore.setCurrentSoapConfig(ss);
            }

            if (addedFhir)
            {
                // sendFhir is switched on only for a provisioned FHIR entry, never for one derived
                // from the APS probe.
                ConfigStore.sendFhir = tmp.hasFhirConfig();
                ConfigHolder.FhirSettings fs = ConfigStore.fhirConfigs.get(0);
                ConfigStore.setCurrentFhirConfig(fs);
            }
            else if (addedApsFhir)
            {
                ConfigHolder.FhirSettings fs = ConfigStore.fhirConfigs.get(0);
                ConfigStore.setCurrentFhirConfig(fs);
            }

            if( tmp.hasPatientList())
            {
                List<PatientListMessage.PatientEntry>  plm = tmp.getPatientList().getPatientsList();

                // An empty patient list in the message leaves the stored patients in place;
                // otherwise the stored list is replaced wholesale.
                if( plm.size() > 0)
                    ConfigStore.getPatients().clear();

                int i = 0;
                for( PatientListMessage.PatientEntry pat : plm)
                {
                    Contact session = new Contact();
                    // Without any name the display name is codeSystem_code; for example, system
                    // 'mrn' and code '42' give 'mrn_42'. When either name part is present it
                    // becomes 'Family Given'.
                    String displayName = pat.getCodeSystem() + "_" + pat.getCode();

                    if( !pat.getFamilyName().isEmpty() || !pat.getGivenName().isEmpty())
                        displayName = pat.getFamilyName() + " " + pat.getGivenName();

                    session.setDisplayName( displayName);
                    session.setGivenName( pat.getGivenName());
                    session.setFamilyName( pat.getFamilyName());
                    session.setNickname( pat.hasNickname()? pat.getNickname().getValue(): "");
                    session.setMiddleName( pat.hasMiddleName()? pat.getMiddleName().getValue(): "");
                    session.setTitle( pat.hasTitle()? pat.getTitle().getValue(): "");
                    session.setCodeSystem(pat.getCodeSystem());
                    session.setCode( pat.getCode());
                    session.setType( pat.getType());
                    // Indexes follow message order, starting at 0.
                    session.setIndex( i++);
                    ConfigStore.getPatients().add(session);

                    // set current patient
                    if (pat.getIsCurrent())
                    {
                        // If several entries are flagged as current, the last one wins. Its
                        // display name is also kept in provisionedPatient for the 304 restore
                        // path.
                        ConfigStore.currentPatient = session.getDisplayName();
                        Contact.instance = session;
                        provisionedPatient = ConfigStore.currentPatient;
                    }
                }
            }

            // populate whitelist strings
            if (tmp.hasWhitelist())
            {
                // Entries are appended; the existing whitelist is not cleared first.
                for (String hwl : tmp.getWhitelist().getEntriesList())
                {
                    ConfigStore.getWhitelist().add(hwl);
                }
            }

            // fhir configs
            if (tmp.hasFhirConfigs())
            {
                tmp.getFhirConfigs().getEntriesCount();
            }

            // soap configs
            if (tmp.hasSoapConfigs())
            {
                tmp.getSoapConfigs().getEntriesCount();
            }

            // aps configs
            if (tmp.hasApsConfigs())
            {
                tmp.getApsConfigs().getEntriesCount();
            }


            return true;
        }
        catch( InvalidProtocolBufferException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called from the provisioning thread. A Toast needs a thread with a Looper, so its creation
     * is posted to the main looper.
     */
    private void postToast()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post( () -> showProvisioningToast());   // do a creation of toast on GUI thread
    }

    /**
     * Makes a blocking TLS GET of bootUrl/hub/config/deviceId, using the trust and key store files
     * copied at start-up. For example, bootUrl B and deviceId D give B/hub/config/D. On a 200
     * response the body from the first '{' onward is parsed as the boot record. Any other code, a
     * body without '{', or any exception shows a status dialog and returns false.
     */
    private boolean fetchBootRecord()
    {
        // Get the trust and keystore for use by the client
        String resPath = context.getFilesDir().getAbsolutePath() + "/";

        String exbtUrl = bootUrl + "/hub/config/" + deviceId;

        boolean ret = true;

        String errorMessage = "";
        HttpResponse response = null;
        try
        {
            AppLog.logMessage(TAG, context, "i",
                "HH2: " + "Sending to " + exbtUrl);

            // The store paths are the app files directory plus the resource file names, matching
            // where loadTrustStores copied them.
            SocketFactoryProvider sfp = new SocketFactoryProvider(
                resPath + getString(R.string.truststore_filename), getString(R.string.truststore_password),
                resPath + getString(R.string.keystore_filename), getString(R.string.keystore_password),
                    true);
            SSLSocketFactory ssf = sfp.getSocketFactory();

            response =
                new HttpRequest(null, exbtUrl, ssf).
                    setMethod(HttpRequest.HttpMethod.GET).
                    setUserAgent("HaH-mOXP").
                    setHeader("Content-Type", "application/json").
                    get();    // blocking call, runs on the provisioning thread

            AppLog.logMessage(TAG, context, "i", "HH2: " +
                "Response from Boot server: " + response.getResponseCode() + "\n" + response.getBody());
            String result = response.getBody();

            if( response.getResponseCode().intValue() == 200)
            {
                // Any text before the first '{' is dropped; for example, a body 'x{...}' is parsed
                // as '{...}'.
                int jsonStart = result.indexOf("{");
                if (jsonStart >= 0)
                {
                    String tempStr = result.substring(jsonStart);
                    // A parse failure has already shown its own dialog inside parseBootRecord.
                    if (!parseBootRecord(tempStr))
                    {
                        ret = false;
                    }
                }
                else
                {
                    ret = false;
                    showStatusDialog(context, response.getResponseCode(), result);
                }
            }
            else
            {
                ret = false;
                showStatusDialog(context, response.getResponseCode(), result);
            }
        }
        catch (MalformedURLException e)
        {
            errorMessage= "MalformedURLException - Getting Boot Record at URL: " + exbtUrl + " " +e.getMessage();
            e.printStackTrace();
        }
        catch (KeyManagementException e)
        {
            errorMessage= "KeyManagementException - Getting Boot Record at URL: " + exbtUrl + " " +e.getMessage();
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            errorMessage= "NoSuchAlgorithmException - Getting Boot Record at URL: " + exbtUrl + " " +e.getMessage();
            e.printStackTrace();
        }
        catch (IOException e)
        {
            errorMessage= "IOException - Getting Boot Record at URL: " + exbtUrl + " " +e.getMessage();
            e.printStackTrace();
        }
        catch (CertificateException e)
        {
            errorMessage= "CertificateException - Getting Boot Record at URL: " + exbtUrl + " " +e.getMessage();
            e.printStackTrace();
        }
        catch (UnrecoverableKeyException e)
        {
            errorMessage= "UnrecoverableKeyException - Getting Boot Record at URL: " + exbtUrl + " " +e.getMessage();
            e.printStackTrace();
        }
        catch (KeyStoreException e)
        {
            errorMessage= "KeyStoreException - Getting Boot Record at URL: " + exbtUrl + " " +e.getMessage();
            e.printStackTrace();
        }

        // Every exception branch only sets errorMessage; the dialog is shown once here with status
        // 0, which showErrorDialog presents as a communication problem.
        if( errorMessage.length() > 0)
        {
            showStatusDialog(context, 0, errorMessage);
            ret = false;
        }

        return ret;
    }

    /**
     * Makes a blocking GET of
     * exchangeUrl/api/provisioning/configuration/configBp/configProgram/configId with basic auth
     * and the saved ETag as If-None-Match. A 200 with an ETag applies the body and stores the new
     * ETag. A 304 keeps the stored data and reattaches provisionedPatient. Other codes show the
     * status dialog. Returns false only when decoding fails or an exception is caught.
     */
    private boolean fetchProvisioningConfig()
    {
        boolean ret = true;

        // An empty exchange URL means the boot record named none; a status 1 dialog is shown, but
        // true is returned.
        if (exchangeUrl.isEmpty())
        {
            showStatusDialog(context, 1, "Bad boot record, cannot use.");
            return true;
        }

        String configUrl = exchangeUrl + "/api/provisioning/configuration/" + configBp + "/" +
            configProgram + "/" + configId;
        HttpResponse response;
        String errorMessage = "";
        try
        {
            // The toast is posted before the request so it is visible while the blocking call
            // runs.
            postToast();
            AppLog.logMessage(TAG, context, "i",
                "HH2: " + "Boot record obtained: Get config data ");

            // The credential is ':' followed by configPassword, that is, an empty user name; a
            // password 'pw' is encoded from ':pw'.
            String loginPassPhrase = ":" + configPassword;
            byte[] cred = loginPassPhrase.getBytes();
            String encodedCredential = Base64Codec.encodeBase64String(cred);

            Log.i(TAG, "HH2: Sending to " + configUrl);

            // No socket factory is passed here, unlike in the boot record request.
            HttpRequest request = new HttpRequest(null, configUrl).
                setMethod(HttpRequest.HttpMethod.GET).
                setUserAgent("HaH-mOXP").
                setEncodedBasicAuth(encodedCredential).
                setHeader("Content-Type", "application/json");

            // Add the ETag only if the etag is not blank
            if (!etag.isEmpty())
                request = request.setHeader("If-None-Match", etag);

            response = request.get();

            AppLog.logMessage(TAG, context, "i", "HH2: " +
                "Response from server: " + response.getResponseCode() + "\n" + response.getBody());

            // The call succeeded.  Store the ETag
            if (response.getResponseCode() == 200)
            {
                // The single-value header is checked first. A 200 without an ETag is rejected with
                // a status 1 dialog but still returns true.
                String etagValue = response.getConnection().getHeaderField("ETag");
                if( etagValue == null || etagValue.isEmpty())
                {
                    errorMessage="This is not an EXCHANGE provisioning message; no etag";
                    showStatusDialog(context, 1, errorMessage);
                    return true;
                }
                // The list form is read so that only its first value is stored. A null or empty
                // list, or a null first entry, gives a status 1 dialog.
                List<String> etags = response.getConnection().getHeaderFields().get("Etag");

                // Make sure it is non Null and there is at least one etag
                if ((etags == null) || (etags.isEmpty()) || (etags.get(0) == null) )
                {
                    errorMessage = "This is an invalid EXCHANGE provisioning message; etags list is corrupt";
                    showStatusDialog(context, 1, errorMessage);
                    return true;
                }
                else
                {
                    AppLog.logMessage(TAG, context, "i", "HH2: " +
                        "New provisioning config data");
                    // The ETag is stored only after a successful decode, so after a failed decode
                    // the next request fetches the full configuration again.
                    if (applyProvisioningData(response.getRawBytes()))
                    {
                        etag = etags.get(0);    // discard any more and save it for future fetches
                    }
                    else
                    {
                        // The provisioning failed
                        Contact.instance = null;
                        // Clearing Contact.instance leaves no current patient.
                        errorMessage = "Unable to decode the received provisioning data.";
                        showStatusDialog(context, 1, errorMessage);
                        return false;
                    }
                }
            }
            else if( response.getResponseCode() == 304)
            {
                // Configuration unchanged: restore the previously provisioned patient
                for (Contact sess : ConfigStore.getPatients())
                    if (sess.getDisplayName().equals(provisionedPatient))
                    {
                        // A 304 keeps the patient list loaded from storage. The patient whose
                        // display name equals provisionedPatient becomes current; if none matches,
                        // nothing changes.
                        ConfigStore.currentPatient = provisionedPatient;
                        Contact.instance = sess;
                        break;
                    }
            }
            else
            {
                // Other codes are shown in the dialog, where 401, 403 and 404 get their own
                // titles, but the method still returns true.
                ret = true;
                showStatusDialog(context, response.getResponseCode(), response.getBody());
            }
        }
        catch (MalformedURLException e)
        {
            errorMessage= "(MalformedURLException - Getting Provisioning data at URL: " + configUrl + " " +e.getMessage();
            e.printStackTrace();
        }
        catch (KeyManagementException e)
        {
            errorMessage= "KeyManagementException - Getting Provisioning data at URL: " + configUrl + " " +e.getMessage();
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            errorMessage= "NoSuchAlgorithmException - Getting Provisioning data at URL: " + configUrl + " " +e.getMessage();
            e.printStackTrace();
        }
        catch (IOException e)
        {
            errorMessage= "IOException - Getting Provisioning data at URL: " + configUrl + " " +e.getMessage();
            e.printStackTrace();
        }

        if( errorMessage.length() > 0)
        {
            ret = false;
            showStatusDialog(context, 0, errorMessage);
        }
        return ret;
    }


    /**
     * Opens the overlay settings page for this package with request code 41. onActivityResult
     * picks up that code, checks the permission again and continues with the runtime permission
     * request. If no activity handles the intent, only an error is logged.
     */
    @TargetApi(23)
    private void requestOverlayPermission()
    {
        AppLog.logMessage(TAG, context, "d",
            "HH2: " + "Checking for permission to allow Alert popups");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Open the system settings page where the overlay permission can be granted
            if (!Settings.canDrawOverlays(this))
            {
                String packageName = getPackageName();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:"+packageName));

                try
                {
                    startActivityForResult(intent, 41);
                }
                catch (ActivityNotFoundException anf)
                {
                    Log.e(TAG, anf.getMessage());
                }
            }
        }
    }


    /**
     * Builds a non-cancelable dialog around the dialog_handler layout and shows the message as
     * HTML in a WebView. The type argument selects its behaviour. Type 50 shows an editable field
     * prefilled with bootUrl, and its button stores the edited text in bootUrl and the 'exbootUrl'
     * preference. Type 510 wires the button to release the provisioning latch. The context is cast
     * to LoginActivity, so it must be one.
     */
    private AlertDialog showConfigDialog(String title, String message, String buttonText, final int type,
                                  Context context)
    {
        LoginActivity loginActivity = (LoginActivity)context;
        View dView = loginActivity.getLayoutInflater().inflate(R.layout.dialog_handler, null);

        final EditText url = (EditText)dView.findViewById(R.id.login_edit_url);

        // LoadData ignores newlines, so have to use HTML, <p> for new line, etc.
        WebView webView = (WebView) dView.findViewById(R.id.info_message);
        webView.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);

        if (type == 50)
        {
            url.setText(bootUrl);
            url.setVisibility(View.VISIBLE);
        }
        else
            url.setVisibility(View.GONE);

        // Sets the props of the dialog itself
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
            loginActivity, R.style.Theme_AppCompat_Light));
        dialogBuilder.setTitle(title);
        // Because the dialog is not cancelable, a type 510 dialog closes only through its button
        // or the 404 timer, and each of those counts the latch down.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(dView);

        if (type == 510)
        {
            dialogBuilder.setPositiveButton(buttonText, (dialog, i) -> onLatchDialogClick(dialog, i));
        }

        else if (type == 50)
        {
            // Take the entered boot server URL when the button is tapped
            dialogBuilder.setPositiveButton(buttonText,
                (dialog, which) -> PreferenceStore.writeString(context, "exbootUrl", bootUrl = url.getText().toString()));
        }

        AlertDialog d2 = dialogBuilder.create();

        // Make the positive button text black
        d2.setOnShowListener((dialog) ->
            {
                // The button exists only once the dialog is shown, hence the lookup inside the
                // show listener.
                Button buttonP = d2.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonP.setTextColor(Color.BLACK);
            }
        );

        try
        {
            // If show throws, the failure is logged and the dialog dismissed.
            d2.show();
        }
        catch (Exception e)
        {
            AppLog.logMessage(TAG, context, "i", "HH2: " +"Login Dialog box dismissed");
            d2.dismiss();
        }

        return d2;
    }

    /**
     * Used by the 404 auto-close timer; counting down here releases the provisioning thread
     * without user input. countDown on a latch already at zero has no effect.
     */
    private void dismissDialog(AlertDialog dialog)
    {
        dialog.dismiss();

        if (provisionLatch != null)
        {
            provisionLatch.countDown();
        }
    }

    /**
     * Maps a status to a title and an explanatory prefix. 401, 403 and 404 get specific texts, and
     * 1 keeps the message as it is under a provisioning error title. Everything else, including 0
     * for caught exceptions, is shown as a communication problem. The dialog is always type 510,
     * so closing it releases the provisioning thread.
     */
    private void showErrorDialog(int status, String message, Context context)
    {
        String title;

        if (status == 401)
        {
            title = "Incorrect Credentials";
            message = "The user name and/or password are not known. Please check that they have" +
                " been set up correctly.\n" + message;
        }
        else if (status == 403)
        {
            title = "Not authorized to use program";
            message = "The user name and/or password are not correct for the program. Please " +
                "check that the program has been set up correctly..\n" + message;
        }
        else if (status == 404)
        {
            title = "No Provisioning";
            message = "Provisioning has not been set up on Exchange for this device. Please " +
                "contact ExampleCo.Detailed response message:\n" + message + "\n" +
                "Without provisioning you will need to configure the server upload parameters yourself.";
        }
        else if (status == 1)
        {
            title = "Provisioning Error";
        }
        else
        {
            title = "Problems communicating with Exchange";
            message = "Check network settings or try again later. The following error message may" +
                " help diagnose the problem\n" + message;
        }

        AlertDialog d2 = showConfigDialog(title, message, "CLOSE", 510, context);

        // A 404 dialog closes itself after 5000 ms, so provisioning carries on unattended when
        // none is set up for the device.
        if (status == 404)
        {
            // This is a special dismissal for the 404 case only.  Close it in 5 seconds without user input
            final Handler handler = new Handler();
            // new Handler() binds to the main looper here, because showErrorDialog is posted to
            // the main thread by showStatusDialog.
            final Runnable runnable = () -> { dismissDialog(d2); };
            handler.postDelayed(runnable, 5000);    // 5 seconds
        }
    }

    /**
     * Builds a custom toast with bold text and an image centred below it, centred on screen for
     * the long duration. It must run on the main thread; see postToast.
     */
    private void showProvisioningToast()
    {
        RelativeLayout layout = new RelativeLayout(context);
        TextView text = new TextView(context);

        Toast toast = new Toast(context);

        toast.setDuration(Toast.LENGTH_LONG);

        text.setText("Provisioning\n      your\n    device\n\n   Be patient!\n");
        ImageView image = new ImageView(context);

        // The text view is given an id so that the BELOW rule for the image can refer to it.
        text.setId(1);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setTextSize(20);
        text.setPadding(16, 16, 16, 16);

        image.setImageResource(R.drawable.icons_happy_48);
        image.setPadding(16, 0, 16, 16);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(text,params1);
        layout.setBackground(ContextCompat.getDrawable(context, android.R.drawable.toast_frame));
        params2.addRule(RelativeLayout.BELOW, text.getId());
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(image, params2);

        layout.setBackgroundColor(Color.DKGRAY);

        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Positive button of a type 510 dialog. The dialog closes itself, and the count-down lets
     * runProvisioning leave its await.
     */
    private void onLatchDialogClick(DialogInterface dialog, int which)
    {
        // Let the waiting provisioning thread continue
        if (provisionLatch != null)
            provisionLatch.countDown();
    }

    /**
     * Body of the provisioning thread. It clears the in-memory measurements and patients, reloads
     * settings and patients from storage, and adds a default patient when the list is empty. It
     * then runs both fetches, waits for any status dialog, copies the patients into HealthAtHome
     * and starts it for a result. finishOnResume is set afterwards so this activity closes when it
     * resumes.
     */
    private void runProvisioning()
    {
        // Clear the measurements and patients from last session
        HealthAtHome.measurements.clear();
        HealthAtHome.patients.clear();

        AppLog.logMessage(TAG, context, "i", "HH2: " +
            "Provisioning - Load Globals first");
        ConfigStore.loadSettings(context);

        ConfigStore.loadPatients(context);

        // check if this is first run
        // and then add a Standard Patient if the list is empty for initial setup.
        if (ConfigStore.getPatients().isEmpty())
            ConfigStore.addDefaultPatient(context);

        // There is no current patient until provisioning names one or the 304 path restores one.
        Contact.instance = null;

        markProvisionedIfReady();

        // Only the latch from the most recent showStatusDialog call is awaited. It is cleared
        // afterwards so the next run starts without one.
        if (provisionLatch != null)
        {
            // A status dialog is up; wait until it is closed
            try
            {
                provisionLatch.await();
            }
            catch (InterruptedException ie)
            {
                ie.printStackTrace();
            }
            provisionLatch = null;
        }

        // Copied after provisioning, so HealthAtHome receives the provisioned or restored list.
        HealthAtHome.patients.addAll(ConfigStore.getPatients());

        Intent intent = new Intent(context, HealthAtHome.class);
        // The result comes back to onActivityResult with homeRequestCode.
        startActivityForResult(intent, homeRequestCode);    // run HealthAtHome Activity

        finishOnResume = true;
    }

    /**
     * Runs when the explanation dialog is dismissed, so the settings page opens only after the
     * user has read why it is needed.
     */
    private void onOverlayInfoRead(DialogInterface dialog)
    {
        // Called after the Window-Overlay permission explanation has been read
        AppLog.logMessage(TAG, context, "v", "User read Overlay info");
        requestOverlayPermission();
    }

    /**
     * First start-up step, posted from onCreate. Overlay permission comes first: if it is missing,
     * an explanation leads to the settings page and the flow resumes in onActivityResult with code
     * 41. Runtime permissions come next; if any are requested, the flow resumes in
     * onRequestPermissionsResult. The login screen is shown from here only when everything is
     * already granted, or directly below API 23.
     */
    private void checkPermissionsAndStart()
    {
        // Check for permission to allow App to PopUp Dialog boxes via Window-Overlays
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )    // API 23
        {
            if (!Settings.canDrawOverlays(context))
            {
                // Put up a little message box telling him why you want to view the permissions page
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light));
                dialogBuilder.setTitle("Overlay Permissions Needed!");
                dialogBuilder.setMessage("This app wants to popup a dialog when it discovers a PHD that it can" +
                    " work with.\n\nIt needs Window-Overlay permissions to do that. " +
                    "Android will now start an activity where you can set those permissions. " +
                    "Exit using the standard back arrow.");
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                dialogBuilder.setOnDismissListener((dialog) -> onOverlayInfoRead(dialog));
                dialogBuilder.show();
                return;
            }

            if (!requestRequiredPermissions(this))
                return;     // the OS will call onRequestPermissionsResult
                            // when the user has finished granting requests

        }

        AppLog.logMessage(TAG, context, "d", "HH2: " + "Starting Login");

        initLoginScreen();
    }

    /**
     * Dismiss listener of the missing-permissions dialog. It clears the background flag so a later
     * permission check starts with fine location only, then shows the login screen.
     */
    private void continueWithoutPermissions(DialogInterface dialog)
    {
        Log.d(TAG, "Starting Login");
        backgroundPermissionRequested = false;
        initLoginScreen();
    }

    /**
     * Disabling the button keeps a second tap from starting another provisioning thread. The typed
     * values overwrite the provisioning statics, and a successful boot record parse overwrites
     * them again.
     */
    private void onLoginClicked(View view)
    {
        view.setEnabled(false);
        configProgram = carespanUrlEdit.getText().toString();
        configBp = usernameEdit.getText().toString();
        configPassword = passwordEdit.getText().toString();

        startProvisioningThread();
    }

    private void resetTouchCount()
    {
        touchCount = 0;
    }

    /**
     * Seven taps within ten seconds of the first tap open the boot server URL dialog (type 50).
     * The first tap arms a 10000 ms reset, and reaching 7 resets the count at once. For example, 5
     * taps followed by a pause of more than ten seconds bring the count back to 0, and counting
     * starts over.
     */
    private void onConfigureClicked(View view)
    {
        touchCount += 1;
        if (touchCount == 1)
        {
            // Start a timer; if 7 touches haven't been counted by then, reset the count
            final Handler handler = new Handler();
            final Runnable runnable = () -> { resetTouchCount(); };
            handler.postDelayed(runnable, 10000);    // 10 seconds
        }
        else if (touchCount == 7)
        {
            // Open the config dialog box
            AppLog.logMessage(TAG, context, "d", "HH2: " +
                "Touch count hit 7, open advanced settings dialog");
            touchCount = 0;
            showConfigDialog("Provisioning Config Id", "Enter the Config id for your provisioning", "DONE", 50, context);
        }
    }

    /**
     * Keeping the dialog in helpDialog lets onSaveInstanceState tell whether help is showing.
     */
    private void onHelpClicked(View view)
    {
        AppLog.logMessage(TAG, context, "i", "HH2: " +"Help button clicked");

        // This is a non modal dialog window that just puts up some HTML pages
        String helpPageName = "file:///android_asset/login_help.html";

        helpDialog = new HelpDialog(context, helpPageName, R.string.help_title);
    }

    /**
     * Copies the trust store and key store raw resources to app storage when they are absent.
     * Returns false only when an IOException escapes copyRawResourceToFile.
     */
    public static boolean loadTrustStores(Context context)
    {
        try
        {
            copyRawResourceToFile(context.getString(R.string.truststore_filename), R.raw.androidtruststore,
                context);
            copyRawResourceToFile(context.getString(R.string.keystore_filename), R.raw.androidkeystore,
                context);
        }
        catch( IOException e)
        {
            AppLog.logMessage(TAG, context, "e",  "HH2: " +"IOException loading TrustStore files. " +
                "Message: "+e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Each call starts a new thread. An uncaught exception in it reaches CrashSaveHandler, which
     * is the default handler.
     */
    private void startProvisioningThread()
    {
        new Thread( () -> runProvisioning()).start();
    }

    /**
     * Overwrites the five provisioning statics from the keys configUrl, configBp, configProgram,
     * configPassword and configId using AppLog.findTextValue, so boot record values replace what
     * was typed in the form. A syntax error shows a status 1 dialog and returns false before any
     * static is changed.
     */
    private boolean parseBootRecord(String jsonStr)
    {
        try
        {
            JsonValue top = Json.parse(jsonStr);
            exchangeUrl = AppLog.findTextValue(top, "configUrl");
            configBp = AppLog.findTextValue(top, "configBp");
            configProgram = AppLog.findTextValue(top, "configProgram");
            configPassword = AppLog.findTextValue(top, "configPassword");
            configId = AppLog.findTextValue(top, "configId");
        }
        catch (ParseException e)
        {
            String errorMessage = ("Error parsing JSON of Boot record " + e.getMessage());
            AppLog.logMessage(TAG, context, "e", "HH2: " + errorMessage);
            showStatusDialog(context, 1, errorMessage);
            return false;
        }
        return true;
    }

    // Shows a status dialog on the GUI thread; the provisioning thread waits until it is closed
    public void showStatusDialog(Context context, int statusCode, String statusMessage)
    {
        // The latch is created on the calling thread before the post, so it is already in place
        // when the provisioning thread reaches its await. A second call replaces the latch, and
        // only the newest one is awaited.
        provisionLatch = new CountDownLatch(1);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post( () ->    showErrorDialog(statusCode, statusMessage, context));    // do a creation of dialog on GUI thread
    }

    /**
     * Handles two request codes. For homeRequestCode with RESULT_OK: if sendPcd01 is set,
     * everything is reset and the provisioning strings cleared so the next start must provision
     * again; otherwise configs and logs are saved. In both cases the strings go to preferences,
     * and the activity finishes unless testMode asks for the login screen again. Code 41 returns
     * from overlay settings and continues with runtime permissions. Anything else returns without
     * change.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == homeRequestCode && resultCode == Activity.RESULT_OK)
        {
            // The HealthAtHome Activity has ended.  Save or reset the stored configuration.
            if (ConfigStore.sendPcd01)
            {
                // Close and clear everything
                ConfigStore.resetAll(context);

                // Remove stored provisioning variables to avoid
                // boot process upon restart when sending PCD-01.
                configProgram = "";
                exchangeUrl = "";
                configPassword = "";
                configBp = "";
                configId = "";
                etag = "";
                provisionedPatient = "";
                ConfigStore.sendPcd01 = false;
            }
            else
            {
                AppLog.logMessage(TAG, context, "d", "HH2: " +
                    "Saving all the globals");

                ConfigStore.saveApsConfig(context);
                ConfigStore.savePatients(context);
                ConfigStore.saveFhirConfigs(context);
                ConfigStore.saveGlobals(context);
                ConfigStore.saveSoapConfigs(context);

                // Save the Debug log and Audit Log lines
                ConfigStore.saveStringList(ConfigStore.debugLogFileName, context, DebugLogActivity.logLines);
                ConfigStore.saveStringList(ConfigStore.auditLogFileName, context, AuditLogActivity.entries);
            }

            // Updated only when a patient was provisioned before, so the current patient chosen
            // inside HealthAtHome is the one restored on the next 304.
            if(!provisionedPatient.isEmpty())
                provisionedPatient = ConfigStore.currentPatient;

            // Always save the provisioning strings (needed for fetch)
            PreferenceStore.writeString(context, "Exchange", exchangeUrl);
            PreferenceStore.writeString(context, "exbootBp", configBp);
            PreferenceStore.writeString(context, "configPassword", configPassword);
            PreferenceStore.writeString(context, "configprog", configProgram);
            PreferenceStore.writeString(context, "exbootId", configId);
            PreferenceStore.writeString(context, "etag", etag);
            PreferenceStore.writeString(context, "provPatient", provisionedPatient);

            // Cleared so the onResume that follows does not finish the activity in the testMode
            // case.
            finishOnResume = false;
            if (ConfigStore.testMode)
            {
                AppLog.logMessage(TAG, context, "d", "HH2: " +
                    "Restarting application");

                ConfigStore.testMode = false;
            }
            else
            {
                AppLog.logMessage(TAG, context, "d", "HH2: " +
                    "Terminating application");

                finish();
                return;
            }
        }
        else if(requestCode == 41)
        {
            if( !Settings.canDrawOverlays(context))
            {
                AppLog.logMessage(TAG, context, "d", "HH2: " +
                    "Permission for alert popups not given");
                Toast.makeText(context, "Overlay Permission not given.", Toast.LENGTH_LONG).show();
            }
            else
            {
                AppLog.logMessage(TAG, context, "d", "HH2: " +
                    "Permission for confirmed connect popup option given.");
            }

            // As in checkPermissionsAndStart: if permissions were requested, the login screen is
            // shown from onRequestPermissionsResult instead.
            if (!requestRequiredPermissions(this))
                return;     // the OS will call onRequestPermissionsResult
                          // when the user has finished granting requests

            AppLog.logMessage(TAG, context, "d", "HH2: " + "Starting");
        }
        else
            return;

        initLoginScreen();
    }

   /**
    * Installs the crash handler, loads the stored log lists and copies the store files before
    * anything else. A fresh start shows the splash layout and posts checkPermissionsAndStart. A
    * recreation, such as after rotation, skips the permission flow, rebuilds the login screen and
    * reopens help if it was showing.
    */
   @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;

        // Set the default uncaught exception handler to our own replacement "CrashSaver"
        Thread thisThread = Thread.currentThread();
        // setDefaultUncaughtExceptionHandler is static, so it covers every thread, including the
        // provisioning thread.
        thisThread.setDefaultUncaughtExceptionHandler(new CrashSaveHandler(this));

        DebugLogActivity.logLines = ConfigStore.readStringListFile(ConfigStore.debugLogFileName,context);
        AuditLogActivity.entries = ConfigStore.readStringListFile(ConfigStore.auditLogFileName,context);

        if (loadTrustStores(context))
            AppLog.logMessage(TAG, context, "i", "HH2: " +
                "Keystore and truststore files successfully loaded");
        else
            AppLog.logMessage(TAG, context, "e",
                "HH2: " +    "Unable to load Keystore and truststore files");

        if (savedInstanceState == null)
        {
            // Clear the data handler and use popup discovery while in the Login Activity
            PhdManager.setDataHandler(null);
            PhdManager.setDataListener(PhdDiscoveryListener.DiscoveryMode.POPUP_DISCOVERY);

            // The permission check is posted with a delay of 0, so it runs after onCreate returns
            // and the splash layout can be drawn.
            setContentView(R.layout.splash_screen_layout_vert);

            // Run the permission checks from the main thread's message queue
            new Handler().postDelayed(() -> checkPermissionsAndStart(), 0);
        }
        else
        {
            initLoginScreen();

            // Reads the same "J" key that onSaveInstanceState writes.
            helpVisible = savedInstanceState.getBoolean("J");

            // Recreate the HelpDialog object if there was one on screen
            if( helpVisible)
            {
                // This is a non modal dialog window that just puts up some HTML pages
                String helpPageName = "file:///android_asset/login_help.html";

                helpDialog = new HelpDialog(context, helpPageName, R.string.help_title);
            }
        }
    }


    /**
     * Request codes 57 and 58 are inspected. On API 30 and later, a granted fine location starts a
     * second round for background location and returns early, with that result coming back here.
     * Otherwise the grant states are checked again; any missing location, background (API 26 and
     * later) or overlay permission produces one HTML dialog of consequences and remedies, after
     * which the login screen starts anyway. Other codes go straight to the login screen.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,
                                            int[] grantResults)
    {
        Log.v(TAG, "onRequestPermissionsResult() called with: requestCode = [" + requestCode +
            "], permissions = [" + Arrays.toString(permissions) + "], grantResults = [" +
            Arrays.toString(grantResults) + "]");

        if (requestCode == 57
            || requestCode == 58)
        {
            // Verify that each permission has been granted. If any permissions failed, we will
            // try to advise the user about it
            for (int idx = 0; idx < permissions.length; idx++)
            {
                String perm = permissions[idx];

                switch (perm)
                {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        // Per-permission results are only logged; the decision below checks the
                        // grant state directly, which also covers permissions not in this request.
                        if (grantResults[idx] == PackageManager.PERMISSION_GRANTED)
                        {
                            Log.d(TAG, "H@H: onRequestPermissionsResult: "+
                                "FINE LOCATION PERMISSION");

                            // Now check the background location permission
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            {
                                Log.d(TAG, "H@H: Now requesting BACKGROUND PERMISSION for version 11+");
                                // Setting the flag makes requestRequiredPermissions include
                                // background location. The loop stops here without reaching the
                                // summary dialog.
                                backgroundPermissionRequested = true;
                                requestRequiredPermissions(activity);
                                return;     // will get another response
                            }
                        }
                        break;

                    case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                        if (grantResults[idx] == PackageManager.PERMISSION_GRANTED)
                        {
                            Log.d(TAG, "H@H: onRequestPermissionsResult: BACKGROUND PERMISSION");
                        }
                        break;

                    case Manifest.permission.RECORD_AUDIO:
                        if (grantResults[idx] == PackageManager.PERMISSION_GRANTED)
                        {
                            Log.d(TAG, "H@H: onRequestPermissionsResult: RECORD AUDIO PERMISSION");
                        }
                        break;
                }
            }

            boolean locationGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            boolean backgroundGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;

            boolean windowGranted = Settings.canDrawOverlays(context);
            String sorryString = "";

            if (!locationGranted)
            {
                sorryString += "<p><b>Location permissions not given.</b> You will be unable to " +
                    "find and connect to Bluetooth Low Energy devices</p>";
            }

            if (!backgroundGranted && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
            {
                sorryString += "<p><b>Background permissions not given.</b> Operations with Bluetooth Low" +
                    " Energy devices will only work while Health@Home PHG is visible on the screen.</p>";
            }

            if (!windowGranted)
            {
                sorryString += "<p><b>Window overlay permissions not given.</b> Device discoveries will " +
                    "not be popped up on the display. You will need to select the <i>User selects " +
                    "connection</i> option in the <i>BLE Connections Options</i> of the overflow menu." +
                    " Then you will need to select the <i>Find Supported Devices</i> option in the navigation" +
                    " bar. That activity will list discovered devices from which you can connect.</p>";
            }

            if (!sorryString.isEmpty())
            {
                sorryString += "<p>Remedies:<br>1. Restart Health@Home PHG.<br>2. Set permissions directly in the " +
                    "Android Settings menu<br>3. Uninstall and re-install Health@Home PHG</p>";
                AlertDialog.Builder dB2 = new AlertDialog.Builder(new ContextThemeWrapper(context,
                    R.style.Theme_AppCompat_Light));
                dB2.setTitle("Health@Home not given certain permissions!");
                dB2.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(sorryString, 0) :
                    Html.fromHtml(sorryString));
                dB2.setPositiveButton(android.R.string.ok, null);
                dB2.setOnDismissListener((dialog) -> continueWithoutPermissions(dialog));
                dB2.show();
                return;
            }
        }

        Log.d(TAG, "Starting Login");
        backgroundPermissionRequested = false;

        initLoginScreen();
    }


    /**
     * When HealthAtHome returns without RESULT_OK, the flag set by the provisioning thread is
     * still true, so this activity finishes here.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // If the activity is to be finished on resume, do it now
        if (finishOnResume)
        {
            finishOnResume = false;
            finish();
        }
    }

    /**
     * Dismisses help before the activity is torn down and stores under key "J" whether it was
     * showing, so onCreate can rebuild it.
     */
    @Override
    public void onSaveInstanceState(Bundle saveBundle)
    {
        AppLog.logMessage(TAG, context, "v", "HH2: " + "Saving  data for GUI refresh");

        helpVisible = helpDialog != null && helpDialog.isShowing();     // Can be null still
        if (helpDialog != null)
            helpDialog.dismiss();

        saveBundle.putBoolean("J", helpVisible);    // is HelpDialog Visible

        super.onSaveInstanceState(saveBundle);
    }
}
