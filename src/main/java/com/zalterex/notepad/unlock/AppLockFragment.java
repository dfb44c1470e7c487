/*
 * Builds the app lock settings screen by loading its preferences from an XML resource when the
 * fragment asks for them.
 */
package com.zalterex.notepad.unlock;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.zalterex.notepad.R;

public class AppLockFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_app_lock);
    }
}
