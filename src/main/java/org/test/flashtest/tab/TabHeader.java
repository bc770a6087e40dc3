package org.test.flashtest.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.dalvero.zipperplus7.R;

/**
 * The browser host's row of tab buttons: multi-select (13), refresh (14), sort (15) and create
 * folder (17), each handed to ScrollableTabActivity.selectTab. The sort button names the scope
 * the current sort applies to.
 */
public class TabHeader extends LinearLayout {
    /** Name of the browser's FileBrowserActivity.ApplyScope for the current sort. */
    private String applyScope = "Default";
    private SortTabButton sortTabButton;

    public TabHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    void bind(final ScrollableTabActivity host) {
        addTab(host, R.id.tabMultiSelBtn, new Button(getContext()), R.string.menu_item_multisel, 13);
        addTab(host, R.id.tabRefreshBtn, new Button(getContext()), R.string.tab_refresh, 14);
        sortTabButton = new SortTabButton(getContext());
        addTab(host, R.id.tabSortBtn, sortTabButton, R.string.tab_sort, 15);
        addTab(host, R.id.tabCreateFolderBtn, new Button(getContext()), R.string.title_createfolder, 17);
        sortTabButton.refresh();
    }

    private void addTab(final ScrollableTabActivity host, int id, Button button, int label, final int action) {
        button.setId(id);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                host.selectTab(action);
            }
        });
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setApplyScope(Enum<?> scope) {
        applyScope = scope.name();
    }

    public SortTabButton getSortTabButton() {
        return sortTabButton;
    }

    /**
     * The sort tab: "Sort" for the default order, "Sort *" once a chosen order applies to all
     * folders, "Sort (folder)" when the folder shown has its own order.
     */
    public class SortTabButton extends Button {
        SortTabButton(Context context) {
            super(context);
        }

        public void refresh() {
            String label = getContext().getString(R.string.tab_sort);
            if ("AllApply".equals(applyScope)) {
                label += " *";
            } else if ("FolderOnlyApply".equals(applyScope)) {
                label += " (" + getContext().getString(R.string.file_info_folder) + ")";
            }
            setText(label);
        }
    }
}
