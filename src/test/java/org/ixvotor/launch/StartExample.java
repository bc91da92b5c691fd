package org.ixvotor.launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, as Android does it: the provider at process start, then the launcher
 * activity with a payment link. Run with {@code mvn -B test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // Log output goes to stdout so the start can be followed when run from Maven.
        ShadowLog.stream = System.out;
        // Android creates content providers at process start before any activity, so the provider
        // is set up first.
        Robolectric.setupContentProvider(LaunchMotion.class);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.setData(Uri.parse("bitcoin:bc1qexample?amount=0.001"));
        Robolectric.buildActivity(PythonActivity.class, launch).setup();
        // Runs the tasks the start posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
