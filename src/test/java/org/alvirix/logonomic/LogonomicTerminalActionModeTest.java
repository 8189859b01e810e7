/*
 * Robolectric tests of the terminal's floating copy/paste toolbar. showTerminalActionMode(token,
 * generation, action mask, paste enabled, four more ints) shows the toolbar, and a click is
 * reported as notifyNative(token, generation, action). Closing by back key reports action 0, and a
 * toolbar that cannot be shown reports -1. Each test launches a fresh activity and gives its
 * window focus, because without focus the toolbar is refused.
 */
package org.alvirix.logonomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtRootLayout;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

/** Job 5: the terminal's copy/paste toolbar. */
@RunWith(RobolectricTestRunner.class)
public class LogonomicTerminalActionModeTest {
    /**
     * Single bits, so they combine into the action mask, and also the menu item ids that clicks
     * use.
     */
    private static final int COPY = 1;
    private static final int PASTE = 2;
    private final List<String> calls = ShadowLogonomicActivity.calls;
    private ActivityController<LogonomicActivity> controller;
    private LogonomicActivity activity;
    private View decor;

    @Before
    public void launch() {
        calls.clear();
        controller = Robolectric.buildActivity(LogonomicActivity.class).setup();
        activity = controller.get();
        decor = activity.getWindow().getDecorView();
        // The window manager gives the shown window focus.
        Shadow.<ShadowViewRootImpl>extract(decor.getViewRootImpl()).callWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
    }

    /** The floating toolbar that the decor view shows. */
    private ActionMode toolbar() {
        // Read by reflection from the decor's hidden field; null when no floating toolbar is
        // shown.
        return ReflectionHelpers.getField(decor, "mFloatingActionMode");
    }

    /**
     * Builds the string in the form the shadow records for a click, close or failure report.
     */
    private String nativeCall(long token, long generation, int action) {
        return "LogonomicTerminalActionMode.notifyNative(" + token + ", " + generation + ", "
                + action + ")";
    }

    @Test
    public void copyAndPasteReachNative() {
        // Each click is reported with the generation of the show it came from: copy under 1, paste
        // under 2.
        activity.showTerminalActionMode(1, 1, COPY | PASTE, true, 0, 0, 10, 10);
        assertTrue(toolbar().getMenu().performIdentifierAction(COPY, 0));
        activity.showTerminalActionMode(1, 2, COPY | PASTE, true, 0, 0, 10, 10);
        assertTrue(toolbar().getMenu().performIdentifierAction(PASTE, 0));
        activity.showTerminalActionMode(1, 3, COPY, false, 0, 0, 10, 10);
        // Dismissing generation 3 from the native side reports nothing, so the list ends with the
        // paste.
        activity.dismissTerminalActionMode(1, 3);
        assertEquals(List.of(nativeCall(1, 1, COPY), nativeCall(1, 2, PASTE)), calls);
    }

    @Test
    public void pasteWaitsUntilEnabledAndStaleClicksAreIgnored() {
        activity.showTerminalActionMode(1, 1, COPY | PASTE, false, 0, 0, 10, 10);
        final ActionMode first = toolbar();
        final Menu menu = first.getMenu();
        // Paste was shown disabled, so clicking it does nothing and returns false.
        assertFalse(menu.performIdentifierAction(PASTE, 0));
        // An update for generation 0 does not match the shown generation 1 and is ignored; only
        // the update for 1 enables paste.
        activity.updateTerminalActionModePaste(1, 0, true);
        assertFalse(menu.findItem(PASTE).isEnabled());
        activity.updateTerminalActionModePaste(1, 1, true);
        assertTrue(menu.findItem(PASTE).isEnabled());

        // A newer show replaces the first silently; the first one's clicks are ignored.
        activity.showTerminalActionMode(1, 2, COPY | PASTE, true, 0, 0, 10, 10);
        // The first toolbar's menu no longer acts, and the replacement sends no close report for
        // it.
        assertFalse(menu.performIdentifierAction(COPY, 0));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void backKeyAndPauseCloseTheToolbar() {
        activity.showTerminalActionMode(1, 1, COPY, false, 0, 0, 10, 10);
        // Back down is consumed without a report; the toolbar closes on back up, which reports
        // action 0 for generation 1.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(calls.isEmpty());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        activity.showTerminalActionMode(1, 2, COPY, false, 0, 0, 10, 10);
        // Pausing closes generation 2 and sends no report, leaving no toolbar.
        controller.pause();
        assertEquals(List.of(nativeCall(1, 1, 0)), calls);
        assertEquals(null, toolbar());
    }

    @Test
    public void toolbarThatCannotBeShownGivesMinusOne() {
        // No action at all.
        activity.showTerminalActionMode(1, 1, 0, false, 0, 0, 10, 10);
        // The first content child is not Qt's root layout.
        activity.setContentView(new FrameLayout(activity));
        // With a plain FrameLayout as the first content child, the show is refused with -1.
        activity.showTerminalActionMode(1, 2, COPY, false, 0, 0, 10, 10);
        // No window focus.
        activity.setContentView(new QtRootLayout(activity));
        // Putting Qt's layout back but taking window focus away makes the third show fail with -1
        // as well.
        Shadow.<ShadowViewRootImpl>extract(decor.getViewRootImpl()).callWindowFocusChanged(false);
        ShadowLooper.idleMainLooper();
        activity.showTerminalActionMode(1, 3, COPY, false, 0, 0, 10, 10);
        assertEquals(List.of(nativeCall(1, 1, -1), nativeCall(1, 2, -1), nativeCall(1, 3, -1)),
                calls);
    }
}
