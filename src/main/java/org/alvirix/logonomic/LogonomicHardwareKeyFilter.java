/*
 * Decides whether a hardware F1 to F12 key event is swallowed. An event is dropped only if it has
 * no soft-keyboard flag, runs on API 29 or later, and comes from a built-in, non-virtual,
 * non-alphabetic keyboard.
 */
package org.alvirix.logonomic;

import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;

final class LogonomicHardwareKeyFilter {
    static boolean
    ignore_function_key(final KeyEvent event) {
        final int key = event.getKeyCode();
        if (key < KeyEvent.KEYCODE_F1
                || key > KeyEvent.KEYCODE_F12
                || (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0) {
            return false;
        }

        // Only built-in, non-alphabetic keyboards are filtered; every other
        // keyboard keeps its function keys.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // isExternal needs API 29, so nothing is filtered on earlier releases.
            return false;
        }
        final InputDevice device = event.getDevice();
        return device != null
                && !device.isVirtual()
                && !device.isExternal()
                && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC;
    }
}
