/*
 * Collects a recipient, subject and message and hands them, together with logcatlog.txt from the
 * app's private files directory, to an app picked from a share chooser. The file is exposed as a
 * FileProvider content URI with read permission granted to the receiver. Any error while building
 * or starting the intent is shown as a toast.
 */
package com.valravik.health.at.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;

public class SendEmailActivity extends AppCompatActivity {
    Context context;
    Uri attachmentUri = null;
    EditText toField;
    EditText subjectField;
    EditText messageField;
    Button sendButton;

    /**
     * Copied from the form on each send.
     */
    String recipient;
    String subject;
    String body;


    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle("Logcat Display");
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }


    /**
     * The authority must match a FileProvider declared for this app, and getUriForFile throws if
     * the file lies outside that provider's configured paths; such errors end in the toast below.
     */
    public void sendEmail() {

        try {
            recipient = toField.getText().toString();
            subject = subjectField.getText().toString();
            body = messageField.getText().toString();
            final Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);

            File out = new File(context.getFilesDir().getAbsolutePath(), "");
            File dest = new File(out, "logcatlog.txt");

            final String HAHOO_PROVIDER = "com.valravik.health.at.home.fileprovider2";
            Uri fileUri = FileProvider.getUriForFile(context, HAHOO_PROVIDER, dest);
            // Without this read grant the receiving app could not open the content URI.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // The message/rfc822 type narrows the chooser to apps that accept that type; the file
            // itself travels in EXTRA_STREAM.
            emailIntent.setDataAndType(fileUri, "message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(emailIntent,
                    "Sending email..."));
        } catch (Throwable t) {
            Toast.makeText(this, "Request failed try again: " + t.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_email_layout);
        context = this;

        setupToolbar();
        toField = (EditText) findViewById(R.id.et_to);
        subjectField = (EditText) findViewById(R.id.et_subject);
        messageField = (EditText) findViewById(R.id.et_message);
        sendButton = (Button) findViewById(R.id.bt_send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendEmail();
            }
        });
    }

    /**
     * The home arrow finishes the activity; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        } // end of if-else
        return true;
    }

}
