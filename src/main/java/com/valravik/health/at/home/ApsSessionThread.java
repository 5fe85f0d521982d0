/*
 * Sets up an APS session on a background thread, using the config held in ConfigStore.apsConfig.
 * The constructor builds an SSL socket factory from a truststore in the app's files directory. run
 * calls establishAps, which queries the capability server, requests an OAuth token, then restores
 * an ApsController from a saved XML file or builds a new one. The single apsSession reference is
 * the shared state: the two status checks read it, and resetAps and shutDownAps clear it. resetAps
 * also deletes the saved files so the next attempt starts fresh, while shutDownAps keeps them so a
 * later establishAps can restore the session.
 */
package com.valravik.health.at.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.aps.ApbConfig;
import app.aps.ApsController;
import app.aps.ApsLogger;
import app.aps.ShoulderTapConfig;
import app.aps.command.MqttHandler;
import app.http.CapabilityClient;
import app.http.OAuthClient;
import app.http.SocketFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class ApsSessionThread extends Thread {
    private static final String TAG = ApsSessionThread.class.getName();
    /**
     * Queried by establishAps for the capability map and for an OAuth server URL that replaces the
     * configured one when the server reports a non-empty value.
     */
    private final CapabilityClient oAuthClient;
    /**
     * Requests the token; its access token is passed to every ApsController this class creates.
     */
    private final OAuthClient tokenClient;
    private final ApsLogger apsListener;
    private Map<String, String> apsCapabilities;
    /**
     * Null means no session; establishAps returns true early when it is already set and
     * capabilities were fetched.
     */
    private ApsController apsSession = null;
    /**
     * Stays null if the constructor could not load the truststore, and is then passed to the
     * clients as null.
     */
    private SSLSocketFactory sslSocketFactory = null;
    private Context context = null;
    private boolean apsActive = false;
    /**
     * Registered at most once, by the first successful establishAps, and unregistered only by
     * shutDownAps.
     */
    WifiStateReceiver wifiReceiver = null;

    ApsSessionThread(Context context) {
        this.oAuthClient = new CapabilityClient();
        this.tokenClient = new OAuthClient();
        this.apsListener = new ApsLogListener();

        // The default namespace is set from the Wi-Fi MAC before any ApsController is created.
        final String wifiMac = HealthAtHome.getWifiMacAddress(context);
        ApbConfig.setDefaultNamespace(wifiMac);

        this.context = context;

        // The trailing slash lets the truststore filename resource be appended directly.
        String pathToTrustStore = context.getFilesDir().getAbsolutePath() + "/";

        try {
            // Every exception below is logged and swallowed, so construction always completes even
            // when the socket factory could not be built.
            SocketFactoryProvider socketFactoryProvider = new SocketFactoryProvider(pathToTrustStore + context.getString(R.string.truststore_filename), context.getString(R.string.truststore_password), false);
            this.sslSocketFactory = socketFactoryProvider.getSocketFactory();
        } catch (UnrecoverableKeyException e) {
            AppLog.logMessage(TAG, context, "e", "UnrecoverableKeyException - Could not create the SSLSocketFactory object. Message " + e.getMessage());
            e.printStackTrace();
        } catch (KeyManagementException e) {
            AppLog.logMessage(TAG, context, "e", "Could not create the SSLSocketFactory object. Message " + e.getMessage());
            e.printStackTrace();
        } catch (KeyStoreException e) {
            AppLog.logMessage(TAG, context, "e", "KeyStoreException - Could not create the SSLSocketFactory object. Message " + e.getMessage());
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            AppLog.logMessage(TAG, context, "e", "NoSuchAlgorithmException - Could not create the SSLSocketFactory object. Message " + e.getMessage());
            e.printStackTrace();
        } catch (CertificateException e) {
            AppLog.logMessage(TAG, context, "e", "CertificateException - Could not create the SSLSocketFactory object. Message " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            AppLog.logMessage(TAG, context, "e", "IOException - Could not create the SSLSocketFactory object. Message " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Empties a directory depth-first: subdirectories are emptied before their own delete call,
     * because File.delete fails on a non-empty directory. The directory passed in is kept; only
     * its contents are removed. The path must be an existing directory, since listFiles returns
     * null otherwise.
     */
    private void deleteRecursively(File fileOrDirectory) {
        for (File child : fileOrDirectory.listFiles()) {
            if (child.isDirectory())
                deleteRecursively(child);
            else
                AppLog.logMessage(TAG, context, "d", "Deleting file " + child.getAbsolutePath());

            // Runs for files and directories alike; only files are logged.
            child.delete();
        }
    }

    public boolean isSessionEstablished()
    {
        return apsSession != null;
    }

    public boolean isConnected()
    {
        // True only when a session exists and its resource reports CONNECTED, so a session still
        // being set up counts as established but not connected.
        return apsSession != null && apsSession.getApbResource().getConnectionState() == ApbConfig.ConnectionState.CONNECTED;
    }

    void resetAps()
    {
        // Disconnect
        if (apsSession != null) {
            AppLog.logMessage(TAG, context, "d", "Resetting the APS; deleting all information for a restart from scratch");
            // The controller is shut down before its files are deleted so it no longer uses them.
            apsSession.shutdown();

            // Delete all files
            String xmlFilePath = context.getFilesDir().getAbsolutePath() + "/APS";
            File directory = new File(xmlFilePath);

            // Removing APSFile.xml makes the next establishAps fail the fileExists check and build
            // a new session with a fresh shoulder-tap config.
            deleteRecursively(directory);

            // And the APS session reference must be deleted.
            apsSession = null;
        }
    }

    /**
     * Unlike resetAps, keeps the saved files for a later restore. Does nothing when no session
     * exists, and in that case the Wi-Fi receiver stays registered.
     */
    void shutDownAps()
    {
        // Disconnect
        if (apsSession != null) {
            apsSession.shutdown();
            apsSession = null;

            AppLog.logMessage(TAG, context, "i","APS shut down.");

            if (wifiReceiver != null)
            {
                context.unregisterReceiver(wifiReceiver);
                wifiReceiver = null;
            }

            apsActive = false;
        }
    }

    /**
     * Obtain an oAuth token, download the APS capabilities and save them in a data structure.
     * Set data for the shoulder tap and establish the APS session.
     * @return True if all of this succeeded, false if something failed along the way.
     */
    boolean establishAps() {
        // Without a config, or with an empty URL or password entry, it returns false before any
        // network call.
        if (ConfigStore.apsConfig != null && !ConfigStore.apsConfig.getUrl().isEmpty() && !ConfigStore.apsConfig.getPassword().isEmpty()) {
            // The url is the URL of the capability server, the password entry holds the URL of the oAuth server.
            String oAuthUrl = ConfigStore.apsConfig.getPassword();
            String capabilitiesUrl = ConfigStore.apsConfig.getUrl();

            // If the capability request fails or reports an empty URL, the configured password
            // entry stays the OAuth URL.
            if (oAuthClient.connect(capabilitiesUrl, sslSocketFactory) && !oAuthClient.getHdataUrl().isEmpty())
            {
                // Prefer the oAuth URL reported by the capability server
                oAuthUrl = oAuthClient.getHdataUrl();
            }

            AppLog.logMessage(TAG, context, "v", "Obtaining oAuth token with\n   oAuth URL: " + oAuthUrl + "\n   APS Config oAuth URL: " + ConfigStore.apsConfig.getPassword());
            // Client id and secret are sent joined as "id:secret".
            boolean result = tokenClient.requestToken(oAuthUrl, ConfigStore.apsConfig.getToken(), ConfigStore.apsConfig.getRegion(), ConfigStore.apsConfig.getTenant(), ConfigStore.apsConfig.getClientId() + ":" + ConfigStore.apsConfig.getClientSecret(), sslSocketFactory);

            if (!result) {
                AppLog.logMessage(TAG, context, "e", "Obtaining oAuth token for APS failed. Message\n   " + tokenClient.getError());
                return false;
            }

            // Read from the client filled in by connect above; a null or empty map ends the
            // attempt.
            apsCapabilities = oAuthClient.getApsServices();

            if (apsCapabilities == null || apsCapabilities.isEmpty()) {
                AppLog.logMessage(TAG, context, "e", "APS capabilities map is null or empty.");
                return false;
            } else if (apsSession != null) {
                AppLog.logMessage(TAG, context, "i", "APS is up. No need to initialize.");
                return true;
            }
            try {
                String apsFolderLocation = context.getFilesDir().getAbsolutePath() + "/APS";
                // The result of mkdir is ignored, so an existing folder is fine.
                new File(apsFolderLocation).mkdir();

                String xmlFilePath = apsFolderLocation + "/APSFile.xml";

                boolean fileExists = ApsController.fileExists(xmlFilePath);

                // When the file exists, apsSession is set before the check below; when it does
                // not, the !fileExists test short-circuits so isReady is never called on null.
                if (fileExists) {
                    AppLog.logMessage(TAG, context, "i", "APS info saved to file " + xmlFilePath + ". Reconnecting to MQTT server.");
                    // This constructor takes the capabilities first and restores state from the
                    // saved XML.
                    apsSession = new ApsController(apsCapabilities, capabilitiesUrl, sslSocketFactory, xmlFilePath, apsFolderLocation, new MqttHandler(context), apsListener, tokenClient.getAccessToken());
                }

                // Start from scratch if there is no saved session or it could not be restored
                if (!fileExists || !apsSession.isReady()) {
                    AppLog.logMessage(TAG, context, "i", "No APS data saved to file. Starting APS establishment from scratch");

                    // A fresh session lists two shoulder-tap mechanisms in this order, serialized
                    // to XML together with the SMS parameters.
                    ArrayList<String> shoulderTapMechanisms = new ArrayList<>();
                    shoulderTapMechanisms.add("APS-CDC-WAN");
                    shoulderTapMechanisms.add("LNI");

                    ShoulderTapConfig shoulderTapConfig = new ShoulderTapConfig();

                    shoulderTapConfig.setShoulderTapMechanism(true);
                    shoulderTapConfig.setSmsParams("32145546", "32767", "9876");
                    shoulderTapConfig.setSupportedMH(shoulderTapMechanisms);

                    String shoulderTapXml = shoulderTapConfig.toXml();

                    // A restored controller that is not ready is shut down before it is replaced.
                    if (apsSession != null)
                        apsSession.shutdown();

                    // This constructor takes the XML path first plus the shoulder-tap XML, and
                    // writes new saved state there.
                    apsSession = new ApsController(xmlFilePath, apsCapabilities, capabilitiesUrl, sslSocketFactory, shoulderTapXml, apsFolderLocation, new MqttHandler(context), apsListener, tokenClient.getAccessToken());
                }

                // Check that we have a working APS
                if (!apsSession.isReady())
                {
                    // Local listeners receive the controller's last error, then resetAps removes
                    // the saved state so the next call starts from scratch.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(HealthAtHome.apsCommandAction).putExtra(HealthAtHome.apsMessageAction, "Unable to establish APS session, reason: " + apsSession.getLastError()));
                    AppLog.logMessage(TAG, context, "e", "Unable to establish APS session. APS and/or MQTT server likely down.");

                    // Reset the APS
                    resetAps();
                    return false;
                }
                else
                {
                    // Working session.
                    AppLog.logMessage(TAG, context, "i", "APS successfully established. Health@Home is ready to receive commands.");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(HealthAtHome.apsCommandAction).putExtra(HealthAtHome.apsMessageAction, "APS successfully established. Health@Home is ready to receive commands."));
                }

                // Listen for WIFI state changes
                if (wifiReceiver == null) {
                    // Registered only after a working session exists, and only once, so repeated
                    // calls reuse it.
                    wifiReceiver = new WifiStateReceiver();
                    // Uses the Context rather than LocalBroadcastManager because Wi-Fi state
                    // changes are system broadcasts.
                    context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
                }

                return true;
            } catch (KeyManagementException e) {
                AppLog.logMessage(TAG, context, "e", "KeyManagementException message: " + e.getMessage());
                e.printStackTrace();
                return false;
            } catch (MalformedURLException e) {
                AppLog.logMessage(TAG, context, "e", "MalformedURLException message: " + e.getMessage());
                e.printStackTrace();
                return false;
            } catch (NoSuchAlgorithmException e) {
                AppLog.logMessage(TAG, context, "e", "NoSuchAlgorithmException message: " + e.getMessage());
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                AppLog.logMessage(TAG, context, "e", "IOException message: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        else
            return false;
    }

    /**
     * The boolean result is discarded; callers learn the outcome from the local broadcast or from
     * isSessionEstablished.
     */
    public void run()
    {
        establishAps();
    }

    /**
     * Static, so it holds no reference to the thread and only uses the outer TAG.
     */
    private static class WifiStateReceiver extends BroadcastReceiver {

        /**
         * Logs WIFI state changes.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to UNKNOWN when the extra is missing; values outside the five cases log
            // nothing.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLING:
                    AppLog.logMessage(TAG, context, "i", "HH2: WIFI STATE DISABLING");
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    AppLog.logMessage(TAG, context, "i", "HH2: WIFI STATE DISABLED");
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    AppLog.logMessage(TAG, context, "i", "HH2: WIFI STATE ENABLING");
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    AppLog.logMessage(TAG, context, "i", "HH2: WIFI STATE ENABLED");
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    AppLog.logMessage(TAG, context, "i", "HH2: WIFI STATE UNKNOWN");
                    break;
            }
        }
    }

    /**
     * Non-static so it can log through the outer context. Severity 0 maps to "e" and 1 to "i";
     * anything else, such as 2 or -1, maps to "d".
     */
    private class ApsLogListener implements ApsLogger {
        @Override
        public void log(int severity, String tag, String message) {
            switch (severity) {
                case 0:
                    AppLog.logMessage(tag, context, "e", message);
                    break;
                case 1:
                    AppLog.logMessage(tag, context, "i", message);
                    break;
                default:
                    AppLog.logMessage(tag, context, "d", message);
                    break;
            }
        }
    }
}
