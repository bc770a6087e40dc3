/*
 * Shows a two-button confirmation for deleting files from the recycle bin and runs a
 * caller-supplied action when the user accepts. Callers chain the setters before the dialog is
 * shown. onCreate inflates the layout, and bindViews then copies the stored title, message,
 * sub-message and content texts into the views, so setters called after creation do not change
 * what is displayed. Either button dismisses the dialog. Only the OK button runs the action, and
 * it does so before dismissing.
 */
package trashcan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;

/**
 * 휴지통에서 파일 삭제
 */
public class RecycleBinConfirmDialog extends Dialog implements View.OnClickListener {
    private TextView titleView;
    private TextView messageView;
    private TextView contentView;
    private Button okButton;
    private Button cancelButton;
    private CharSequence message;
    private CharSequence subMessage;
    private String title;
    private CharSequence content;

    /**
     * Runs on the click path before dismiss; when it is null, OK only closes the dialog.
     */
    private Runnable okAction;
    private TextView subMessageView;

    public RecycleBinConfirmDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        initDefaults(context);
    }

    /**
     * Runs once from onCreate after the layout is set, since findViewById needs the inflated view.
     * Touching outside is disabled, so only the two buttons close the dialog.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.titleTv);
        messageView = (TextView) findViewById(R.id.messageTv);
        subMessageView = (TextView) findViewById(R.id.subMessageTv);
        contentView = (TextView) findViewById(R.id.contentMessageTv);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
        titleView.setText(title);
        messageView.setText(message);
        contentView.setText(content);
        subMessageView.setText(subMessage);
    }

    /**
     * Gives every text a non-null starting value so a caller may set only some of them.
     */
    private void initDefaults(Context context) {
        this.title = "";
        this.message = "";
        this.content = "";
        this.subMessage = "";
    }

    public RecycleBinConfirmDialog setContentText(CharSequence content) {
        this.content = content;
        return this;
    }

    public RecycleBinConfirmDialog setMessageText(CharSequence message) {
        this.message = message;
        return this;
    }
    
    public RecycleBinConfirmDialog setOkAction(Runnable okAction) {
        this.okAction = okAction;
        return this;
    }

    public RecycleBinConfirmDialog setSubMessageText(CharSequence message) {
        this.subMessage = message;
        return this;
    }

    public RecycleBinConfirmDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (okButton == v) {
            if (okAction != null) {
                okAction.run();
            }
            dismiss();
        } else if (cancelButton == v) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_delete_dlg);
        bindViews();
    }

}
