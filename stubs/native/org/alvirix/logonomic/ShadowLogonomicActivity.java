// Stand-in for the app's native C++ side: Robolectric shadows of LogonomicActivity's native
// callbacks. Each call is recorded, in order, in `calls` for the start and the tests to read.
package org.alvirix.logonomic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(LogonomicActivity.class)
public class ShadowLogonomicActivity extends ShadowActivity {
    /** The native calls received, as "name(argument, ...)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(String name, Object... arguments) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < arguments.length; ++i)
            call.append(i == 0 ? "" : ", ").append(arguments[i]);
        calls.add(call.append(')').toString());
    }

    @Implementation
    protected static void notify_camera_permission_result(long token, int result) {
        record("notify_camera_permission_result", token, result);
    }

    @Implementation
    protected static void notify_keyboard_geometry_changed(long token) {
        record("notify_keyboard_geometry_changed", token);
    }

    @Implementation
    protected static void notify_notification_intent(
            long token, String owner, String session_id, String title) {
        record("notify_notification_intent", token, owner, session_id, title);
    }
}
