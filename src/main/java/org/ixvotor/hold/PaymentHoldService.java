/*
 * Keeps the app's process in the foreground while a payment request is pending, through a
 * foreground service whose notification can count down to an end time and offer a close button.
 * Static methods such as start, update and stop may be called from any thread: they change shared
 * state under LOCK and hand service work to the main looper, where the live service instance
 * carries it out. Each start gets a new generation number, so stop, the timers and late start
 * commands can tell which hold they belong to and leave a newer one alone. Lifecycle callbacks
 * count started PythonActivity instances. While none is started, a hard cap timer and a timed wake
 * lock bound the hold, and a PythonActivity that truly finishes ends the process.
 */
package org.ixvotor.hold;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import org.ixvotor.launch.CloseExit;
import org.kivy.android.PythonActivity;

/**
 * A foreground service that keeps the process alive for a while after the app's
 * activity has left the foreground, with a notification that can show a countdown
 * and a close button.
 */
public class PaymentHoldService extends Service {

    private static final String TAG = "PaymentHold";
    private static final String CHANNEL_ID = "payment_hold";

    /**
     * Used by startForeground and by every later notify, so each update replaces the same
     * notification.
     */
    public static final int NOTIFICATION_ID = 2;

    // the hold ends at the latest this long after the last activity has left
    public static final long HARD_CAP_AFTER_LEAVING_S = 800;

    // the hold ends at the latest this long after the close button was pressed
    public static final long CLOSE_BACKSTOP_S = 160;

    /**
     * Read in onStartCommand: a start command that arrives while this is false is dropped at once.
     */
    private static volatile boolean appRunning = false;
    // set while the app closes itself: the activity teardown must not kill the process then
    private static volatile boolean closing = false;

    /**
     * Guards the generation numbers, the notification content, the close flag and the activity
     * count, which caller threads and the main thread both touch.
     */
    private static final Object LOCK = new Object();
    /**
     * All timers and all work handed over by the static methods run here, on the same thread as
     * the service's lifecycle callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Grows by one on each start and is never reset, so a higher number always means a later
     * start.
     */
    private static long generation = 0;
    private static long activeGen = 0; // 0 while no hold is active
    // the newest generation that was stopped; start commands up to it are dropped
    private static long stoppedGen = 0;

    /**
     * The content for the next buildNotification: start sets all of it, update only the text and
     * the end.
     */
    private static String curTitle = "Platurum";
    private static String curText = "";
    private static String curChannelName = "Payment requests";
    private static String curCloseLabel = "Close";
    private static long curEnd = 0; // end of the countdown in ms since the epoch, 0 if none

    // the close button was pressed and not yet taken
    private static boolean closed = false;

    private static int started = 0;    // the started PythonActivity instances
    private static long awaySince = 0; // elapsedRealtime when the last one stopped
    /**
     * Set by the first register call, so the lifecycle callbacks are added to the application only
     * once per process.
     */
    private static boolean registered = false;
    // false until the activity counting is registered
    private static boolean counting = false;

    /**
     * Set in onCreate and cleared in onDestroy. The static methods reach the service through it
     * and skip their service work while it is null.
     */
    private static PaymentHoldService instance = null;

    public static void setAppRunning(boolean v) {
        appRunning = v;
    }

    /**
     * The app has started to close itself: from now on the finishing activity does
     * not kill the process here.
     */
    public static void setClosing(boolean v) {
        closing = v;
    }

    /**
     * Take out the close press of the user once.
     */
    public static boolean takeClosed() {
        // Reading and clearing under one lock reports a single press as true to one caller only;
        // later calls get false until the next press.
        synchronized (LOCK) {
            boolean v = closed;
            closed = false;
            return v;
        }
    }

    /**
     * Starts a new hold generation with the given notification content and starts
     * the foreground service. The return value is meant for a log.
     */
    public static String start(Context ctx, String title, String text, String channelName,
                               long end, String closeLabel) {
        // Any failure, including one from startForegroundService, becomes a refused string and
        // clears the active generation, so isRunning does not report a hold that never started.
        try {
            long gen;
            synchronized (LOCK) {
                // Example: after two earlier starts generation is 2, so this start takes 3 and its
                // intent carries 3; a stop that runs before the service sees the intent sets
                // stoppedGen to 3, and the command is dropped.
                generation++;
                gen = generation;
                activeGen = gen;
                curTitle = title;
                curText = text;
                curChannelName = channelName;
                curCloseLabel = closeLabel;
                curEnd = end;
            }
            // Registration is posted to the main thread and runs only once per process.
            register(ctx);
            Intent intent = new Intent(ctx, PaymentHoldService.class);
            intent.putExtra(EXTRA_GEN, gen);
            ctx.startForegroundService(intent);
            return "started " + gen;
        } catch (Throwable e) {
            synchronized (LOCK) {
                activeGen = 0;
            }
            return "refused: " + e;
        }
    }

