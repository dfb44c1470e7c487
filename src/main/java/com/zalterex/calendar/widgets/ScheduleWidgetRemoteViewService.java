/*
 * Hands each bound adapter intent, with its extras, to a new ScheduleRemoteViewsFactory built on
 * the application context.
 */
package com.zalterex.calendar.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.ScheduleRemoteViewsFactory;

public class ScheduleWidgetRemoteViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new ScheduleRemoteViewsFactory(getApplicationContext(), intent));
    }
}
