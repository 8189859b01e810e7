/*
 * Robolectric tests of LogonomicConnectionService's static controls. set_monitoring starts and
 * stops the foreground service, and set_status updates its ongoing notification with id 101,
 * including the battery optimisation action. notify_session posts session notifications tagged
 * user/session with id 102. Other calls request notification permission and open the settings
 * screens. The service keeps static state across tests, so stopMonitoring turns monitoring off,
 * restores the status, destroys any created service and runs the main looper. createStartedService
 * does what Android would do with the queued start intent.
 */
package org.alvirix.logonomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 7 and 8: the background desktop connection and session notifications. */
@RunWith(RobolectricTestRunner.class)
public class LogonomicConnectionServiceTest {
    /**
     * The status text shown right after the service starts, restored after each test so the next
     * one sees it again.
     */
    private static final String STATUS = "Connecting to desktop";
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow_application = shadowOf(application);
    private final ShadowNotificationManager notifications = shadowOf(
            (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Set whenever a test creates the service, so the teardown can destroy it.
     */
    private ServiceController<LogonomicConnectionService> service;

    @Before
    public void clearNativeCalls() {
        ShadowLogonomicActivity.calls.clear();
    }

    /** Leaves the service's static state as it was found. */
    @After
    public void stopMonitoring() {
        // Monitoring and status are static, so without this reset one test's state would carry
        // into the next.
        LogonomicConnectionService.set_monitoring(application, false);
        LogonomicConnectionService.set_status(STATUS);
        if (service != null)
            service.destroy();
        // Runs any work the calls above posted to the main thread, such as a notification update,
        // before the next test starts.
        ShadowLooper.idleMainLooper();
    }

    /** Android's part: creates the service from the intent that set_monitoring started. */
    private LogonomicConnectionService createStartedService() {
        // Pops the oldest queued start intent and checks that it targets this service before
        // creating it.
        final Intent started = shadow_application.getNextStartedService();
        assertEquals(LogonomicConnectionService.class.getName(),
                started.getComponent().getClassName());
        service = Robolectric.buildService(LogonomicConnectionService.class, started).create();
        return service.get();
    }

    private static String text(Notification notification) {
        // Reads the body text that the assertions compare against.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void monitoringRunsForegroundServiceWithStatus() {
        // Turning monitoring on returns an empty string and queues exactly one start intent, which
        // createStartedService consumes.
        assertEquals("", LogonomicConnectionService.set_monitoring(application, true));
        final LogonomicConnectionService running = createStartedService();
        final Notification foreground = shadowOf(running).getLastForegroundNotification();
        assertEquals(STATUS, text(foreground));
        // The foreground notification is ongoing, so the user cannot swipe it away.
        assertTrue((foreground.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        LogonomicConnectionService.set_status("Connected to desk");
        // set_status posts its update to the main thread, so the looper must run before
        // notification 101 shows the new text.
        ShadowLooper.idleMainLooper();
        assertEquals("Connected to desk", text(notifications.getNotification(101)));

        // Turning monitoring off with the service running stops it through the system, which
        // Robolectric records as a stopped-service intent.
        LogonomicConnectionService.set_monitoring(application, false);
        assertEquals(LogonomicConnectionService.class.getName(),
                shadow_application.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startsOnceAndStopsItselfWhenTurnedOffBeforeCreate() {
        LogonomicConnectionService.set_monitoring(application, true);
        // A second on while already on queues no second start, as the null from the next pop
        // shows.
        LogonomicConnectionService.set_monitoring(application, true);
        final Intent started = shadow_application.getNextStartedService();
        assertNull(shadow_application.getNextStartedService());

        // Turning off before the service exists sends no stop; instead the service stops itself
        // once it is created and the looper runs.
        LogonomicConnectionService.set_monitoring(application, false);
        assertNull(shadow_application.getNextStoppedService());
        service = Robolectric.buildService(LogonomicConnectionService.class, started).create();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void turnedOnAgainWhileStoppingStartsAnewOnDestroy() {
        LogonomicConnectionService.set_monitoring(application, true);
        createStartedService();
        // Turning off and on again while the service runs queues no new start at that point.
        LogonomicConnectionService.set_monitoring(application, false);
        LogonomicConnectionService.set_monitoring(application, true);
        assertNull(shadow_application.getNextStartedService());

        // Destroying the old service is what starts the next one, which createStartedService then
        // finds in the queue.
        service.destroy();
        // Cleared so the teardown does not destroy the already-destroyed service again.
        service = null;
        createStartedService();
    }

    @Test
    public void batteryActionShowsOnlyWhileOptimisationApplies() {
        final PowerManager power = application.getSystemService(PowerManager.class);
        LogonomicConnectionService.set_monitoring(application, true);
        final LogonomicConnectionService running = createStartedService();
        final Notification.Action[] actions =
                shadowOf(running).getLastForegroundNotification().actions;
        // Robolectric reports that battery optimisation applies by default, so the notification
        // carries an action that opens that settings screen.
        assertFalse(LogonomicConnectionService.battery_unrestricted(application));
        assertEquals("Allow background connection", actions[0].title);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(actions[0].actionIntent).getSavedIntent().getAction());

        shadowOf(power).setIgnoringBatteryOptimizations(application.getPackageName(), true);
        // The finally block restores the flag even if an assertion fails, so the rest of this test
        // sees optimisation applying again.
        try {
            assertTrue(LogonomicConnectionService.battery_unrestricted(application));
            // Sending the status again rebuilds notification 101, which now has no actions.
            LogonomicConnectionService.set_status(STATUS);
            ShadowLooper.idleMainLooper();
            assertNull(notifications.getNotification(101).actions);
        } finally {
            shadowOf(power).setIgnoringBatteryOptimizations(application.getPackageName(), false);
        }

        LogonomicConnectionService.open_battery_settings(application);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadow_application.getNextStartedActivity().getAction());
    }

    @Test
    public void sessionNotificationTapOpensTheSession() {
        // The session notification is posted under tag alice/s1 with id 102; false gives the
        // finished title and the text becomes the body.
        LogonomicConnectionService.notify_session(application, "s1", "Tests pass", false, "alice");
        final Notification posted = notifications.getNotification("alice/s1", 102);
        assertEquals("Agent finished working",
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tests pass", text(posted));

        // The saved intent is what a tap launches; building the activity from it and observing
        // with 9 delivers alice, s1 and the body text to native.
        final Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        final LogonomicActivity activity =
                Robolectric.buildActivity(LogonomicActivity.class, tap).setup().get();
        activity.observe_notification_intents(9);
        assertEquals(List.of("notify_notification_intent(9, alice, s1, Tests pass)"),
                ShadowLogonomicActivity.calls);
    }

    @Test
    public void sessionNotificationRules() {
        LogonomicConnectionService.notify_session(application, "s1", "first", false, "alice");
        LogonomicConnectionService.notify_session(application, "s1", "", true, "alice");
        LogonomicConnectionService.notify_session(application, "s1", "other owner", false, "bob");
        // Two entries: the second alice/s1 post replaces the first under the same tag and id, and
        // bob's s1 gets its own tag.
        assertEquals(2, notifications.size());
        final Notification replaced = notifications.getNotification("alice/s1", 102);
        assertEquals("Agent needs input",
                replaced.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With true and an empty text, the title changes and a fixed body is used instead of the
        // empty string.
        assertEquals("Open Logonomic Companion to see the session.", text(replaced));
        assertTrue(LogonomicConnectionService.notifications_allowed(application));

        notifications.setNotificationsEnabled(false);
        // With notifications disabled nothing new is posted, so the count stays at 2.
        LogonomicConnectionService.notify_session(application, "s2", "hidden", false, "alice");
        assertEquals(2, notifications.size());
        assertFalse(LogonomicConnectionService.notifications_allowed(application));
    }

    @Test
    public void notificationPermissionAndSettings() {
        final ActivityController<LogonomicActivity> controller =
                Robolectric.buildActivity(LogonomicActivity.class).setup();
        // The permission request is made through the given activity, so Robolectric records it
        // there.
        LogonomicConnectionService.request_notifications(controller.get());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(controller.get())
                .getLastRequestedPermission().requestedPermissions[0]);

        LogonomicConnectionService.open_notification_settings(application);
        final Intent settings = shadow_application.getNextStartedActivity();
        // The settings screen is opened for this app's package, passed in the package extra.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(application.getPackageName(),
                settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
