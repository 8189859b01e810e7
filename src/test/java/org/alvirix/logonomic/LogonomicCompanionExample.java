/*
 * Runnable example that plays Android's part at start-up. It resolves the launcher activity named
 * in the manifest and builds it. It registers for notification intents with token 1 and turns
 * monitoring on, which queues a start of the connection service, then creates that service as
 * Android would. It prints the launched class, the Qt content view, the monitoring result, the
 * foreground notification text and the recorded native calls instead of asserting them.
 */
package org.alvirix.logonomic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part. Android launches the launcher activity, then the native side
 * registers for notification intents and turns on the background connection.
 * Run with `mvn -q test -Dtest=LogonomicCompanionExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class LogonomicCompanionExample {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent launch = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        // Loads whatever class the manifest names by reflection; the cast below fails if the
        // launcher is not a LogonomicActivity.
        final Class<? extends Activity> launcher = (Class<? extends Activity>)
                Class.forName(launch.getComponent().getClassName());
        final LogonomicActivity activity =
                (LogonomicActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        activity.observe_notification_intents(1L);
        // set_monitoring returns a string, which the service tests expect to be empty when
        // monitoring turns on.
        final String monitoring = LogonomicConnectionService.set_monitoring(activity, true);
        // Robolectric only queues started services, so this pops the intent that set_monitoring
        // sent and creates the service from it.
        final LogonomicConnectionService service = Robolectric
                .buildService(LogonomicConnectionService.class,
                        shadowOf(application).getNextStartedService())
                .create()
                .get();
        // The notification the service passed when it went to the foreground during create.
        final Notification notification = shadowOf(service).getLastForegroundNotification();

        final ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("activity: " + activity.getClass().getName()
                + " launched by " + launch);
        System.out.println("content view: " + content.getChildAt(0).getClass().getName());
        System.out.println("set_monitoring: \"" + monitoring + "\"");
        System.out.println("connection notification: "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("native calls: " + ShadowLogonomicActivity.calls);
    }
}
