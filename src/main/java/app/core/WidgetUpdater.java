/*
 * Asks both home-screen widget providers to refresh by sending each one an explicit broadcast with
 * the custom UPDATE_WIDGETS action.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import com.zalterex.notepad.AppWidget.NoteBookWidgetProvider;
import com.zalterex.notepad.AppWidget.NoteWidgetProvider;

public abstract class WidgetUpdater {
    public static void broadcastWidgetUpdate(Context context){
        /** update widgets */

        {

            // Naming the provider class makes each intent explicit, so only that receiver gets it;
            // one intent per provider is needed because an explicit intent targets a single
            // component.
            Intent intent = new Intent(context, NoteBookWidgetProvider.class);
            intent.setAction("com.zalterex.notepad.UPDATE_WIDGETS");
            context.sendBroadcast(intent);

            Intent intent2 = new Intent(context, NoteWidgetProvider.class);
            intent2.setAction("com.zalterex.notepad.UPDATE_WIDGETS");
            context.sendBroadcast(intent2);
        }
    }
}
