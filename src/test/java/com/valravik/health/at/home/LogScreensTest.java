/*
 * Drives the debug log screen and the logcat screen, each opened from the drawer of an app started
 * by AppHarness. One test logs an error and a debug line through AppLog, checks that their rows
 * get different text colours, then empties the list from its menu. The other sends Robolectric's
 * log output to the file named by the LOGCAT_BUFFER environment variable, mails the logcat capture
 * through SendEmailActivity, and reads the attached file back through the content resolver to
 * compare it with the screen's lines.
 */
package com.valravik.health.at.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The debug log screen and the logcat capture mailed as a text file, both from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LogScreensTest {
    /**
     * Built in start and closed in stop, so each test gets a fresh app.
     */
    private AppHarness h;

    @Before
    public void start() throws Exception {
        h = AppHarness.startApp();
    }

    @After
    public void stop() {
        // Closing releases the LOGCAT_BUFFER file opened by the email test; the stream is null
        // when only the other test ran.
        if (ShadowLog.stream != null) ShadowLog.stream.close();
        ShadowLog.stream = null;
        DebugLogActivity.visible = false; // statics outlive the test
        h.close();
    }

    /**
     * Inflates each adapter row fresh (null convert view) and returns the text colour of the first
     * row whose text starts with start; the test fails when no row matches.
     */
    private static int colourOf(ListView list, String start) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().startsWith(start)) return row.getCurrentTextColor();
        }
        throw new AssertionError("no line " + start);
    }

    @Test
    public void debugLogColoursAnErrorApartFromADebugLine() {
        DebugLogActivity log = h.fromDrawer(R.id.nav_debuglog, DebugLogActivity.class).get();
        // The message carries an "HH2: " prefix, while the assertion below looks rows up as "E:
        // upload failed", so a row is expected to be the level letter plus the message without the
        // prefix.
        AppLog.logMessage("t", h.app, "e", "HH2: upload failed");
        AppLog.logMessage("t", h.app, "d", "HH2: upload started");
        // Runs queued main-looper work so both lines reach the list's adapter before it is read.
        AppHarness.idle();
        ListView list = log.findViewById(R.id.debuglog_list);
        assertNotEquals(colourOf(list, "D: upload started"), colourOf(list, "E: upload failed"));

        shadowOf(log).clickMenuItem(R.id.clear_debuglog);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void emailCarriesTheLogcatTextFile() throws Exception {
        // Autoflush is on, so every logged line is already in the file when the app reads it back.
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_BUFFER")), true);
        ReadLogcatActivity logcat = h.fromDrawer(R.id.nav_logcat, ReadLogcatActivity.class).get();
        logcat.findViewById(R.id.send_email).performClick();
        // Robolectric only records the started intent, so it is replayed here into a real
        // SendEmailActivity.
        SendEmailActivity mail = Robolectric.buildActivity(SendEmailActivity.class,
                shadowOf(logcat).getNextStartedActivity()).setup().get();
        ((EditText) mail.findViewById(R.id.et_to)).setText("nurse@example.org");
        mail.findViewById(R.id.bt_send).performClick();

        // The activity started by the send button wraps the actual send intent in EXTRA_INTENT.
        Intent send = shadowOf(mail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("logcatlog.txt", file.getLastPathSegment());
        // Not closed: closing a provider's stream needs java.io opened to Robolectric on JDK 17.
        InputStream in = h.app.getContentResolver().openInputStream(file);
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // The whole file is the failure message, so a mismatch shows what was captured.
        assertTrue(text, text.contains("D/" + HealthAtHome.class.getName() + ": HH2: Navigation drawer item selected\n"));
        StringBuilder shown = new StringBuilder(); // the file is the screen's lines as plain text
        ListView lines = logcat.findViewById(R.id.logcat_list);
        for (int i = 0; i < lines.getAdapter().getCount(); i++) shown.append(lines.getAdapter().getItem(i)).append('\n');
        // Each screen line is followed by a newline, so equality means the file holds exactly the
        // screen's lines, in order.
        assertEquals(shown.toString(), text);
    }
}
