package help;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The help screen of the larger program, which the first commit does not hold: it shows its title.
 */
public class HelpActivity extends MyAppCompatActivity {
}
