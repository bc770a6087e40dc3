package org.jalvovia.ui;

import android.content.Context;

/**
 * The application context for the HTTP server's static helpers.
 */
public class GlobalContext {
    private static Context context;

    public static Context get() {
        return context;
    }

    public static void set(Context c) {
        context = c;
    }
}
