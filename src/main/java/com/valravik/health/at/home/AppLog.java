/*
 * Builds and shows the prompt for a newly discovered device, turns an exchange response into
 * indented bullet text, reads string values from JSON objects, and sends log lines to logcat and
 * to the in-app log screens. showDeviceDiscovered writes an HTML message on the calling thread,
 * then posts buildDiscoveryDialog to the main looper; YES hands the device to the manager's
 * acceptDevice. logMessage and broadcastAuditLog use one pattern: if the matching activity is
 * visible they send a local broadcast, otherwise they add the line to the front of that activity's
 * static list under its lock and stamp the update time.
 */
package com.valravik.health.at.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valravik.intermediary.MetricFormatter;
import com.valravik.manager.PhdInformation;
import com.valravik.manager.HexUtils;

import com.eclipsesource.json.JsonValue;

/**
 * This class contains logging and UI related code.
 */
public class AppLog {

    // Application start time
    private static final long startTime = System.currentTimeMillis();

    /**
     * Logcat tag used for every message this class logs through logMessage.
     */
    private static final String TAG = "com.valravik.health.at.home.y0";

    /**
     * Show discovered devices through a dialog
     */
    static void showDeviceDiscovered(Context context, PhdInformation phdInformation, BaseManager manager) {

        // Bound to the main looper so the dialog is built and shown on the UI thread, whichever
        // thread reports the discovery.
        Handler h = new Handler(Looper.getMainLooper());
        PhdInformation.TransportType btType = phdInformation.getTransportType();
        StringBuilder message = new StringBuilder();
        // Only the first specialization is used; an empty list gives code 0, which labels the
        // device "Unknown" and later selects the unknown image.
        long code = phdInformation.getSpecializations().isEmpty() ? 0 : phdInformation.getSpecializations().get(0).getSeconds();
        String type = code == 0 ? "Unknown" : MetricFormatter.specializationName(code);
        // The transport type picks the opening sentence; any type other than BTLE, SPP or HDP gets
        // the generic text.
        if (btType == PhdInformation.TransportType.BTLE) {
            message.append("<p>A Bluetooth Low Energy device is discovered with</p>");
        } else if (btType == PhdInformation.TransportType.SPP) {
            message.append("<p>A Bluetooth SPP device is discovered with</p>");
        } else if (btType == PhdInformation.TransportType.HDP) {
            message.append("<p>A Bluetooth HDP device is discovered with</p>");
        } else {
            message.append("<p>A Bluetooth device of unknown transport category </p>");
        }

        // Name and address go through htmlText because the WebView renders the message as HTML;
        // the type string is appended unescaped.
        message.append("<ul><li> Type: ").append(type)
                .append("</li><li> Name: ").append(htmlText(phdInformation.getDisplayName()))
                .append("</li><li> Address: ").append(htmlText(phdInformation.getDeviceName()))
                .append("</li></ul>")
                .append("<p>Do you want to connect to it?</p>")
                .append("<p></p><p></p>If you select NO, <font color=\"blue\"><i>")
                .append("the device will be blacklisted</i></font>")
                .append(" and you will not see it again unless you ")
                .append("clear blacklisted devices in the <b>settings/advanced</b> menu.");
        // Only the low 16 bits key the image map, e.g. code 0x00041004 looks up 0x1004; a missing
        // entry gives null, which falls back to R.drawable.unknown on the next line.
        Integer imageId = HexUtils.CODE_MAP.get((int)(code & 0xFFFF));
        int id = imageId == null ? R.drawable.unknown : imageId;
        // The message is turned into a String now, so the posted lambda captures fixed text.
        h.post(() -> buildDiscoveryDialog("Device Discovered", message.toString(),
                context, phdInformation, manager, id));
    }

