package org.test.flashtest.systeminfo;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The system information screen of the larger program, which the first commit does not hold: it shows its title.
 */
public class SystemInfoAct extends MyAppCompatActivity {
}
