package org.sellatec.app;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The process manager of the larger program, which the first commit does not hold: it shows its title.
 */
public class ProcessManager extends MyAppCompatActivity {
}
