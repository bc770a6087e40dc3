/*
 * Shows a recycle-bin item's name, path and size with close, open, delete and restore controls,
 * and reports the chosen action to one listener as a number. Callers set the texts, optionally
 * call hideOpenButton, and register the listener before the dialog is shown, because bindViews
 * reads these only once when onCreate inflates the layout. Each action control dismisses the
 * dialog first and then calls the listener; close only dismisses.
 */
package trashcan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;

/**
 * 휴지통 파일 속성
 */
public class RecycleBinFileDetailDialog extends Dialog implements View.OnClickListener {
    private TextView fileNameView;
    private TextView filePathView;
    private TextView fileSizeView;
    private Button closeButton;
    private String fileName;
    private CharSequence filePath;
    private String fileSize;

    private OnActionListener actionListener;
    private ViewGroup openButton;
    private ViewGroup deleteButton;
    private ViewGroup restoreButton;
    /**
     * Read only in bindViews, so it takes effect only when hideOpenButton is called before the
     * dialog is created.
     */
    private boolean hideOpen;

    public RecycleBinFileDetailDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        initDefaults(context);
    }

    private void bindViews() {
        fileNameView = (TextView) findViewById(R.id.fileNameTv);
        filePathView = (TextView) findViewById(R.id.filePathTv);
        fileSizeView = (TextView) findViewById(R.id.fileSizeTv);
        closeButton = (Button) findViewById(R.id.closeBtn);

        // The open, delete and restore controls are looked up as ViewGroups, so the layout can
        // make each one a clickable container rather than a Button.
        openButton = (ViewGroup) findViewById(R.id.openBtn);
        deleteButton = (ViewGroup) findViewById(R.id.deleteBtn);
        restoreButton = (ViewGroup) findViewById(R.id.restoreBtn);

        closeButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
        fileNameView.setText(fileName);
        filePathView.setText(filePath);
        fileSizeView.setText(fileSize);
        if (hideOpen) {
            openButton.setVisibility(View.GONE);
        }
    }

    /**
     * Name and path start as empty strings so they can be left unset.
     */
    private void initDefaults(Context context) {
        this.fileName = "";
        this.filePath = "";
    }

    public RecycleBinFileDetailDialog setFileName(String name) {
        this.fileName = name;
        return this;
    }

    public RecycleBinFileDetailDialog setFilePath(CharSequence path) {
        this.filePath = path;
        return this;
    }

    public RecycleBinFileDetailDialog setFileSize(String size) {
        this.fileSize = size;
        return this;
    }

    public void hideOpenButton() {
        hideOpen = true;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields bound in bindViews; a click from any
        // other view does nothing.
        if (closeButton == v) {
            dismiss();
        } else if (openButton == v) {
            // The dialog is dismissed before the listener runs, so the listener sees it already
            // closing; with no listener the click only closes it.
            dismiss();
            if (actionListener != null)
                actionListener.onAction(1);
        } else if (deleteButton == v) {
            dismiss();
            if (actionListener != null)
                actionListener.onAction(2);
        } else if (restoreButton == v) {
            dismiss();
            if (actionListener != null)
                actionListener.onAction(3);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclebin_file_detail_dialog);
        bindViews();
    }

    public void setOnActionListener(OnActionListener l) {
        this.actionListener = l;
    }

    public static interface OnActionListener {
        /**
         * actionType : 1 - open, 2 - delete, 3 - restore
         * 
         * @param actionType
         */
        void onAction(int actionType);
    }

}
