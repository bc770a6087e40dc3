package org.nornevio;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The FTP client's server list of the larger program, which the first commit does not hold: it
 * shows its title.
 */
public class FtpSelectServerActivity extends MyAppCompatActivity {
}
