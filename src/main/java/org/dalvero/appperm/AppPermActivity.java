package org.dalvero.appperm;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The app permissions screen of the larger program, which the first commit does not hold: it shows its title.
 */
public class AppPermActivity extends MyAppCompatActivity {
}
