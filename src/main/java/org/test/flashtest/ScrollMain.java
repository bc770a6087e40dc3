package org.test.flashtest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.Urix;

import java.io.File;

/**
 * The file browser's host screen, opened with the extras "startpath" and "browserroot" (and
 * ACTION_GET_CONTENT when another app asks for a file). It embeds FileBrowserActivity, hands the
 * extras on, and its round tab button creates a folder in the folder shown.
 */
public class ScrollMain extends ScrollableTabActivity {
    private CircleButton tabButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabButton = findViewById(R.id.tabButton);
        tabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(17);
            }
        });
    }

    public CircleButton getTabButton() {
        return tabButton;
    }

    /**
     * Answers a get-content request with the tapped file and closes the browser.
     */
    public void selectFileForResult(File file) {
        Intent result = new Intent();
        Uri uri = Urix.fromFile(file, result);
        result.setData(uri);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
