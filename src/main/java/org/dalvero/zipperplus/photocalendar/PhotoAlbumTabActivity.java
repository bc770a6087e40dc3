package org.dalvero.zipperplus.photocalendar;

import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * The photo album and calendar of the larger program, which the first commit does not hold: it shows its title.
 */
public class PhotoAlbumTabActivity extends MyAppCompatActivity {
}
