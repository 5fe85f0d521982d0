/*
 * Uploads the measurements of one or more device connections to a FHIR server as transaction
 * bundles, reporting progress and results through local broadcasts. run checks the connections and
 * the FHIR settings, builds an SSL socket factory, and may run a capability exchange to discover
 * the token and resource URLs. It then obtains an OAuth2 token through ensureOAuthToken and, for
 * each connection, builds bundles from its metrics and posts them one by one. Some rejections lead
 * to clearing the duplicate filter, rebuilding and resending. Each connection's limit value
 * records its outcome, and the access token and its expiry persist across calls on the same
 * instance.
 */
package com.valravik.health.at.home;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;

import app.http.CapabilityClient;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.OAuthClient;
import app.http.SocketFactoryProvider;
import app.lookup.CachedResolver;
import app.phd.mapping.BundleResult;
import app.phd.mapping.FilterStore;
import app.phd.mapping.TransactionBundler;
import fhir.model.OperationOutcome;
import fhir.model.OperationOutcomeIssue;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * FHIR uploader for all measurements from one or more devices.
 *
 */
public class FhirUploader implements Runnable {

    private static final String LOG_TAG = FhirUploader.class.getName();
    /* The bundle factory for creating transaction bundles with FHIR compliant observations */
    private final TransactionBundler bundleFactory;
    /* The duplicate detector of successfully transmitted FHIR observations or data */
    private final FilterStore duplicateFilter;
    /* The resolver that receives the concepts of the current patient */
    private final CachedResolver observationSink;
    /* oAuth2 token management and capability exchange */
    private final OAuthClient oAuthClient = new OAuthClient();
    private final CapabilityClient capabilityClient = new CapabilityClient();
    /**
     * Token state is kept between run calls on the same instance, so a later run reuses the token
     * until tokenExpiryMillis passes. Starting at 0 makes the first check fetch a token.
     */
    private String accessToken = "";
    private long tokenExpiryMillis = 0L;
    /* Connections whose measurements are uploaded */
    private final List<ConnectionBatch> connections;
    /* The host context */
    Context context;

    /**
     * Creates a FHIR uploader for one or more devices given an active transaction
     * bundle factory. If the patient hasn't been initialized an exception is thrown
     * since all observations must belong to a patient.
     *
     * @param connections     the list of device connections
     * @param duplicateFilter the duplicate filter of Observations already sent
     * @param observationSink the resolver that receives the patient's concepts
     * @param bundleFactory   the bundler factory used to generate FHIR bundles
     * @param context         the host context for the FHIR uploader
     */
    FhirUploader(final List<ConnectionBatch> connections,
                 final FilterStore duplicateFilter,
                 final CachedResolver observationSink,
                 final TransactionBundler bundleFactory,
                 Context context) {
        this.context = context;
        this.connections = connections;
        this.duplicateFilter = duplicateFilter;
        this.observationSink = observationSink;
        // Construction needs a current patient held in Contact.instance, because every observation
        // sent must belong to a patient; without one the uploader throws
        // InvalidParameterException.
        if (Contact.instance == null) {
            throw new InvalidParameterException("There is no Current Patient");
        }
        this.bundleFactory = bundleFactory;
    }


    /**
     * Retrieves a new oAuth2 token if necessary.
     *
     * @return true if successful; false otherwise
     */
    private boolean ensureOAuthToken(ConfigHolder.FhirSettings fhirConfig, String oauthUrl,
                                     SSLSocketFactory sslSocketFactory) {
        // A token is only sought when SSL is enabled in the settings and an OAuth URL is known.
        // Otherwise the method returns true and requests go out with whatever accessToken already
        // holds.
        if (fhirConfig.isSslEnabled() && oauthUrl != null && !oauthUrl.isEmpty()) {
            if (System.currentTimeMillis() > tokenExpiryMillis) {
                AppLog.logMessage(LOG_TAG, context, "i",
                        "HH2: Obtaining oAuth2 token");
                // The client id and secret are passed joined with a colon, alongside the user,
                // password and scope from the settings. On failure the OAuth client's error text
                // is broadcast as ERR_OAUTH, and run then stops the upload.
                if (!oAuthClient.requestToken(oauthUrl, fhirConfig.getOauthUser(), fhirConfig.getOauthPass(),
                        fhirConfig.getOauthScope(), fhirConfig.getCredentialId() + ":" + fhirConfig.getCredentialSecret(),
                        sslSocketFactory)) {
                    broadcastFhirResponse("ERR_OAUTH", "Unable to retrieve oAuth2 token\n" + oAuthClient.getError(), context);
                    return false;
                }
                accessToken = oAuthClient.getAccessToken();
                // expiresIn is in seconds. For example, 3600 gives an expiry 3,600,000 ms after
                // now, after which the next call fetches a fresh token.
                tokenExpiryMillis = oAuthClient.getExpiresIn() * 1000L + System.currentTimeMillis();
                broadcastMessage("oAuth2 token successfully retrieved", "RxMsmt", context);
            } else {
                AppLog.logMessage(LOG_TAG, context, "i",
                        "HH2: Already have a valid oAuth2 token");
            }
        }
        return true;
    }

