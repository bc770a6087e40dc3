package org.test.flashtest.compass;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The compass of the larger program, which the first commit does not hold: it shows its title.
 */
public class CompassActivity extends MyAppCompatActivity {
}
