/*
 * The start command: the host's part of starting the program as Android would (no test, no
 * assertions; surefire's default patterns skip it). Runs under Robolectric:
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the stand-ins (ProvisioningServer, ApsServer, PcdReceiver, FhirServer) and puts their
 * URLs into the provisioning settings, resolves the manifest's MAIN/LAUNCHER activity and starts
 * it, opens the boot-URL dialog (7 taps on Configure), logs in, opens the main screen, searches and
 * picks the provisioned patient (BaseManager starts), and writes a PNG of each screen it reaches to
 * target/screens/.
 */
package stub;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.valravik.health.at.home.AppHarness;
import com.valravik.health.at.home.ConfigStore;
import com.valravik.health.at.home.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /** target/screens: the build folder is where the build put the linked resources (test_config.properties). */
    private File screens;

    @Test
    public void start() throws Exception {
        Properties build = new Properties();
        try (InputStream in = Start.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            build.load(in);
        }
        screens = new File(new File(build.getProperty("android_resource_apk")).getParentFile(), "screens");
        AppHarness h = AppHarness.launch();
        Properties s = h.provisioning.settings();
        ApsServer aps = new ApsServer("hah-aps-client", "hah-aps-secret").start();
        PcdReceiver pcd = new PcdReceiver(s.getProperty("soap.user"), s.getProperty("soap.pass"));
        FhirServer fhir = new FhirServer(s.getProperty("fhir.oauth.id"), s.getProperty("fhir.oauth.secret"),
                s.getProperty("fhir.oauth.user"), s.getProperty("fhir.oauth.pass"));
        s.setProperty("aps.url", aps.baseUrl());
        s.setProperty("aps.password", aps.tokenUrl());   // ApsSessionThread's fallback OAuth URL
        s.setProperty("soap.url", pcd.pcdUrl());
        s.setProperty("soap.stsUrl", pcd.stsUrl());
        s.setProperty("fhir.server", fhir.baseUrl());
        s.setProperty("fhir.oauth.url", fhir.tokenUrl());
        try {
            shot(h.login, "1-login");
            for (int i = 0; i < 7; i++) h.login.findViewById(R.id.login_configure_button).performClick();
            AppHarness.idle();
            AlertDialog bootUrl = AppHarness.errorDialog();   // the boot-URL dialog; DONE keeps the stand-in's URL
            shot(bootUrl.getWindow().getDecorView(), "1-boot-url");
            bootUrl.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (h.tapLogin() != null) {
                shot(AppHarness.errorDialog().getWindow().getDecorView(), "2-login-error");
                return;
            }
            shot(h.openHome(), "2-main");
            Toolbar bar = h.home.findViewById(R.id.toolbar_search_id);
            bar.getMenu().findItem(R.id.search).expandActionView();
            AppHarness.idle();
            shot(h.home, "3-patient-search");
            h.pickPatient(ConfigStore.currentPatient);
            shot(h.home, "4-main-patient");
        } finally {
            h.close();
            aps.stop();
            pcd.close();
            fhir.close();
        }
    }

    private void shot(Activity activity, String name) throws Exception {
        AppHarness.idle();
        shot(activity.getWindow().getDecorView(), name);
    }

    private void shot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        screens.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + name + ": " + new File(screens, name + ".png"));
    }
}
