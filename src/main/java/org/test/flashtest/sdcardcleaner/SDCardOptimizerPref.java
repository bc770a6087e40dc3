package org.test.flashtest.sdcardcleaner;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.dalvero.zipperplus7.R;

/**
 * The cleaner's settings: how many entries each finder lists at most (stored as strings, which the
 * finders parse) and whether hidden files and folders holding a .nomedia file are left out.
 */
public class SDCardOptimizerPref extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sdopt_preferences);
    }
}
