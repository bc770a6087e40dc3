package org.test.flashtest.browser.root;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

/**
 * The root explorer's host, opened from the start page: it embeds RootFileBrowserAct (as ScrollMain
 * embeds the file browser) and hands it the back key, which goes up a folder until "/".
 */
public class RootFileActGroup extends ActivityGroup {
    private RootFileBrowserAct browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, RootFileBrowserAct.class);
        setContentView(getLocalActivityManager().startActivity("root", intent).getDecorView());
        browser = (RootFileBrowserAct) getLocalActivityManager().getActivity("root");
    }

    public RootFileBrowserAct getBrowser() {
        return browser;
    }

    @Override
    public void onBackPressed() {
        if (!browser.goBack()) {
            super.onBackPressed();
        }
    }
}
