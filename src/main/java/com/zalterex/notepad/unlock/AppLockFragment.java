package com.zalterex.notepad.unlock;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.zalterex.notepad.R;

/**
 * Builds its whole screen from the preferences_app_lock XML and keeps no state.
 */
public class AppLockFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_app_lock);
    }
}
