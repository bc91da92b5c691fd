package org.ixvotor.launch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.kivy.android.PythonActivity;

/**
 * The payment links that reach the app, kept until the gui takes them.
 *
 * <p>Links arrive with the intent of a created activity, as new intents, carried in the
 * extras of a launching intent, or from the saved instance state. They are all queued
 * here and given to the gui one by one. A link given away stays kept until the gui
 * calls {@link #done()}, so that it is saved with the waiting ones.
 */
public final class IntentInbox implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "IntentInbox";

    /**
     * A link is kept only when the text before its first colon, in any case, is one of these
     * schemes.
     */
    static final String[] SCHEMES = {"bitcoin", "lightning", "lnurlp", "lnurlw"};

    /** How many links are kept at most, waiting and in flight together. */
    static final int MAX_LINKS = 16;

    /** A link longer than this is not saved. */
    static final int MAX_SAVED_CHARS = 4 * 1024;

    /** The most chars saved in all; links beyond it are not saved. */
    static final int MAX_SAVED_TOTAL = 32 * 1024;

    /** The kept links in the saved instance state. */
    static final String SAVED = "org.ixvotor.launch.IntentInbox.waiting";

    /** The links carried in the extras of a launching intent. */
    static final String CARRIED = "org.ixvotor.launch.IntentInbox.carried";

    /**
     * Set by the first PythonActivity created in this process. It is guarded by LOCK.
     */
    private static boolean created;

    /**
     * Guards waiting, inFlight and created.
     */
    private static final Object LOCK = new Object();
    /**
     * The links not given yet, in arrival order, with the oldest at index 0.
     */
    private static final ArrayList<String> waiting = new ArrayList<>();

    /** The links given away and not answered yet. */
    private static final ArrayList<String> inFlight = new ArrayList<>();

    /** Whether a string is a link with one of the payment schemes. */
    static boolean isLink(final String link) {
        if (link == null) {
            return false;
        }
        final int sep = link.indexOf(':');
        // No colon, or an empty scheme as in ":x", is not a link.
        if (sep <= 0) {
            return false;
        }
        // Locale.ROOT makes the lowering the same in every locale, so "BITCOIN:x" is a link too.
        final String scheme = link.substring(0, sep).toLowerCase(Locale.ROOT);
        for (final String known : SCHEMES) {
            if (known.equals(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps a link that arrived from the outside. Only a payment link is kept.
     * The oldest waiting link is dropped when the inbox is full.
     */
    static void offer(final String link, final String where) {
        if (!isLink(link)) {
            return;
        }
        final int kept;
        final boolean dropped;
        synchronized (LOCK) {
            // The limit counts the links in flight as well. With 10 in flight and 6 waiting, a new
            // link drops the oldest waiting one.
            dropped = waiting.size() + inFlight.size() >= MAX_LINKS;
            if (dropped) {
                if (waiting.isEmpty()) {
                    // Every kept link is in flight: none can be dropped.
                    Log.w(TAG, "a link not kept (" + where + "), " + inFlight.size()
                          + " in flight, none waiting");
                    return;
                }
                // Only a waiting link is dropped. A link already given to the gui is never dropped
                // here.
                waiting.remove(0);
            }
            waiting.add(link);
            kept = waiting.size();
        }
        Log.i(TAG, "a link kept (" + where + "), " + kept + " waiting"
                + (dropped ? "; the oldest waiting dropped" : ""));
    }

    /** Takes the next link for the gui, or null when there is none. */
    public static String take() {
        synchronized (LOCK) {
            if (waiting.isEmpty()) {
                return null;
            }
            // A taken link moves to inFlight, so a save before done() still holds it.
            final String link = waiting.remove(0);
            inFlight.add(link);
            return link;
        }
    }

    /** The gui has answered: what was given away is no longer kept. */
    public static void done() {
        synchronized (LOCK) {
            // All the given links are cleared at once. Several take() calls before one done() are
            // all answered by it.
            inFlight.clear();
        }
    }

    /**
     * The links to save: those given away and not answered, then the waiting ones,
     * within the size limits.
     */
    static ArrayList<String> kept() {
        final ArrayList<String> copy = new ArrayList<>();
        // The lists are copied under the lock, and the size checks run outside it. In-flight links
        // come first, so on restore they are offered, and taken, before the waiting ones.
        synchronized (LOCK) {
            copy.addAll(inFlight);
            copy.addAll(waiting);
        }
        final ArrayList<String> carry = new ArrayList<>();
        int total = 0;
        for (final String link : copy) {
            // A link that does not fit is skipped and the loop goes on, so a shorter later link
            // can still be saved. After eight links of 4000 chars (32000), a ninth of 4000 is
            // skipped (36000 > 32768), but a tenth of 700 is kept (32700).
            if (link.length() > MAX_SAVED_CHARS
                    || total + link.length() > MAX_SAVED_TOTAL) {
                Log.w(TAG, "a link of " + link.length()
                      + " chars is not saved");
            } else {
                carry.add(link);
                total += link.length();
            }
        }
        return carry;
    }

    static String[] carried() {
        // These are the same links as kept(), as the array that onActivityCreated reads from
        // CARRIED.
        return kept().toArray(new String[0]);
    }

    /**
     * Looks at an intent delivered to a running activity: a payment link either restarts
     * the activity through {@link CloseExit} or is kept as waiting.
     */
    static void delivered(final Activity activity, final Intent intent) {
        // Throwable is caught because this runs inside the activity's new-intent callback.
        try {
            final String link = intent == null ? null : intent.getDataString();
            if (!isLink(link)) {
                return;
            }
            // A true return means the restart took the link, so it is not kept here as well.
            if (CloseExit.restartWithLink(activity, link)) {
                return;
            }
            offer(link, "new intent");
        } catch (Throwable anything) {
            // A link not looked at must not crash the app.
            Log.w(TAG, "a new intent not looked at: " + anything);
        }
    }

    @Override
    public void onActivityCreated(final Activity activity, final Bundle state) {
        try {
            // Only PythonActivity is watched. Other activities leave the inbox untouched.
            if (!(activity instanceof PythonActivity)) {
                return;
            }
            // New intents to the running activity go through delivered().
            ((PythonActivity) activity).registerNewIntentListener(new PythonActivity.NewIntentListener() {
                @Override
                public void onNewIntent(Intent intent) {
                    delivered(activity, intent);
                }
            });
            // Whether an activity was created before in this process.
            final boolean again;
            // The flag is read and set in one step under the lock, so only one activity sees it
            // false.
            synchronized (LOCK) {
                again = created;
                created = true;
            }
            if (state != null) {
                // Recreated from saved state: its own intent was already looked at. The
                // saved links are read only by the first activity of this process; a
                // later one still has them in memory.
                final ArrayList<String> saved = again
                        ? null
                        : state.getStringArrayList(SAVED);
                Log.i(TAG, "created with saved state: its own intent is not a delivery; " +
                        "saved links: " + (saved == null ? 0 : saved.size()));
                if (saved != null) {
                    for (final String link : saved) {
                        offer(link, "saved");
                    }
                }
                // The carried extras and the data string are skipped, because a recreated activity
                // has the same intent as before.
                return;
            }
            final Intent intent = activity.getIntent();
            if (intent == null) {
                return;
            }
            // An intent relaunched from the recents is not a fresh delivery.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                Log.i(TAG, "created from the recents history: its own intent is not a delivery");
                return;
            }
            // Carried links are offered before the activity's own link, so the gui takes them
            // first.
            final String[] carried = intent.getStringArrayExtra(CARRIED);
            if (carried != null) {
                for (final String link : carried) {
                    offer(link, "carried");
                }
            }
            // The activity's own intent does not come as a new intent, so it is kept here.
            offer(intent.getDataString(), "created");
        } catch (Throwable anything) {
            // A failure here must not break the creation of the activity.
            Log.w(TAG, "activity creation not looked at: " + anything);
        }
    }

    @Override
    public void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
        try {
            if (!(activity instanceof PythonActivity)) {
                return;
            }
            final ArrayList<String> saved = kept();
            // Nothing is put when no link is kept, so a restore reads null for SAVED.
            if (!saved.isEmpty()) {
                bundle.putStringArrayList(SAVED, saved);
            }
        } catch (Throwable anything) {
            Log.w(TAG, "links not saved: " + anything);
        }
    }

    @Override public void onActivityStarted(final Activity activity) {
    }

    @Override public void onActivityResumed(final Activity activity) {
    }

    @Override public void onActivityPaused(final Activity activity) {
    }

    @Override public void onActivityStopped(final Activity activity) {
    }

    @Override public void onActivityDestroyed(final Activity activity) {
    }
}
