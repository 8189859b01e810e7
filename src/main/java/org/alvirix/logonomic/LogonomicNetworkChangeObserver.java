/*
 * Forwards Android connectivity changes to native code. An instance registers a
 * ConnectivityManager callback that passes the construction-time token to notifyNative on every
 * availability, capability, link-property and loss event, and stop unregisters it. start and stop
 * share this object's monitor, and start always calls stop first, so an instance holds at most one
 * registration. The two static helpers need no instance: defaultNetworkPath builds a sorted text
 * fingerprint of the active network, and isLocalInterface checks that a named interface is carried
 * by no VPN or cellular network.
 */
package org.alvirix.logonomic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Listens for Android network changes and notifies native code on each one.
 */
public final class LogonomicNetworkChangeObserver
{
    /**
     * May be null when the service is unavailable; start and stop both check for that.
     */
    private final ConnectivityManager manager;
    private final long nativeToken;
    /**
     * Currently registered callback, or null when not listening; read and written only under this
     * object's monitor.
     */
    private ConnectivityManager.NetworkCallback callback;

    public LogonomicNetworkChangeObserver(Context context, long nativeToken)
    {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.nativeToken = nativeToken;
    }

    /**
     * Returns an empty string when there is no manager or no active network. Otherwise it collects
     * the network, the interface name, and every route and link address, then sorts them and joins
     * them with newlines. The same network state then gives an equal string even when the system
     * lists routes in another order.
     */
    public static String defaultNetworkPath(Context context)
    {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        if (network == null)
            return "";

        ArrayList<String> parts = new ArrayList<>();
        parts.add(network.toString());
        LinkProperties properties = manager.getLinkProperties(network);
        if (properties != null) {
            // String.valueOf turns a missing interface name into the text "null" instead of
            // throwing.
            parts.add(String.valueOf(properties.getInterfaceName()));
            for (RouteInfo route : properties.getRoutes())
                parts.add(route.toString());
            for (LinkAddress address : properties.getLinkAddresses())
                parts.add(address.toString());
        }
        Collections.sort(parts);
        return String.join("\n", parts);
    }

    // Returns false when the check does not apply, or when any network on the
    // named interface is a VPN, cellular, or reports no capabilities.
    public static boolean isLocalInterface(Context context, String interfaceName,
            boolean throttlingApplies)
    {
        if (!throttlingApplies)
            return false;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        // If no network uses the named interface, the loop rejects nothing and the method returns
        // true.
        for (Network network : manager.getAllNetworks()) {
            LinkProperties properties = manager.getLinkProperties(network);
            if (properties == null || !interfaceName.equals(properties.getInterfaceName()))
                continue;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                return false;
        }
        return true;
    }

    private static native void notifyNative(long token);

    /**
     * Returns false only when there is no manager; calling stop first makes a repeated start
     * replace the old registration rather than add a second one.
     */
    public boolean start()
    {
        synchronized (this) {
            stop();
            if (manager == null)
                return false;

            ConnectivityManager.NetworkCallback networkCallback =
                    new ConnectivityManager.NetworkCallback() {
                        @Override public void onAvailable(Network network) { notifyNative(nativeToken); }
                        @Override public void onCapabilitiesChanged(Network network,
                                NetworkCapabilities capabilities) { notifyNative(nativeToken); }
                        @Override public void onLinkPropertiesChanged(Network network,
                                LinkProperties linkProperties) { notifyNative(nativeToken); }
                        @Override public void onLost(Network network) { notifyNative(nativeToken); }
                    };
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Without required capabilities the request matches every network.
                request.clearCapabilities();
            } else {
                // Before Android 12, the builder's default capabilities are removed one by one, so
                // that restricted, untrusted and VPN networks also trigger callbacks.
                request.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            }
            manager.registerNetworkCallback(request.build(), networkCallback);
            // Stored only after registration returns; if registration throws, callback stays null
            // because stop already cleared it.
            callback = networkCallback;
            return true;
        }
    }

    public synchronized void stop()
    {
        if (manager == null || callback == null)
            return;
        ConnectivityManager.NetworkCallback active = callback;
        // Cleared before unregistering, so the instance counts as stopped even if unregistering
        // fails.
        callback = null;
        try {
            manager.unregisterNetworkCallback(active);
        } catch (IllegalArgumentException ignored) {
            // The callback was not registered.
        }
    }
}
