package trashcan.activities;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The recycle bin screen of the larger program, which the first commit does not hold: it shows
 * its title.
 */
public class RecycleBinActivity extends MyAppCompatActivity {
}
