/*
 * Runs the logcat tool, reads its output into logLines and shows the lines in a ListView colored
 * by log priority, optionally keeping only lines that contain "HH2:". Each read also writes the
 * kept lines to the private file logcatlog.txt, which SendEmailActivity attaches. The options menu
 * clears logLines and reruns readLogcat with the filter on or off, or after clearing the log
 * buffer. Every read installs a fresh LogAdapter over the same list, and onStart does the same.
 */
package com.valravik.health.at.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity allows browsing the logcat records.
 * The menu can restrict the list to lines tagged "HH2:".
 */
public class ReadLogcatActivity extends AppCompatActivity {

    private static final String TAG = ReadLogcatActivity.class.getName();
    /**
     * Shared by every LogAdapter built here; readLogcat only appends, so callers clear it before a
     * reread.
     */
    private final ArrayList<String> logLines = new ArrayList<>();
    private LogAdapter logAdapter;
    private ListView logList;
    private Context context;
    /**
     * When true, readLogcat keeps only lines containing HH2:; the filter menu item sets it and the
     * reread and clear items reset it.
     */
    private boolean hahFilterOn = false;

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
     * Opens SendEmailActivity, which attaches the file saved by readLogcat.
     */
    private void sendEmail(View view) {
        Intent i = new Intent(context, SendEmailActivity.class);
        startActivity(i);
    }

    /**
     * Starts the command as a separate process and reads its standard output line by line; the
     * commands used here exit on their own (-d dumps and exits, -c clears), so the loop ends at
     * end of output. On IOException the trace is printed and no new adapter is installed.
     */
    private void readLogcat(String cmd) {

        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            String logStr;
            StringBuilder logFileStr = new StringBuilder();
            AppLog.logMessage(TAG, context, "i",
                    "HH2: Reading source logcat file");
            while ((line = bufferedReader.readLine()) != null) {
                // Example: with the filter on, a line holding "HH2: Saving file x" is kept and a
                // line without the marker is skipped; with the filter off every line is kept.
                if (!hahFilterOn || line.contains("HH2:")) {
                    logStr = line;
                    logLines.add(logStr);
                    logFileStr.append(logStr);
                    logFileStr.append("\n");
                }
            } // end of while
            logList = findViewById(R.id.logcat_list);
            logAdapter = new LogAdapter(this,
                    android.R.layout.simple_list_item_1,
                    logLines);
            logList.setAdapter(logAdapter);
            // The file is rewritten on each read, so it matches the list just shown.
            saveLogFile("logcatlog.txt", logFileStr);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed and the process destroyed even after a failure, so no logcat
            // process is left behind.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }

    }

    /**
     * Saves the copy of the readable log file in the application's private area.
     * Will be available in the local file system of the application. Later offered
     * for emailing.
     */
    private void saveLogFile(String fileName, StringBuilder logFileStr) {
        // A null or empty name logs an error and writes nothing.
        if (fileName == null || fileName.isEmpty()) {
            AppLog.logMessage(TAG, context, "e",
                    "HH2: Filename not provided, Logcat is not being saved.");
            return;
        }

        String deviceContent = logFileStr.toString();
        try {
            // directory (a.k.a folder) "/data/data/[package-name]/files"
            FileOutputStream fos = context.openFileOutput(fileName,
                    Context.MODE_PRIVATE);  // will create file if non existing, will open if does
            AppLog.logMessage(TAG, context, "d",
                    "HH2: Saving file " + fileName);
            // Plain text, one log line a line. MODE_PRIVATE replaces any earlier content.
            try {
                // getBytes encodes with the platform default charset.
                fos.write(deviceContent.getBytes());
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException fExp) {
            AppLog.logMessage(TAG, context, "e",
                    "HH2: save file could not be created. " + fExp.getMessage());
            fExp.printStackTrace();
        } catch (IOException ioExp) {
            AppLog.logMessage(TAG, context, "e",
                    "HH2: IOException saving/creating save file. Message: " +
                            ioExp.getMessage());
            ioExp.printStackTrace();
        } // end of catch IOexception

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_logcat);
        context = this;
        setupToolbar();
        readLogcat("logcat -v time -d /com.valravik.health.at.home");
        Button btn = (Button) findViewById(R.id.send_email);
        btn.setOnClickListener(v -> sendEmail(v));
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.logcat_menu, menu);
        // MenuBuilder is a restricted support-library class, hence the lint suppression; the call
        // makes menu icons show in the overflow list.
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (android.R.id.home == id) {
            finish();
        } else if (R.id.hah_logcat == id) {
            // The flag is set before the reread so readLogcat sees it; notifyDataSetChanged then
            // reaches the adapter that readLogcat just installed.
            hahFilterOn = true;
            logLines.clear();
            readLogcat("logcat -v time -d /com.valravik.health.at.home");
            logAdapter.notifyDataSetChanged();

        } else if (R.id.redo_logcat == id) {
            hahFilterOn = false;
            logLines.clear();
            readLogcat("logcat -v time -d /com.valravik.health.at.home");
            logAdapter.notifyDataSetChanged();

        } else if (R.id.clear_logcat == id) {
            hahFilterOn = false;
            logLines.clear();
            // logcat -c clears the log buffer; whatever it prints becomes the new list and file
            // content.
            readLogcat("logcat -c");
            logAdapter.notifyDataSetChanged();

        } else {
            return super.onOptionsItemSelected(item);
        } // end of if-else
        return true;
    }

    @Override
    public void onStart() {
        // Binds a new adapter over logLines each time the activity becomes visible; on a fresh
        // start this follows onCreate's first read.
        super.onStart();
        logList = findViewById(R.id.logcat_list);
        logAdapter = new LogAdapter(this,
                android.R.layout.simple_list_item_1,
                logLines);
        logList.setAdapter(logAdapter);
        logAdapter.notifyDataSetChanged();
    }


    public static class LogAdapter extends ArrayAdapter<String> {
        LogAdapter(Context ctx, int layout_id, List<String> elements) {
            super(ctx, layout_id, elements);
        } // end of constructor

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView tv = (TextView) view;
            // Logcat logs are blue, but let's add some colors
            // based on error levels between I - info, E - Error, W - Warning, V - Verbose
            int color = Color.rgb(0, 128, 255);
            String content = tv.getText().toString();
            if (content.contains(" I/")) {
                color = Color.rgb(0, 127, 0);
            } else if (content.contains(" E/")) {
                color = Color.rgb(255, 0, 0);
            } else if (content.contains(" W/")) {
                color = Color.rgb(255, 128, 0);
            } else if (content.contains(" V/")) {
                color = Color.rgb(255, 50, 170);
            } // end of 4 if-else
            tv.setTextColor(color);
            return view;
        }
    }
}
