package org.test.flashtest.serviceback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one link to UnZipService (made by start() when the start page opens): binds the
 * service and hands it the browsers' extract and archive jobs.
 */
public class BackgroundTaskHolder {
    private static BackgroundTaskHolder instance;

    private final Context context;
    private final List<ServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    private IUnZipService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IUnZipService.Stub.asInterface(binder);
            for (ServiceCallback callback : callbacks) {
                callback.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            for (ServiceCallback callback : callbacks) {
                callback.onDisconnected();
            }
        }
    };

    private BackgroundTaskHolder(Context context) {
        this.context = context;
    }

    public static synchronized void start(Context context) {
        if (instance == null) {
            instance = new BackgroundTaskHolder(context.getApplicationContext());
        }
    }

    /** null until start() */
    public static BackgroundTaskHolder getInstance() {
        return instance;
    }

    public boolean isConnected() {
        return service != null;
    }

    /** True while the service runs an extract or archive job. */
    public boolean isWorking() {
        try {
            return service != null && service.isWorking();
        } catch (RemoteException e) {
            LogUtil.e(e);
            return false;
        }
    }

    public void addCallback(ServiceCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(ServiceCallback callback) {
        callbacks.remove(callback);
    }

    /** Binds the service; the callbacks hear of the result. */
    public void connect() {
        if (!bound) {
            bound = context.bindService(serviceIntent(), connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                for (ServiceCallback callback : callbacks) {
                    callback.onFailed();
                }
            }
        }
    }

    /** Extracts archive into destDir in the background; charset names the entries' encoding. */
    public void startUnzip(File archive, File destDir, int typeCode, String charset) {
        try {
            context.startService(serviceIntent());
            service.addExtractWork(archive.getAbsolutePath(), destDir.getAbsolutePath(), typeCode, charset);
        } catch (RemoteException e) {
            LogUtil.e(e);
        }
    }

    /**
     * Writes archive from files (paths) in the background: format "zip", "jar" or "7zip",
     * compression level 0-9, splitSize in bytes (0: one file), password "" for none.
     */
    public void startArchive(File archive, String charset, String password, String format, int level, long splitSize,
                             boolean encryptNames, ArrayList<String> files) {
        int typeCode = "7zip".equalsIgnoreCase(format) ? 86 : "jar".equalsIgnoreCase(format) ? 81 : 80;
        try {
            context.startService(serviceIntent());
            service.addArchiveWork(archive.getAbsolutePath(), archive.getParent(), files, typeCode, password, charset,
                    level, splitSize, encryptNames);
        } catch (RemoteException e) {
            LogUtil.e(e);
        }
    }

    private Intent serviceIntent() {
        return new Intent("org.test.flashtest.serviceback.UnZipService").setPackage(context.getPackageName());
    }
}
