package com.transport;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The file transport screen of the larger program, which the first commit does not hold: it shows its title.
 */
public class TransportMainActivity extends MyAppCompatActivity {
}
