/*
 * Checks that resuming the activity after leave, with no stop in between, restarts the app and
 * keeps the links it was launched with.
 */
package org.ixvotor.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** A resume of the closing app, without a stop, starts it fresh with the links it holds. */
@RunWith(RobolectricTestRunner.class)
public class CloseExitRestartTest {

    @Test
    public void resumeWhileClosingStartsFreshCarryingTheLinks() {
        Robolectric.setupContentProvider(LaunchMotion.class);
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("bitcoin:bc1qkept"));
        // The activity is launched with a link, so a link is already held when closing starts.
        ActivityController<PythonActivity> controller = Robolectric.buildActivity(PythonActivity.class, launch).setup();
        CloseExit.leave();
        controller.pause().resume();

        Intent fresh = shadowOf(controller.get()).getNextStartedActivity();
        // The fresh start clears the old task and carries each held link in the CARRIED extra,
        // here the one launch link. This process is then killed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, fresh.getFlags());
        assertArrayEquals(new String[] {"bitcoin:bc1qkept"}, fresh.getStringArrayExtra(IntentInbox.CARRIED));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
