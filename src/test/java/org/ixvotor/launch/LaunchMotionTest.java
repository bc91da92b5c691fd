package org.ixvotor.launch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.window.SplashScreenView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The launch mark: put into the splash, started by the system splash's exit or a bound. */
@RunWith(RobolectricTestRunner.class)
public class LaunchMotionTest {

    private PythonActivity activity;
    private ImageView splash;
    private int starts;

    @Before
    public void launch() {
        Robolectric.setupContentProvider(LaunchMotion.class);
        activity = Robolectric.buildActivity(PythonActivity.class).setup().get();
        // The mark is the layer with this id in the splash image.
        int layer = activity.getResources().getIdentifier("platurum_launch_mark", "id", activity.getPackageName());
        splash = LaunchMotion.findSplash(activity.getWindow().getDecorView(), layer);
        Drawable mark = ((LayerDrawable) splash.getDrawable()).findDrawableByLayerId(layer);
        // No render thread here to run the mark: it runs on the UI thread instead.
        ((AnimatedVectorDrawable) mark).forceAnimationOnUI();
        ((AnimatedVectorDrawable) mark).registerAnimationCallback(new Animatable2.AnimationCallback() {
            @Override
            public void onAnimationStart(Drawable drawable) {
                starts++;
            }
        });
    }

    /** The system hands its splash, shown over the window, to the activity's hand. */
    private void exitSystemSplash() {
        // Built and added over the window as the system would hand its splash over.
        SplashScreenView view = new SplashScreenView.Builder(activity).build();
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view);
        // HANDS is LaunchMotion's private static map from activity to its StartHandOver. It is
        // read by name, so renaming it breaks this test.
        Map<?, ?> hands = ReflectionHelpers.getStaticField(LaunchMotion.class, "HANDS");
        ((StartHandOver) hands.get(activity)).onSplashScreenExit(view);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void markStartsWhenTheSystemSplashExits() {
        assertEquals(0, starts);
        exitSystemSplash();
        // The splash fades out and is removed well before the bound.
        idle(StartHandOver.FADE_MS + 20);
        assertEquals(1, starts);
        // The mark starts only once, even after both bounds pass.
        idle(StartHandOver.REMOVE_BOUND_MS + StartHandOver.START_BOUND_MS);
        assertEquals(1, starts);
    }

    @Test
    public void markStartsAtTheBoundAfterTheFirstDraw() {
        // Without a system splash, the mark starts START_BOUND_MS after the first draw. It has not
        // started 20 ms before the bound and has started at it.
        idle(StartHandOver.START_BOUND_MS - 20);
        assertEquals(0, starts);
        idle(20);
        assertEquals(1, starts);
    }

    @Test
    public void markDoesNotStartOnceStopped() {
        // The Python app removes the splash when it is ready.
        ((ViewGroup) splash.getParent()).removeView(splash);
        exitSystemSplash();
        // With the splash removed first, neither the exit nor the bounds start the mark.
        idle(StartHandOver.REMOVE_BOUND_MS + StartHandOver.START_BOUND_MS);
        assertEquals(0, starts);
    }
}
