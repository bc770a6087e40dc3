package org.jalvovia.ui;

import android.content.Context;

/**
 * Where the HTTP server's settings (portNum, allowWifi, stayAwake) are kept, and its default port.
 */
public class ServerSettings {
    public static String getPrefsName() {
        return "http_server_settings";
    }

    public static int getPrefsMode() {
        return Context.MODE_PRIVATE;
    }

    public static int getDefaultPort() {
        return 8080;
    }
}
