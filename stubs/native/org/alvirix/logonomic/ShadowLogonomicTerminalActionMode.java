// Stand-in for the app's native C++ side: the toolbar's native callback, recorded in
// ShadowLogonomicActivity.calls.
package org.alvirix.logonomic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LogonomicTerminalActionMode.class)
public class ShadowLogonomicTerminalActionMode {
    @Implementation
    protected static void notifyNative(long token, long generation, int action) {
        ShadowLogonomicActivity.record("LogonomicTerminalActionMode.notifyNative", token, generation, action);
    }
}
