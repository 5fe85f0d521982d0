/*
 * Uploads stored measurements as HL7 PCD-01 messages to a configured server and reports progress
 * through local broadcasts. The constructor requires a current Contact, reads the URLs and
 * credentials from ConfigStore, and picks a sender: PcdSoapClient for URLs containing "http:", and
 * SamlTokenStore, which first obtains a SAML token, for other URLs. run walks the ConnectionBatch
 * list and builds messages for each batch from its metrics with a shared Pcd01MessageBuilder. It
 * sends the messages one at a time and records the outcome in each batch's count: 0 to send, 1
 * while sending, 2 after success or when there is nothing to send. Every return path of run
 * broadcasts "OK_PCD" after any error result.
 */
package com.valravik.health.at.home;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.hl7.data.Attachment;
import app.hl7.data.Pcd01MessageBuilder;
import app.http.HttpResponse;
import app.http.PcdSoapClient;
import app.http.SamlTokenStore;
import app.lookup.CachedResolver;

import com.valravik.intermediary.MdsIntermediary;
import com.valravik.intermediary.MetricIntermediary;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class PcdSendTask implements Runnable {

    private static final String TAG = PcdSendTask.class.getName();
    private final Context context;
    private final List<ConnectionBatch> connections;
    private final CachedResolver patientStore;
    /**
     * soapSender is set for URLs without "http:", and httpSender for URLs with it. Both stay null
     * when serverUrl is null or empty, and run then returns early before using either.
     */
    private SamlTokenStore soapSender = null;
    private PcdSoapClient httpSender = null;
    /**
     * Once true, later runs of this instance skip the token request without checking isExpired
     * again.
     */
    private boolean hasSamlToken = false;
    private String serverUrl;
    private String samlUrl;
    private String username;
    private String password;
    /**
     * Reused for every connection of a run; generateMessages is called on it under
     * ConnectionBatch.lock.
     */
    private final Pcd01MessageBuilder messageBuilder = new Pcd01MessageBuilder(1);

    public PcdSendTask(final List<ConnectionBatch> connections, final CachedResolver patientStore, final Context ctx) {

        this.context = ctx;
        this.connections = connections;
        this.patientStore = patientStore;

        // Construction fails when there is no current patient, before any config is read.
        if (Contact.instance == null) {
            throw new InvalidParameterException("There is no Current Patient");
        }

        loadConfig();
        initSender();
    }

    /**
     * Returns null if the request threw IllegalArgumentException or IOException, and run treats
     * that null as an application error. A non-200 response is returned unchanged, and only a 200
     * is announced.
     */
    private HttpResponse requestSamlToken() {
        HttpResponse response = null;
        try {
            response = soapSender.requestToken();
            if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BaseManager.broadcastMessage("HH2: SAML token successfully retrieved", "RxMsmt", context);
            }
        } catch (IllegalArgumentException e) {
            AppLog.logMessage(TAG, context, "e",
                    "HH2: The httpPcdSender was not properly initialized. An parameter is incorrect. Exception message: " + e.getMessage());
        } catch (IOException e) {
            AppLog.logMessage(TAG, context, "e",
                    "HH2: IO Exception. Message: " + e.getMessage());
        }
        return response;
    }

    /**
     * Set values for all parameters used to transfer data to PCD server
     */
    private void loadConfig() {

        // With no config, all four fields stay null and ERR_PCD is broadcast from the constructor.
        // initSender then creates no sender, and run takes its early path that marks every
        // connection 2.
        if (ConfigStore.getCurrentSoapConfig() != null) {
            serverUrl = ConfigStore.getCurrentSoapConfig().getUrl();
            samlUrl = ConfigStore.getCurrentSoapConfig().getStsUrl();
            username = ConfigStore.getCurrentSoapConfig().getStsUser();
            password = ConfigStore.getCurrentSoapConfig().getStsPass();
        } else {
            final String msg = "</p></p><b> There is no error!</b>  Parameters for PCD-01 upload are not configured. Turn off the option to send PCD-01 or configure the parameters!";
            broadcastResult("ERR_PCD", msg, context);
        }
    }

    /**
     * Instantiate a SamlTokenStore or PcdSoapClient to transmit data to either a SOAP or HTTP connection.
     */
    private void initSender() {

        // A null or empty URL creates no sender at all.
        if (serverUrl != null && !serverUrl.isEmpty()) {

            try {
                // Only a URL containing "http:" goes to PcdSoapClient. Any other URL, including
                // "https:", uses SamlTokenStore, which also needs samlUrl; a null or bad samlUrl
                // ends as InvalidParameterException.
                if (serverUrl.contains("http:")) {
                    httpSender = new PcdSoapClient(new URL(serverUrl));
                } else {
                    soapSender = new SamlTokenStore(new URL(serverUrl), new URL(samlUrl), null, null);
                    SamlTokenStore.setStsUsername(username);
                    SamlTokenStore.setStsPassword(password);
                }

            } catch (KeyManagementException e) {
                e.printStackTrace();
                throw new InvalidParameterException("Problem with security key management. " + e.getMessage());
            } catch (IllegalArgumentException | MalformedURLException e) {
                e.printStackTrace();
                throw new InvalidParameterException(e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                throw new InvalidParameterException("Security algorithm does not exist or is not supported. " + e.getMessage());
            }
        }
    }

    /**
     * Broadcast the result of sending PCD-01 before this task ends
     *
     * @param result that the calling activity should take and perform an associated action
     * @param msg    the logged result of sending the PCD-01 message
     * @param ctx    the context from which to retrieve the local broadcast manager
     */
    private static void broadcastResult(final String result, final String msg, final Context ctx) {

        // The result code goes under "pcd01Rsp" and the text under "pcd01RspMsg", in an Intent
        // with action "pcd01" that is delivered only inside the app.
        final Intent intent = new Intent("pcd01").putExtra("pcd01Rsp", result);
        intent.putExtra("pcd01RspMsg", msg);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    @Override
    public void run() {

        // With nothing to send or no server, each connection is marked 2 under dataLock so it is
        // not picked up again, and the run reports OK.
        if (connections == null || connections.isEmpty() || serverUrl == null || serverUrl.isEmpty()) {
            if (connections != null) {
                synchronized (HealthAtHome.dataLock) {
                    for (ConnectionBatch connection : connections) {
                        connection.setCount(2);
                    }
                }
            }
            broadcastResult("OK_PCD", "OK", context);
            BaseManager.broadcastEvent(context, "PCDEV");
            return;
        }

        // A token is requested only when the SAML sender is in use, no token was obtained yet, and
        // the store reports its token expired.
        if (soapSender != null && !hasSamlToken && soapSender.isExpired()) {
            AppLog.logMessage(TAG, context, "d", "HH2:  Request for SAML token to URL " + samlUrl);
            final HttpResponse response = requestSamlToken();

            if (response == null) {
                final String msg = "Exception thrown. This is an application error. Send a bug report to ExampleCo from the View/Send Debug Logs menu option.";
                broadcastResult("ERR_EXCPT_PCD", msg, context);
                broadcastResult("OK_PCD", "OK", context);
                BaseManager.broadcastEvent(context, "PCDEV");
                return;
            } else if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Empty fields are skipped. Code 500 with message "Server Error" and fields ["",
                // "X"] gives "• Error code: 500 Associated message: Server Error" followed by a
                // line "• X".
                String msg = "\u2022 Error code: " + response.getResponseCode() + " Associated message: " + response.getMessage();
                for (String serverError: response.getFields()) {
                    if (!serverError.isEmpty()) {
                        msg += "\n" + "\u2022 " + serverError;
                    }
                }
                // The body is searched for fault names to pick a more specific code, and
                // FailedAuthentication wins if both appear. Unlike the other early returns, this
                // one sends no PCDEV event.
                String result = "ERR_SAML";
                if (response.getBody().contains("FailedAuthentication")) {
                    result = "ERR_SAML_AUTH";
                } else if (response.getBody().contains("MessageExpired")) {
                    result = "ERR_SAML_TIME";
                }
                broadcastResult(result, msg, context);
                broadcastResult("OK_PCD", "OK", context);
                return;
            } else {
                hasSamlToken = true;
            }
        } else {
            AppLog.logMessage(TAG, context, "i", "HH2:  Already have a valid SAML token; no need to obtain a new one");
        }

        // Patient name and concepts come only from the first connection's config. patientStore is
        // replaced with them before any message is built, so every connection is sent under that
        // patient.
        AppLog.logMessage(TAG, context, "i", "HH2:  There are measurements from " + connections.size() + " connections to send for patient " +
                connections.get(0).getConfig().getFamilyName() + " " + connections.get(0).getConfig().getGivenName() +
                " to server " + serverUrl);
        patientStore.replaceEntries(ConceptMapper.toConcepts(connections.get(0).getConfig()));

        String responseMsg = "";
        int measurementCount = 0;
        int patientCount = 0;
        for (ConnectionBatch connection : connections) {

            // Skipped connections are counted too, so the logged number is the connection's
            // position in the list.
            patientCount++;

            // Only batches with count 0 are sent; those at 1 or 2 are skipped.
            if (connection.getCount() != 0) {
                continue;
            }
            connection.setCount(1);
            final MdsIntermediary stage = connection.getMdsIntermediary();

            final List<MetricIntermediary> allMetrics = connection.getMetrics(false);
            // There is no continue here, so a batch with no metrics is marked 2 yet still goes
            // through message building with an empty stage.
            if (allMetrics.isEmpty()) {

                synchronized (HealthAtHome.dataLock) {
                    connection.setCount(2);
                }
            }
            final List<MeasurementSet> groups = connection.getGroups(false);
            // A group with id 7 and 3 metrics adds "7.0-7.2 ", and one with a single metric adds
            // "7.0 ". The builder is reused for the audit entry of every message in the batch, so
            // the appended texts pile up across those messages.
            final StringBuilder idList = new StringBuilder("MSMTs ");
            for (final MeasurementSet group : groups) {
                if (group.getMetrics().size() == 1) {
                    idList.append(group.getId()).append(".0 ");
                } else {
                    idList.append(group.getId()).append(".0-").append(group.getId()).append(".")
                            .append(group.getMetrics().size() - 1).append(" ");
                }
            }
            AppLog.logMessage(TAG, context, "i", "HH2: There are " + allMetrics.size() + " measurements in connection " + patientCount + " to be PCD-01");
            // The stage is cleared and refilled, so its messages carry only this batch's metrics.
            stage.clearMetrics();
            for (final MetricIntermediary metric : allMetrics) {
                stage.addMetric(metric);
            }

            messageBuilder.buildUac(
                    Attachment.MediaType.text, Attachment.BiometricKind.CONFIRMED,
                    Attachment.Encoding.A, true, 100);

            final List<String> messages;
            synchronized (ConnectionBatch.lock) {
                messages = messageBuilder.generateMessages(
                        patientStore,
                        stage,
                        false);
            }
            // If no messages were generated, the batch keeps its count: 2 if it had no metrics,
            // otherwise 1.
            if (messages.size() > 0) {
                String errorMessage;
                try {
                    for (String pcdMessage : messages) {
                        // Segments may be separated by "&#xD;" or "\r", and each segment is logged
                        // on its own line.
                        for (String line : pcdMessage.replace("&#xD;", "\r").split("\\r")) {
                            AppLog.logMessage(TAG, context, "d", "HH2: " + line);
                        }

                        // Send PCD-01 message.
                        HttpResponse response;
                        // soapSender is used when it is set; otherwise httpSender.
                        if (soapSender != null) {
                            AppLog.logMessage(TAG, context, "v", "HH2: Sending PCD-01 message to " + serverUrl);
                            response = soapSender.sendServiceRequest(pcdMessage);
                        } else {
                            response = httpSender.sendPcdData(pcdMessage);
                        }
                        // measurementCount counts messages across all connections. responseMsg
                        // keeps growing, so each toast shows every response so far.
                        measurementCount++;
                        responseMsg += "PCD01 Message #: " + measurementCount + " Response: " + response.getBody();
                        BaseManager.broadcastMessage(responseMsg, "Show Toast Short", context);

                        // One request dump and, when the body is non-null, one response dump are
                        // written per message; PcdLogWriter does all of its work in its
                        // constructor.
                        if (ConfigStore.savePcd01Dumps) {
                            AppLog.logMessage(TAG, context, "d", "HH2: PCD-01 data being written to files");
                            new PcdLogWriter(pcdMessage, context, response.getBody());
                        }

                        // The count is set for each message: a rejected message sets 0 so a
                        // later run resends the connection, and a 200 sets 2 only if no earlier
                        // message of this connection was rejected.
                        if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            idList.append("accepted by PCD-01 receiver ");
                            idList.append(serverUrl);
                            idList.append(" with response ");
                            idList.append(AppLog.parseExchangeResponse(response.getBody(), context));
                            AppLog.broadcastAuditLog(context, idList.toString());

                            BaseManager.broadcastMessage("HH2: PCD-01 message sucessfully sent", "RxMsmt", context);

                            synchronized (HealthAtHome.dataLock) {
                                if (connection.getCount() != 0) {
                                    connection.setCount(2);
                                }
                            }
                            responseMsg += "\n";
                        } else {
                            idList.append("sent to PCD-01 receiver ");
                            idList.append(serverUrl);
                            idList.append(" FAILED. Response: ");
                            idList.append(response.getResponseCode());
                            idList.append(" Reason: ");
                            idList.append(response.getBody());
                            final String msg = response.getBody();
                            AppLog.broadcastAuditLog(context, idList.toString());
                            broadcastResult("ERR_PCD", msg, context);
                            // Unlike the updates to 2, this one is not made under dataLock.
                            connection.setCount(0);
                        }
                    }
                    BaseManager.broadcastMessage("HH2: All PCD-01 for this connection sent", "RxMsmt", context);
                    errorMessage = "";

                } catch (IllegalArgumentException e) {
                    // String.valueOf turns a null exception message into "null", which is
                    // non-empty, so the check below still sees the error.
                    errorMessage = String.valueOf(e.getMessage());
                    AppLog.logMessage(TAG, context, "e",
                            "HH2: The httpPcdSender was not properly initialized. An parameter is incorrect. Exception message: " + e.getMessage());
                } catch (IOException e) {
                    errorMessage = String.valueOf(e.getMessage());
                    AppLog.logMessage(TAG, context, "e",
                            "HH2: IO Exception. Message: " + e.getMessage());
                }

                // An exception stops the whole run. Later connections keep their counts; the run
                // still ends with OK_PCD.
                if (!errorMessage.isEmpty()) {
                    broadcastResult("ERR_EXCPT_PCD", errorMessage, context);
                    connection.setCount(0);
                    broadcastResult("OK_PCD", "OK", context);
                    return;
                }
            }
        }

        // Sent even when some messages got non-200 responses; ERR_PCD was already broadcast for
        // each of those. Each early return above ends with it too, after its error result.
        broadcastResult("OK_PCD", "OK", context);
        // The PCDEV event follows the final OK_PCD result.
        BaseManager.broadcastEvent(context, "PCDEV");
    }
}
