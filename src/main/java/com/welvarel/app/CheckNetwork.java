/*
 * Answers whether the device is online by asking the connectivity service for its active network
 * and then that network's capabilities. A missing service, no active network or no capability
 * record each yield false rather than an exception.
 */
package com.welvarel.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Tells whether the device can reach the internet. */
public final class CheckNetwork {

    /**
     * Static use only; no instances.
     */
    private CheckNetwork() {}

    /** True when the active network has internet capability; false with no network at all. */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
