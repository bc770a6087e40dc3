/*
 * Activity that closes itself right after creation without setting any layout.
 */
package pelmelix.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

public class BlankActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which an activity must call first.
        finish();
    }
}
