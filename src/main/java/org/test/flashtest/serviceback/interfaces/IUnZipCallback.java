package org.test.flashtest.serviceback.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of UnZipService's jobs, sent to the screens that registered through
 * IUnZipService.registerCallback. The service runs in the app's own process, so a callback always
 * arrives as the local Stub object itself.
 */
public interface IUnZipCallback extends IInterface {

    /** Sizes of the current entry, the entry counts and the overall percent of a job. */
    void onProgressUpdated(int workId, long fileSize, long fileDone, long fileCount, long fileIndex, int percent)
            throws RemoteException;

    /** The job ended: code 1 done, 2 cancelled, anything else failed with errorMsg. */
    void onWorkFinished(int workId, int errorCode, String errorMsg) throws RemoteException;

    void onWorkStateIgnored(int workId, int fileNo) throws RemoteException;

    /** The job began reading its archive. */
    void onItemChanged(int workId) throws RemoteException;

    /** An entry started. */
    void onFileStarted(String zipFile, int workId) throws RemoteException;

    /** An entry ended. */
    void onFileChanged(String newzipFile, int workId) throws RemoteException;

    abstract class Stub extends Binder implements IUnZipCallback {
        private static final String DESCRIPTOR = "org.test.flashtest.serviceback.interfaces.IUnZipCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The callback behind binder, or null for a null binder or one of another process. */
        public static IUnZipCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IUnZipCallback ? (IUnZipCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
