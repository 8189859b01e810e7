/*
 * Robolectric tests of how LogonomicActivity dispatches input. Function keys from a built-in
 * non-alphabetic keypad are dropped. Other keys from that keypad, keys from an external keyboard
 * and keys flagged as from the soft keyboard all reach the Qt view's key listener. Touch events
 * reach the Qt view directly and leave unbuffered dispatch requested on the decor view's tree.
 */
package org.alvirix.logonomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Job 6: key and touch input. */
@RunWith(RobolectricTestRunner.class)
public class LogonomicHardwareKeyFilterTest {
    /**
     * A built-in, non-alphabetic keyboard with id 11; built-in is the case where function keys are
     * dropped.
     */
    private static final InputDevice KEYPAD = InputDeviceBuilder.newBuilder().setId(11)
            .setSources(InputDevice.SOURCE_KEYBOARD)
            .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build();
    /**
     * Identical to KEYPAD except that it is external, so only the external flag separates the two
     * results.
     */
    private static final InputDevice EXTERNAL_KEYBOARD = InputDeviceBuilder.newBuilder().setId(12)
            .setSources(InputDevice.SOURCE_KEYBOARD).setExternal(true)
            .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build();

    /**
     * Builds a key-down event for the given code, device id and flags.
     */
    private static KeyEvent key(int code, InputDevice device, int flags) {
        final long now = SystemClock.uptimeMillis();
        final KeyEvent event = new KeyEvent(
                now, now, KeyEvent.ACTION_DOWN, code, 0, 0, device.getId(), 0, flags);
        // Attaches the built device to the event, so checks on the event's device see these
        // properties.
        shadowOf(event).setDevice(device);
        return event;
    }

    @Test
    public void functionKeysFromBuiltInKeypadStopOthersReachQt() {
        final LogonomicActivity activity =
                Robolectric.buildActivity(LogonomicActivity.class).setup().get();
        final View qt = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final List<Integer> reached = new ArrayList<>();
        // The Qt view needs focus for key events to be dispatched to its listener.
        qt.setFocusable(true);
        qt.requestFocus();
        qt.setOnKeyListener((view, code, event) -> reached.add(code));

        // F1 and F12 from the keypad are dropped; Num Lock and Media Record from the keypad pass,
        // as do F2 from the external keyboard and F3 flagged as soft keyboard.
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_F1, KEYPAD, 0));
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_F12, KEYPAD, 0));
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_NUM_LOCK, KEYPAD, 0));
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_MEDIA_RECORD, KEYPAD, 0));
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_F2, EXTERNAL_KEYBOARD, 0));
        activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_F3, KEYPAD, KeyEvent.FLAG_SOFT_KEYBOARD));
        assertEquals(List.of(KeyEvent.KEYCODE_NUM_LOCK, KeyEvent.KEYCODE_MEDIA_RECORD,
                KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F3), reached);
    }

    @Test
    public void touchesReachQtUnbuffered() {
        final LogonomicActivity activity =
                Robolectric.buildActivity(LogonomicActivity.class).setup().get();
        final View qt = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final List<Integer> reached = new ArrayList<>();
        // Records the masked action of each touch that reaches the Qt view.
        qt.setOnTouchListener((view, event) -> reached.add(event.getActionMasked()));
        final MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN);

        activity.dispatchTouchEvent(down);
        assertEquals(List.of(MotionEvent.ACTION_DOWN), reached);
        // The flag sits on the view tree's hidden attach info and no public getter exposes it, so
        // reflection reads it; true shows unbuffered dispatch was requested.
        final Object attach_info =
                ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mAttachInfo");
        assertTrue(ReflectionHelpers.<Boolean>getField(attach_info, "mUnbufferedDispatchRequested"));
    }
}