    /**
     * Updates the text and the countdown end of the notification of the running hold.
     */
    public static void update(String text, long end) {
        try {
            synchronized (LOCK) {
                curText = text;
                curEnd = end;
            }
            // The notify happens only while a service instance exists and a hold is active;
            // otherwise the new content waits for the next buildNotification.
            mainHandler.post(() -> {
                PaymentHoldService s = instance;
                boolean live;
                synchronized (LOCK) {
                    live = s != null && activeGen != 0;
                }
                if (!live) return;
                // A fresh update cancels the close backstop, so after a close press an update
                // keeps the hold going past CLOSE_BACKSTOP_S.
                mainHandler.removeCallbacks(s.closeBackstop);
                try {
                    ((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE))
                            .notify(NOTIFICATION_ID, s.buildNotification());
                } catch (Throwable e) {
                    Log.w(TAG, "could not update the notification: " + e);
                }
            });
        } catch (Throwable e) {
            Log.w(TAG, "could not update the notification: " + e);
        }
    }

    private static void register(Context ctx) {
        Application app = (Application) ctx.getApplicationContext();
        synchronized (LOCK) {
            // The flag is set before the posted work runs, so concurrent callers cannot register
            // twice; if that work throws, counting stays false and awayMillis keeps returning -1.
            if (registered) return;
            registered = true;
        }
        mainHandler.post(() -> {
            try {
                app.registerActivityLifecycleCallbacks(COUNTING);
                // The callbacks do not see activities started before they were added, so the count
                // is seeded from CloseExit; awaySince is stamped now so that, with n at 0, the
                // away time runs from registration.
                int n = CloseExit.startedActivities();
                synchronized (LOCK) {
                    started = n;
                    awaySince = SystemClock.elapsedRealtime();
                    counting = true;
                }
                Log.i(TAG, "counting the activities from now; started: " + n);
            } catch (Throwable e) {
                Log.w(TAG, "the activities are not counted: " + e);
            }
            // Lets a running service arm or release its timer and wake lock for the new count.
            onAwayChanged();
        });
    }

    /** Milliseconds since the last activity stopped; 0 while one is started, -1 if not counted. */
    public static long awayMillis() {
        synchronized (LOCK) {
            if (!counting) return -1;
            if (started > 0) return 0;
            // The floor of 1 keeps an away time of zero ms apart from the 0 that means an activity
            // is started, so applyAway still arms the cap.
            return Math.max(1, SystemClock.elapsedRealtime() - awaySince);
        }
    }

    private static void onAwayChanged() {
        // Called on the main thread by the callbacks and by register; without a service there is
        // nothing to arm.
        PaymentHoldService s = instance;
        if (s != null) s.applyAway();
    }

