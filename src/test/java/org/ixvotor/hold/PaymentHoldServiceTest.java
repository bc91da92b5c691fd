/*
 * Tests PaymentHoldService, a foreground service that shows a countdown notification and holds a
 * wake lock, under Robolectric. Each hold is started through PaymentHoldService.start and then
 * created from the intent that call issued. Its state is read through static methods such as
 * isRunning and takeClosed. The methods run in name order, and test a sets setAppRunning(true),
 * which later starts rely on; test c shows that a start with the app not running stops at once.
 */
package org.ixvotor.hold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.os.Process;

import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

/** The payment hold: its notification, and every way it ends. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentHoldServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts a hold, and the service from the intent it started, as Android does. */
    private ServiceController<PaymentHoldService> hold(long end) {
        // The end is an epoch-millisecond time that test b sets as the notification's countdown
        // target; the other tests pass 0.
        PaymentHoldService.start(app, "Platurum", "Waiting for the payment", "Payment requests", end, "Close");
        return Robolectric.buildService(PaymentHoldService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private Notification shown() {
        // Reads the notification now posted under the hold's id, which reflects updates made after
        // the start.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PaymentHoldService.NOTIFICATION_ID);
    }

    /** First in the process: the activities are counted from the first start on. */
    @Test
    public void a_holdEndsAtTheHardCapAfterLeavingOrWithAFinishingActivity() {
        PaymentHoldService.setAppRunning(true);
        hold(0);
        idleMainLooper();
        // The hold takes a wake lock, and it is checked again just before the cap.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // No activity has started yet, so the cap counts from the hold's start. One second short
        // of HARD_CAP_AFTER_LEAVING_S, the hold and its lock remain, and the last second ends it.
        idleMainLooper(PaymentHoldService.HARD_CAP_AFTER_LEAVING_S - 1, TimeUnit.SECONDS);
        assertTrue(PaymentHoldService.isRunning());
        assertTrue(lock.isHeld());
        idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(PaymentHoldService.isRunning());

        hold(0);
        // While closing is set, destroying a finishing activity leaves the process alive.
        PaymentHoldService.setClosing(true);
        ActivityController<PythonActivity> closing = Robolectric.buildActivity(PythonActivity.class).setup();
        closing.get().finish();
        closing.pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        PaymentHoldService.setClosing(false);
        ActivityController<PythonActivity> finishing = Robolectric.buildActivity(PythonActivity.class).setup();
        finishing.get().finish();
        finishing.pause().stop().destroy();
        // With closing cleared, destroying a finishing activity while a hold runs kills this
        // process and ends the hold.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(PaymentHoldService.isRunning());
    }

    @Test
    public void b_holdShowsItsCountdownUntilTheClosePress() {
        long end = System.currentTimeMillis() + 60_000;
        ServiceController<PaymentHoldService> hold = hold(end);
        assertTrue(PaymentHoldService.isRunning());
        Notification shown = shadowOf(hold.get()).getLastForegroundNotification();
        assertEquals("Waiting for the payment", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's time is the end passed in, shown as a countdown chronometer.
        assertEquals(end, shown.when);
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals("Close", shown.actions[0].title.toString());

        PaymentHoldService.update("Paid", end);
        // The updated text only shows after the main looper idles.
        idleMainLooper();
        assertEquals("Paid", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The Close action's saved intent is delivered as a second start command, id 2, as if the
        // button were pressed.
        hold.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        // takeClosed reports the press once and then clears it.
        assertTrue(PaymentHoldService.takeClosed());
        assertFalse(PaymentHoldService.takeClosed());
        // After the press, the notification loses its buttons and its chronometer. The hold still
        // goes on until CLOSE_BACKSTOP_S seconds pass.
        assertNull(shown().actions);
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        idleMainLooper(PaymentHoldService.CLOSE_BACKSTOP_S - 1, TimeUnit.SECONDS);
        assertTrue(PaymentHoldService.isRunning());
        idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(PaymentHoldService.isRunning());
    }

    @Test
    public void c_holdEndsWhenStoppedRemovedOrTimedOutAndAStaleStartEndsAtOnce() {
        ServiceController<PaymentHoldService> hold = hold(0);
        // stop ends the hold at once as far as isRunning is concerned, but the service's stopSelf
        // is only seen after the main looper idles.
        PaymentHoldService.stop("the payment arrived");
        assertFalse(PaymentHoldService.isRunning());
        idleMainLooper();
        assertTrue(shadowOf(hold.get()).isStoppedBySelf());

        // Removing the task and a foreground-service timeout each end the hold too.
        hold(0).get().onTaskRemoved(null);
        assertFalse(PaymentHoldService.isRunning());
        hold(0).get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertFalse(PaymentHoldService.isRunning());

        // A start that reaches the service after a stop, or before the app runs.
        PaymentHoldService.start(app, "Platurum", "", "Payment requests", 0, "Close");
        PaymentHoldService.stop("stopped before its start");
        // A start that reaches the service after stop was called stops itself straight away.
        hold = Robolectric.buildService(PaymentHoldService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(shadowOf(hold.get()).isStoppedBySelf());
        PaymentHoldService.setAppRunning(false);
        // With the app marked as not running, a new start also stops itself straight away.
        assertTrue(shadowOf(hold(0).get()).isStoppedBySelf());
    }

    @Test
    public void d_backgroundRestrictionFollowsTheSystem() {
        // isBackgroundRestricted returns ActivityManager's answer unchanged, whether true or
        // false.
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        assertTrue(PaymentHoldService.isBackgroundRestricted(app));
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(false);
        assertFalse(PaymentHoldService.isBackgroundRestricted(app));
    }
}
