package pelmelix.movemodule;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.util.CacheUtils;
import org.test.flashtest.util.EventMessage;
import org.test.flashtest.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import fs.entry.RestoreItem;

/**
 * Moves files out of the trash can in the background. RESTORE_FROM_TRASH_CAN reads the items from
 * the cache file named in the Intent and puts each one back at the path it came from, dropping it
 * from the trash folder's ".index"; progress goes out on the event bus as MoveProgressInfo. A
 * taken path stops the run with an OverWriteConfirm_At_RecycleBinAct payload carrying that path,
 * unless IsOverWrite is set, which replaces what is there.
 */
public class HiddenzoneService extends Service {
    private static final String TAG = HiddenzoneService.class.getSimpleName();

    public enum ServiceAction {
        RESTORE_FROM_TRASH_CAN;

        public String getAction() {
            return HiddenzoneService.class.getName() + "." + name();
        }
    }

    public enum ExtraKey {
        CacheFileName, IsOverWrite, IsMove;

        public String getKey() {
            return name();
        }
    }

    private static volatile boolean cancelled;

    public static void stop(Context context) {
        cancelled = true;
        context.stopService(new Intent(context, HiddenzoneService.class));
    }

    /** Drops a trashed item from its trash folder's ".index". */
    public static void removeFromIndex(File trashed) throws IOException {
        File indexFile = new File(trashed.getParentFile(), ".index");
        Properties index = new Properties();
        if (indexFile.exists()) {
            try (FileInputStream in = new FileInputStream(indexFile)) {
                index.load(in);
            }
        }
        index.remove(trashed.getName());
        try (FileOutputStream out = new FileOutputStream(indexFile)) {
            index.store(out, null);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !ServiceAction.RESTORE_FROM_TRASH_CAN.getAction().equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Object[] items = CacheUtils.loadObjects(HiddenzoneService.this, intent.getStringExtra(ExtraKey.CacheFileName.getKey()));
                    restore(items, intent.getBooleanExtra(ExtraKey.IsOverWrite.getKey(), false));
                } catch (IOException e) {
                    LogUtil.e(TAG, "restore", e);
                }
                stopSelf(startId);
            }
        }, TAG).start();
        return START_NOT_STICKY;
    }

    private void restore(Object[] items, boolean overwrite) {
        progress(MoveProgressEvent.MoveEventType.Start, items.length, 0, "");
        for (int i = 0; i < items.length && !cancelled; i++) {
            RestoreItem item = (RestoreItem) items[i];
            File target = new File(item.getTargetPath());
            if (target.exists()) {
                if (!overwrite) {
                    EventMessage.post(new EventMessage.EventPayload(EventMessage.EventType.OverWriteConfirm_At_RecycleBinAct, target.getAbsolutePath()));
                    return;
                }
                CmdProgressDialog2.delete(target);
            }
            target.getAbsoluteFile().getParentFile().mkdirs();
            try {
                // an item that cannot be moved stays in the trash and in its index
                if (CmdProgressDialog2.moveTo(item.getFile(), target)) {
                    removeFromIndex(item.getFile());
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "restore " + target, e);
            }
            progress(MoveProgressEvent.MoveEventType.Update, items.length, i + 1, target.getAbsolutePath());
        }
        progress(MoveProgressEvent.MoveEventType.End, items.length, items.length, "");
    }

    private static void progress(MoveProgressEvent.MoveEventType type, int total, int done, String path) {
        EventMessage.post(new EventMessage.EventPayload(EventMessage.EventType.RestoreFromTrashCan,
                new MoveProgressEvent.MoveProgressInfo(type, total, done, path)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
