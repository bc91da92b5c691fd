/*
 * Drives GossipSyncJobService through scheduling, its two ways of running and its
 * battery-optimization helpers under Robolectric. Each test schedules the job and builds
 * JobParameters from the pending job's extras through JobParams. It then hands them to a freshly
 * created service. The methods run in name order, and static answers such as isJobRunningInApp are
 * read across separate service instances.
 */
package org.ixvotor.gossip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.ixvotor.JobParams;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The gossip sync job, in the background process or in the app, and the battery exemption. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GossipSyncJobServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Looks up the job that schedule places under the id 7614; this returns null when nothing is
     * pending.
     */
    private JobInfo pending() {
        return app.getSystemService(JobScheduler.class).getPendingJob(7614);
    }

    /**
     * Hands the service the extras stored at schedule time, as the system would. With no pending
     * job, getExtras is called on null and throws, so schedule must come first.
     */
    private JobParameters parameters() {
        return JobParams.of(7614, pending().getExtras());
    }

    /**
     * Each call creates a new service instance, so two calls stand for two separate job runs.
     */
    private GossipSyncJobService job() {
        return Robolectric.buildService(GossipSyncJobService.class).create().get();
    }

    @Test
    public void a_scheduleMakesOnePersistedPeriodicJobWithItsSettings() {
        // The interval is given in minutes: 120 gives 120 * 60_000 = 7,200,000 ms, with a flex of
        // 30 minutes, or 1,800,000 ms. With both flags true, the job needs an unmetered network,
        // charging and a battery that is not low.
        assertTrue(GossipSyncJobService.schedule(app, 120, true, true));
        JobInfo job = pending();
        assertTrue(job.isPersisted());
        assertEquals(120 * 60_000, job.getIntervalMillis());
        assertEquals(30 * 60_000, job.getFlexMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertTrue(job.isRequireCharging());
        assertTrue(job.isRequireBatteryNotLow());
        // Scheduling again with unchanged settings still returns true and leaves the same JobInfo
        // pending, so the job is not replaced.
        assertTrue(GossipSyncJobService.schedule(app, 120, true, true));
        assertSame(job, pending());
        // Turning both flags off replaces the job: any network, and no charging.
        assertTrue(GossipSyncJobService.schedule(app, 120, false, false));
        assertEquals(JobInfo.NETWORK_TYPE_ANY, pending().getNetworkType());
        assertFalse(pending().isRequireCharging());
        GossipSyncJobService.cancel(app);
        assertFalse(GossipSyncJobService.isScheduled(app));
    }

    @Test
    public void b_jobWithTheAppAwayRunsTheBackgroundProcessUntilTheTimeLimit() {
        GossipSyncJobService.schedule(app, 120, false, false);
        GossipSyncJobService job = job();
        // True tells JobScheduler that the work goes on after onStartJob returns. With no app
        // started, the work is handed to GossipSyncService rather than run in the app.
        assertTrue(job.onStartJob(parameters()));
        assertFalse(GossipSyncJobService.isJobRunningInApp());
        // The job started GossipSyncService by intent. The test builds the service from that
        // intent and binds it, and its log shows it would run main.py from files/app with
        // gossip_catch_up.
        Robolectric.buildService(GossipSyncService.class, shadowOf(app).getNextStartedService()).create().bind();
        assertEquals("would run main.py in " + app.getFilesDir().getAbsolutePath() + "/app with gossip_catch_up",
                ShadowLog.getLogsForTag("PythonService").get(0).msg);

        // A second run while the first is still working returns false, so no work is started for
        // it.
        assertFalse(job().onStartJob(parameters()));
        // Eight minutes of main-looper time is enough for the first job to be finished by its time
        // limit.
        idleMainLooper(8, TimeUnit.MINUTES);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void c_jobWithTheAppStartedRunsInTheAppUntilItCaughtUp() {
        // A fake background process, named by the package plus PROCESS_NAME_SUFFIX with pid 4243,
        // is what onAppStarted must kill.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + GossipSyncService.PROCESS_NAME_SUFFIX, 4243, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        GossipSyncJobService.onAppStarted(app);
        assertTrue(ShadowProcess.wasKilled(4243));

        GossipSyncJobService.schedule(app, 120, false, false);
        GossipSyncJobService job = job();
        // With the app started, the same start returns true but runs the work in the app.
        assertTrue(job.onStartJob(parameters()));
        assertTrue(GossipSyncJobService.isJobRunningInApp());
        GossipSyncJobService.finishJobInApp();
        idleMainLooper();
        assertFalse(GossipSyncJobService.isJobRunningInApp());
        assertTrue(shadowOf(job).getIsJobFinished());

        job = job();
        job.onStartJob(parameters());
        // A stop by the system also clears the in-app flag.
        job.onStopJob(parameters());
        assertFalse(GossipSyncJobService.isJobRunningInApp());
    }

    @Test
    public void d_jobFromBeforeAnAppUpdateIsCancelledAndNotRun() {
        GossipSyncJobService.schedule(app, 120, false, false);
        JobParameters before = parameters();
        // Only the package's last update time changes between scheduling and the start, by 1 ms.
        // That alone makes the stored job stale, so it is cancelled and onStartJob returns false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime += 1;
        assertFalse(job().onStartJob(before));
        assertFalse(GossipSyncJobService.isScheduled(app));
        assertFalse(GossipSyncJobService.isJobRunningInApp());
    }

    @Test
    public void e_batteryExemptionIsAskedWhenPermittedElseTheSettingsOpen() {
        PowerManager power = app.getSystemService(PowerManager.class);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(GossipSyncJobService.isIgnoringBatteryOptimizations(app));
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        assertFalse(GossipSyncJobService.isIgnoringBatteryOptimizations(app));

        shadowOf(app).denyPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // Without the permission, the request still returns true but opens the general
        // battery-optimization settings. FLAG_ACTIVITY_NEW_TASK is needed there because the start
        // comes from the application context, not an activity.
        assertTrue(GossipSyncJobService.requestIgnoreBatteryOptimizations(app));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());

        shadowOf(app).grantPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        PythonActivity activity = Robolectric.buildActivity(PythonActivity.class).setup().get();
        // With the permission and an activity, the per-app request screen opens for this package's
        // URI, with no flags added.
        assertTrue(GossipSyncJobService.requestIgnoreBatteryOptimizations(activity));
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
        assertEquals(0, opened.getFlags());
    }
}
