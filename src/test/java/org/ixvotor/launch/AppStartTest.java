/*
 * Checks that the content provider, set up before any activity, hooks the launch helpers into
 * activity starts.
 */
package org.ixvotor.launch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The provider starts with the app and registers the launch helpers. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void providerRegistersTheHelpers() {
        Robolectric.setupContentProvider(LaunchMotion.class);
        Robolectric.buildActivity(PythonActivity.class).setup();
        // One started activity is counted, and the away time is 0 while it is started.
        assertEquals(1, CloseExit.startedActivities());
        assertEquals(0, AwayClock.awayMillis());
    }
}
