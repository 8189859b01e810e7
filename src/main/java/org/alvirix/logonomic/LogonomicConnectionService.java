/*
 * Runs a foreground service whose ongoing notification shows a status line and, while battery
 * optimisation applies to the app, an action that opens its settings. Static helpers post
 * per-session notifications and open permission and settings screens. set_monitoring records the
 * requested state under s_state_lock and starts or stops the service only when the live instance,
 * the pending-start flag and the request disagree. onCreate and onDestroy update the same state
 * and each re-reads the latest request, so a change made while the service is starting or stopping
 * still takes effect. set_status stores its text and re-posts the notification on the main thread
 * through the live instance.
 */
package org.alvirix.logonomic;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Foreground service that keeps the desktop connection alive in the background.
 */
public final class LogonomicConnectionService extends Service {
    private static final String k_connection_channel = "desktop_connection";
    private static final String k_attention_channel = "session_completion";
    /**
     * The connection notification is replaced in place by set_status; session notifications all
     * share the next id and are told apart by their tag.
     */
    private static final int k_connection_notification = 101;
    private static final int k_attention_notification = 102;
    /**
     * Notification refreshes and the deferred self-stop are posted here so they run on the main
     * thread.
     */
    private static final Handler s_main_handler = new Handler(Looper.getMainLooper());
    /**
     * Guards s_instance, s_start_pending and s_monitoring_requested between set_monitoring callers
     * and the lifecycle callbacks.
     */
    private static final Object s_state_lock = new Object();
    /**
     * The live service, set in onCreate and cleared in onDestroy.
     */
    private static LogonomicConnectionService s_instance;
    /**
     * Volatile so status text written from any thread is seen when the notification is built on
     * the main thread.
     */
    private static volatile String s_status = "Connecting to desktop";
    /**
     * True from startForegroundService until onCreate or onDestroy; it blocks a second start and
     * also blocks a stop while a start is in flight.
     */
    private static boolean s_start_pending;
    /**
     * The most recent request from set_monitoring.
     */
    private static boolean s_monitoring_requested;