    /**
     * Logs the FHIR bundle in a chunk manner to avoid it be truncated by
     * the Android log system
     *
     * @param bundle the FHIR bundle to be logged
     */
    private void logBundle(String bundle) {
        AppLog.logMessage(LOG_TAG, context, "d", "HH2: Bundle created by the FHIR encoder:");
        AppLog.logMessage(LOG_TAG, context, "d", bundle);
        // The whole bundle is logged once, then again in 1024-character pieces. For a
        // 2500-character bundle the loop logs [0,1024) and [1024,2048), then finds stop 3072 past
        // the end and logs the remainder [2048,2500) before breaking.
        int start = 0, end = bundle.length();
        int increment = 1024;
        int stop = start + increment;
        if (stop > end) {
            stop = end;
        }
        while (true) {
            AppLog.logMessage(LOG_TAG, context, "d", bundle.substring(start, stop));
            start = stop;
            stop += increment;
            if (stop > end) {
                AppLog.logMessage(LOG_TAG, context, "d", bundle.substring(start, end));
                break;
            }
        }
    }

    /**
     * Sends a local broadcast with action "fhir": fhirRsp carries a status code such as ERR_FHIR,
     * ERR_OAUTH or DONE_FHIR, and fhirRspMsg carries readable text.
     */
    private static void broadcastFhirResponse(String response, String message, Context context) {
        Intent intent = new Intent("fhir");
        intent.putExtra("fhirRsp", response);
        intent.putExtra("fhirRspMsg", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * The type string is both the intent action and the extra key holding the message, so
     * receivers read the extra under the action they registered for.
     */
    private static void broadcastMessage(String message, String type, Context context) {
        Intent intent = new Intent(type);
        intent.putExtra(type, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void run() {
        // An empty or null list still ends with DONE_FHIR, so listeners waiting for completion are
        // told.
        if (connections == null || connections.isEmpty()) {
            broadcastFhirResponse("DONE_FHIR", "Nothing to send", context);
            return;
        }
        SocketFactoryProvider sslSocketFactoryProvider = null;

        // Prepare for exchange
        try {
            // If the provider can't be built, the exceptions are only printed and the provider
            // stays null. Later steps then fall back to plain connections.
            sslSocketFactoryProvider = new SocketFactoryProvider(false);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SSLSocketFactory sslSocketFactory = null;
        if (sslSocketFactoryProvider != null) {
            sslSocketFactory = sslSocketFactoryProvider.getSocketFactory();
        }
        ConfigHolder.FhirSettings fhirConfig = ConfigStore.getCurrentFhirConfig();
        if (fhirConfig == null || fhirConfig.getServerUrl() == null || fhirConfig.getServerUrl().isEmpty()) {
            broadcastFhirResponse("ERR_FHIR", "</p></p><b>There is no error!</b> Parameters for FHIR upload are not configured. Turn off the option to send FHIR or configure the parameters!", context);
            broadcastFhirResponse("DONE_FHIR", "Fhir Upload Attempt Done", context);
            return;
        }
        // The patient name is taken from the first connection's config, and every connection in
        // the list is handled as that patient's; the same config feeds the concept list below.
        AppLog.logMessage(LOG_TAG, context, "i", "HH2: "
                + " There are measurements from " + connections.size()
                + " connections to send for patient "
                + connections.get(0).getConfig().getFamilyName()
                + " " + connections.get(0).getConfig().getGivenName());

        SSLSocketFactory sslFactory = null;
        // sslFactory goes to the capability exchange and the OAuth request. It is set only when
        // the configured server URL contains "https" and the provider exists; bundle posting below
        // makes its own choice from the resolved serverUrl.
        if (fhirConfig.getServerUrl().contains("https") && sslSocketFactoryProvider != null) {
            sslFactory = sslSocketFactory;
        }

        // check for the capabilities only if required
        boolean capabilitiesExchanged = false;
        // The capability exchange runs only when isLogEnabled is true. If it fails, the whole
        // upload ends with ERR_FHIR and then DONE_FHIR.
        if (fhirConfig.isLogEnabled()) {
            AppLog.logMessage(LOG_TAG, context, "i", "HH2: "
                    + " Attempting capability exchange to URL " + fhirConfig.getServerUrl());
            if (!capabilityClient.connect(fhirConfig.getServerUrl(), sslFactory)) {
                broadcastFhirResponse("ERR_FHIR", "</p></p><b>Capability exchange failed.</b>", context);
                broadcastFhirResponse("DONE_FHIR", "Fhir Upload Attempt Done", context);
                return;
            }
            capabilitiesExchanged = true;
        }

        // set the URLs to be used: either from stored or discovered ones
        String oAuthUri = capabilitiesExchanged ?
                (fhirConfig.isVerifyCert() ? capabilityClient.getFhirTokenUrl() : capabilityClient.getRestfulTokenUrl()) :
                fhirConfig.getOauthUrl();
        String serverUrl = capabilitiesExchanged ?
                (fhirConfig.isVerifyCert() ? capabilityClient.getFhirResourceUrl() : capabilityClient.getRestfulResourceUrl()) :
                fhirConfig.getServerUrl();
        AppLog.logMessage(LOG_TAG, context, "i", "HH2: "
                + " Urls to be used; Fhir: " + serverUrl + " oAuth: " + oAuthUri);
        if (!ensureOAuthToken(fhirConfig, oAuthUri, sslFactory)) {
            broadcastFhirResponse("DONE_FHIR", "Fhir Upload Attempt Done", context);
            return;
        }
        // The first connection's concepts replace the resolver's entries, and the FHIR release is
        // set on the bundler before any bundle is built.
        observationSink.replaceEntries(ConceptMapper.toConcepts(connections.get(0).getConfig()));
        TransactionBundler.setFhirRelease(fhirConfig.getFhirVersion());
        // count and responseMessage carry across all connections, so bundle numbers and the toast
        // text keep growing from one connection to the next.
        int count = 1; // Number of the next successfully sent bundle
        int connectionCount = 0;
        String responseMessage = "";
        /* Go through all the connections with measurements */
        for (ConnectionBatch connection : connections) {
            // Incremented before the skip checks, so the logged number is the connection's 1-based
            // position in the list.
            connectionCount++;
            // A limit of 5 marks a connection as finished (sent, empty or all duplicates), and it
            // is skipped. The limit is 4 while a connection is being processed and 3 after a
            // failed send or exception.
            if (connection.getLimit() == 5) {
                continue;
            }
            MdsIntermediary mds = connection.getMdsIntermediary();
            List<MetricIntermediary> allMetrics = connection.getMetrics(false);
            if (allMetrics.isEmpty()) {
                synchronized (HealthAtHome.dataLock) {
                    connection.setLimit(5);
                }
                continue;
            }
            connection.setLimit(4);
            // For example, a group with id 7 and three metrics appends "7.0-7.2 ", and a
            // single-metric group with id 7 appends "7.0 ".
            List<MeasurementSet> groups = connection.getGroups(false);
            StringBuilder showThis = new StringBuilder("MSMTs ");
            for (MeasurementSet group : groups) {
                if (group.getMetrics().size() == 1) {
                    showThis.append(group.getId()).append(".0 ");
                } else {
                    showThis.append(group.getId()).append(".0-").append(group.getId()).append(".").append(group.getMetrics().size() - 1).append(" ");
                }
            }
            AppLog.logMessage(LOG_TAG, context, "i", "HH2: There are " + allMetrics.size()
                    + " measurements in connection " + connectionCount + " to be FHIR");
            // The connection's metrics are copied into its MDS intermediary, replacing earlier
            // ones, because the bundler builds from the MDS rather than from the list.
            mds.clearMetrics();
            for (MetricIntermediary metric : allMetrics) {
                mds.addMetric(metric);
            }
            List<BundleResult> bundles;
            // Building is done under ConnectionBatch.lock. If it throws IllegalArgumentException,
            // the connection is skipped with its limit left at 4.
            synchronized (ConnectionBatch.lock) {
                try {
                    bundles = bundleFactory.buildBundles(mds, fhirConfig.getServerUrl(), null);
                } catch (IllegalArgumentException e) {
                    AppLog.logMessage(LOG_TAG, context, "e", "Creating FHIR bundles " +
                            "threw an IllegalArgumentException with reason: " + e.getMessage());
                    continue;
                }
            }

            // An empty result means the bundler produced nothing to send. This is reported as all
            // duplicates, and the connection is marked done.
            if (bundles.size() > 0) {
                try {
                    /* Send all of the resulting bundles */
                    int bundleIndex = 0;
                    for (BundleResult bundle : bundles) {
                        // doVerify counts rebuilds after a rejection, and filterReason keeps the
                        // loop going. With the bound of 2, a bundle is posted at most three times:
                        // the first send plus two resends after clearing its duplicate filter
                        // entry.
                        int doVerify = 0;
                        boolean filterReason = true;
                        String thisBundle = bundle.getJson();
                        HttpResponse sendResult = null;
                        while (filterReason && doVerify < 2) {
                            HttpRequest httpSender;
                            // Plain posting is used when the resolved URL isn't https or no socket
                            // factory exists. Both branches send the same JSON headers and the
                            // bearer token.
                            if (!serverUrl.contains("https") || sslSocketFactoryProvider == null) {
                                broadcastMessage("Sending FHIR bundle unsecure.", "RxMsmt", context);
                                logBundle(thisBundle);
                                httpSender = new HttpRequest(serverUrl).setMethod(HttpRequest.HttpMethod.POST)
                                        .setVerbose(true)
                                        .setUserAgent("Health@Home-mOXP")
                                        .setHeader("Content-Type", "application/json;charset=utf-8")
                                        .setHeader("Accept", "application/fhir+json;charset=utf-8")
                                        .setBasicAuth("Bearer " + accessToken, null);
                            } else {
                                broadcastMessage("Sending FHIR bundle secure.", "RxMsmt", context);
                                logBundle(thisBundle);
                                httpSender = new HttpRequest(null, serverUrl, sslSocketFactory)
                                        .setMethod(HttpRequest.HttpMethod.POST)
                                        .setVerbose(true)
                                        .setUserAgent("Health@Home-mOXP")
                                        .setHeader("Content-Type", "application/json;charset=utf-8")
                                        .setHeader("Accept", "application/fhir+json;charset=utf-8")
                                        .setBasicAuth("Bearer " + accessToken, null)
                                        .setVerbose(true);
                            }
                            sendResult = httpSender.post(thisBundle);
                            // Any code other than 200 counts as a failure, including other 2xx
                            // codes. The connection is marked 3, and the failure text is appended
                            // to the audit line.
                            if (sendResult.getResponseCode() != 200) {
                                showThis.append("sent to FHIR receiver ").append(serverUrl).append(" FAILED. Response: ").append(sendResult.getResponseCode()).append(" Reason: ").append(sendResult.getBody());
                                connection.setLimit(3);
                                filterReason = false;
                                // identify error type and do appropriate cleanup
                                if (sendResult.getBody().contains("OperationOutcome") && sendResult.getResponseCode() == 400) {
                                    OperationOutcome outcome = OperationOutcome.fromText(sendResult.getBody());
                                    if (!outcome.isEmpty()) {
                                        for (OperationOutcomeIssue issue : outcome.getIssues()) {
                                            if (issue.getSeverity().equals(OperationOutcomeIssue.IssueSeverity.ERROR.code)) {
                                                if (issue.getCode().equals(OperationOutcomeIssue.IssueCode.PROCESSING.code) ||
                                                        issue.getCode().equals(OperationOutcomeIssue.IssueCode.NOT_FOUND.code) ||
                                                        issue.getCode().equals(OperationOutcomeIssue.IssueCode.DELETED.code)) {
                                                    AppLog.logMessage(LOG_TAG, context, "d",
                                                            "HH2: Clearing duplicate filter. Resource may have been deleted on server");
                                                    duplicateFilter.remove(bundle.getContext().getFilterIdentifier());
                                                    doVerify++;
                                                    synchronized (ConnectionBatch.lock) {
                                                        thisBundle = bundleFactory.buildBundles(mds, fhirConfig.getServerUrl(), null)
                                                                .get(bundleIndex).getJson();
                                                        filterReason = true;
                                                    }
                                                    break;
                                                } else if (issue.getCode().equals(OperationOutcomeIssue
                                                        .IssueCode.MULTIPLE_MATCHES.code)) {
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        AppLog.logMessage(LOG_TAG, context, "e",
                                                "HH2: OperationOutcome empty!");
                                    }
                                }
                                // filterReason is true here only when a retry was scheduled above;
                                // otherwise the loop ends with the failed response.
                                if (!filterReason) {
                                    break;
                                }
                                AppLog.logMessage(LOG_TAG, context, "d",
                                        "HH2: Deleted filter and trying again");
                                continue;
                            }
                            // On a 200, the duplicate filter records the server's response for
                            // this bundle only when isVerifyCert is set. A response the filter
                            // can't handle is logged, and the bundle still counts as sent.
                            if (fhirConfig.isVerifyCert()) {
                                try {
                                    AppLog.logMessage(LOG_TAG, context, "d",
                                            "HH2: Handling the duplicate detector with response\n: "
                                            + sendResult.getBody());
                                    duplicateFilter.updateFilter(bundle.getContext().getFilterIdentifier(), sendResult.getBody());
                                } catch (IllegalArgumentException e) {
                                    AppLog.logMessage(LOG_TAG, context, "e",
                                            "HH2: Duplicator cannot handle the response. "
                                            + "Exception message: " + e.getMessage());
                                }
                            }
                            filterReason = false;
                        }
                        // The bundle was rejected or all retries failed
                        if (sendResult.getResponseCode() != 200) {
                            broadcastFhirResponse("ERR_FHIR", "Response code: " + sendResult.getResponseCode() + "\n<p>" + sendResult.getBody(), context);
                            bundleIndex++;
                            continue;
                        }
                        showThis.append("accepted by FHIR receiver ").append(serverUrl).append(" with response ").append(AppLog.parseExchangeResponse(sendResult.getBody(), context));
                        AppLog.broadcastAuditLog(context, showThis.toString());
                        broadcastMessage("HH2: FHIR message sucessfully sent", "RxMsmt", context);
                        // Success marks the connection done, but a later failed bundle of the same
                        // connection sets it back to 3. The final limit therefore follows the last
                        // bundle sent.
                        synchronized (HealthAtHome.dataLock) {
                            connection.setLimit(5);
                        }
                        // For example, after two accepted bundles the toast shows "FHIR Bundle #:
                        // 1 Response: 200" and "FHIR Bundle #: 2 Response: 200" on separate lines.
                        responseMessage = responseMessage + "FHIR Bundle #: " + count + " Response: " + sendResult.getResponseCode();
                        broadcastMessage(responseMessage, "Show Toast Short", context);
                        count++;
                        responseMessage = responseMessage + "\n";
                        bundleIndex++;
                    }
                } catch (IllegalArgumentException e) {
                    AppLog.logMessage(LOG_TAG, context, "e", "HH2: "
                            + "The httpWanSender was not properly initialized. A parameter is incorrect. "
                            + "Exception message: " + e.getMessage());
                    // An exception while building or posting a request abandons the remaining
                    // bundles of this connection and marks it 3. The loop then moves on to the
                    // next connection.
                    connection.setLimit(3);
                } catch (IOException e) {
                    AppLog.logMessage(LOG_TAG, context, "e", "HH2: "
                            + "IO Exception. Message: " + e.getMessage());
                    connection.setLimit(3);
                }
            } else {
                broadcastMessage("HH2: All Observations duplicates- nothing to send", "RxMsmt", context);
                synchronized (HealthAtHome.dataLock) {
                    connection.setLimit(5);
                }
            }
            broadcastMessage("HH2: All FHIR bundles for this connection sent", "RxMsmt", context);
        }
        // DONE_FHIR and the FHIREV event are sent once after all connections, whatever their
        // outcomes.
        broadcastFhirResponse("DONE_FHIR", "Fhir Upload Attempt Done", context);
        BaseManager.broadcastEvent(context, "FHIREV");

    }

}
