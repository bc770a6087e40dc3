package org.test.flashtest.browser.copy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The folder-search field: typed text is looked up among the sub-folders of the search roots
 * (FolderSearchAutoCompleteAdapter), with a progress bar turning while the search runs.
 */
public class FolderSearchAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    private ProgressBar loadingIndicator;
    private final ArrayList<File> searchFolders = new ArrayList<>();

    public FolderSearchAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets the suggestions hang right under the field.
     */
    public void setDividerHide() {
        setDropDownVerticalOffset(0);
    }

    public void setLoadingIndicator(ProgressBar bar) {
        loadingIndicator = bar;
    }

    public void setSearchFolders(ArrayList<File> folders) {
        searchFolders.clear();
        searchFolders.addAll(folders);
    }

    public ArrayList<File> getSearchFolders() {
        return searchFolders;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        setLoading(true);
        super.performFiltering(text, keyCode);
    }

    void setLoading(boolean loading) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
