/*
 * Extends the Qt activity with calls that the native side makes by token, and each result goes
 * back through a static native notify method. A camera permission request has at most one token
 * pending, and its outcome is classified and reported once. A session-notification target is
 * parsed from the current intent and published to the registered notification token. Each keyboard
 * geometry observer is bound per token to the current decor view and Qt window. onDestroy settles
 * a pending camera request, finishes the terminal action mode and stops every observer before the
 * base class tears down.
 */
package org.alvirix.logonomic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Native extensions needed by the shared Logonomic QML UI on Android.
 */
public final class LogonomicActivity extends QtActivity {
    /**
     * Intent extra key for the notification title; complete_notification_intent removes it
     * together with the intent data once a target is consumed.
     */
    private static final String k_notification_title = "org.alvirix.logonomic.notification.title";
    /**
     * Keyed by native token; an entry is replaced when its views change and is stopped on removal
     * or in onDestroy.
     */
    private final HashMap<Long, LogonomicKeyboardGeometryObserver> m_keyboard_geometry_observers = new HashMap<>();
    /**
     * Native listener token for notification intents; 0 means none is registered, and
     * publish_notification_intent does nothing while it is 0.
     */
    private long m_notification_token;
    /**
     * Created on the first showTerminalActionMode call; update, dismiss, pause, destroy and Back
     * handling all do nothing while it is null.
     */
    private LogonomicTerminalActionMode m_terminal_action_mode;
    /**
     * Request code that routes results into the camera branch of onRequestPermissionsResult;
     * results with any other code go to the base class.
     */
    private static final int k_camera_permission_request = 104;
    /**
     * The five codes below are the result argument passed to notify_camera_permission_result.
     */
    private static final int k_camera_granted = 0;
    private static final int k_camera_denied = 1;
    private static final int k_camera_permanently_denied = 2;
    private static final int k_camera_request_failed = 3;
    private static final int k_camera_no_decision = 4;
    /**
     * Token of the single outstanding camera request; 0 means none, and a new request made while
     * it is nonzero is refused.
     */
    private long m_camera_permission_token;
    /**
     * Rationale state read just before requestPermissions; it is compared with the state after the
     * result to tell a plain denial from a permanent one.
     */
    private boolean m_camera_permission_rationale_before;
    /**
     * Set first thing in onDestroy and checked by the posted camera runnable and by
     * keyboard_geometry.
     */
    private boolean m_destroyed;

    /**
     * Clears the token before notifying, so each request is reported at most once; a later call,
     * such as the one in onDestroy after a result already came in, finds 0 and sends nothing.
     */
    private void complete_camera_permission(int result) {
        long token = m_camera_permission_token;
        m_camera_permission_token = 0L;
        if (token != 0)
            notify_camera_permission_result(token, result);
    }

    /**
     * Static and free of activity state, so classification depends only on its four arguments.
     */
    static final class CameraPermissionResult {
        static int classify(
                String[] permissions,
                int[] grants,
                boolean rationale_before,
                boolean rationale_after
        ) {
            // Anything other than exactly one CAMERA entry with exactly one grant gives no
            // decision, including null arrays and the empty arrays of an interrupted request.
            if (permissions == null
                    || grants == null
                    || permissions.length != 1
                    || grants.length != 1
                    || !Manifest.permission.CAMERA.equals(permissions[0]))
                return k_camera_no_decision;
            if (grants[0] == PackageManager.PERMISSION_GRANTED)
                return k_camera_granted;
            // A grant value that is neither granted nor denied is not read as a decision.
            if (grants[0] != PackageManager.PERMISSION_DENIED)
                return k_camera_no_decision;

            // Without a change in the rationale state the outcome is ambiguous;
            // the native caller must not guess denial.
            if (rationale_before == rationale_after)
                return k_camera_no_decision;

            // Example: rationale false before and true after gives denied, so the user can be
            // asked again; true before and false after gives permanently denied.
            return rationale_after ? k_camera_denied : k_camera_permanently_denied;
        }
    }

