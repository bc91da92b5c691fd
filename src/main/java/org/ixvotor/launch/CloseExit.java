package org.ixvotor.launch;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.kivy.android.PythonActivity;

/**
 * Lets the app leave the screen when it closes, waits until it has gone, stills its exit
 * mark, and restarts the app fresh when it is launched into while closing.
 */
public final class CloseExit implements Application.ActivityLifecycleCallbacks {

    /**
     * Tag for this class's log lines.
     */
    private static final String TAG = "CloseExit";
    /** The icon splash style for {@code ActivityOptions.setSplashScreenStyle}, API 33 and later. */
    private static final int SPLASH_STYLE_ICON = 1;

    /**
     * Guards every static field below except ended. awaitGone waits on it and each counted stop
     * wakes it.
     */
    private static final Object LOCK = new Object();
    /** Python activities between start and stop. */
    private static int started = 0;
    /** Stops of the Python activities, counted for {@link #awaitGone}. */
    private static long stops = 0;
    /** The last started Python activity, while any is started. */
    private static Activity shown = null;
    /** Whether the app has been told to leave. */
    private static boolean ending = false;
    /** The stop count at the last {@link #leave}, or -1 before any. */
    private static long stopsAtLeave = -1;
    /** Whether a restart of the app has been begun. */
    private static boolean restarted = false;
    /** Whether a start came in while closing, to end the process before its resume. */
    private static boolean stoppedStart = false;
    /** Whether the app ends; the exit mark is then shown still. */
    static volatile boolean ended;

