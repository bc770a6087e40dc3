/*
 * Shows a two-button confirmation dialog and reports the answer through a callback.ResultCallback: true
 * for OK, and null for Cancel, the back key or a storage-media event. showConfirm stores the
 * title, message and callback on a new instance before calling show(), because show() runs
 * onCreate, which inflates the layout, registers a media receiver and copies those fields into the
 * views. The receiver lives from onCreate until onCancel or onStop, whichever runs first. Each of
 * those clears the field, so the receiver is unregistered once.
 */
package fc.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;

public class FCConfirmDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private final String tag = "FCConfirmDialog";

    /**
     * Called with true or null on every way out of the dialog, without a null check, so
     * showConfirm must always set it.
     */
    private callback.ResultCallback callback;
    /**
     * Kept so the receiver is unregistered from the same context it was registered on, and so the
     * receiver can check for a finishing Activity.
     */
    private Context context;
    private Button okButton, cancelButton;
    private TextView titleView, messageView;
    private String message, title;
    /**
     * Non-null only while registered; it is nulled after unregistering so the other teardown path
     * skips it.
     */
    private MediaReceiver receiver;

    public FCConfirmDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    /**
     * Needs setContentView to have run first. It reads title and message, which showConfirm set
     * before show().
     */
    private void initViews() {
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        messageView = (TextView) findViewById(R.id.messageTv);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        titleView.setText(title);
        messageView.setText(message);
    }

    private void init() {
    }

    /**
     * Ask question<br/>
     * <b>Note:</b>
     * Call this method in the UI thread
     *
     * @param context  activity context
     * @param title    dialog title
     * @param message  dialog message
     * @param callback function to be called with the user's choice.
     *                 Boolean.TRUE if OK, null if Cancel.
     * @return the shown dialog
     */
    public static FCConfirmDialog showConfirm(Context context, String title, String message, callback.ResultCallback callback) {
        FCConfirmDialog aDialog = new FCConfirmDialog(context);
        // dialog title
        aDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        aDialog.setTitle(title);
        // These fields must be set before show(), since show() triggers onCreate and initViews
        // reads them there.
        aDialog.title = title;
        aDialog.message = message;
        aDialog.callback = callback;

        // show dialog
        aDialog.show();
        return aDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel from the back key or an outside touch reports null, like the Cancel button. The
        // receiver is released here, and nulling it keeps the later onStop from unregistering it
        // again.
        callback.run(null);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (okButton == v) {
            // The callback runs before dismiss. Dismiss does not invoke onCancel, so only one
            // answer is sent, and onStop then releases the receiver.
            callback.run(true);
            dismiss();
            return;
        }

        if (cancelButton == v) {
            callback.run(null);
            dismiss();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_confirm_dialog);

        // set the dialog width
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        // BroadcastReceiver 등록
        receiver = new MediaReceiver();
        // Below API 33 the two-argument overload is used. From 33 on, the flag form marks the
        // receiver exported so system media broadcasts reach it.
        if (Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(receiver, receiver.createIntentFilter());
        } else {
            context.registerReceiver(receiver, receiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        }

        // set event listener & callback
        setOnCancelListener(this);

        // init does nothing. initViews must follow setContentView because it looks up views by id.
        init();
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Media Event을 받기 위한 Receiver
     */
    private class MediaReceiver extends BroadcastReceiver {
        /**
         * MediaEvent를 받기 위한 filter 생성
         */
        public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: URI for the mount point, so a filter without this
            // scheme would not match them.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(tag, "Received MEDIA event: " + intent);
            // Only a showing dialog reacts. If its Activity is already finishing, the event is
            // ignored and no answer is sent.
            if (FCConfirmDialog.this.isShowing()) {
                if (FCConfirmDialog.this.context != null && FCConfirmDialog.this.context instanceof Activity) {
                    if (((Activity) FCConfirmDialog.this.context).isFinishing()) {
                        return;
                    }
                }
                // Removed media counts as a cancel: null is reported and the dialog closes.
                // Exceptions from dismiss are logged so they do not escape onReceive.
                callback.run(null);
                try {
                    FCConfirmDialog.this.dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

        }
    }
}
