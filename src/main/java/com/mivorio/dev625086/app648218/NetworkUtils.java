/*
 * Answers whether the device is on Wi-Fi by asking ConnectivityManager about its active network.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Facts about the device's network connection.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the active connection is a connected wifi network.
     */
    public static boolean isOnWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // null when no network is active, which gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
