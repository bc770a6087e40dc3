package org.test.flashtest.level;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.dalvero.zipperplus7.R;

/**
 * The bubble level's settings, kept in the default preferences that LevelView reads when it builds
 * its engine: show angle, display type, viscosity, lock and economy.
 */
public class LevelPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.level_preferences);
    }
}
