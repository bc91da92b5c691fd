package org.ixvotor.launch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * Knows how long the app has been away from the screen.
 *
 * <p>The away time counts only while the app has no activity started. When the last
 * activity stopped with the screen off, the away time begins once the screen is seen on.
 */
public final class AwayClock implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "platurum:awayclock";

    private static final Object LOCK = new Object();
    /** Activities between start and stop. */
    private static int started = 0;
    /** Whether any activity has started at all in this process's life. */
    private static boolean everStarted = false;
    private static long awaySince = 0;
    /** Whether the last activity stopped with the screen off. */
    private static boolean asleepOnTop = false;
    /** Null when the power manager is not known; the screen is then taken as on. */
    private static volatile PowerManager power = null;

    /**
     * Takes the power manager from the application context.
     *
     * @param context   any context; only its application part is used
     */
    public AwayClock(Context context) {
        try {
            power = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        } catch (Throwable e) {
            Log.w(TAG, "the screen's state will not be known: " + e);
        }
    }

    /**
     * Whether the screen is on; taken as on when not known.
     *
     * @return whether the screen is on or its state is not known
     */
    private static boolean screenOn() {
        PowerManager powerManager = power;
        return powerManager == null || powerManager.isInteractive();
    }

    /**
     * Reports how long the app has been away from the screen.
     *
     * @return the away time in milliseconds, 0 while an activity is started or the screen
     *      stays off, or -1 before any activity started or when not known
     */
    public static long awayMillis() {
        try {
            synchronized(LOCK) {
                if(!everStarted)
                    return -1;
                if(started > 0)
                    return 0;
                if(asleepOnTop) {
                    // Stopped with the screen off: away only from when the screen is seen on.
                    if(!screenOn())
                        return 0;
                    asleepOnTop = false;
                    awaySince = SystemClock.elapsedRealtime();
                    Log.i(TAG, "the screen is on with no activity of the app started: away from now");
                }
                // At least one, so that away is told apart from started.
                return Math.max(1, SystemClock.elapsedRealtime() - awaySince);
            }
        } catch (Throwable e) {
            Log.w(TAG, "away time not known: " + e);
            return -1;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            synchronized(LOCK) {
                started++;
                everStarted = true;
                asleepOnTop = false;
            }
        } catch (Throwable e) {
            Log.w(TAG, "activity start not counted: " + e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            boolean away, asleep;
            synchronized(LOCK) {
                if (started > 0)
                    started--;
                away = started == 0;
                if (away) {
                    awaySince = SystemClock.elapsedRealtime();
                    asleep = !screenOn();
                    asleepOnTop = asleep;
                } else
                    asleep = false;
            }
            // Logged out of the lock.
            if (away)
                Log.i(TAG, asleep ?
                        "no activity started, the screen is off: asleep on top" :
                        "no activity started: away");
        } catch (Throwable e) {
            Log.w(TAG, "activity stop not counted: " + e);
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
    }
}
