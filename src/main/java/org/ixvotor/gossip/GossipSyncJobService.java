/*
 * Schedules a persisted periodic job that catches up gossip, and runs each job in one of two
 * modes. When the app is not running, the job binds a separate background sync service. When the
 * app is running, the job stays open until the app reports that it has caught up. Static fields
 * shared between the helpers and the running instance let `onAppStarted` and `finishJobInApp` end
 * a job, and both post to the main looper before touching `runningJob`. Every run ends through
 * `finish` or `onStopJob`, and both call `cleanUp`.
 */
package org.ixvotor.gossip;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

public class GossipSyncJobService extends JobService {

    private static final String TAG = "GossipSyncJob";

    private static final String EXTRA_APK_UPDATE_TIME = "apk_update_time";
    private static final String EXTRA_INTERVAL_MINUTES = "interval_minutes";
    private static final String EXTRA_FLEX_MILLIS = "flex_millis";
    private static final String EXTRA_UNMETERED_ONLY = "unmetered_only";
    private static final String EXTRA_CHARGING_ONLY = "charging_only";

    private static final int JOB_ID = 7614;
    /**
     * 8 × 60 × 1000 = 480,000 ms, the longest a run may last before `timeout` finishes it.
     */
    private static final long MAX_RUN_MILLIS = 8 * 60 * 1_000;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by `onAppStarted` and never cleared in this class; once true, `onStartJob` keeps
     * the job in app mode instead of binding a process.
     */
    private static volatile boolean appRunning = false;
    /**
     * The instance that currently owns the run, or null when idle; a second `onStartJob` is
     * refused while it is set.
     */
    private static GossipSyncJobService runningJob = null;
    /**
     * True while the owning run waits on the app rather than on a bound background process.
     */
    private static volatile boolean jobRunningInApp = false;


    public static boolean schedule(Context context, long intervalMinutes, boolean unmeteredOnly,
                                   boolean chargingOnly) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        long apkUpdateTime = getApkUpdateTime(context);
        // Example: 60 minutes gives 3,600,000 ms, and flex is a quarter of that, 900,000 ms,
        // unless the platform minimum flex is larger.
        long intervalMillis = intervalMinutes * 60 * 1_000;
        long flexMillis = Math.max(intervalMillis / 4, JobInfo.getMinFlexMillis());

        JobInfo info = scheduler.getPendingJob(JOB_ID);
        if (info != null) {
            PersistableBundle extras = info.getExtras();
            // A missing key reads as -1, so it never matches. The job is scheduled again only if
            // the APK update time or a setting changed, because scheduling the same ID replaces
            // the pending job.
            if (extras.getLong(EXTRA_APK_UPDATE_TIME, -1) == apkUpdateTime &&
                extras.getLong(EXTRA_INTERVAL_MINUTES, -1) == intervalMinutes &&
                extras.getLong(EXTRA_FLEX_MILLIS, -1) == flexMillis &&
                extras.getInt(EXTRA_UNMETERED_ONLY, -1) == (unmeteredOnly ? 1 : 0) &&
                extras.getInt(EXTRA_CHARGING_ONLY, -1) == (chargingOnly ? 1 : 0)) {
                // The job is already scheduled with the given settings.
                return true;
            }
        }

        // Booleans are stored as 1 or 0 to match the comparisons above.
        PersistableBundle extras = new PersistableBundle();
        extras.putLong(EXTRA_APK_UPDATE_TIME, apkUpdateTime);
        extras.putLong(EXTRA_INTERVAL_MINUTES, intervalMinutes);
        extras.putLong(EXTRA_FLEX_MILLIS, flexMillis);
        extras.putInt(EXTRA_UNMETERED_ONLY, unmeteredOnly ? 1 : 0);
        extras.putInt(EXTRA_CHARGING_ONLY, chargingOnly ? 1 : 0);

        JobInfo.Builder builder =
            new JobInfo.Builder(JOB_ID, new ComponentName(context, GossipSyncJobService.class))
            .setPeriodic(intervalMillis, flexMillis)
            .setRequiredNetworkType(unmeteredOnly ? JobInfo.NETWORK_TYPE_UNMETERED :
                                    JobInfo.NETWORK_TYPE_ANY)
            .setRequiresCharging(chargingOnly)
            .setRequiresBatteryNotLow(true)
            .setExtras(extras);

