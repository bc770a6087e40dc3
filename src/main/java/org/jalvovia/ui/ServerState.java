package org.jalvovia.ui;

/**
 * State of the current HTTP server run: when it (re)started.
 */
public class ServerState {
    private static long startedAt;

    public static void reset() {
        startedAt = System.currentTimeMillis();
    }
}
