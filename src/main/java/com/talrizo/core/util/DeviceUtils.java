/*
 * Reads the device's ANDROID_ID, formats it for display, and checks whether the active network is
 * Wi-Fi.
 */
package com.talrizo.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * The device: its id and network.
 */
public class DeviceUtils {

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty string rather than null when the setting is absent.
        return id != null ? id : "";
    }

    /** The id in groups of four, to read out easily. */
    public static String formatDeviceId(String id) {
        if (id == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < id.length(); i += 4) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Splits into groups of four, the last one possibly shorter, then upper-cases:
            // "abcdef123" gives "ABCD EF12 3".
            sb.append(id, i, Math.min(id.length(), i + 4));
        }
        return sb.toString().toUpperCase();
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // False when there is no connectivity service or no active network, or when the network is
        // not connected or not Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