        int result;
        // A RuntimeException from persisting or scheduling is logged and reported as false instead
        // of being thrown.
        try {
            builder.setPersisted(true);
            result = scheduler.schedule(builder.build());
        } catch (RuntimeException e) {
            Log.w(TAG, "could not schedule the job", e);
            return false;
        }
        return result == JobScheduler.RESULT_SUCCESS;
    }

    public static void cancel(Context context) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
    }

    public static boolean isScheduled(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        return scheduler.getPendingJob(JOB_ID) != null;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager)
            context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Tries the per-package request dialog first, which needs the permission. Falls back to the
     * general settings list when the permission is missing or the dialog fails, and returns
     * whether any activity started.
     */
    public static boolean requestIgnoreBatteryOptimizations(Context context) {
        if (context.checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) ==
            PackageManager.PERMISSION_GRANTED) {
            // Don't open the generic settings if the user declines the request.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
            if (tryStartActivity(context, intent)) {
                return true;
            }
        }

        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        return tryStartActivity(context, intent);
    }

    private static boolean tryStartActivity(Context context, Intent intent) {
        // Starting an activity from a non-Activity context requires `FLAG_ACTIVITY_NEW_TASK`.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w(TAG, "could not open " + intent.getAction(), e);
            return false;
        }
        return true;
    }

    /**
     * Kills any background sync process, then ends a run that had bound one. A run already in app
     * mode is left for `finishJobInApp` to end.
     */
    public static void onAppStarted(Context context) {
        appRunning = true;
        killBackgroundProcess(context);
        mainHandler.post(() -> {
            if (runningJob != null && runningJob.connection != null) {
                runningJob.finish("the app got started");
            }
        });
    }

    private static void killBackgroundProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return;
        }

        // Every running process whose name is exactly the package name plus `":gossipsync"` is
        // killed.
        String name = context.getPackageName() + GossipSyncService.PROCESS_NAME_SUFFIX;
        for (RunningAppProcessInfo process : processes) {
            if (name.equals(process.processName)) {
                Log.i(TAG, "killing the background process, as the app got started");
                Process.killProcess(process.pid);
            }
        }
    }

    public static boolean isJobRunningInApp() {
        return jobRunningInApp;
    }

    public static void finishJobInApp() {
        mainHandler.post(() -> {
            // Only a run with no connection, meaning one waiting on the app, is ended; a bound
            // background run ignores this call.
            if (runningJob != null && runningJob.connection == null) {
                runningJob.finish("the app caught up");
            }
        });
    }

    /**
     * Returns 0 when the package lookup fails, so stored and current values then both compare as
     * 0.
     */
    private static long getApkUpdateTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                .lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private JobParameters params;
    /**
     * Kept as a field so `cleanUp` can remove the same `Runnable` instance that was posted.
     */
    private final Runnable timeout = () -> finish("time is up");
    private ServiceConnection connection;

    @Override
    public boolean onStartJob(JobParameters params) {
        this.params = params;
        PersistableBundle extras = params.getExtras();

        long apkUpdateTime = extras.getLong(EXTRA_APK_UPDATE_TIME, -1);
        // A stored time that differs from the current install means the app was updated since
        // scheduling, so the job cancels itself and does no work.
        if (apkUpdateTime != getApkUpdateTime(this)) {
            Log.i(TAG, "the app got updated. " +
                  "it will schedule the job again when it gets started");
            cancel(this);
            return false;
        }
        if (runningJob != null) {
            return false;
        }

        // No process is bound here; the run stays open until `finishJobInApp`, the timeout, or
        // `onStopJob`.
        if (appRunning) {
            Log.i(TAG, "keeping the app awake until its gossip has caught up");
        } else {
            Log.i(TAG, "starting the background process");
            Intent intent = new Intent(this, GossipSyncService.class);
            // Connecting needs no action; a disconnect or dead binding means the sync process is
            // gone, so the run ends.
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {}

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    finish("the background process exited");
                }

                @Override
                public void onBindingDied(ComponentName name) {
                    finish("the binding died");
                }
            };
            // When binding fails, unbind is still attempted with errors ignored, so no connection
            // record is left behind.
            if (!bindService(intent, connection, BIND_AUTO_CREATE)) {
                Log.w(TAG, "could not start the background process");
                try {
                    unbindService(connection);
                } catch (RuntimeException e) {}
                return false;
            }
            this.connection = connection;
        }

        // Shared state is claimed only after a successful start, so a failed bind leaves the
        // service idle.
        runningJob = this;
        jobRunningInApp = this.connection == null;
        mainHandler.postDelayed(timeout, MAX_RUN_MILLIS);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "the job got stopped");
        cleanUp();
        return false;  // Don't reschedule.
    }

    /**
     * Only the owning instance acts, so a late timeout or disconnect after `cleanUp` has cleared
     * `runningJob` does nothing. `false` asks for no retry.
     */
    private void finish(String reason) {
        if (runningJob != this) {
            return;
        }
        Log.i(TAG, "the job is done: " + reason);
        cleanUp();
        jobFinished(params, false);
    }

    /**
     * Clears the shared fields only if this instance still owns them, so a stale instance cannot
     * reset a newer run. The connection is nulled, so a repeated call skips unbinding.
     */
    private void cleanUp() {
        mainHandler.removeCallbacks(timeout);
        if (runningJob == this) {
            runningJob = null;
            jobRunningInApp = false;
        }
        if (connection != null) {
            try {
                unbindService(connection);
            } catch (RuntimeException e) {
                Log.w(TAG, "could not unbind", e);
            }
            connection = null;
        }
    }
}
