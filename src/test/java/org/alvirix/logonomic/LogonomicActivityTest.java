/*
 * Robolectric tests of LogonomicActivity: that the launcher starts it on a QtRootLayout, how it
 * handles camera permission requests, and how it hands session notification intents to native
 * code. Each test drives the activity through Robolectric controllers or direct calls. It then
 * compares the native calls recorded as strings in the static ShadowLogonomicActivity.calls list
 * against the expected calls, in order. The list is shared by every test, so it is emptied before
 * each one.
 */
package org.alvirix.logonomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtRootLayout;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 to 3: start, camera permission, notification tap to a session. */
@RunWith(RobolectricTestRunner.class)
public class LogonomicActivityTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    /**
     * Same list object as the shadow's static field, so clearing or reading it here acts on the
     * one shared record.
     */
    private final List<String> calls = ShadowLogonomicActivity.calls;
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void clearNativeCalls() {
        // Without this, calls recorded by an earlier test would still be in the list and break the
        // equality checks below.
        calls.clear();
    }

    /**
     * Shortens the classification cases below by forwarding to the static classifier unchanged.
     */
    private static int classify(String[] permissions, int[] grants, boolean before, boolean after) {
        return LogonomicActivity.CameraPermissionResult.classify(permissions, grants, before, after);
    }

    @Test
    public void launcherIntentOpensActivityOnQtRootLayout() {
        // Resolves the manifest's launcher entry for this package, so the test fails if the
        // launcher points at any other activity.
        final Intent launch = application.getPackageManager()
                .getLaunchIntentForPackage("com.alvirix.logonomic.mobile");
        assertEquals(LogonomicActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs the activity through create, start and resume, as a real launch would.
        final LogonomicActivity activity =
                Robolectric.buildActivity(LogonomicActivity.class, launch).setup().get();
        final ViewGroup content = activity.findViewById(android.R.id.content);
        // Qt's root layout has to be the first child of the content frame, which other tests rely
        // on when they take child 0 as the Qt window.
        assertTrue(content.getChildAt(0) instanceof QtRootLayout);
    }

    @Test
    public void cameraRequestIsAnsweredOnceThroughNative() {
        final LogonomicActivity activity =
                Robolectric.buildActivity(LogonomicActivity.class).setup().get();
        // Robolectric grants no runtime permission by default, so the camera starts out denied.
        assertFalse(activity.camera_permission_granted());

        // Request 7 asks the system for CAMERA and returns true, but native hears nothing until
        // the system answers.
        assertTrue(activity.request_camera_permission(7));
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(calls.isEmpty());

        // The grant must be in place before the result arrives, so the activity sees the camera as
        // granted when it checks.
        shadowOf(application).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(104, new String[] {CAMERA}, new int[] {GRANTED});
        // A second result for the same request code produces no second call, which shows the
        // pending request is cleared by the first answer.
        activity.onRequestPermissionsResult(104, new String[] {CAMERA}, new int[] {GRANTED});
        assertTrue(activity.camera_permission_granted());
        // Once granted, a new request is answered at once.
        activity.request_camera_permission(8);
        // Exactly one result 0 per token: 7 from the system answer and 8 answered at once.
        assertEquals(List.of("notify_camera_permission_result(7, 0)",
                "notify_camera_permission_result(8, 0)"), calls);
    }

    @Test
    public void cameraRequestsOneAtATimeAndPendingAnsweredOnDestroy() {
        final ActivityController<LogonomicActivity> controller =
                Robolectric.buildActivity(LogonomicActivity.class).setup();
        final LogonomicActivity activity = controller.get();
        // Request 8 arrives while 7 is still pending; the expected list shows 8 answered at once
        // with 3 and 7 left waiting.
        activity.request_camera_permission(7);
        activity.request_camera_permission(8);
        // Another request code goes on to QtActivity and leaves the camera request pending.
        activity.onRequestPermissionsResult(103, new String[] {CAMERA}, new int[] {DENIED});
        // Destroying the activity answers the still-pending request 7 with 4, and after destroy
        // request 9 is answered at once with 3.
        controller.pause().stop().destroy();
        activity.request_camera_permission(9);
        assertEquals(List.of("notify_camera_permission_result(8, 3)",
                "notify_camera_permission_result(7, 4)",
                "notify_camera_permission_result(9, 3)"), calls);
    }

    @Test
    public void cameraResultClassification() {
        // Grant value and the two flags map as follows: granted gives 0 whatever the flags; denied
        // with false then true gives 1; denied with true then false gives 2. Every other denied
        // case gives 4, as do an unknown grant value such as 5, a different permission, empty
        // arrays and null arrays.
        final String[] camera = {CAMERA};
        assertEquals(0, classify(camera, new int[] {GRANTED}, false, false));
        assertEquals(1, classify(camera, new int[] {DENIED}, false, true));
        assertEquals(2, classify(camera, new int[] {DENIED}, true, false));
        assertEquals(4, classify(camera, new int[] {DENIED}, true, true));
        assertEquals(4, classify(camera, new int[] {DENIED}, false, false));
        assertEquals(4, classify(camera, new int[] {5}, false, true));
        assertEquals(4, classify(new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {GRANTED}, false, false));
        assertEquals(4, classify(new String[0], new int[0], false, false));
        assertEquals(4, classify(null, null, false, false));
    }

    @Test
    public void sessionNotificationTapReachesNative() {
        // The activity is launched with a built notification intent carrying alice, s1 and Build,
        // as if a notification had been tapped before native code was listening.
        final ActivityController<LogonomicActivity> controller = Robolectric.buildActivity(
                LogonomicActivity.class,
                LogonomicActivity.session_notification_intent(application, "alice", "s1", "Build"))
                .setup();
        final LogonomicActivity activity = controller.get();
        // An intent that came before registration is published on registration.
        activity.observe_notification_intents(5);
        // Completing the alice/s1 target consumes the intent, so the second observe with the same
        // token does not publish it again.
        activity.complete_notification_intent("alice", "s1");
        activity.observe_notification_intents(5);

        // An intent arriving while token 5 observes reaches native at once, and the null third
        // value arrives as an empty string.
        controller.newIntent(
                LogonomicActivity.session_notification_intent(application, "bob", "s2", null));
        // After stop, the carol intent is not reported, so the expected list ends with bob.
        activity.stop_notification_intents(5);
        controller.newIntent(
                LogonomicActivity.session_notification_intent(application, "carol", "s3", "x"));
        assertEquals(List.of("notify_notification_intent(5, alice, s1, Build)",
                "notify_notification_intent(5, bob, s2, )"), calls);
    }

    @Test
    public void notificationIntentRules() {
        final ActivityController<LogonomicActivity> controller =
                Robolectric.buildActivity(LogonomicActivity.class).setup();
        final LogonomicActivity activity = controller.get();
        // Each URI has too few or too many path segments, another host or another scheme, and none
        // of them reaches native.
        activity.observe_notification_intents(6);
        for (final String uri : new String[] {
                "logonomic-companion://session/bob",
                "logonomic-companion://session/bob/s2/extra",
                "logonomic-companion://other/bob/s2",
                "https://session/bob/s2"})
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        assertTrue(calls.isEmpty());

        // A stale stop keeps the newer token.
        activity.observe_notification_intents(7);
        activity.stop_notification_intents(6);
        controller.newIntent(
                LogonomicActivity.session_notification_intent(application, "bob", "s2", "t"));
        // Only a matching target is consumed.
        activity.complete_notification_intent("bob", "s3");
        activity.complete_notification_intent("eve", "s2");
        assertNotNull(activity.getIntent().getData());
        activity.complete_notification_intent("bob", "s2");
        assertNull(activity.getIntent().getData());
        assertEquals(List.of("notify_notification_intent(7, bob, s2, t)"), calls);
    }
}
