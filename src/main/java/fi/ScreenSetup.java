package fi;

import android.app.Activity;

/**
 * The screen settings a full-screen tool applies after its views are set. The first commit
 * tells no setting it applies, so the window keeps what the theme gives it.
 */
public class ScreenSetup {

    public static void apply(Activity activity) {
    }
}
