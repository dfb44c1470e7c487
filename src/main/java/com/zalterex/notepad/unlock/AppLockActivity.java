/*
 * Shows the app lock screen by inflating its layout, and holds no state or logic of its own.
 */
package com.zalterex.notepad.unlock;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalterex.notepad.R;

public class AppLockActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_lock_activity);
    }
}
