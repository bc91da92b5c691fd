/*
 * Tests how the channel watch job is scheduled and run, and how it posts the penalty notification,
 * under Robolectric's simulated Android framework. The job is scheduled with the job scheduler,
 * then run either in a separate background service process or inside the running app. The app's
 * state, the scheduler and the static in-app running flag carry over from one test to the next.
 * Because of this, the tests run in name order, from a to d.
 */
package org.ixvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.PersistableBundle;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.ixvotor.JobParams;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The channel watch job, in the background process or in the app, and the penalty notification. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChannelWatchJobServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Looks up the scheduled job by the same id that parameters() uses, so each test's parameters
     * match the job it scheduled.
     */
    private JobInfo pending() {
        return app.getSystemService(JobScheduler.class).getPendingJob(7615);
    }

    private static JobParameters parameters(PersistableBundle extras) {
        return JobParams.of(7615, extras);
    }

    /**
     * Builds a new created service instance, so a test can run several jobs side by side.
     */
    private ChannelWatchJobService job() {
        return Robolectric.buildService(ChannelWatchJobService.class).create().get();
    }

    @Test
    public void a_scheduleMakesOnePersistedPeriodicJob() {
        assertTrue(ChannelWatchJobService.schedule(app, 60));
        JobInfo job = pending();
        assertTrue(job.isPersisted());
        // An interval of 60 minutes is 60 × 60,000 = 3,600,000 ms, and the flex is 15 minutes, or
        // 900,000 ms.
        assertEquals(60 * 60_000, job.getIntervalMillis());
        assertEquals(15 * 60_000, job.getFlexMillis());
        assertEquals(60, job.getExtras().getLong("interval_minutes"));
        assertEquals(15 * 60_000, job.getExtras().getLong("flex_millis"));
        // Scheduling again with the same interval still returns true, and the same pending JobInfo
        // is kept rather than a new one.
        assertTrue(ChannelWatchJobService.schedule(app, 60));
        assertSame(job, pending());
        ChannelWatchJobService.cancel(app);
        assertFalse(ChannelWatchJobService.isScheduled(app));
    }

    @Test
    public void b_jobWithTheAppAwayRunsTheBackgroundProcessUntilTheTimeLimit() {
        ChannelWatchJobService.schedule(app, 60);
        ChannelWatchJobService job = job();
        // A true result from onStartJob means the job is still working after the call returns;
        // with no app started, it must not be marked as running in the app.
        assertTrue(job.onStartJob(parameters(pending().getExtras())));
        assertFalse(ChannelWatchJobService.isJobRunningInApp());
        // Creates and binds the service from the intent the job started, whose logged command
        // names the entry point, the app folder under the files directory, and the channel_watch
        // argument.
        Robolectric.buildService(ChannelWatchService.class, shadowOf(app).getNextStartedService()).create().bind();
        assertEquals("would run main.py in " + app.getFilesDir().getAbsolutePath() + "/app with channel_watch",
                ShadowLog.getLogsForTag("PythonService").get(0).msg);

        // While the first job is still running, a second job returns false and does no work.
        assertFalse(job().onStartJob(parameters(pending().getExtras())));
        // After five minutes of main-looper time, the first job must be finished and its one
        // service connection unbound.
        idleMainLooper(5, TimeUnit.MINUTES);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void c_jobWithTheAppStartedRunsInTheAppUntilItChecked() {
        // Fakes the watch process, running as the package name plus the suffix with pid 4242, so
        // the test can check that onAppStarted kills it.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ChannelWatchService.PROCESS_NAME_SUFFIX, 4242, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        ChannelWatchJobService.onAppStarted(app);
        assertTrue(ShadowProcess.wasKilled(4242));

        ChannelWatchJobService job = job();
        assertTrue(job.onStartJob(parameters(new PersistableBundle())));
        assertTrue(ChannelWatchJobService.isJobRunningInApp());
        ChannelWatchJobService.finishJobInApp();
        // Idling lets the work posted to the main thread run before the checks.
        idleMainLooper();
        assertFalse(ChannelWatchJobService.isJobRunningInApp());
        assertTrue(shadowOf(job).getIsJobFinished());

        job = job();
        job.onStartJob(parameters(new PersistableBundle()));
        // Stopping a job that runs in the app must also clear the in-app flag.
        job.onStopJob(parameters(new PersistableBundle()));
        assertFalse(ChannelWatchJobService.isJobRunningInApp());
    }

    @Test
    public void d_penaltyNotificationIsPostedUnlessNotificationsOrItsChannelAreOff() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertTrue(ChannelWatchJobService.postPenaltyNotification(app, "Penalty", "A channel was closed"));
        Notification posted = shadowOf(manager).getNotification(ChannelWatchJobService.NOTIFICATION_ID);
        assertEquals("Penalty", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A channel was closed", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The penalty channel's id is the package name; with importance set to none, posting
        // returns false.
        NotificationChannel channel = manager.getNotificationChannel(app.getPackageName());
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        manager.createNotificationChannel(channel);
        assertFalse(ChannelWatchJobService.postPenaltyNotification(app, "Penalty", "Another"));
        // Posting also returns false when all notifications are turned off.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(ChannelWatchJobService.postPenaltyNotification(app, "Penalty", "Another"));
    }
}
