/*
 * Restores recycle-bin items by handing them to HiddenzoneService, and mirrors the service's
 * progress in a horizontal progress dialog. showRestoreDialog configures and shows the dialog.
 * onCreate then runs a usable-space check and, if space is reported, saves the items to a cache
 * file and starts the service with that file's name. Progress and conflicts arrive as EventBus
 * events, received only between onStart and onStop. An End event reports success and closes the
 * dialog, and an overwrite conflict reports an error. Every dismiss also stops the service once it
 * has been started.
 */
package trashcan.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import pelmelix.movemodule.HiddenzoneService;
import pelmelix.movemodule.MoveProgressEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import callback.ResultCallback;
import org.test.flashtest.util.CacheUtils;
import org.test.flashtest.util.EventMessage;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import fs.entry.RestoreItem;
import fs.error.OperationException;

import trashcan.task.CalculateUsableSpaceTask;

/**
 * Restore files from the trash can through HiddenzoneService with progress bar.
 */
public class RestoreFileProgressDialog2 extends ProgressDialog {
    private static final String TAG = RestoreFileProgressDialog2.class.getSimpleName();
    private Context context;
    private ResultCallback<Exception> onError;
    private ResultCallback<Boolean> onSuccess;
    private List<RestoreItem> items = new ArrayList<>();
    private boolean overwrite = false;
    private CalculateUsableSpaceTask usableSpaceTask;
    private boolean dismissed = false;
    private int totalCount = 0;
    /**
     * True once the service start intent has been sent. stopRestoreService checks and clears it,
     * so the service is stopped at most once per start.
     */
    private boolean moveStarted = false;