    private static final Application.ActivityLifecycleCallbacks COUNTING = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityStarted(Activity a) {
            // Only PythonActivity instances count; other activities neither start nor end the away
            // time.
            if (!(a instanceof PythonActivity)) return;
            synchronized (LOCK) { started++; }
            onAwayChanged();
        }
        @Override public void onActivityStopped(Activity a) {
            if (!(a instanceof PythonActivity)) return;
            synchronized (LOCK) {
                // Clamped so the count never goes below zero; awaySince is stamped only when the
                // last started instance stops.
                started = Math.max(0, started - 1);
                if (started == 0) awaySince = SystemClock.elapsedRealtime();
            }
            onAwayChanged();
        }
        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityResumed(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {
            if (!(a instanceof PythonActivity)) return;
            // A destroy caused by a configuration change, or one without finishing, keeps the
            // hold.
            if (!a.isFinishing() || a.isChangingConfigurations()) return;
            // While closing is set, the app's own close path ends the process, so this path does
            // not kill it.
            if (closing) {
                Log.i(TAG, "the task's activity is finishing while the app closes: "
                        + "the close ends the process");
                return;
            }
            // the activity really finishes: end the hold and the process with it
            Log.i(TAG, "the task's activity is finishing: the process ends, "
                    + "as without the hold");
            // The hold is marked inactive and its notification removed before the process is
            // killed.
            synchronized (LOCK) { activeGen = 0; }
            PaymentHoldService s = instance;
            if (s != null) {
                try {
                    s.stopForeground(STOP_FOREGROUND_REMOVE);
                } catch (Throwable e) {
                    Log.w(TAG, "could not remove the notification: " + e);
                }
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    /**
     * Ends every hold generation started so far; the reason goes to the log.
     */
    public static String stop(String reason) {
        try {
            long gen;
            synchronized (LOCK) {
                // stoppedGen takes the newest generation handed out so far, so a start command
                // still in flight with that number or lower is dropped in onStartCommand; max
                // keeps it from moving back.
                gen = generation;
                stoppedGen = Math.max(stoppedGen, gen);
                activeGen = 0;
            }
            mainHandler.post(() -> {
                PaymentHoldService s = instance;
                // A service whose current generation is newer than gen belongs to a later start
                // and keeps running; stopSelfResult stops the service only when lastStartId is the
                // newest start id it received.
                if (s != null && s.currentGen <= gen) {
                    Log.i(TAG, "the hold ends: " + reason);
                    s.stopSelfResult(s.lastStartId);
                }
            });
            return "stopping " + gen;
        } catch (Throwable e) {
            return "failed: " + e;
        }
    }

    public static boolean isRunning() {
        synchronized (LOCK) {
            return activeGen != 0;
        }
    }

    /** Whether the OS restricts this app's background work. */
    public static boolean isBackgroundRestricted(Context ctx) {
        try {
            // ActivityManager.isBackgroundRestricted exists from API 28; older versions and any
            // failure report no restriction.
            if (Build.VERSION.SDK_INT < 28) return false;
            ActivityManager am = (ActivityManager)
                    ctx.getSystemService(Context.ACTIVITY_SERVICE);
            return am != null && am.isBackgroundRestricted();
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The start id of the newest command, passed to stopSelfResult so a stop does not end a
     * service that has since received a newer command.
     */
    private int lastStartId = 0;
    private long currentGen = 0; // the generation of this start command
    /**
     * Created once and not reference counted, so each acquire only resets the timeout and one
     * release frees it.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Fires HARD_CAP_AFTER_LEAVING_S after the last activity stopped; activeGen is cleared only
     * while it still equals this service's generation, so a newer start keeps its own.
     */
    private final Runnable hardCap = () -> {
        Log.i(TAG, "the hold ends: hard cap of " + HARD_CAP_AFTER_LEAVING_S + " s after leaving");
        synchronized (LOCK) {
            if (activeGen == currentGen) activeGen = 0;
        }
        stopSelfResult(lastStartId);
    };

    /**
     * Armed by a close press: if no update or new start comes within CLOSE_BACKSTOP_S, the hold
     * ends.
     */
    private final Runnable closeBackstop = () -> {
        Log.i(TAG, "the hold ends: "
                + CLOSE_BACKSTOP_S + " s after the user closed it");
        synchronized (LOCK) {
            if (activeGen == currentGen) activeGen = 0;
        }
        stopSelfResult(lastStartId);
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for every command, close presses included, so later stopSelfResult calls use the
        // newest id.
        lastStartId = startId;
        if (intent != null && ACTION_CLOSE.equals(intent.getAction())) {
            boolean cur;
            synchronized (LOCK) {
                // curEnd at 0 makes buildNotification drop the countdown and the close button;
                // closed waits for takeClosed.
                closed = true;
                curEnd = 0;
                // Without a current generation or an active hold, the press reaches a service that
                // holds nothing, so the service stops.
                cur = currentGen != 0 && activeGen != 0;
            }
            Log.i(TAG, "the user closed the hold"
                    + (cur ? "" : " (no hold: the service stops)"));
            if (!cur) {
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            try {
                // the countdown and the close button go away
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(NOTIFICATION_ID, buildNotification());
            } catch (Throwable e) {
                Log.w(TAG, "could not update the notification: " + e);
            }
            // Removing first means each further press restarts the 160 s window instead of adding
            // a second timer.
            mainHandler.removeCallbacks(closeBackstop);
            mainHandler.postDelayed(closeBackstop, CLOSE_BACKSTOP_S * 1000);
            return START_NOT_STICKY;
        }

        // A null intent comes from a restart by the system and gets generation 0, which start
        // never hands out; such a command is dropped below.
        long gen = intent == null ? 0 : intent.getLongExtra(EXTRA_GEN, 0);
        try {
            // startForeground comes first even for commands dropped below, because a service
            // started with startForegroundService must call it promptly or the system treats it as
            // an error.
            Notification n = buildNotification();
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        } catch (Throwable e) {
            Log.w(TAG, "the hold could not start: " + e);
            synchronized (LOCK) {
                // Clearing only a matching activeGen leaves a newer start's generation in place.
                if (activeGen == gen) activeGen = 0;
            }
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        final boolean abandoned;
        synchronized (LOCK) {
            // Example: stop ran after start 3 but before this command, so stoppedGen is 3 and gen
            // 3 is abandoned; a later start 4 would pass.
            abandoned = intent == null || !appRunning || gen <= stoppedGen;
            if (abandoned && activeGen == gen) activeGen = 0;
        }
        if (abandoned) {
            Log.i(TAG, "a start that was stopped already, or not for this process:"
                    + " the hold ends at once");
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // From here on the timers, onTimeout, onDestroy and stop compare against this generation.
        currentGen = gen;
        // A new start cancels a close backstop still pending from an earlier hold.
        mainHandler.removeCallbacks(closeBackstop);
        Log.i(TAG, "holding (" + gen + ")");
        applyAway();
        return START_NOT_STICKY;
    }

    /**
     * Arms the hard cap and a timed wake lock while no activity is started; releases
     * the wake lock otherwise.
     */
    private void applyAway() {
        // -1 when counting failed and 0 while an activity is started: both release the wake lock
        // and leave the hard cap unarmed.
        long away = awayMillis();
        mainHandler.removeCallbacks(hardCap);
        if (away > 0) {
            // Example: away 300000 ms gives cap 800000 - 300000 = 500000 ms; away 900000 ms gives
            // -100000, which is raised to 1000 below.
            long cap = HARD_CAP_AFTER_LEAVING_S * 1000 - away;
            // at least one second, also when the limit has passed already
            mainHandler.postDelayed(hardCap, Math.max(1000, cap));
            try {
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "platurum:paymenthold");
                    wakeLock.setReferenceCounted(false);
                }
                // The wake lock lasts as long as the remaining cap, so it runs out by itself even
                // if hardCap never runs.
                wakeLock.acquire(Math.max(1000, cap));
            } catch (Throwable e) {
                Log.w(TAG, "no wake lock: " + e);
            }
        } else {
            releaseWakeLock();
        }
    }

    private void releaseWakeLock() {
        try {
            // isHeld skips a timed lock that has already run out.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable e) {
            Log.w(TAG, "could not release the wake lock: " + e);
        }
    }

    private Notification buildNotification() {
        final String title, text, channelName, closeLabel;
        final long end;
        // One snapshot under the lock keeps title, text and end from mixing two updates.
        synchronized (LOCK) {
            title = curTitle;
            text = curText;
            channelName = curChannelName;
            closeLabel = curCloseLabel;
            end = curEnd;
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every build with the current name; IMPORTANCE_LOW keeps the
        // notification from making a sound.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                channelName != null ? channelName : "Payment requests",
                NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(channel);

        // getIdentifier returns 0 when the drawable is absent, and the app's own icon is used
        // then.
        int smallIcon = getResources().getIdentifier(
                "platurum_notification_icon", "drawable", getPackageName());
        if (smallIcon == 0) smallIcon = getApplicationInfo().icon;

        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title != null ? title : "Platurum")
                .setContentText(text != null ? text : "")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        // Only a hold with a countdown end gets the chronometer and the close button; a close
        // press sets end to 0, so both go away.
        if (end > 0) {
            if (Build.VERSION.SDK_INT >= 31) {
                // Shows the notification at once instead of after the system's usual delay for
                // foreground services.
                b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }
            // setWhen together with a counting-down chronometer shows the time left until end,
            // which is in ms since the epoch.
            b.setWhen(end)
             .setShowWhen(true)
             .setUsesChronometer(true)
             .setChronometerCountDown(true);
            // Request code 1 keeps this PendingIntent apart from the content intent's 0;
            // FLAG_UPDATE_CURRENT refreshes it on each build.
            PendingIntent close = PendingIntent.getService(this, 1,
                    new Intent(this, PaymentHoldService.class).setAction(ACTION_CLOSE),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(this, smallIcon),
                    closeLabel != null ? closeLabel : "Close", close).build());
        }

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // Tapping the notification brings the app back without clearing its task.
            launch.removeFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            b.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        return b.build();
    }

    private static final String ACTION_CLOSE = "org.ixvotor.hold.CLOSE";
    private static final String EXTRA_GEN = "gen";

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "the hold ends: the task was removed");
        synchronized (LOCK) {
            activeGen = 0;
            // As in stop, start commands still in flight are dropped as well.
            stoppedGen = Math.max(stoppedGen, generation);
        }
        mainHandler.removeCallbacks(hardCap);
        releaseWakeLock();
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable e) {
            Log.w(TAG, "could not remove the notification: " + e);
        }
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.i(TAG, "the hold ends: the system's time limit");
        synchronized (LOCK) {
            // As in hardCap, only this service's own generation is cleared.
            if (activeGen == currentGen) activeGen = 0;
        }
        stopSelfResult(lastStartId);
    }

    @Override
    public void onDestroy() {
        // Every timer and the wake lock are dropped so none outlives the service.
        mainHandler.removeCallbacks(hardCap);
        mainHandler.removeCallbacks(closeBackstop);
        releaseWakeLock();
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable e) {
            Log.w(TAG, "could not remove the notification: " + e);
        }
        synchronized (LOCK) {
            if (activeGen == currentGen) activeGen = 0;
        }
        // A newer instance that has already taken the field stays in place.
        if (instance == this) instance = null;
        Log.i(TAG, "the hold has ended");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
