/*
 * Receives a broadcast and only queries whether the app holds the write-external-storage
 * permission for the given context, doing nothing with the answer.
 */
package com.zalterex.notepad.backup;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoBackupReceiver extends BroadcastReceiver {

    public AutoBackupReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

}
