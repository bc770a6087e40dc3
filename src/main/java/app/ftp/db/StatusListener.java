/*
 * Callback pair for reporting either an error text or an ordinary status text.
 */
package app.ftp.db;

public interface StatusListener {
    public void onError(String message);
    public void onMessage(String message);
}
