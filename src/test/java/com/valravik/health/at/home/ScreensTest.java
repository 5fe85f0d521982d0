package com.valravik.health.at.home;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen of the manifest opens, and its layout holds the views its code looks up, the toolbar among them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyActivityInflatesItsLayout() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Android runs the bound service: five screens bind BaseManager
        BaseManager service = Robolectric.buildService(BaseManager.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BaseManager.class), service.onBind(new Intent()));
        for (ActivityInfo info : activities) {
            if (info.name.endsWith(".LoginActivity")) {
                continue; // LoginActivityTest opens the launcher screen
            }
            Activity activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(info.name)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(info.name, ((AppCompatActivity) activity).getSupportActionBar());
        }
    }
}
