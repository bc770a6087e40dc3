package org.test.flashtest.mediascan;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;

/**
 * A screen of the larger program that the first commit does not hold: the media scan's
 * notification opens it, and nothing in the first commit tells what it shows. It shows its title.
 */
public class MediaScanStopActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(R.string.tooltip_media_scan);
        setContentView(title);
    }
}
