/*
 * Robolectric tests of keyboard_geometry(token, view), which returns a Geometry snapshot and
 * reports notify_keyboard_geometry_changed(token) to native when the observed layout changes
 * before a frame is drawn. stop_keyboard_geometry and activity destruction end the reports. Each
 * test launches a fresh activity and captures its decor view and the Qt window, the first content
 * child.
 */
package org.alvirix.logonomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtRootLayout;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 4: keyboard geometry. */
@RunWith(RobolectricTestRunner.class)
public class LogonomicKeyboardGeometryObserverTest {
    private final List<String> calls = ShadowLogonomicActivity.calls;
    private ActivityController<LogonomicActivity> controller;
    private LogonomicActivity activity;
    private View decor;
    private View qt_window;

    @Before
    public void launch() {
        calls.clear();
        controller = Robolectric.buildActivity(LogonomicActivity.class).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        qt_window = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the framework does before it draws a frame. */
    private void preDraw() {
        // Dispatching the decor's pre-draw pass is what lets the observer compare geometry.
        decor.getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void geometryChangesReachNative() {
        // The returned snapshot matches the decor width and the Qt window height at the moment of
        // registration.
        final LogonomicKeyboardGeometryObserver.Geometry geometry =
                activity.keyboard_geometry(3, qt_window);
        assertTrue(geometry.source_resolved);
        assertEquals(decor.getWidth(), geometry.window_width);
        assertEquals(qt_window.getHeight(), geometry.qt_window_height);

        // A pre-draw with no change reports nothing. The layout to 100 by 200 is reported once at
        // the next pre-draw, and the pre-draw after that sees no new change.
        preDraw();
        qt_window.layout(0, 0, 100, 200);
        preDraw();
        preDraw();
        assertEquals(List.of("notify_keyboard_geometry_changed(3)"), calls);

        // Detaching and the content view's change are reported too.
        activity.setContentView(new QtRootLayout(activity));
        assertEquals(3, calls.size());
    }

    @Test
    public void nothingReportedAfterStopOrDestroy() {
        activity.keyboard_geometry(3, qt_window);
        // Token 3 is stopped before the change, so the pre-draw that follows reports nothing.
        activity.stop_keyboard_geometry(3);
        qt_window.layout(0, 0, 100, 200);
        preDraw();
        activity.keyboard_geometry(4, qt_window);
        // Token 4 is registered and then the activity is destroyed, so the later change is not
        // reported either.
        controller.pause().stop().destroy();
        qt_window.layout(0, 0, 50, 50);
        preDraw();
        assertTrue(calls.isEmpty());
        // After destroy, registering returns null instead of a snapshot.
        assertNull(activity.keyboard_geometry(4, qt_window));
    }
}
