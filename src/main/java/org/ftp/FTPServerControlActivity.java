package org.ftp;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The FTP server control screen of the larger program, which the first commit does not hold: it
 * shows its title.
 */
public class FTPServerControlActivity extends MyAppCompatActivity {
}
