package com.valravik.health.at.home;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

/** After login, every screen of the manifest opens, and its layout holds the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyActivityInflatesItsLayout() throws Exception {
        AppHarness h = AppHarness.startApp();
        try {
            ActivityInfo[] activities = h.app.getPackageManager()
                    .getPackageInfo(h.app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                if (info.name.equals(LoginActivity.class.getName())) {
                    continue; // the launcher's login screen has no toolbar; the harness went through it
                }
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(info.name)).setup();
                Activity activity = screen.get();
                AppHarness.idle();
                assertNotNull(info.name, ((AppCompatActivity) activity).getSupportActionBar());
                screen.pause().stop().destroy();   // a live main screen would hear later tests' local broadcasts
            }
        } finally {
            h.close();
        }
    }
}
