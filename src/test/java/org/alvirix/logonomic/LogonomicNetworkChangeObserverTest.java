/*
 * Robolectric tests of LogonomicNetworkChangeObserver. start and stop register and unregister a
 * single ConnectivityManager callback, and each callback event is forwarded to native with the
 * observer's token. defaultNetworkPath returns the default network's identity, interface name and
 * addresses as sorted lines. isLocalInterface accepts an interface only when its network uses a
 * Wi-Fi or wired transport.
 */
package org.alvirix.logonomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 9 and 10: network changes and network checks. */
@RunWith(RobolectricTestRunner.class)
public class LogonomicNetworkChangeObserverTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ConnectivityManager manager =
            application.getSystemService(ConnectivityManager.class);
    private final ShadowConnectivityManager connectivity = shadowOf(manager);

    @Before
    public void clearNativeCalls() {
        ShadowLogonomicActivity.calls.clear();
    }

    /**
     * Registers a connected network with the given id, interface name and one transport type. The
     * legacy network type is always Wi-Fi, so only the capabilities' transport separates the
     * networks.
     */
    private Network network(int id, String interface_name, int transport) {
        final Network network = ShadowNetwork.newInstance(id);
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        final LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(interface_name);
        connectivity.setLinkProperties(network, properties);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        connectivity.setNetworkCapabilities(network, capabilities);
        return network;
    }

    @Test
    public void everyNetworkCallbackReachesNative() {
        final LogonomicNetworkChangeObserver observer =
                new LogonomicNetworkChangeObserver(application, 4);
        // Starting twice returns true both times but registers only one callback.
        assertTrue(observer.start());
        assertTrue(observer.start());
        assertEquals(1, connectivity.getNetworkCallbacks().size());

        final Network network = ShadowNetwork.newInstance(100);
        final ConnectivityManager.NetworkCallback callback =
                connectivity.getNetworkCallbacks().iterator().next();
        // Available, capabilities changed, link properties changed and lost each produce one
        // identical native call, four in all.
        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance());
        callback.onLinkPropertiesChanged(network, new LinkProperties());
        callback.onLost(network);
        assertEquals(Collections.nCopies(4, "LogonomicNetworkChangeObserver.notifyNative(4)"),
                ShadowLogonomicActivity.calls);

        // Stopping twice is harmless and leaves no callback registered.
        observer.stop();
        observer.stop();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void defaultNetworkPathIsSortedAndEmptyWithoutNetwork() {
        // Robolectric supplies a default active network, whose link properties are replaced here.
        final Network active = manager.getActiveNetwork();
        final LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("wlan0");
        properties.addLinkAddress(new LinkAddress("192.168.1.20/24"));
        properties.addLinkAddress(new LinkAddress("10.0.0.2/8"));
        connectivity.setLinkProperties(active, properties);
        // Expected path: the network's string form, the interface name and each address in prefix
        // form, sorted and joined with newlines.
        final List<String> expected = new ArrayList<>(
                List.of(active.toString(), "wlan0", "192.168.1.20/24", "10.0.0.2/8"));
        Collections.sort(expected);
        assertEquals(String.join("\n", expected),
                LogonomicNetworkChangeObserver.defaultNetworkPath(application));

        // With the active network info cleared, the path is the empty string.
        connectivity.setActiveNetworkInfo(null);
        assertEquals("", LogonomicNetworkChangeObserver.defaultNetworkPath(application));
    }

    @Test
    public void onlyWifiOrWiredInterfacesAreLocal() {
        // Removes the default network so that only the three networks below exist.
        connectivity.clearAllNetworks();
        network(200, "wlan0", NetworkCapabilities.TRANSPORT_WIFI);
        network(201, "tun0", NetworkCapabilities.TRANSPORT_VPN);
        network(202, "rmnet0", NetworkCapabilities.TRANSPORT_CELLULAR);

        // Only the Wi-Fi interface is local and only with true; with false even wlan0 is not
        // local, and VPN and cellular interfaces never are.
        assertTrue(LogonomicNetworkChangeObserver.isLocalInterface(application, "wlan0", true));
        assertFalse(LogonomicNetworkChangeObserver.isLocalInterface(application, "wlan0", false));
        assertFalse(LogonomicNetworkChangeObserver.isLocalInterface(application, "tun0", true));
        assertFalse(LogonomicNetworkChangeObserver.isLocalInterface(application, "rmnet0", true));
    }
}
