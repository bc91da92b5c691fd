/*
 * Checks AwayClock's away time against activity stops and the screen turning off and on, with time
 * advanced on the main looper.
 */
package org.ixvotor.launch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The time away from the screen, told from the activities and the screen. */
@RunWith(RobolectricTestRunner.class)
public class AwayClockTest {

    @Test
    public void awayTimeCountsWithNoActivityStartedAndTheScreenOn() {
        Robolectric.setupContentProvider(LaunchMotion.class);
        // Before any activity has started, the away time is -1.
        assertEquals(-1, AwayClock.awayMillis());
        ActivityController<PythonActivity> controller = Robolectric.buildActivity(PythonActivity.class).setup();
        assertEquals(0, AwayClock.awayMillis());
        controller.pause().stop();
        idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Stopped with the screen on, 1000 ms of looper time gives 1000 ms away; a restart sets it
        // back to 0.
        assertEquals(1000, AwayClock.awayMillis());

        // Stopped with the screen off: away only from when the screen is on.
        controller.restart();
        assertEquals(0, AwayClock.awayMillis());
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        controller.stop();
        idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // With the screen off when the activity stopped, the 1000 ms pass uncounted.
        assertEquals(0, AwayClock.awayMillis());
        shadowOf(power).setIsInteractive(true);
        // Counting begins only when the screen turns on, so the away time is near 0, not 1000.
        assertEquals(1, AwayClock.awayMillis());
    }
}
