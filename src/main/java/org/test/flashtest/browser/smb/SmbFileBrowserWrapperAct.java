package org.test.flashtest.browser.smb;

import android.os.Bundle;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The SMB browser's host screen, opened by SmbSelectAccountAct once AccountManager holds the
 * chosen account. It hosts SmbFileBrowserAct2 (remote and local panes) once that comes into the
 * build; until then it shows its title.
 */
public class SmbFileBrowserWrapperAct extends MyAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.smb_title);
    }
}
