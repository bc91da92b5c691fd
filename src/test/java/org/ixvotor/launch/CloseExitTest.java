/*
 * Tests CloseExit. leave moves the task to the back, and awaitGone blocks until the activity stops
 * or its bound in milliseconds passes, then reports which happened. A resume during closing kills
 * the process.
 */
package org.ixvotor.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.os.Process;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** Closing: the window leaves, the stop is awaited, and a launch into it ends the process. */
@RunWith(RobolectricTestRunner.class)
public class CloseExitTest {

    @Test
    public void leaveAwaitsTheStopAndALaunchEndsTheProcessBeforeItsResume() throws Exception {
        // Without a leave there is nothing to wait for, whatever the bound.
        assertEquals("no leave", CloseExit.awaitGone(0));
        Robolectric.setupContentProvider(LaunchMotion.class);
        ActivityController<PythonActivity> controller = Robolectric.buildActivity(PythonActivity.class).setup();

        assertEquals("left", CloseExit.leave());
        idleMainLooper();
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
        // Android's clock moves on while the wait is bound.
        FutureTask<String> wait = new FutureTask<>(() -> CloseExit.awaitGone(10));
        Thread waiting = new Thread(wait);
        waiting.start();
        while (waiting.getState() != Thread.State.TIMED_WAITING)
            Thread.yield();
        idleMainLooper(10, TimeUnit.MILLISECONDS);
        // Advancing the main looper by 10 ms ends a wait bound at 10 ms, so the bound follows the
        // looper clock.
        assertEquals("bound 10 ms", wait.get());
        controller.pause().stop();
        assertTrue(CloseExit.awaitGone(1000).startsWith("stopped after "));

        // The app is launched into while it closes.
        controller.restart();
        // A restart alone leaves the process alive; only the resume ends it.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        controller.resume();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
