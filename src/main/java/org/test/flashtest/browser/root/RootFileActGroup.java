package org.test.flashtest.browser.root;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The root file browser of the larger program, which the first commit does not hold: it shows its
 * title.
 */
public class RootFileActGroup extends MyAppCompatActivity {
}
