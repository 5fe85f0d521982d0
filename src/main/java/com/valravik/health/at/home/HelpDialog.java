/*
 * Shows a help page in a WebView inside an AlertDialog with a colored custom title, starting as
 * soon as a HelpDialog is constructed. The constructor resolves the title resource and calls
 * showHelp, which builds and shows the dialog and sets the showing flag. The CLOSE button, the
 * dismiss listener and a failed show all clear the flag. isShowing and dismiss let the owner query
 * and close the dialog afterwards.
 */
package com.valravik.health.at.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class HelpDialog {

    private final static String TAG = "com.valravik.health.at.home.z0";

    /**
     * Set true when showHelp starts and cleared when the dialog is dismissed or fails to show.
     * isShowing reports this flag, not
     * the dialog's own state.
     */
    boolean showing = false;
    /**
     * Null until showHelp creates the dialog, so dismiss checks for null first.
     */
    AlertDialog dialog = null;
    Context context;

    /**
     * @param context  Context that launches Help
     * @param url      Where the webview should fetch the url
     * @param strArray string resource id of the title
     */
    public HelpDialog(Context context, String url, int strArray) {
        this.context = context;
        showHelp(url, context.getString(strArray));
    }

    private void showHelp(String url, String cardTitle) {
        showing = true;
        // The context must be an Activity for this cast to succeed.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final View view = inflater.inflate(R.layout.help_screen, null);
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
        TextView tV = new TextView(context);
        tV.setText(cardTitle);
        tV.setBackgroundColor(context.getResources().getColor(R.color.colorToolbarBackground));
        tV.setPadding(10, 10, 10, 10);
        tV.setGravity(Gravity.CENTER);
        tV.setTextColor(Color.WHITE);
        tV.setTextSize(20);

        dialog_builder.setCustomTitle(tV);
        WebView helpView = view.findViewById(R.id.helpView);

        helpView.setWebViewClient(new WebViewClient() {
                                      @Override
                                      public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                          // mailto links are consumed without loading; every other
                                          // link loads in this same WebView, so navigation stays
                                          // inside the dialog.
                                          if (url.startsWith("mailto:")) {
                                              return true;
                                          }
                                          view.loadUrl(url);
                                          return true;
                                      }
                                  }
        );
        // Allows the url to point at local file content.
        helpView.getSettings().setAllowFileAccess(true);
        helpView.loadUrl(url);
        dialog_builder.setView(view);

        dialog_builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the flag on CLOSE; the dismiss listener also clears it when the dialog
                // closes another way.
                showing = false;
            }
        });
        dialog_builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing = false;
            }
        });
        dialog = dialog_builder.create();
        // If show or the button lookup fails, the failure is logged and the dialog dismissed.
        // showing is cleared.
        try {
            dialog.show();
            // The button is looked up after show because it exists only once the dialog has been
            // shown.
            Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositive.setTextColor(ContextCompat.getColor(context, R.color.mediumGreen));
        } catch (Exception err) {
            Log.i(TAG, "HH2: Help Dialog box dismissed");
            dialog.dismiss();
            showing = false;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Dismissing runs the dismiss listener, which clears showing.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
