package com.valravik.health.at.home;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Write an HL7 PCD-01 request to a file and also write the WAN server response to a separate file
 */
public class PcdLogWriter {

    private static final String TAG = "com.valravik.health.at.home.j1";
    private Context context;
    private Date timestamp = null;
    private String pcdResponse = "";

    /**
     * Constructor
     *
     * @param message  - the PCD-01 HL7 request message
     * @param context- the context
     * @param response - the response body
     */
    PcdLogWriter(final String message, final Context context, final String response) {

        this.context = context;

        try {
            // The file name has one-second resolution. Two dumps in the same second get the same
            // name, and MODE_PRIVATE overwrites the earlier file.
            DateFormat df = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss", Locale.US);
            // The time is kept so the response file gets the same stamp as the request file.
            timestamp = new Date();
            final String reportDate = df.format(timestamp);
            FileOutputStream stream = context.openFileOutput("Pcd_" + reportDate + ".pcd01", Context.MODE_PRIVATE);
            try {
                stream.write(message.getBytes());
            } finally {
                stream.close();
            }

            // The response file is written only after the request file was written without an
            // exception.
            if (response != null) {
                pcdResponse = parseResponse(response);
            }

        } catch (FileNotFoundException e) {
            AppLog.logMessage(TAG, context, "e", "Could not create a file for writing PCD request. Message: " +
                    e.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
    }

    /**
     * Extract the HL7 message (if there is one) from response and write it to a file
     * @param response - everything sent in response to PCD-01
     * @return - "Success" or "Failure" from the acknowledgment, or "No PCD-01 response received" if there is no HL7 message
     */
    private String parseResponse(final String response) {

        String errorStatus = "Success";
        pcdResponse = "No PCD-01 response";
        DateFormat df = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss", Locale.US);

        // The reply's HL7 text is found by its namespace literal. It starts after the next '>' and
        // ends at the next "</".
        int msgStart = response.indexOf("\"urn:ihe:pcd:dec:2010\"");
        if (msgStart < 0) {
            pcdResponse = "MSH|No WAN message received|Actual Received message:\r" +
                          "MSA|AR|" + response + "\r";
            errorStatus = "No PCD-01 response received";
        } else {
            msgStart = response.indexOf(">", msgStart);
            ++msgStart;      // the first character of the HL7 message
            int msgEnd = response.indexOf("</", msgStart);
            pcdResponse = response.substring(msgStart, msgEnd < 0 ? response.length() : msgEnd) ;

            if (pcdResponse.startsWith("MSH")) {
                // Entities are decoded before searching for "\rMSA", because the segment separator
                // arrives as "&#xd;".
                pcdResponse = pcdResponse.replace("&#xd;", "\r");
                pcdResponse = pcdResponse.replace("&amp;", "&");
                // The acknowledgment code is the two characters after "\rMSA|". For example
                // "\rMSA|AA|42" gives "AA", which means Success, and any other code means Failure.
                int acknowledgmentLocInMessage = pcdResponse.indexOf("\rMSA");
                final String acknowledgmentStatus = acknowledgmentLocInMessage >= 0 && pcdResponse.startsWith("AA",
                        acknowledgmentLocInMessage + 5) ? "Success" : "Failure";
                errorStatus = acknowledgmentStatus;
            } else {
                pcdResponse = "MSH|WAN receiver sent no PCD-01 response|Actual Received message:\r" +
                        "MSA|AR|" + response + "\r";
                errorStatus = "No PCD-01 response received";
            }
        }

        try {
            final String reportDate = df.format(timestamp);
            // This uses the same timestamp as the request dump, so the two files pair up by name.
            FileOutputStream stream = context.openFileOutput("Pcd_response" + reportDate + ".pcd01", Context.MODE_PRIVATE);
            try {
                stream.write(pcdResponse.getBytes());
            } finally {
                stream.close();
            }
        } catch (FileNotFoundException e) {
            AppLog.logMessage(TAG, context, "e", "Could not create a file for writing PCD response. Message: " +
                    e.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
        return errorStatus;
    }
}
