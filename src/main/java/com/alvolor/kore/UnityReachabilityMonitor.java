/*
 * Reports the device's default-network state to a listener as reachable, validated, transport-name
 * and metered values, dropping repeats. start registers a default-network callback on API 24 and
 * above, then pushes a snapshot of the active network. Capability changes, losses and the snapshot
 * all go through emit, which compares against the last reported state under the object's lock.
 * That matters because callbacks may run on another thread while the snapshot is emitted from the
 * caller's thread. The started flag makes repeated start or stop calls no-ops, and stop
 * unregisters the callback and ends the callback thread.
 */
package com.alvolor.kore;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

public final class UnityReachabilityMonitor {

    public interface Listener {
        void onReachabilityChanged(boolean isReachable, boolean isValidated, String transport, boolean isMetered);
    }

    private final ConnectivityManager connectivityManager;
    private final Listener listener;

    private boolean started;
    /**
     * False until the first emit, so the first state always reaches the listener even when it
     * equals the field defaults.
     */
    private boolean hasLastState;
    private boolean lastReachable;
    private boolean lastValidated;
    private boolean lastMetered;
    private String lastTransport = "none";

    private ConnectivityManager.NetworkCallback callback;
    private HandlerThread callbackThread;
    private Handler callbackHandler;

    public UnityReachabilityMonitor(Activity activity, Listener listener) {
        // Only the application context is used, so the monitor keeps no reference to the activity.
        Context context = activity.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    /**
     * Returns the running API level; below 24, start registers nothing and the listener is never
     * called.
     */
    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public void start() {
        if (started) {
            return;
        }
        // Set before the API check, so on old devices the monitor still counts as started and stop
        // just clears the flag.
        started = true;

        // Default network callbacks require API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Let onCapabilitiesChanged provide the actual reachability state.
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                emitFromCapabilities(capabilities);
            }

            @Override
            public void onLost(Network network) {
                // Loss of the default network is reported as fully offline; any network that
                // becomes default afterwards is reported by a later onCapabilitiesChanged.
                emit(false, false, "none", false);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Deliver callbacks on a dedicated background thread.
            callbackThread = new HandlerThread("UnityReachabilityCallback");
            callbackThread.start();
            callbackHandler = new Handler(callbackThread.getLooper());
            // The Handler overload exists only from API 26, so older devices use the plain
            // registration.
            connectivityManager.registerDefaultNetworkCallback(callback, callbackHandler);
        } else {
            connectivityManager.registerDefaultNetworkCallback(callback);
        }
        // Runs after registration so the listener gets an initial state even if no callback fires
        // soon; if a callback has already reported the same state, emit drops this duplicate.
        emitInitialSnapshot();
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;

        if (callback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(callback);
            } catch (Exception ignored) {
                // Stopping the monitor must not throw.
            }
            callback = null;
        }

        if (callbackThread != null) {
            // quitSafely lets callbacks already queued on the thread finish before its looper
            // stops.
            callbackThread.quitSafely();
            callbackThread = null;
            callbackHandler = null;
        }
    }

    private void emitInitialSnapshot() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        // No active network gives null capabilities, which emitFromCapabilities reports as
        // unreachable with transport "none".
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network != null
                ? connectivityManager.getNetworkCapabilities(network)
                : null;
        emitFromCapabilities(capabilities);
    }

    private void emitFromCapabilities(NetworkCapabilities capabilities) {
        // Reachable requires both INTERNET and VALIDATED; for example, Wi-Fi that has INTERNET but
        // is not yet validated is emitted as (false, false, "wifi", metered).
        boolean hasInternet = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean isValidated = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        String transport = "none";
        if (capabilities == null) {
            transport = "none";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            transport = "wifi";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            transport = "cellular";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            transport = "ethernet";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            transport = "vpn";
        } else {
            transport = "other";
        }

        // With null capabilities metered is false; otherwise a network counts as metered whenever
        // it lacks NOT_METERED.
        boolean isMetered = capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        emit(hasInternet && isValidated, isValidated, transport, isMetered);
    }

    /**
     * Synchronized because it reads and writes the last-state fields from both the caller's thread
     * and the callback thread.
     */
    private synchronized void emit(boolean isReachable, boolean isValidated, String transport, boolean isMetered) {
        if (hasLastState
                && lastReachable == isReachable
                && lastValidated == isValidated
                && lastMetered == isMetered
                && lastTransport.equals(transport)) {
            // Skip updates that match the last reported state.
            return;
        }

        hasLastState = true;
        lastReachable = isReachable;
        lastValidated = isValidated;
        lastMetered = isMetered;
        lastTransport = transport;
        listener.onReachabilityChanged(isReachable, isValidated, transport, isMetered);
    }
}
