// Stand-in for the app's native C++ side: the network observer's native callback, recorded in
// ShadowLogonomicActivity.calls.
package org.alvirix.logonomic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LogonomicNetworkChangeObserver.class)
public class ShadowLogonomicNetworkChangeObserver {
    @Implementation
    protected static void notifyNative(long token) {
        ShadowLogonomicActivity.record("LogonomicNetworkChangeObserver.notifyNative", token);
    }
}