    static Intent
    session_notification_intent(
            final Context context,
            final String owner,
            final String session_id,
            final String title
    ) {
        final Intent intent = new Intent(context, LogonomicActivity.class);
        intent.setData(
                new Uri.Builder()
                        .scheme("logonomic-companion")
                        .authority("session")
                        .appendPath(owner)
                        .appendPath(session_id)
                        .build()
        );
        intent.putExtra(k_notification_title, title);
        // With CLEAR_TOP and SINGLE_TOP a running instance receives the intent through onNewIntent
        // instead of a new activity being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Returns owner and session id from the current intent only when the scheme, the authority and
     * exactly two path segments match; otherwise it returns null, which is also the result after
     * complete_notification_intent has cleared the data.
     */
    private List<String>
    notification_target() {
        final Intent intent = getIntent();
        final Uri data = intent == null ? null : intent.getData();
        if (data == null
                || !"logonomic-companion".equals(data.getScheme())
                || !"session".equals(data.getAuthority()))
            return null;
        final List<String> segments = data.getPathSegments();
        return segments.size() == 2 ? segments : null;
    }

    private void
    publish_notification_intent() {
        // The intent is left in place when no token is registered, so a later
        // observe_notification_intents call still delivers it; a missing title is sent as an empty
        // string.
        final List<String> target = notification_target();
        if (m_notification_token == 0 || target == null)
            return;

        final String title = getIntent().getStringExtra(k_notification_title);
        notify_notification_intent(
                m_notification_token,
                target.get(0),
                target.get(1),
                title == null ? "" : title
        );
    }

    public boolean
    camera_permission_granted() {
        return checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void
    onRequestPermissionsResult(
            final int request,
            final String[] permissions,
            final int[] results
    ) {
        // Other request codes, such as the notification permission request made through
        // LogonomicConnectionService, are left to Qt's handler.
        if (request != k_camera_permission_request) {
            super.onRequestPermissionsResult(request, permissions, results);
            return;
        }

        // The rationale is read again now, after the dialog, and compared with the value saved
        // before the request.
        complete_camera_permission(
                CameraPermissionResult.classify(
                        permissions,
                        results,
                        m_camera_permission_rationale_before,
                        shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                )
        );
    }

    /**
     * Returns true once the work is posted and false only if posting throws; the actual outcome
     * arrives later through notify_camera_permission_result with the same token.
     */
    public boolean
    request_camera_permission(final long token) {
        // May be called off the UI thread; the permission request itself runs
        // on the UI thread.
        try {
            runOnUiThread(
                    new Runnable() {
                        public void
                        run() {
                            // A destroyed or finishing activity reports failure to this caller
                            // without touching any pending token.
                            if (m_destroyed || isFinishing()) {
                                notify_camera_permission_result(
                                        token,
                                        k_camera_request_failed
                                );
                                return;
                            }

                            // Only one request may be outstanding; a concurrent caller gets
                            // failure while the earlier token keeps waiting for its result.
                            if (m_camera_permission_token != 0) {
                                notify_camera_permission_result(
                                        token,
                                        k_camera_request_failed
                                );
                                return;
                            }

                            // The token is stored before the grant check so
                            // complete_camera_permission can report and clear it on the
                            // already-granted path too.
                            m_camera_permission_token = token;
                            if (camera_permission_granted()) {
                                complete_camera_permission(k_camera_granted);
                                return;
                            }

                            try {
                                // Sampled before asking, because answering the dialog can change
                                // the rationale state.
                                m_camera_permission_rationale_before =
                                        shouldShowRequestPermissionRationale(
                                                Manifest.permission.CAMERA
                                        );
                                requestPermissions(
                                        new String[] {
                                                Manifest.permission.CAMERA
                                        },
                                        k_camera_permission_request
                                );
                            } catch (RuntimeException e) {
                                // If the request cannot be launched, failure is reported and the
                                // slot is freed for the next request.
                                complete_camera_permission(k_camera_request_failed);
                            }
                        }
                    }
            );
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static native void
    notify_camera_permission_result(long token, int result);

    /**
     * Replaces any earlier listener token and at once delivers a notification intent that is
     * already waiting.
     */
    public void
    observe_notification_intents(long token) {
        m_notification_token = token;
        publish_notification_intent();
    }

    public void
    stop_notification_intents(long token) {
        // Clears the token only when it still matches, so a late stop from a replaced listener
        // leaves the newer registration in place.
        if (m_notification_token == token)
            m_notification_token = 0;
    }

    /**
     * Marks the delivered target as consumed only if the current intent still points at the same
     * owner and session, so a newer intent that arrived meanwhile stays pending.
     */
    public void
    complete_notification_intent(String owner, String session_id) {
        final List<String> target = notification_target();
        if (target == null
                || !owner.equals(target.get(0))
                || !session_id.equals(target.get(1)))
            return;

        // A copy without data or title becomes the current intent, so notification_target returns
        // null and nothing is published again.
        final Intent intent = new Intent(getIntent());
        intent.setData(null);
        intent.removeExtra(k_notification_title);
        setIntent(intent);
    }

    @Override
    protected void
    onNewIntent(Intent intent) {
        // The new intent is stored first so publish_notification_intent reads it instead of the
        // original launch intent.
        setIntent(intent);
        super.onNewIntent(intent);
        publish_notification_intent();
    }

    protected void
    onDestroy() {
        // Set before anything else so a camera runnable that is posted but has not yet run reports
        // failure instead of starting a request.
        m_destroyed = true;
        // A pending camera request is settled as no decision so the native caller is not left
        // waiting.
        complete_camera_permission(k_camera_no_decision);
        if (m_terminal_action_mode != null)
            m_terminal_action_mode.finish();
        for (final LogonomicKeyboardGeometryObserver observer :
             m_keyboard_geometry_observers.values())
            observer.stop();
        m_keyboard_geometry_observers.clear();
        super.onDestroy();
    }

    @Override
    public boolean
    dispatchKeyEvent(final KeyEvent event) {
        // While the action mode is active, both the down and up Back events are consumed and only
        // the up event acts, so Back never reaches Qt.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && m_terminal_action_mode != null
                && m_terminal_action_mode.active()) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                m_terminal_action_mode.handle_back();
            return true;
        }

        // Function keys from a built-in non-alphabetic keypad are consumed here
        // so they never reach the focused QML control.
        if (LogonomicHardwareKeyFilter.ignore_function_key(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean
    dispatchTouchEvent(final MotionEvent event) {
        // Request unbuffered dispatch for each gesture so Qt receives every
        // motion event as it arrives.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            getWindow().getDecorView().requestUnbufferedDispatch(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Passes token and generation through unchanged; updateTerminalActionModePaste and
     * dismissTerminalActionMode hand the same pair to the action mode.
     */
    public void
    showTerminalActionMode(
            long token,
            final long generation,
            final int flags,
            final boolean paste_enabled,
            int left,
            int top,
            int right,
            int bottom
    ) {
        if (m_terminal_action_mode == null)
            m_terminal_action_mode = new LogonomicTerminalActionMode(this);

        m_terminal_action_mode.show(
                token,
                generation,
                flags,
                paste_enabled,
                new Rect(left, top, right, bottom)
        );
    }

    public void
    updateTerminalActionModePaste(
            final long token,
            final long generation,
            final boolean paste_enabled
    ) {
        if (m_terminal_action_mode != null)
            m_terminal_action_mode.update_paste_enabled(
                    token,
                    generation,
                    paste_enabled
            );
    }

    public void
    dismissTerminalActionMode(final long token, final long generation) {
        if (m_terminal_action_mode != null)
            m_terminal_action_mode.dismiss(token, generation);
    }

    @Override
    protected void
    onPause() {
        // The action mode is finished on pause before the base class handles the pause.
        if (m_terminal_action_mode != null)
            m_terminal_action_mode.finish();
        super.onPause();
    }

    private static native void
    notify_keyboard_geometry_changed(long token);

    private static native void
    notify_notification_intent(
            long token,
            String owner,
            String session_id,
            String title
    );

    /**
     * Returns a fresh snapshot for the token, creating or replacing its observer when the decor
     * view or Qt window differs, and returns null after destroy. Whenever the observer sees a
     * change it calls notify_keyboard_geometry_changed with this token.
     */
    public LogonomicKeyboardGeometryObserver.Geometry
    keyboard_geometry(final long token, final View qt_window) {
        if (m_destroyed)
            return null;
        final View decor = getWindow().getDecorView();
        LogonomicKeyboardGeometryObserver observer =
                m_keyboard_geometry_observers.get(token);
        if (observer == null || !observer.observes(decor, qt_window)) {
            // The views may have been replaced; retire an observer that still
            // watches the old ones.
            if (observer != null)
                observer.stop();
            observer = new LogonomicKeyboardGeometryObserver(
                    decor,
                    qt_window,
                    new Runnable() {
                        public void
                        run() {
                            notify_keyboard_geometry_changed(token);
                        }
                    }
            );
            m_keyboard_geometry_observers.put(token, observer);
            // start resets the observer's baseline to null, and the sample below then becomes the
            // new baseline for change detection.
            observer.start();
        }

        return observer.sample();
    }

    public void
    stop_keyboard_geometry(final long token) {
        // An unknown token removes nothing and stops nothing.
        final LogonomicKeyboardGeometryObserver observer =
                m_keyboard_geometry_observers.remove(token);
        if (observer != null)
            observer.stop();
    }

    /** Re-checks every keyboard geometry observer after the content view changes. */
    @Override
    public void
    onContentChanged() {
        super.onContentChanged();
        // Iterates over a copy of the keys because keyboard_geometry may put replacement observers
        // into the map. Each token is rebound against the current decor view using its old Qt
        // window and then notified even if nothing was rebuilt.
        for (final Long token : new ArrayList<>(m_keyboard_geometry_observers.keySet())) {
            final LogonomicKeyboardGeometryObserver observer =
                    m_keyboard_geometry_observers.get(token);
            keyboard_geometry(token, observer.qt_window());
            notify_keyboard_geometry_changed(token);
        }
    }
}
