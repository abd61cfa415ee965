/*
 * Checks that the reachability monitor registers one network callback when started and reports the
 * current state once. It then hands each capability change or loss to its listener as reachable,
 * validated, transport name and metered. Each test records the listener calls as space-joined
 * strings and drives the registered callback by hand with capabilities built through the
 * Robolectric shadow. A repeated event must not reach the listener twice, and stop must unregister
 * the callback.
 */
package com.alvolor.kore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.alvolor.testing.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityReachabilityMonitorTest {

    /**
     * Builds capabilities with exactly one transport and the listed capabilities; anything not
     * listed is absent, so leaving out NOT_METERED makes the network count as metered.
     */
    private static NetworkCapabilities network(int transport, int... capabilities) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        return caps;
    }

    @Test
    public void eachNetworkChangeReachesTheListenerOnce() {
        Activity activity = UnityHost.startUnity();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> seen = new ArrayList<>();
        UnityReachabilityMonitor monitor = new UnityReachabilityMonitor(activity,
                (reachable, validated, transport, metered) -> seen.add(reachable + " " + validated + " " + transport + " " + metered));

        // Starting twice must still leave one registered callback and one initial report, as the
        // two assertions below check.
        monitor.start();
        monitor.start();
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        assertEquals(1, seen.size());
        // Drops the initial report so that only the callback-driven reports are compared.
        seen.clear();

        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network net = cm.getActiveNetwork();
        NetworkCapabilities wifi = network(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Each event is sent twice, yet the expected list has one entry per distinct state, so a
        // report equal to the last one is not repeated.
        callback.onCapabilitiesChanged(net, wifi);
        callback.onCapabilitiesChanged(net, wifi);
        callback.onLost(net);
        callback.onLost(net);

        // After onLost everything reads false and the transport becomes "none".
        assertEquals(List.of("true true wifi false", "false false none false"), seen);

        monitor.stop();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void reachableNeedsAValidatedInternetNetworkAndMeteredIsReported() {
        Activity activity = UnityHost.startUnity();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> seen = new ArrayList<>();
        new UnityReachabilityMonitor(activity,
                (reachable, validated, transport, metered) -> seen.add(reachable + " " + validated + " " + transport + " " + metered)).start();
        seen.clear();
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network net = cm.getActiveNetwork();

        // Ethernet without INTERNET is unreachable. Cellular with INTERNET but without VALIDATED
        // is still unreachable, and it is metered because NOT_METERED is missing. Only the
        // validated cellular network is reachable, and Bluetooth is reported as "other".
        callback.onCapabilitiesChanged(net, network(NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        callback.onCapabilitiesChanged(net, network(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_INTERNET));
        callback.onCapabilitiesChanged(net, network(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        callback.onCapabilitiesChanged(net, network(NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.NET_CAPABILITY_NOT_METERED));

        assertEquals(List.of("false false ethernet false", "false false cellular true",
                "true true cellular true", "false false other false"), seen);
    }
}