    /**
     * Lets the window leave the screen.
     *
     * @return how the leave went
     */
    public static String leave() {
        try {
            final Activity activity;
            synchronized (LOCK) {
                ending = true;
                // ending is set even when nothing is shown, so a later start or resume still
                // restarts the app.
                if (started <= 0 || shown == null)
                    return "not shown";
                activity = shown;
                // A snapshot of the stop count. If stops is 3 here, awaitGone returns once a stop
                // takes it to 4, so stops from before this leave do not count.
                stopsAtLeave = stops;
            }
            // The move runs later on the main thread, so "left" means the move was queued, not
            // done.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.moveTaskToBack(true);
                    } catch (Throwable e) {
                        Log.w(TAG, "the window could not leave the screen: " + e);
                    }
                }
            });
            return "left";
        } catch (Throwable e) {
            return "failed: " + e;
        }
    }

    /**
     * Waits until the app has left the screen.
     *
     * @param millis    how long to wait, in milliseconds
     * @return how the wait went
     */
    public static String awaitGone(long millis) {
        try {
            long waitedSince = SystemClock.uptimeMillis();
            // The bound uses uptime, so time in deep sleep is not counted.
            long bound = waitedSince + millis;
            synchronized (LOCK) {
                if (stopsAtLeave < 0)
                    return "no leave";
                // The loop goes round again after a wake that was not a new stop, working out the
                // time left each time.
                while (stops <= stopsAtLeave) {
                    long left = bound - SystemClock.uptimeMillis();
                    // This is checked before waiting because wait(0) would block with no bound.
                    if (left <= 0)
                        return "bound " + millis + " ms";
                    LOCK.wait(left);
                }
            }
            return "stopped after " + (SystemClock.uptimeMillis() - waitedSince) + " ms";
        } catch (Throwable e) {
            return "failed: " + e;
        }
    }

    /**
     * Stills the app's exit mark.
     *
     * @param millis    the most to wait for the frame that stills the mark
     * @return how the wait went
     */
    public static String quiet(long millis) {
        try {
            // Set before the post, so a watch that sees its surface go after this shows the still
            // mark, not the moving one.
            ended = true;
            // The marks are stilled on the main thread.
            final CountDownLatch done = new CountDownLatch(1);
            // Call this off the main thread. On it, the posted task could only run after the wait
            // had reached its bound.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        View marked = ExitMotion.quietAll("the app ends");
                        // registerFrameCommitCallback needs API 29. A view that is not shown draws
                        // no frame, so the latch is counted down at once.
                        if (marked != null && marked.isShown() && Build.VERSION.SDK_INT >= 29)
                            // Done once the frame with the still mark is committed.
                            marked.getViewTreeObserver().registerFrameCommitCallback(new Runnable() {
                                @Override
                                public void run() {
                                    done.countDown();
                                }
                            });
                        else
                            done.countDown();
                        // Each path counts down once, including a failed registration, so the
                        // waiter does not have to run to its bound.
                        return;
                    } catch (Throwable e) {
                        Log.w(TAG, "the mark not quiet: " + e);
                    }
                    done.countDown();
                }
            });
            // False only at the bound. The mark may still be stilled after this returns.
            if (done.await(millis, TimeUnit.MILLISECONDS))
                return "quiet";
            return "bound " + millis + " ms";
        } catch (Throwable e) {
            return "failed: " + e;
        }
    }

    /**
     * Reports how many activities of the app are started.
     *
     * @return the number, zero once all are stopped
     */
    public static int startedActivities() {
        synchronized (LOCK) {
            return started;
        }
    }

    /**
     * Restarts the app when it is launched into while closing.
     *
     * <p>Before API 33 a start ends the process and the system restarts the app. On API 33
     * and later a start is ended before its resume, and a resume gets a fresh start.
     *
     * @param activity  the activity the system called back on
     * @param started   whether the call was onActivityStarted
     */
    private static void restartIfEnding(Activity activity, boolean started) {
        // On API 33 and later, a start only sets stoppedStart and onActivityPreResumed ends the
        // process. A resume reaches the fresh start here only when stoppedStart was not set, for
        // example a resume with no new start.
        synchronized(LOCK) {
            if (!ending || restarted)
                return;
            // Before API 33 a resume is left alone.
            if (!started && Build.VERSION.SDK_INT < 33)
                return;
            if (started && Build.VERSION.SDK_INT >= 33) {
                // Ended in onActivityPreResumed.
                stoppedStart = true;
                return;
            }
            // Set under the lock, so only one restart is ever begun.
            restarted = true;
        }
        if (started) {
            Log.i(TAG, "a launch into the closing app (started): the process ends, the system restarts the app");
            Process.killProcess(Process.myPid());
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            Intent intent = new Intent(activity, activity.getClass());
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // If the fresh start fails, restarted stays set and no second try is made.
            if (startFresh(activity, intent, "a launch into the closing app (resumed): a fresh start"))
                Process.killProcess(Process.myPid());
        }
    }

    /**
     * Opens a link into the app with the window already closing, in a fresh start.
     *
     * @param activity  the activity the link came to
     * @param link      the link
     * @return whether the app was restarted with it; never before API 33
     */
    static boolean restartWithLink(Activity activity, String link) {
        try {
            synchronized (LOCK) {
                // Unlike restartIfEnding, restarted is set only after the start is made, so a
                // failed start leaves a later launch free to try again.
                if (!ending || restarted)
                    return false;
                if (Build.VERSION.SDK_INT < 33)
                    return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setClass(activity, activity.getClass());
            if (!startFresh(activity, intent, "a link into the closing app: a fresh start with it"))
                return false;
            synchronized (LOCK) {
                restarted = true;
            }
            Process.killProcess(Process.myPid());
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "a link into the closing app, not restarted: " + e);
            return false;
        }
    }

    /**
     * Starts the activity in a fresh task with the icon splash, carrying the links the
     * {@link IntentInbox} holds.
     *
     * @param activity  the activity the launch called on
     * @param intent    the fresh intent
     * @param message   what stays in the log of the launch
     * @return whether the fresh start was made
     */
    private static boolean startFresh(Activity activity, Intent intent, String message) {
        try {
            // CLEAR_TASK together with NEW_TASK drops the closing task's activities from the new
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            String[] carried = IntentInbox.carried();
            // The extra goes in only when links are held.
            if (carried.length > 0)
                intent.putExtra(IntentInbox.CARRIED, carried);
            ActivityOptions options = ActivityOptions.makeBasic();
            // setSplashScreenStyle exists only from API 33.
            if (Build.VERSION.SDK_INT >= 33)
                options.setSplashScreenStyle(SPLASH_STYLE_ICON);
            Log.i(TAG, message + (carried.length > 0 ? ", carrying " + carried.length + " link(s)" : ""));
            activity.startActivity(intent, options.toBundle());
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "a launch into the closing app, not restarted: " + e);
            return false;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            // Only Python activities are counted or restarted.
            if (!(activity instanceof PythonActivity))
                return;
            synchronized (LOCK) {
                started++;
                shown = activity;
            }
            // May end the process, so it runs after the count is updated.
            restartIfEnding(activity, true);
        } catch (Throwable e) {
            Log.w(TAG, "activity start not counted: " + e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            if (!(activity instanceof PythonActivity))
                return;
            // The exit mark is stilled before the waiters are woken.
            ExitMotion.quietAll("the activity stopped");
            synchronized (LOCK) {
                // Kept from going below zero when a stop comes without a counted start.
                if (started > 0)
                    started--;
                if (started == 0)
                    shown = null;
                // Counted on every stop, even while another Python activity is still started.
                stops++;
                LOCK.notifyAll();
            }
        } catch (Throwable e) {
            Log.w(TAG, "activity stop not counted: " + e);
        }
    }

    @Override
    public void onActivityPreResumed(Activity activity) {
        try {
            if (!(activity instanceof PythonActivity))
                return;
            synchronized (LOCK) {
                // stoppedStart is only set on API 33 and later, so before that this never ends the
                // process.
                if (!stoppedStart || !ending || restarted)
                    return;
                restarted = true;
            }
            Log.i(TAG, "a launch into the closing app (started): the process ends before the resume, the system restarts the app");
            Process.killProcess(Process.myPid());
        } catch (Throwable e) {
            Log.w(TAG, "activity pre-resume not looked at: " + e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            if (!(activity instanceof PythonActivity))
                return;
            restartIfEnding(activity, false);
        } catch (Throwable e) {
            Log.w(TAG, "activity resume not looked at: " + e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
