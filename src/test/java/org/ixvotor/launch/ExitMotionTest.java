package org.ixvotor.launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.animation.ValueAnimator;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The exit mark takes the window when the Qt surface leaves it, and gives it back. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitMotionTest {

    /**
     * Set by the first test and used by the helpers.
     */
    private View decor;
    private View surface;
    private int layer;

    /** Shows or hides the Qt surface, and the window draws. */
    private void surface(int visibility) {
        surface.setVisibility(visibility);
        // The change is only acted on when the window draws, so each visibility change is followed
        // by a pre-draw.
        decor.getViewTreeObserver().dispatchOnPreDraw();
    }

    /** Whether the window shows the splash with the moving mark; false with the still one. */
    private boolean moving() {
        // The cast assumes the mark has taken the window. With the window's own background, call
        // this only after checking with assertSame.
        return ((LayerDrawable) decor.getBackground()).findDrawableByLayerId(layer) instanceof AnimatedVectorDrawable;
    }

    @Test
    public void markTakesTheWindowWhileTheQtSurfaceIsGone() {
        Robolectric.setupContentProvider(LaunchMotion.class);
        PythonActivity activity = Robolectric.buildActivity(PythonActivity.class).setup().get();
        decor = activity.getWindow().getDecorView();
        layer = activity.getResources().getIdentifier("platurum_launch_mark", "id", activity.getPackageName());
        surface = ExitMotion.findQtSurface(decor);
        // Kept to check that the window's own background object is the one given back.
        Drawable own = decor.getBackground();
        View splash = LaunchMotion.findSplash(decor, layer);

        // Not armed while the launch splash is shown.
        surface(View.VISIBLE);
        surface(View.GONE);
        // Same object: the background was never replaced.
        assertSame(own, decor.getBackground());
        // The Python app removes the splash when it is ready.
        surface(View.VISIBLE);
        ((ViewGroup) splash.getParent()).removeView(splash);
        // With the splash gone, the surface has to be shown once more before its leaving arms the
        // mark.
        surface(View.VISIBLE);
        surface(View.GONE);
        assertTrue(moving());
        surface(View.VISIBLE);
        assertSame(own, decor.getBackground());

        // With the animator duration scale at 0, as when animations are off, the still mark is
        // shown.
        ValueAnimator.setDurationScale(0f);
        surface(View.VISIBLE);
        surface(View.GONE);
        assertFalse(moving());
        // The scale is static, so it is reset for the steps after.
        ValueAnimator.setDurationScale(1f);
        surface(View.VISIBLE);

        // The app ends: the moving mark is stilled, and is still when the surface leaves again.
        surface(View.VISIBLE);
        surface(View.GONE);
        // The stilling is posted to the main looper.
        CloseExit.quiet(0);
        idleMainLooper();
        assertFalse(moving());
        surface(View.VISIBLE);
        assertSame(own, decor.getBackground());
        surface(View.VISIBLE);
        surface(View.GONE);
        // Once stilled, the mark stays still for every later exit.
        assertFalse(moving());
    }

    @Test
    public void aRecreatedActivityIsFreed() throws InterruptedException {
        Robolectric.setupContentProvider(LaunchMotion.class);
        ActivityController<PythonActivity> controller = Robolectric.buildActivity(PythonActivity.class).setup();
        WeakReference<PythonActivity> old = new WeakReference<>(controller.get());
        // A rotation: the activity is destroyed and made anew.
        controller.recreate();
        // A single System.gc may not clear the reference, so it tries up to 20 times, 50 ms apart.
        // Null shows nothing static still holds the destroyed activity.
        for (int i = 0; i < 20 && old.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(old.get());
    }
}
