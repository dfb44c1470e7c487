package com.zalterex.notepad.unlock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import storage.AppStorage;
import app.core.WaitTask;

/**
 * Switch tied to the stored PIN. Turning it off clears the PIN through AppStorage.clearPin.
 */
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
    public boolean A0() {
        // Also true whenever no PIN is stored, regardless of the parent result.
        return super.A0() || !AppStorage.isPinSet(i());
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // After this registration, onSharedPreferenceChanged runs on every change to the default
        // preferences, whatever the key.
        PreferenceManager.getDefaultSharedPreferences(i()).registerOnSharedPreferenceChangeListener(this);
        i();
        G0(AppStorage.isPinSet(i()));

        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only turning the switch off clears the PIN. True is returned for both states, so
                // every change is accepted.
                if (!(Boolean) newValue) {
                    AppStorage.clearPin(i());
                    z();
                    new WaitTask(i(), new Runnable() {
                        public void run() {
                        }
                    }).execute();

                }
                return true;
            }
        });
    }

    @Override
    protected void Q() {
        if (F0()) {
            G0(false);
            AppStorage.clearPin(i());
            z();
        } else {
            G0(true);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        J();
        K(A0());
    }
}
