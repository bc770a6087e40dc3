/*
 * Callback that receives a transfer's outcome as a message text, a success flag and its
 * TransferInfo.
 */
package app.ftp.db;

import app.ftp.transfer.TransferInfo;

public interface TransferListener {
    public void onTransferResult(String message, boolean success, TransferInfo ti);
}
