package org.ixvotor.launch;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

import org.kivy.android.PythonActivity;

/**
 * Shows the launch mark on the window when the app's Qt surface leaves it.
 *
 * <p>Once the Qt surface has been shown with the launch splash gone, its leaving puts the
 * splash with a moving mark (or a still one) in as the window's background. The window's
 * own background comes back when the Qt surface is shown again.
 */
final class ExitMotion implements Application.ActivityLifecycleCallbacks {

    /**
     * Tag for this class's log lines.
     */
    private static final String TAG = "ExitMotion";

    /** The watch of each activity, dropped with it. */
    private static final Map<Activity, Watch> watches =
            new WeakHashMap<Activity, Watch>();

    /**
     * Stops the moving marks of all watches and shows them still.
     *
     * @param reason    for the log
     * @return the decor view of the last mark stilled, or <code>null</code>
     */
    static View quietAll(String reason) {
        View surface = null;
        try {
            // Each watch has its own try, so one failure does not skip the rest.
            for (Watch watched : watches.values())
                try {
                    View kept = watched.quiet(reason);
                    if (kept != null)
                        surface = kept;
                } catch (Throwable e) {
                    Log.w(TAG, "exit mark not quiet: " + e);
                }
        } catch (Throwable e) {
            Log.w(TAG, "exit mark not quiet: " + e);
        }
        return surface;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            if (!(activity instanceof PythonActivity))
                return;
            Watch watch = watches.get(activity);
            if (watch == null) {
                // peekDecorView does not create the decor. With none yet, no watch is made and the
                // next start tries again.
                View decor = activity.getWindow().peekDecorView();
                if (decor == null)
                    return;
                watch = new Watch(activity, decor);
                // Added once, when the watch is made, so a restart of the same activity does not
                // add a second listener.
                decor.getViewTreeObserver().addOnPreDrawListener(watch);
                watches.put(activity, watch);
            }
            watch.started = true;
        } catch (Throwable e) {
            Log.w(TAG, "exit mark not watched: " + e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            // Only Python activities have watches, so no type check is needed here.
            Watch watch = watches.get(activity);
            if (watch != null) {
                // The band is stopped before disarming. The next start must see the Qt surface
                // shown again before it arms.
                watch.quiet("the activity stopped");
                watch.started = false;
                watch.armed = false;
            }
        } catch (Throwable e) {
            Log.w(TAG, "exit mark not disarmed: " + e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The watch holds its activity: the weak map would never drop it by itself.
        watches.remove(activity);
    }

    /**
     * Finds the surface Qt draws in, by its class name.
     *
     * @param view      the view to look in
     * @return the surface, or nothing
     */
    static View findQtSurface(View view) {
        // Matched by class name, so Qt classes need not be on the classpath. The first match
        // depth-first wins.
        String name = view.getClass().getName();
        if (name.equals("org.qtproject.qt.android.QtSurface")
                || name.equals("org.qtproject.qt.android.QtTextureView"))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findQtSurface(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * One activity's watch of its own mark's exit.
     */
    private static final class Watch implements ViewTreeObserver.OnPreDrawListener {

        private final Activity activity;
        private final View decor;
        /** Whether the activity has started and not stopped. */
        boolean started = false;
        /** Whether the Qt surface has been seen shown and is watched for leaving. */
        boolean armed = false;
        /** Whether the window shows the mark in place of the app. */
        private boolean hidden = false;
        /** Once the watch fails it does nothing more. */
        private boolean failed = false;
        /** The window's background before the mark, put back when the app draws again. */
        private Drawable original = null;
        /** The moving mark, while it runs. */
        private AnimatedVectorDrawable band = null;
        /** The mark's layer id, looked up once; -1 before. */
        private int layerId = -1;
        /** The splash with the still mark, built once. */
        private Drawable still = null;
        /** The Qt surface seen shown when armed. */
        private View surface = null;

        Watch(Activity activity, View decor) {
            this.activity = activity;
            this.decor = decor;
        }

        /**
         * Checks the window before each draw.
         *
         * @return true, the draw goes on
         */
        @Override
        public boolean onPreDraw() {
            try {
                check();
            } catch (Throwable e) {
                fail("exit mark not shown: " + e);
            }
            // Always true: a failed check never cancels the draw.
            return true;
        }

        /**
         * Arms once the Qt surface is shown with the launch splash gone, shows the mark when
         * the armed surface goes, and restores the window when the surface is shown again.
         */
        private void check() {
            if (failed)
                return;
            // Checked before started, so the window is put back even after a stop.
            if (hidden) {
                // The app drew again: the window's own background comes back.
                View surface = findQtSurface(decor);
                if (surface != null && surface.isShown()) {
                    stopBand();
                    activity.getWindow().setBackgroundDrawable(original);
                    hidden = false;
                    Log.i(TAG, "exit mark restored: the app drew again");
                }
                return;
            }
            if (!started)
                return;
            if (!armed) {
                View surface = findQtSurface(decor);
                if (surface == null || !surface.isShown())
                    return;
                // Arming waits until the launch splash is gone, so the launch is not taken for an
                // exit.
                if (launchSplashShown())
                    return;
                if (still == null)
                    still = stillMark();
                if (still == null) {
                    fail("exit mark not shown: no still mark in the splash");
                    return;
                }
                this.surface = surface;
                armed = true;
                return;
            }
            // The surface kept from arming is checked, so a replaced surface that was detached
            // counts as gone.
            if (surface.isAttachedToWindow() && surface.isShown())
                return;
            // The Qt surface has gone: the mark takes the window.
            original = decor.getBackground();
            Drawable moving = null;
            String why = null;
            if (CloseExit.ended)
                why = "the app ends";
            else if (!ValueAnimator.areAnimatorsEnabled())
                why = "the system's animations are off";
            else {
                try {
                    moving = movingMark();
                    if (moving == null)
                        why = "no band for the mark";
                } catch (Throwable e) {
                    // Cleared so that quiet does not take a failed band for a moving one.
                    band = null;
                    why = "the band failed: " + e;
                }
            }
            if (moving != null) {
                activity.getWindow().setBackgroundDrawable(moving);
                band.start();
                Log.i(TAG, "exit mark moving");
            } else {
                activity.getWindow().setBackgroundDrawable(still);
                Log.i(TAG, "exit mark still: " + why);
            }
            hidden = true;
            // After a restore, the surface has to be seen shown again before the next exit is
            // watched.
            armed = false;
        }

        /**
         * Stops the moving mark and shows it still.
         *
         * @param reason    for the log
         * @return the decor view, or <code>null</code> when no mark was moving
         */
        View quiet(String reason) {
            // With no band running nothing moves, so the window is left alone.
            if (band == null)
                return null;
            stopBand();
            activity.getWindow().setBackgroundDrawable(still);
            Log.i(TAG, "exit mark quiet: " + reason);
            return decor;
        }

        /**
         * Stops the band, where it stands.
         */
        private void stopBand() {
            // The field is cleared before the stop, so a second call finds nothing to stop.
            AnimatedVectorDrawable band = this.band;
            this.band = null;
            if (band != null)
                band.stop();
        }

        /**
         * Builds the splash with the moving mark in the mark's layer.
         *
         * @return the splash with the moving mark, or <code>null</code>
         */
        private Drawable movingMark() {
            Resources resources = activity.getResources();
            String pkg = activity.getPackageName();
            int splash = resources.getIdentifier("splash", "drawable", pkg);
            int mark = resources.getIdentifier("platurum_launch_mark", "id", pkg);
            int band = resources.getIdentifier("platurum_launch_mark_anim", "drawable", pkg);
            // getIdentifier gives 0 for a name not found.
            if (splash == 0 || mark == 0 || band == 0)
                return null;
            Drawable layered = activity.getDrawable(splash);
            Drawable vector = activity.getDrawable(band);
            if (!(layered instanceof LayerDrawable)
                    || !(vector instanceof AnimatedVectorDrawable))
                return null;
            // mutate keeps the layer swap out of other drawables loaded from the same resource.
            LayerDrawable layers = (LayerDrawable) layered.mutate();
            if (!layers.setDrawableByLayerId(mark, vector))
                return null;
            this.band = (AnimatedVectorDrawable) vector;
            return layers;
        }

        /**
         * Whether the launch splash is still shown.
         *
         * @return whether it is still shown
         */
        private boolean launchSplashShown() {
            // -1 means not looked up yet. A cached 0 means no such id, and then the splash never
            // counts as shown.
            if (layerId == -1)
                layerId = activity.getResources().getIdentifier(
                        "platurum_launch_mark", "id", activity.getPackageName());
            return layerId != 0
                    && LaunchMotion.findSplash(decor, layerId) != null;
        }

        /**
         * Takes the splash with its still mark, for the window's background.
         *
         * @return the splash, or <code>null</code>
         */
        private Drawable stillMark() {
            Resources resources = activity.getResources();
            int splash = resources.getIdentifier("splash", "drawable", activity.getPackageName());
            int mark = resources.getIdentifier("platurum_launch_mark", "id", activity.getPackageName());
            if (splash == 0 || mark == 0)
                return null;
            Drawable layered = activity.getDrawable(splash);
            if (!(layered instanceof LayerDrawable)
                    || ((LayerDrawable) layered).findDrawableByLayerId(mark) == null)
                return null;
            return layered;
        }

        /**
         * Stops the watch for good and logs why.
         *
         * @param reason    why the watch stops
         */
        private void fail(String reason) {
            failed = true;
            // Logging is guarded so fail never throws out of the catch in onPreDraw.
            try {
                Log.w(TAG, reason);
            } catch (Throwable e) {
            }
        }
    }
}
