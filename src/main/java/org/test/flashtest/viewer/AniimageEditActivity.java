/*
 * An activity whose creation only runs the AppCompat base setup and sets no content view.
 */
package org.test.flashtest.viewer;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

public class AniimageEditActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
