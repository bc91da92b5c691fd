package org.ixvotor.watch;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.List;

/*  This service is started by the operating system periodically while
    on some sort of network, using JobScheduler.

    The job runs for a limited amount of time. If the app is running,
    the job waits until the app checked the channels.
    Otherwise the job runs a separate background process which
    checks the channels itself.
*/
public class ChannelWatchJobService extends JobService {
    private static final String TAG = "ChannelWatchJob";
    private static final int JOB_ID = 7615;
    private static final String EXTRA_INTERVAL_MINUTES = "interval_minutes";
    private static final String EXTRA_FLEX_MILLIS = "flex_millis";
    private static final long MAX_RUN_MILLIS = 5 * 60 * 1000;
    public static final int NOTIFICATION_ID = 3;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile boolean appRunning = false;
    private static ChannelWatchJobService runningJob = null;
    private static volatile boolean jobRunningInApp = false;

    private JobParameters params;
    private ServiceConnection connection;
    private final Runnable timeout = () -> finish("time is up");

    public static boolean schedule(Context context, long intervalMinutes) {
        final JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final long periodMillis = intervalMinutes * 60 * 1000;
        // tolerate job execution timing to help the scheduler save battery
        final long flexMillis = Math.max(periodMillis / 4, JobInfo.getMinFlexMillis());

        final JobInfo existingJob = jobScheduler.getPendingJob(JOB_ID);
        if (existingJob != null) {
            final PersistableBundle extras = existingJob.getExtras();
            if (extras.getLong(EXTRA_INTERVAL_MINUTES, -1) == intervalMinutes
                    && extras.getLong(EXTRA_FLEX_MILLIS, -1) == flexMillis)
                return true;  // already set up like that
        }

        final PersistableBundle extras = new PersistableBundle();
        extras.putLong(EXTRA_INTERVAL_MINUTES, intervalMinutes);
        extras.putLong(EXTRA_FLEX_MILLIS, flexMillis);

        final JobInfo.Builder job =
                new JobInfo.Builder(JOB_ID, new ComponentName(context, ChannelWatchJobService.class))
                .setPeriodic(periodMillis, flexMillis)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)  // even over mobile
                .setExtras(extras);
        try {
            job.setPersisted(true);  // persist across device reboots
            return jobScheduler.schedule(job.build()) == JobScheduler.RESULT_SUCCESS;
        } catch (RuntimeException e) {
            Log.w(TAG, "could not schedule the job", e);
            return false;
        }
    }

    public static void cancel(Context context) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
    }

    public static boolean isScheduled(Context context) {
        return ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(JOB_ID) != null;
    }

    public static void onAppStarted(Context context) {
        appRunning = true;
        // kill our background process if there is any
        killBackgroundProcess(context);
        // the app checks the channels now, which is similar to running a job
        // queue the finishing of the job, as onAppStarted can be called before onStartJob
        mainHandler.post(() -> {
            if (runningJob != null && runningJob.connection != null)
                runningJob.finish("the app got started");
        });
    }

    private static void killBackgroundProcess(Context context) {
        final List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningAppProcesses();
        if (processes == null) return;
        final String processName = context.getPackageName() + ChannelWatchService.PROCESS_NAME_SUFFIX;
        for (ActivityManager.RunningAppProcessInfo process : processes)
            if (processName.equals(process.processName)) {
                Log.i(TAG, "killing the background process, as the app got started");
                android.os.Process.killProcess(process.pid);
            }
    }

    public static boolean isJobRunningInApp() {
        return jobRunningInApp;
    }

    public static void finishJobInApp() {
        // the app checked the channels, finish the job if it's running in our app
        // queue the finishing of the job, as finishJobInApp can be called before onStartJob
        mainHandler.post(() -> {
            if (runningJob != null && runningJob.connection == null)
                runningJob.finish("the app checked the channels");
        });
    }

    public static boolean postPenaltyNotification(Context context, String title, String text) {
        final NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        if (!nm.areNotificationsEnabled()) return false;
        final String channelId = context.getPackageName();
        // create the notification channel (no effect if it exists)
        nm.createNotificationChannel(
                new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT));
        final NotificationChannel registered = nm.getNotificationChannel(channelId);
        // if the user disabled the channel
        if (registered != null
                && registered.getImportance() == NotificationManager.IMPORTANCE_NONE)
            return false;  // don't post the notification
        int iconId = context.getResources()
                .getIdentifier("platurum_notification_icon", "drawable", channelId);
        if (iconId == 0) iconId = context.getApplicationInfo().icon;
        final Notification.Builder notif = new Notification.Builder(context, channelId);
        notif.setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true);  // the notification disappears when the user clicks it
        final Intent launchApp = context.getPackageManager().getLaunchIntentForPackage(channelId);
        if (launchApp != null)
            notif.setContentIntent(PendingIntent.getActivity(context, 0, launchApp,
                    PendingIntent.FLAG_IMMUTABLE));
        nm.notify(NOTIFICATION_ID, notif.build());
        return true;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        this.params = params;
        if (runningJob != null)
            return false;  // don't run a job if another is running
        if (appRunning) {  // the app will check the channels
            Log.i(TAG, "keeping the app awake until it checked the channels");
        } else {  // bind the background process, which will check the channels itself
            Log.i(TAG, "starting the background process");
            final Intent service = new Intent(this, ChannelWatchService.class);
            final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // nothing to do, the background process checks the channels itself
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {  // the background process exited
                    finish("the background process exited");
                }
                @Override
                public void onBindingDied(ComponentName name) {
                    finish("the binding died");
                }
            };
            if (!bindService(service, connection, BIND_AUTO_CREATE)) {
                Log.w(TAG, "could not start the background process");
                try {  // the connection may not have been established
                    unbindService(connection);
                } catch (RuntimeException ignored) {}
                return false;
            }
            this.connection = connection;
        }
        runningJob = this;
        jobRunningInApp = connection == null;
        mainHandler.postDelayed(timeout, MAX_RUN_MILLIS);
        return true;  // the job is running
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "the job got stopped");
        cleanUp();
        return false;  // don't reschedule the job, it's periodic
    }

    private void finish(String reason) {
        if (runningJob != this) return;  // already ended
        Log.i(TAG, "the job is done: " + reason);
        cleanUp();
        jobFinished(params, false);  // don't reschedule the job, it's periodic
    }

    private void cleanUp() {
        mainHandler.removeCallbacks(timeout);
        if (runningJob == this) {
            runningJob = null;
            jobRunningInApp = false;
        }
        if (connection != null) {  // unbind the background service
            try {
                unbindService(connection);
            } catch (RuntimeException e) {
                Log.w(TAG, "could not unbind", e);
            }
            connection = null;
        }
    }
}
