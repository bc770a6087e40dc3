package pelmelix.activities;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The hidden zone (secure folder) of the larger program, which the first commit does not hold: it shows its title.
 */
public class HiddenZoneActivity extends MyAppCompatActivity {
}
