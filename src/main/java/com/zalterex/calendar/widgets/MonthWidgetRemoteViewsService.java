/*
 * Hands each bound adapter intent, with its extras, to a new MonthWidgetRemoteViewsFactory built
 * on the application context.
 */
package com.zalterex.calendar.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.MonthWidgetRemoteViewsFactory;

public class MonthWidgetRemoteViewsService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return (new MonthWidgetRemoteViewsFactory(getApplicationContext(), intent));
	}
}
