package org.sellatec.appmgr;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The default apps manager of the larger program, which the first commit does not hold: it shows its title.
 */
public class DefaultAppTabActivity extends MyAppCompatActivity {
}
