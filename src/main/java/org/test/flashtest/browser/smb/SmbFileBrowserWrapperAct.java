package org.test.flashtest.browser.smb;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.control.CustomViewPager;

import smbfile.SmbFileItem;

/**
 * The SMB browser's host screen, opened by SmbSelectAccountAct once AccountManager holds the
 * chosen account. It embeds SmbFileBrowserAct2 (remote and local panes) as a child activity
 * (LocalActivityManager), handing on the extras it was started with, so the browser finds it
 * through getParent(). Its pager holds one page, the browser's window; the folder a pane opens is
 * shown as the title.
 */
public class SmbFileBrowserWrapperAct extends ActivityGroup {
    private CustomViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.smb_title);
        viewPager = new CustomViewPager(this, null);
        viewPager.setId(R.id.viewPager);
        setContentView(viewPager);

        Intent intent = new Intent(this, SmbFileBrowserAct2.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        final View page = getLocalActivityManager().startActivity("smb", intent).getDecorView();
        viewPager.setSinglePage(page);
    }

    public CustomViewPager getViewPager() {
        return viewPager;
    }

    /** The remote pane opened a folder on the share. */
    public void onDirectoryOpened(SmbFileItem folder, String homePath, boolean isLeft, boolean autoLaunch) {
        setTitle(folder.path);
    }

    /** The local pane opened a folder. */
    public void onDirectoryChanged(File dir, boolean isLeft, boolean scrollPositionChanged) {
        setTitle(dir.getAbsolutePath());
    }
}
