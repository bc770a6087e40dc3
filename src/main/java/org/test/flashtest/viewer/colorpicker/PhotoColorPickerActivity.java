package org.test.flashtest.viewer.colorpicker;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The photo colour picker of the larger program, which the first commit does not hold: it shows its title.
 */
public class PhotoColorPickerActivity extends MyAppCompatActivity {
}
