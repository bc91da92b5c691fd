/*
 * Tests IntentInbox, which keeps payment links from saved state, launch intents, carried extras
 * and new intents. take hands the links out, and done releases them. Other links are dropped, a
 * full inbox drops its oldest link, and saved state keeps links within per-link and total size
 * limits. The methods run in name order and share the inbox.
 */
package org.ixvotor.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The payment links, kept from every way in until the gui takes them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntentInboxTest {

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * Saves the activity's state and returns the links stored under SAVED, or null when none were
     * saved.
     */
    private static List<String> saved(ActivityController<PythonActivity> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state.getStringArrayList(IntentInbox.SAVED);
    }

    /** First in the process: the saved links are read by its first activity only. */
    @Test
    public void a_linksFromEveryWayInReachTheGui() {
        Robolectric.setupContentProvider(LaunchMotion.class);
        Bundle state = new Bundle();
        state.putStringArrayList(IntentInbox.SAVED, new ArrayList<>(Arrays.asList("bitcoin:saved")));
        // The saved link is read when the activity is created from that state.
        Robolectric.buildActivity(PythonActivity.class).create(state);
        assertEquals("bitcoin:saved", IntentInbox.take());

        Intent launch = view("lightning:launch").putExtra(IntentInbox.CARRIED, new String[] {"lnurlp:carried"});
        ActivityController<PythonActivity> controller = Robolectric.buildActivity(PythonActivity.class, launch).setup();
        controller.newIntent(view("lnurlw:new"));
        // Take order: carried links first, then the launch intent's link, then the newer intent's
        // link, then null.
        assertEquals("lnurlp:carried", IntentInbox.take());
        assertEquals("lightning:launch", IntentInbox.take());
        assertEquals("lnurlw:new", IntentInbox.take());
        assertNull(IntentInbox.take());
        IntentInbox.done();
    }

    @Test
    public void b_onlyPaymentLinksAreKeptAndTheOldestWaitingIsDropped() {
        Robolectric.setupContentProvider(LaunchMotion.class);
        ActivityController<PythonActivity> controller = Robolectric.buildActivity(PythonActivity.class).setup();
        controller.newIntent(view("https://example.org"));
        assertNull(IntentInbox.take());
        // This sends MAX_LINKS + 1 links, bitcoin:0 to bitcoin:MAX_LINKS, so bitcoin:0 is dropped
        // and bitcoin:1 comes out first.
        for (int i = 0; i <= IntentInbox.MAX_LINKS; i++)
            controller.newIntent(view("bitcoin:" + i));
        assertEquals("bitcoin:1", IntentInbox.take());
    }

    @Test
    public void c_savingKeepsTheLinksGivenAwayWithinTheSizeLimits() {
        Robolectric.setupContentProvider(LaunchMotion.class);
        ActivityController<PythonActivity> controller = Robolectric.buildActivity(PythonActivity.class).setup();
        // Drains what test b left, releasing each taken link.
        while (IntentInbox.take() != null)
            IntentInbox.done();
        controller.newIntent(view("lightning:given"));
        // This link is 8 + MAX_SAVED_CHARS characters long, over the per-link limit, so it is not
        // saved.
        controller.newIntent(view("bitcoin:" + "a".repeat(IntentInbox.MAX_SAVED_CHARS)));
        assertEquals("lightning:given", IntentInbox.take());
        // A link given out by take stays in the saved state until done is called.
        assertEquals(Arrays.asList("lightning:given"), saved(controller));
        IntentInbox.done();
        assertNull(saved(controller));

        // Links beyond the total are not saved.
        String big = "bitcoin:" + "a".repeat(IntentInbox.MAX_SAVED_CHARS - 9);
        for (int i = 0; i <= IntentInbox.MAX_SAVED_TOTAL / big.length(); i++)
            controller.newIntent(view(big + i));
        // Only as many full-length links as fit in MAX_SAVED_TOTAL are saved.
        assertEquals(IntentInbox.MAX_SAVED_TOTAL / IntentInbox.MAX_SAVED_CHARS, saved(controller).size());
    }
}