    /**
     * A null value shows as the literal text "null" instead of throwing inside htmlEncode.
     */
    private static String htmlText(String value) {
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    private static AlertDialog buildDiscoveryDialog(String title, String messaage, final Context context,
                                   final PhdInformation phdInformation, BaseManager manager,
                                   int discoveryImage) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View view = inflater.inflate(
                R.layout.dialog_handler, null);
        WebView dialog_handler_msg = view.findViewById(R.id.info_message);
        // The message is inline HTML with no base URL, so it is shown as written without fetching
        // a page.
        dialog_handler_msg.loadDataWithBaseURL(null, messaage, "text/html",
                "utf-8", null);
        ImageView info_image = view.findViewById(R.id.info_image);
        info_image.setImageDrawable(ContextCompat.getDrawable(context, discoveryImage));
        info_image.setVisibility(View.VISIBLE);

        // The wrapper gives the builder an AppCompat light theme even when the passed context has
        // another theme.
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light));
        dialog_builder.setTitle(title);
        // Not cancelable, so the user has to choose YES or NO.
        dialog_builder.setCancelable(false);
        dialog_builder.setView(view);

        dialog_builder.setPositiveButton("YES",
                (dialog, which) -> {
                    logMessage(TAG, context, "i", "HH2: Accepting device " + phdInformation.getDisplayName());
                    // Acceptance goes through the manager's inner manager; with a null manager the
                    // choice is only logged.
                    if (manager != null) manager.getManager().acceptDevice(phdInformation.getDevice(), phdInformation);
                });

        dialog_builder.setNegativeButton("NO",
                (dialog, which) -> logMessage(TAG, context, "i", "HH2: Reject device"));
        AlertDialog dialog = dialog_builder.create();
        // Colors are set in the show listener because getButton returns the buttons only once the
        // dialog is shown.
        dialog.setOnShowListener(dialog12 -> {
            // Get the Button from the dialog box, and set colors
            Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.mediumGreen, null));

            Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegative.setTextColor(Color.RED);
        });

        try {
            if (dialog.getWindow() != null) {
                // Below Android O the window uses TYPE_SYSTEM_ALERT; from O on
                // TYPE_APPLICATION_OVERLAY, the overlay type those versions accept, so the dialog
                // can appear above other windows.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                else
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                dialog.show();
            } else {
                logMessage(TAG, context, "e", "HH2: The system call dialog.getWindow() was null. Not understood why this would happen.");
                Toast.makeText(context, "Could not create Dialog showing a discovered device! A system call returned null", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        } catch (Exception err) {
            logMessage(TAG, context, "i", "HH2: Device acceptance Dialog box dismissed. Reason " + err.getMessage());
            dialog.dismiss();
        }
        return dialog;
    }

    /**
     * A string-parsing method to convert a complicated XML exchange response into nested bullet points
     */
    static String parseExchangeResponse(String mdsApot, Context context) {

        // MDS Exchange response.
        int startIndex = mdsApot.indexOf("ERR");
        // Without an "ERR" marker the input is returned unchanged.
        if (startIndex != -1) {
            try {
                // The slice runs from the first "ERR" up to the next "</"; if there is no "</" the
                // end index is -1, the substring throws, and the catch below returns the input.
                String strResponse = mdsApot.substring(startIndex, mdsApot.indexOf("</", startIndex));
                if (!strResponse.isEmpty()) {

                    strResponse = strResponse.replace("&#xd;", "");
                    // The slice starts with "ERR", so the first split piece is empty and is
                    // skipped below.
                    String[] errorCodes = strResponse.split("ERR");
                    StringBuilder sb = new StringBuilder();
                    for (String code : errorCodes) {
                        if (code.isEmpty()) continue;
                        // Position just after the first caret, or 0 when there is no caret.
                        int resultIndex = code.indexOf("^") + 1;
                        int policyIndex = code.indexOf("Policy");
                        // Example: piece "abc1^OK^Policy X" gives type "1", resultIndex 5 and
                        // policyIndex 8, and produces a bullet line "Policy X" followed by
                        // "Result: OK". A piece without a caret makes this substring throw.
                        String type = code.substring(3, code.indexOf("^"));

                        if (policyIndex != -1) {
                            sb.append("\n    ").append(Character.toString((char) 0x2022))
                                    .append(code.substring(policyIndex));
                        }
                        // A result line is only written when the type is not "0" and a caret
                        // exists; a missing second caret makes the substring throw.
                        if (resultIndex > 0 && !type.equals("0")) {
                            sb.append("\n        Result: ").append(code.substring(resultIndex, code.indexOf("^", resultIndex)));
                        }
                    }
                    // May be empty if no piece had a Policy part or a result.
                    return sb.toString();
                }
            } catch (IndexOutOfBoundsException ex) {
                logMessage(TAG, context, "e",
                        "Parsing Exchange WAN response threw an IndexOutOfBoundsException. Message: " + ex.getMessage());
            }
        }
        return mdsApot;
    }

    /**
     * Reads a single value by key
     * @param text element to read from
     * @param instruction key of the value
     * @return value as string, or an empty string if there is none
     */
    static String findTextValue(JsonValue text, String instruction) {
        // text must be a JSON object, since asObject throws for other value kinds.
        JsonValue je = text.asObject().get(instruction);
        // A missing key or a non-string value both give an empty string.
        return (je == null || !je.isString()) ? "" : je.asString();
    }

    /**
     * Prints a message at the given logging level
     * Also passes the log message on to the debug log view, or queues it there
     */
    public static void logMessage(String tag, final Context context, String level, String message) {

        // Strips the prefix so the display only shows the message itself
        String msgStr;
        // Every "HH2: " is removed for the on-screen line; logcat still gets the full message.
        String displayMessage = message.replace("HH2: ", "");

        // Only the levels d, e, i, v and w are accepted; any other level returns early, so the
        // message is written nowhere.
        switch (level) {
            case "d":
                Log.d(tag, message);
                msgStr = "D: " + displayMessage;
                break;
            case "e":
                Log.e(tag, message);
                msgStr = "E: " + displayMessage;
                break;
            case "i":
                Log.i(tag, message);
                msgStr = "I: " + displayMessage;
                break;
            case "v":
                Log.v(tag, message);
                msgStr = "V: " + displayMessage;
                break;
            case "w":
                Log.w(tag, message);
                msgStr = "W: " + displayMessage;
                break;
            default:
                return;
        }
        // Milliseconds since AppLog was loaded, e.g. a start time of 1000 and a current time of
        // 4500 give "Elapsed Time: 3500".
        msgStr = msgStr + "\nElapsed Time: " + (System.currentTimeMillis() - AppLog.startTime);

        // The broadcast uses logAction as both action and extra key; when hidden, lines are put at
        // index 0 so the newest comes first.
        if (DebugLogActivity.visible) {
            Intent intent = new Intent(DebugLogActivity.logAction).putExtra(DebugLogActivity.logAction, msgStr);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            synchronized (DebugLogActivity.logLock) {
                DebugLogActivity.logLines.add(0, msgStr);
                DebugLogActivity.lastUpdate = System.currentTimeMillis();
            }
        }
    }

    /**
     * Send Audit Log messages to interested views
     * If the view is not here, then merely add the message to a local message queue
     */
    static void broadcastAuditLog(final Context context, String msg) {

        // Same routing as logMessage, but the message goes out as given, with no level prefix or
        // elapsed time.
        if (AuditLogActivity.isVisible) {
            Intent intent = new Intent(AuditLogActivity.logAction).putExtra(AuditLogActivity.logAction, msg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            synchronized (AuditLogActivity.entriesLock) {
                AuditLogActivity.entries.add(0, msg);
                AuditLogActivity.lastUpdateTime = System.currentTimeMillis();
            }
        }
    }
}
