/*
 * Keeps a class-wide cache of instances, each holding a SharedPreferences and a change listener.
 * The static factory searches that cache under the class lock, and the static synchronized
 * clearing method uses the same lock, so a lookup and a clear never run at once.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import androidx.collection.ArrayMap;

import java.util.Iterator;
import java.util.Map;

public final class zzda implements zzck {

    private static final Map<String, zzda> zza = new ArrayMap<>();

    private SharedPreferences zzb;

    private SharedPreferences.OnSharedPreferenceChangeListener zzc;

    static zzda zza(Context context, String str) {
        if (zzcc.zza()) {
            throw null;
        }
        synchronized (zzda.class) {
            zzda cached = zza.get(null);
            if (cached != null) {
                return cached;
            }
            // Disk reads are allowed on this thread only for the block; the finally restores the
            // saved policy even when the block exits by throwing.
            StrictMode.ThreadPolicy allowThreadDiskReads = StrictMode.allowThreadDiskReads();
            try {
                throw null;
            } finally {
                StrictMode.setThreadPolicy(allowThreadDiskReads);
            }
        }
    }

    static synchronized void zzc() {
        Map<String, zzda> map = zza;
        Iterator<zzda> it = map.values().iterator();
        if (it.hasNext()) {
            SharedPreferences preferences = it.next().zzb;
            throw null;
        }
        map.clear();
    }

    @Override
    public final Object zzb(String str) {
        throw null;
    }
}