    /**
     * If the dialog was dismissed while space was being computed, nothing starts. A failure saving
     * the cache file is shown as a toast and closes the dialog, as does a lack of space.
     */
    private void checkSpaceThenRestore() {
        Iterator<? extends RestoreItem> iter = items.iterator();
        File[] files = new File[items.size()];
        for (int i = 0; iter.hasNext() && i < files.length; i++) {
            files[i] = iter.next().getFile();

        }
        usableSpaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.UsableSpaceCallback() {

            @Override
            public void onResult(boolean hasSpace) {
                if (dismissed)
                    return;
                if (hasSpace) {
                    try {
                        startRestoreService(context, items);
                    } catch (IOException e) {
                        LogUtil.error(e);
                        if (StringUtils.isNotNull(e.getMessage())) {
                            ToastUtil.show(context, e.getMessage(), Toast.LENGTH_LONG);
                        }
                        RestoreFileProgressDialog2.this.dismiss();
                    }
                } else {
                    ToastUtil.show(context, R.string.no_space_fail, Toast.LENGTH_LONG);
                    RestoreFileProgressDialog2.this.dismiss();
                }
            }
        });
        usableSpaceTask.startTask(files);
    }

    /**
     * The item array is written to the cache under a fixed name before the intent is sent, since
     * the intent carries only that name plus the overwrite flag and a move flag set to true. A
     * null or empty list sends nothing and leaves moveStarted false.
     */
    private void startRestoreService(Context context, List<RestoreItem> items) throws IOException {
        if (items != null && items.size() > 0) {
            CacheUtils.saveObjects(context, "hiddenzone_service_cache_restore_trash", items.toArray(new RestoreItem[items.size()]));
            Intent intent = new Intent(context, HiddenzoneService.class);
            intent.setAction(HiddenzoneService.ServiceAction.RESTORE_FROM_TRASH_CAN.getAction());
            intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getKey(), "hiddenzone_service_cache_restore_trash");
            intent.putExtra(HiddenzoneService.ExtraKey.IsOverWrite.getKey(), overwrite);
            intent.putExtra(HiddenzoneService.ExtraKey.IsMove.getKey(), true);
            context.startService(intent);
            this.moveStarted = true;
        }
    }

    private void stopRestoreService() {
        if (moveStarted) {
            this.moveStarted = false;
            HiddenzoneService.stop(getContext());
        }
    }

    public RestoreFileProgressDialog2(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Builds, configures and shows the dialog in one call; showing it runs onCreate, which starts
     * the space check and then the restore.
     */
    public static RestoreFileProgressDialog2 showRestoreDialog(Context context, CharSequence title, CharSequence message, List<RestoreItem> items, boolean overwrite, ResultCallback<Boolean> onSuccess, ResultCallback<Exception> onError) {
        RestoreFileProgressDialog2 dialog = new RestoreFileProgressDialog2(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setItems(items);
        dialog.setOverwrite(overwrite);
        dialog.setOnSuccess(onSuccess);
        dialog.setOnError(onError);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        return dialog;
    }

    /**
     * Every dismissal also stops a started service, including dismissals after the End event, a
     * conflict or a failed space check.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        stopRestoreService();
    }

    public void setOnSuccess(ResultCallback<Boolean> onSuccess) {
        this.onSuccess = onSuccess;
    }

    public void setOnError(ResultCallback<Exception> onError) {
        this.onError = onError;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setItems(List<RestoreItem> items) {
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The max starts as the item count; progress events later switch it to a 100-point scale.
        totalCount = items.size();
        setCancelable(false);
        setMax(totalCount);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling stops the space check if it exists, and stops the service if it was started.
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (usableSpaceTask != null)
                    usableSpaceTask.stopTask();
                stopRestoreService();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
            }
        });

        TextView messageView = (TextView) findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setLines(2);
            messageView.setEllipsize(TextUtils.TruncateAt.END);
        }
        checkSpaceThenRestore();
    }

    /**
     * EventBus delivers on the main thread, so the dialog views can be updated here directly.
     * Payloads already marked consumed are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final EventMessage.EventPayload payload) {
        if (payload == null || payload.isConsumed())
            return;
        switch (payload.type) {
            case RestoreFromTrashCan:
                final Object extra = payload.data;
                // Only MoveProgressInfo data drives the bar; other data on this event type is
                // ignored.
                if (extra != null && extra instanceof MoveProgressEvent.MoveProgressInfo) {
                    MoveProgressEvent.MoveProgressInfo info = (MoveProgressEvent.MoveProgressInfo) extra;
                    LogUtil.debug(TAG, info.eventType.name());
                    switch (info.eventType) {
                    case Start:
                    case Update:
                    case End: {
                        // {sourcePath} ({completeCount}/{totalCount})
                        if (info.totalCount > 0) {
                            double progress = (double) info.completeCount / (double) info.totalCount * 100d;
                            String message = String.format("%s (%d/%d)", info.sourcePath, info.completeCount, info.totalCount);
                            try {
                                RestoreFileProgressDialog2.this.setMessage(message);
                                RestoreFileProgressDialog2.this.setMax(100);
                                RestoreFileProgressDialog2.this.setProgress((int) progress);
                            } catch (NumberFormatException e) {
                                LogUtil.error(e);
                            }
                        }
                        if (info.eventType == MoveProgressEvent.MoveEventType.End) {
                            // Success is reported and the dialog closed 100 ms after the End
                            // event, on the application's handler.
                            ImageViewerApp.getInstance().handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onSuccess.run(true);
                                    dismiss();
                                }
                            }, 100);
                        }
                        break;
                    }

                    default:
                        break;
                    }
                }
                break;
            case OverWriteConfirm_At_RecycleBinAct:
                // The payload is marked consumed, so handlers that check isConsumed, like this
                // one, skip it. The conflicting path from the payload is reported as an
                // ALREADY_EXIST OperationException, and the dialog closes, which also stops the
                // service.
                payload.consume();
                if (onError != null) {
                    onError.run(new OperationException(OperationException.ErrorType.ALREADY_EXIST, "", (String) payload.data));
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing in onStart and unsubscribing in onStop limits event delivery to the time the
        // dialog is shown.
        EventMessage.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventMessage.unregister(this);
    }
}
