/*
 * A switch whose checked state mirrors whether AppStorage holds a PIN, not a stored value of its
 * own. On attach it syncs with AppStorage and listens to the default shared preferences, and every
 * change there syncs it again and updates its dependents. Turning it off clears the PIN.
 */
package com.zalterex.notepad.unlock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.storage.AppStorage;
import app.core.WaitTask;

public class SetPinLockPreference extends SwitchPreferenceCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    public SetPinLockPreference(Context context) {
        super(context);
    }

    public SetPinLockPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SetPinLockPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SetPinLockPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean shouldDisableDependents() {
        // Dependents are also disabled while no PIN is stored, even when the switch itself is on.
        return super.shouldDisableDependents() || !AppStorage.isPinSet(getContext());
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // The listener is on the default shared preferences as a whole, so a change to any key
        // causes a sync.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        getContext();
        setChecked(AppStorage.isPinSet(getContext()));

        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only turning the switch off acts here; turning it on just accepts the new value
                // without storing a PIN.
                if (!(Boolean) newValue) {
                    AppStorage.clearPin(getContext());
                    notifyHierarchyChanged();
                    new WaitTask(getContext(), new Runnable() {
                        public void run() {
                        }
                    }).execute();

                }
                return true;
            }
        });
    }

    @Override
    protected void onClick() {
        // The checked case clears the PIN and refreshes the hierarchy, while the unchecked case
        // only marks the switch as on.
        if (isChecked()) {
            setChecked(false);
            AppStorage.clearPin(getContext());
            notifyHierarchyChanged();
        } else {
            setChecked(true);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored; the state is always read again from AppStorage.
        setChecked(AppStorage.isPinSet(getContext()));
        notifyChanged();
        notifyDependencyChange(shouldDisableDependents());
    }
}
