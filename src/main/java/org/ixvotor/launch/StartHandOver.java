package org.ixvotor.launch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.window.SplashScreen;
import android.window.SplashScreenView;

/**
 * On Android 12 and later, holds the start of the launch mark until the system's
 * splash screen leaves.
 *
 * <p>When the splash screen exits, its view fades out and is removed, and then the mark
 * starts. When the splash screen has not left {@link #START_BOUND_MS} after the first
 * draw of the activity, the mark starts anyway. Once {@link #stop()} is called, the
 * mark is not started any more.
 */
final class StartHandOver implements SplashScreen.OnExitAnimationListener, LaunchMotion.Hand {

    private static final String TAG = "LaunchMotion";

    /** How long the view of the system's splash fades out. */
    static final long FADE_MS = 200L;

    /** The latest the splash view is removed after its exit began, should the fade not end. */
    static final long REMOVE_BOUND_MS = 700L;

    /** How long after the first draw the mark waits for the system's splash to leave. */
    static final long START_BOUND_MS = 600L;

    private final Activity activity;
    /**
     * It posts to the main thread, where the view callbacks and the splash exit callback also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AnimatedVectorDrawable motion;
    private long drawnAt;
    private boolean drawn;
    /**
     * started and stoppedByQt together keep the mark to at most one start.
     */
    private boolean started;
    private boolean stoppedByQt;

    /** Starts the mark when the system's splash does not leave in time. */
    private final Runnable fallback = new Runnable() {
        @Override
        public void run() {
            startOnce("launch motion started without the system's splash");
        }
    };

    StartHandOver(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void listen() {
        // This is called from LaunchMotion.onActivityCreated, before the first draw.
        activity.getSplashScreen().setOnExitAnimationListener(this);
    }

    @Override
    public void ready(final AnimatedVectorDrawable drawing, final View root) {
        motion = drawing;
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                try {
                    // Only the first draw counts; the listener removes itself after it.
                    if (!drawn) {
                        drawn = true;
                        drawnAt = SystemClock.uptimeMillis();
                        // The fallback is timed from the first draw, not from creation. 600 ms
                        // after that draw, the mark starts even if the system's splash is still
                        // there.
                        handler.postDelayed(fallback, START_BOUND_MS);
                        final ViewTreeObserver.OnPreDrawListener self = this;
                        // The removal is posted to run after this draw pass.
                        root.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    root.getViewTreeObserver().removeOnPreDrawListener(self);
                                } catch (Throwable anything) {
                                    Log.w(TAG, "launch first draw not unwatched: " + anything);
                                }
                            }
                        });
                    }
                } catch (Throwable anything) {
                    Log.w(TAG, "launch first draw not watched: " + anything);
                }
                // True, so the draw is never held back.
                return true;
            }
        });
    }

    @Override
    public void stop() {
        // The mark must not start after this, not even when the splash leaves later.
        stoppedByQt = true;
        handler.removeCallbacks(fallback);
    }

    @Override
    public void onSplashScreenExit(final SplashScreenView view) {
        // The splash view is removed once, when its fade ends or at REMOVE_BOUND_MS at
        // the latest, and then the mark starts.
        final boolean[] done = {false};
        final Runnable remove = new Runnable() {
            @Override
            public void run() {
                if (done[0])
                    return;
                done[0] = true;
                try {
                    view.remove();
                } catch (Throwable anything) {
                    Log.w(TAG, "launch hand-over failed: " + anything);
                }
                startOnce("launch motion started");
            }
        };
        try {
            // The fallback is cancelled here, because the mark now starts with the removal.
            handler.removeCallbacks(fallback);
            Log.i(TAG, "launch hand-over, " + (drawn
                    ? SystemClock.uptimeMillis() - drawnAt + " ms after the first draw"
                    : "before the first draw (or no first draw watched)"));
            // Clearing the listener keeps a later exit from running this again.
            activity.getSplashScreen().clearOnExitAnimationListener();
        } catch (Throwable anything) {
            // The fade and the removal still follow.
            Log.w(TAG, "launch hand-over not cleared: " + anything);
        }
        try {
            // Removal at the latest, should the fade never end.
            handler.postDelayed(remove, REMOVE_BOUND_MS);
            view.animate().alpha(0f).setDuration(FADE_MS).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animator) {
                    remove.run();
                }

                @Override
                public void onAnimationCancel(final Animator animator) {
                    // A cancelled fade removes the splash as well.
                    remove.run();
                }
            });
        } catch (Throwable anything) {
            // Without the fade the splash is removed at once.
            Log.w(TAG, "launch hand-over without the fade: " + anything);
            // remove runs at once here, and the posted one then finds done set.
            remove.run();
        }
    }

    /** Starts the mark once, unless stopped. */
    private void startOnce(final String message) {
        try {
            // The fallback is cancelled on every path, even when it is the one running.
            handler.removeCallbacks(fallback);
            // motion is null when ready() was never called. A stop before the exit keeps the mark
            // still.
            if (motion != null && !started && !stoppedByQt) {
                started = true;
                motion.start();
                Log.i(TAG, message);
            }
        } catch (Throwable anything) {
            // A failure leaves the still mark.
            Log.w(TAG, "launch motion not started: " + anything);
        }
    }
}
