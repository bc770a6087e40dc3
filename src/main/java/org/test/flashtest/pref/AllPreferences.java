package org.test.flashtest.pref;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The settings screen of the larger program, which the first commit does not hold: it shows its title.
 */
public class AllPreferences extends MyAppCompatActivity {
}
