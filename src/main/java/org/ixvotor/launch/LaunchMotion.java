package org.ixvotor.launch;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.kivy.android.PythonActivity;

/**
 * A content provider that starts with the application only to watch its activities.
 *
 * <p>It registers the lifecycle callbacks of the launch helpers, and animates the mark
 * on the splash of the main activity. On Android 12 and later the mark waits for the
 * system's splash screen to leave, through a {@link StartHandOver}.
 */
public final class LaunchMotion extends ContentProvider implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "LaunchMotion";

    /** The splash hand-over of each activity created on Android 12 and later. */
    private static final Map<Activity, Hand> HANDS = new WeakHashMap<>();

    /** Holds the start of the mark back until the system's splash screen leaves. */
    interface Hand {

        /** Starts watching for the exit of the system's splash screen. */
        void listen();

        /**
         * The mark is set in the splash and waits for the hand to start it.
         *
         * @param drawing    the animated mark
         * @param root       the decor view of the activity
         */
        void ready(AnimatedVectorDrawable drawing, View root);

        /** The mark must not be started any more. */
        void stop();
    }

    @Override
    public boolean onCreate() {
        // Each registration is tried on its own. A failure leaves the others registered.
        try {
            ((Application) getContext().getApplicationContext())
                    .registerActivityLifecycleCallbacks(this);
        } catch (Throwable anything) {
            Log.w(TAG, "launch motion not started: cannot watch the activities: " + anything);
        }
        try {
            ((Application) getContext().getApplicationContext())
                    .registerActivityLifecycleCallbacks(new ExitMotion());
        } catch (Throwable anything) {
            Log.w(TAG, "exit mark not watched: cannot watch the activities: " + anything);
        }
        try {
            ((Application) getContext().getApplicationContext())
                    .registerActivityLifecycleCallbacks(new CloseExit());
        } catch (Throwable anything) {
            Log.w(TAG, "the window will not leave the screen on close: cannot watch the " +
                    "activities: " + anything);
        }
        try {
            ((Application) getContext().getApplicationContext())
                    .registerActivityLifecycleCallbacks(new IntentInbox());
        } catch (Throwable anything) {
            Log.w(TAG, "payment links will not be kept: cannot watch the activities: " + anything);
        }
        try {
            ((Application) getContext().getApplicationContext())
                    .registerActivityLifecycleCallbacks(new AwayClock(getContext()));
        } catch (Throwable anything) {
            Log.w(TAG, "the peers will not be paused while away: cannot watch the activities: " +
                    anything);
        }
        // True keeps the provider. It serves no data.
        return true;
    }

    /** The activities the motion was already tried on. */
    private final Set<Activity> seen = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    @Override
    public void onActivityStarted(Activity activity) {
        // Only our own activities, and of those once.
        if (!(activity instanceof PythonActivity) || !seen.add(activity))
            return;
        try {
            final String failure = start(activity);
            if (failure == null)
                Log.i(TAG, "launch motion started");
            else if (failure.equals(WAITING))
                // Not an error: the hand starts the mark later.
                Log.i(TAG, "launch motion waits for the system's splash");
            else
                Log.w(TAG, "launch motion not started: " + failure);
        } catch (Throwable anything) {
            Log.w(TAG, "launch motion not started: " + anything);
        }
    }

    /** Returned by {@link #start} when the hand starts the mark later. */
    private static final String WAITING = "waits for the system's splash";

    /**
     * Puts the animated mark into the splash and starts it, or hands it to the
     * activity's {@link StartHandOver}.
     *
     * @param activity the activity just started
     * @return null when the motion runs,
     *         {@link #WAITING} when the hand starts it later,
     *         or the reason why the motion could not be started
     */
    private static String start(final Activity activity) {
        // This is checked first. With the animations off, no resource is looked up and the still
        // splash stays.
        if (!ValueAnimator.areAnimatorsEnabled())
            // Not an error: the system itself asks for a still image.
            return "the system's animations are off";
        final Resources res = activity.getResources();
        final String pkg = activity.getPackageName();
        final int markId = res.getIdentifier("platurum_launch_mark", "id", pkg);
        final int splashId = res.getIdentifier("splash", "drawable", pkg);
        final int motionId = res.getIdentifier("platurum_launch_mark_anim", "drawable", pkg);
        // getIdentifier returns 0 for a name it does not find. Any 0 leaves the still splash.
        if (markId == 0 || splashId == 0 || motionId == 0)
            return "a resource is missing";
        // The splash image is found in the decor view by its mark layer.
        final View root = activity.getWindow().peekDecorView();
        final ImageView pane = root == null ? null : findSplash(root, markId);
        if (pane == null)
            return "the splash view is not found";
        // The current drawable is kept, to put back if the setup below fails.
        final Drawable still = pane.getDrawable();
        final Drawable layered = activity.getDrawable(splashId);
        final Drawable vector = activity.getDrawable(motionId);
        if (!(layered instanceof LayerDrawable) || !(vector instanceof AnimatedVectorDrawable))
            return "the splash or the mark is not of the expected kind";
        // mutate() keeps the layer change from reaching other users of the same drawable state.
        final LayerDrawable splash = (LayerDrawable) layered.mutate();
        final AnimatedVectorDrawable motion = (AnimatedVectorDrawable) vector;
        // The animated mark replaces the still one in its layer of the splash.
        if (!splash.setDrawableByLayerId(markId, motion))
            return "the splash has no layer for the mark";
        // A hand exists on Android 12 and later only; without one the mark starts at once.
        final Hand hand = HANDS.get(activity);
        // When the pane leaves the window, the mark and the hand stop, and the listener removes
        // itself.
        final View.OnAttachStateChangeListener cleanup = new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(final View view) {
            }

            @Override
            public void onViewDetachedFromWindow(final View view) {
                // Each step runs even when one before it fails; the first error is logged.
                Throwable broken = null;
                try {
                    motion.stop();
                } catch (Throwable e) {
                    broken = e;
                }
                try {
                    view.removeOnAttachStateChangeListener(this);
                } catch (Throwable e) {
                    if (broken == null)
                        broken = e;
                }
                try {
                    if (hand != null)
                        hand.stop();
                } catch (Throwable e) {
                    if (broken == null)
                        broken = e;
                }
                try {
                    if (broken == null)
                        Log.i(TAG, "launch motion stopped");
                    else
                        Log.w(TAG, "launch motion stopped, with an error: " + broken);
                } catch (Throwable e) {
                    // Logging must not fail the detach.
                }
            }
        };
        try {
            // The pane is set, the listener added and the mark started or handed over, in this
            // order. The catch below undoes all three.
            pane.setImageDrawable(splash);
            // Stops the mark when the splash image leaves the window.
            pane.addOnAttachStateChangeListener(cleanup);
            // With a hand, StartHandOver starts the mark after the system's splash leaves, or
            // after its fallback delay.
            if (hand == null)
                motion.start();
            else
                hand.ready(motion, root);
        } catch (Throwable anything) {
            // Undo what was set up and put the still mark back.
            try {
                motion.stop();
            } catch (Throwable e) {
                // ignored
            }
            try {
                pane.removeOnAttachStateChangeListener(cleanup);
            } catch (Throwable e) {
                // ignored
            }
            if (hand != null)
                try {
                    hand.stop();
                } catch (Throwable e) {
                    // ignored
                }
            // The pane gets back the drawable it had before.
            pane.setImageDrawable(still);
            return "the animation failed, the still mark is back: " + anything;
        }
        return hand == null ? null : WAITING;
    }

    /**
     * Finds the image view whose layered drawable has the mark layer.
     *
     * @param view the view to search from
     * @param mark the id of the mark layer
     * @return the splash image view, or null when it is not there
     */
    static ImageView findSplash(final View view, final int mark) {
        // The search is depth-first, with the children in order. The first match wins.
        if (view instanceof ImageView) {
            final Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable instanceof LayerDrawable && ((LayerDrawable) drawable).findDrawableByLayerId(mark) != null)
                return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final ImageView inner = findSplash(group.getChildAt(i), mark);
                if (inner != null)
                    return inner;
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle bundle) {
        // The system's splash screen with an exit listener exists since Android 12.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !(activity instanceof PythonActivity))
            return;
        try {
            // listen() runs before the hand is stored. A hand whose listen() throws is not stored,
            // so start() starts the mark at once.
            final Hand hand = new StartHandOver(activity);
            hand.listen();
            HANDS.put(activity, hand);
        } catch (Throwable anything) {
            // Without a hand the mark starts at once.
            Log.w(TAG, "launch motion will not wait for the system's splash: " + anything);
        }
    }

    @Override
    public void onActivityDestroyed(final Activity activity) {
        // The hand holds its activity: the weak map would never drop it by itself.
        HANDS.remove(activity);
    }

    @Override public void onActivityResumed(final Activity activity) {
    }

    @Override public void onActivityPaused(final Activity activity) {
    }

    @Override public void onActivityStopped(final Activity activity) {
    }

    @Override public void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        // Every query, insert, delete and update does nothing.
        return null;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }
}