    /**
     * A tap on the ongoing notification brings the running activity forward instead of stacking a
     * new one.
     */
    private static PendingIntent
    open_companion(final Context context) {
        final Intent intent = new Intent(context, LogonomicActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Built fresh on each call so the current status and battery state are shown.
     */
    private static Notification
    connection_notification(final Context context) {
        Notification.Builder builder =
                new Notification.Builder(context, k_connection_channel)
                        .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                        .setContentTitle("Logonomic Companion")
                        .setContentText(s_status)
                        .setContentIntent(open_companion(context))
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setVisibility(Notification.VISIBILITY_PRIVATE);

        if (!battery_unrestricted(context)) {
            // Request code 1 keeps this PendingIntent apart from open_companion's, which uses 0
            // with a different intent.
            PendingIntent settings = PendingIntent.getActivity(
                    context,
                    1,
                    battery_settings_intent(),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.addAction(
                    new Notification.Action.Builder(
                            null,
                            "Allow background connection",
                            settings
                    ).build()
            );
        }
        return builder.build();
    }

    private static NotificationManager
    notification_manager(final Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Called before each use because creating a channel that already exists does not change its
     * importance, so the user's settings survive.
     */
    private static void
    create_channels(final NotificationManager manager) {
        manager.createNotificationChannel(
                new NotificationChannel(
                        k_connection_channel,
                        "Desktop connection",
                        NotificationManager.IMPORTANCE_LOW
                )
        );
        manager.createNotificationChannel(
                new NotificationChannel(
                        k_attention_channel,
                        "Session notifications",
                        NotificationManager.IMPORTANCE_DEFAULT
                )
        );
    }

    /**
     * Callable from any thread. With no live instance only the stored text changes, and the next
     * onCreate shows it.
     */
    public static void
    set_status(final String status) {
        s_status = status;
        s_main_handler.post(
                new Runnable() {
                    public void
                    run() {
                        if (s_instance != null)
                            notification_manager(s_instance).notify(
                                    k_connection_notification,
                                    connection_notification(s_instance)
                            );
                    }
                }
        );
    }

    public static boolean
    battery_unrestricted(final Context context) {
        PowerManager power =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    private static Intent battery_settings_intent() {
        Intent intent =
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // NEW_TASK is needed because the intent is started from a plain Context in
        // open_battery_settings and also wrapped in a PendingIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void
    open_battery_settings(final Context context) {
        context.startActivity(battery_settings_intent());
    }

    public static boolean
    notifications_allowed(final Context context) {
        NotificationManager manager = notification_manager(context);
        NotificationChannel channel =
                manager.getNotificationChannel(k_attention_channel);
        // A null channel has not been created yet, so only the app-wide switch counts. Example:
        // notifications on but the channel set to IMPORTANCE_NONE gives false.
        return manager.areNotificationsEnabled()
                && (channel == null
                    || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    public static void
    request_notifications(final Activity activity) {
        // Asks only on API 33 or later, where POST_NOTIFICATIONS exists, and only while it is not
        // granted; the result reaches the activity's onRequestPermissionsResult under this request
        // code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
            activity.runOnUiThread(
                    new Runnable() {
                        public void
                        run() {
                            activity.requestPermissions(
                                    new String[] {
                                        Manifest.permission.POST_NOTIFICATIONS
                                    },
                                    103
                            );
                        }
                    }
            );
    }

    public static void
    open_notification_settings(final Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void
    notify_session(
            final Context context,
            final String session_id,
            final String summary,
            final boolean needs_input,
            final String owner
    ) {
        // Channels are created here too because this can run before the service has ever been
        // created; if notifications are off app-wide it returns without posting.
        final NotificationManager manager = notification_manager(context);
        create_channels(manager);
        if (!manager.areNotificationsEnabled())
            return;
        Notification notification =
                new Notification.Builder(context, k_attention_channel)
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle(
                                needs_input ? "Agent needs input" : "Agent finished working"
                        )
                        .setContentText(
                                summary.isEmpty()
                                        ? "Open Logonomic Companion to see the session."
                                        : summary
                        )
                        .setContentIntent(
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        LogonomicActivity.session_notification_intent(
                                                context,
                                                owner,
                                                session_id,
                                                summary
                                        ),
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                                | PendingIntent.FLAG_IMMUTABLE
                                )
                        )
                        .setAutoCancel(true)
                        .setCategory(Notification.CATEGORY_EVENT)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .build();

        // Tagged by owner and session so each session keeps its own notification.
        manager.notify(owner + "/" + session_id, k_attention_notification, notification);
    }

    /**
     * Returns an empty string on success or when nothing needs doing, and otherwise a message.
     * Example: enabling with no instance and no start pending starts the service and marks it
     * pending. Disabling during that start sends no stop, and onCreate then stops the service
     * itself.
     */
    public static String
    set_monitoring(final Context context, final boolean enabled) {
        final Intent intent =
                new Intent(context, LogonomicConnectionService.class);
        final boolean start;
        final boolean stop;
        synchronized (s_state_lock) {
            // The latest requested state wins; the service is only started or
            // stopped when its current state differs from the request.
            s_monitoring_requested = enabled;
            start = enabled && s_instance == null && !s_start_pending;
            if (start)
                s_start_pending = true;
            stop = !enabled && s_instance != null && !s_start_pending;
        }
        try {
            if (start) {
                context.startForegroundService(intent);
            } else if (stop) {
                context.stopService(intent);
            }
            return "";
        } catch (final IllegalStateException | SecurityException e) {
            // Clearing the pending flag lets a later call retry; the requested state stays as it
            // was set.
            if (start) {
                synchronized (s_state_lock) {
                    s_start_pending = false;
                }
            }
            return "Android could not maintain the background connection: "
                    + e.getMessage();
        }
    }

    @Override
    public IBinder
    onBind(Intent intent) {
        // The service offers no binding.
        return null;
    }

    @Override
    public void
    onCreate() {
        super.onCreate();
        final NotificationManager manager = notification_manager(this);
        create_channels(manager);
        // Foreground starts in onCreate before any state check, since a service launched with
        // startForegroundService must call startForeground promptly; from API 29 it declares the
        // connected-device type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(
                    k_connection_notification,
                    connection_notification(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            );
        else
            startForeground(
                    k_connection_notification,
                    connection_notification(this)
            );
        synchronized (s_state_lock) {
            s_instance = this;
            s_start_pending = false;
            // Monitoring is still wanted, so the service keeps running.
            if (s_monitoring_requested)
                return;
        }
        // Monitoring was turned off during startup. The stop is posted and checked again under the
        // lock, so it is skipped if another instance took over or monitoring was turned back on.
        s_main_handler.post(
                new Runnable() {
                    public void
                    run() {
                        synchronized (s_state_lock) {
                            if (s_instance != LogonomicConnectionService.this
                                    || s_monitoring_requested)
                                return;
                        }
                        stopSelf();
                    }
                }
        );
    }

    @Override
    public int
    onStartCommand(Intent intent, int flags, int start_id) {
        // The system must not restart the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void
    onDestroy() {
        // Removes the ongoing notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        final boolean restart;
        synchronized (s_state_lock) {
            // The instance is cleared first so the set_monitoring call below sees no live service
            // and issues a fresh start.
            s_instance = null;
            s_start_pending = false;
            restart = s_monitoring_requested;
        }
        super.onDestroy();
        // Monitoring turned on again while this instance was stopping starts a new one.
        if (restart)
            set_monitoring(getApplicationContext(), true);
    }
}
