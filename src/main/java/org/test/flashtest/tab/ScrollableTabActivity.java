package org.test.flashtest.tab;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.ScrollKeepActivity;
import org.test.flashtest.browser.control.CustomViewPager;

import java.io.File;

/**
 * A tab host that embeds the file browser as a child activity (LocalActivityManager), so the
 * browser finds it through getParent(). Its pager holds one page, the browser's window; the tab
 * header above it carries the browser's tab actions (13 multi-select, 14 refresh, 15 sort,
 * 17 create folder) and a progress bar that shows while a folder is read.
 */
public class ScrollableTabActivity extends ActivityGroup {
    protected CustomViewPager viewPager;
    protected TabHeader tabHeader;
    protected ProgressBar loadingBar;
    /** The embedded browser, org.test.flashtest.browser.FileBrowserActivity. */
    public static final String BROWSER_CLASS = "org.test.flashtest.browser.FileBrowserActivity";
    protected ScrollKeepActivity browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scroll_main);
        viewPager = findViewById(R.id.viewPager);
        tabHeader = findViewById(R.id.tabHeader);
        loadingBar = findViewById(R.id.loadingBar);
        tabHeader.bind(this);

        // The browser gets every extra the host was started with ("startpath", "browserroot",
        // "file_to_focus", ...).
        Intent intent = new Intent().setClassName(this, BROWSER_CLASS);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
            intent.putExtra("is_get_contentmode", true);
        }
        final View page = getLocalActivityManager().startActivity("browser", intent).getDecorView();
        browser = (ScrollKeepActivity) getLocalActivityManager().getActivity("browser");
        viewPager.setSinglePage(page);
    }

    public ScrollKeepActivity getBrowser() {
        return browser;
    }

    public CustomViewPager getViewPager() {
        return viewPager;
    }

    public TabHeader getTabHeader() {
        return tabHeader;
    }

    /**
     * Runs a tab action on the browser; codes other than 13, 14, 15 and 17 do nothing.
     */
    public void selectTab(int action) {
        if (browser == null || browser.isFinishing()) {
            return;
        }
        switch (action) {
            case 13:
                browser.toggleMultiSelect();
                break;
            case 14:
                browser.reloadAfterChange();
                break;
            case 15:
                browser.loadFolderInfo();
                break;
            case 17:
                browser.showCreateFolderDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The browser reports each folder it opens; the host shows its path as the title.
     */
    public void onFolderChanged(File folder, boolean pushPrevious) {
        setTitle(folder.getAbsolutePath());
    }

    /**
     * Shown while the browser reads a folder, hidden when the listing is published.
     */
    public void showTabBar(boolean visible) {
        loadingBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The back key belongs to the browser first; the plain host has nothing of its own to close.
     */
    public boolean handleBackKey() {
        return false;
    }

    public boolean isMainTabSelected() {
        return viewPager.getCurrentItem() == 0;
    }

    public void selectMainTab() {
        viewPager.setCurrentItem(0);
    }

    /**
     * Called when the browser's first-run guide ends (or is not shown); the plain host starts no
     * guide of its own after it.
     */
    public void onGuideFinished() {
    }
}
