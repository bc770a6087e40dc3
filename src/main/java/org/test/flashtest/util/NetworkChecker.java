/*
 * Network state from ConnectivityManager and WifiManager. CheckStatus gives NO_NETWORK (0) or
 * ERROR (-1) when nothing can be reached, else the kind of the active connection.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Holds no state: each CheckStatus call asks the system afresh, so the one shared instance can be
 * used from anywhere.
 */
public class NetworkChecker {
    private static final int ERROR = -1;
    private static final int NO_NETWORK = 0;
    private static final int WIFI = 1;
    private static final int MOBILE = 2;
    private static final int OTHER = 3;

    private static final NetworkChecker instance = new NetworkChecker();

    public static NetworkChecker getInstance() {
        return instance;
    }

    public int CheckStatus(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return ERROR;
            }
            // From API 23 the active network's capabilities decide: a network without the INTERNET
            // capability counts as none, and Wi-Fi is tested before cellular, so a network with
            // both transports reports WIFI.
            if (Build.VERSION.SDK_INT >= 23) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
                if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return NO_NETWORK;
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return WIFI;
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return MOBILE;
                }
                return OTHER;
            }
            // Older devices read the NetworkInfo of the active connection, which must also be
            // connected.
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NO_NETWORK;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return WIFI;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return MOBILE;
            }
            return OTHER;
        } catch (Exception e) {
            // Any exception while querying is logged and reported as ERROR rather than thrown.
            LogUtil.e(e);
            return ERROR;
        }
    }

    public boolean isWifiConnected(Context context) {
        // True only for WIFI; NO_NETWORK, ERROR, MOBILE and OTHER all give false.
        return CheckStatus(context) == WIFI;
    }

    public boolean isWifiEnabled(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Tells whether the Wi-Fi radio is on, not whether a network is joined; a missing
            // service or an exception gives false.
            return wm != null && wm.isWifiEnabled();
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }
}
