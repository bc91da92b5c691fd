/*
 * Checks that a link arriving by a new intent while the app closes goes to a fresh start of the
 * activity instead of the dying process.
 */
package org.ixvotor.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** A payment link into the closing app restarts it with the link. */
@RunWith(RobolectricTestRunner.class)
public class CloseExitLinkTest {

    @Test
    public void linkWhileClosingRestartsTheAppWithIt() {
        Robolectric.setupContentProvider(LaunchMotion.class);
        ActivityController<PythonActivity> controller = Robolectric.buildActivity(PythonActivity.class).setup();
        // leave begins closing; the link then comes in through onNewIntent.
        CloseExit.leave();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lightning:lnbc1")));

        // The new activity gets the link as its data and the process is killed. The inbox holds
        // nothing, since the link travels with the new start.
        Intent fresh = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("lightning:lnbc1", fresh.getDataString());
        assertEquals(PythonActivity.class.getName(), fresh.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(IntentInbox.take());
    }
}
