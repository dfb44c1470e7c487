package com.zalterex.calendar.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.android.material.navigation.NavigationView;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URISyntaxException;

/**
 * What a launcher does with the calendar widgets, for the tests: the calendar set up by a user
 * who opened it once in the app, the list factory bound from the widget's intent, its rows and
 * taps.
 */
final class WidgetHost {

    private WidgetHost() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A local calendar with READ_CALENDAR granted; returns its id. */
    static long calendar() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        TestSupport.registerCalendarProvider();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Mine");
        return Long.parseLong(app().getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, values).getLastPathSegment());
    }

    static long event(long calendarId, String title, long begin, long end) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, begin);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        return Long.parseLong(app().getContentResolver()
                .insert(CalendarContract.Events.CONTENT_URI, values).getLastPathSegment());
    }

    /** The app started and its calendar opened from the drawer, which chooses the calendars. */
    static MainActivity openCalendarInApp() {
        MainActivity activity = TestSupport.startApp();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_calendar, 0);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The factory the host binds: the widget's tap template carries the bind intent as data. */
    static RemoteViewsService.RemoteViewsFactory factory(
            Class<? extends RemoteViewsService> service, AbsListView list) throws URISyntaxException {
        Intent template = shadowOf((PendingIntent) list.getTag()).getSavedIntent();
        Intent bind = Intent.parseUri(template.getData().toString(), Intent.URI_INTENT_SCHEME);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service).onGetViewFactory(bind);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** A row applied as the host applies collection rows. */
    static View row(RemoteViewsService.RemoteViewsFactory factory, int position, ViewGroup parent) {
        RemoteViews views = factory.getViewAt(position);
        ReflectionHelpers.callInstanceMethod(views, "addFlags",
                ClassParameter.from(int.class, RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD));
        FrameLayout frame = new FrameLayout(app());
        frame.addView(views.apply(app(), frame));
        return frame;
    }

    /** Taps a row of the widget's list; returns the activity intent that the tap started. */
    static Intent tap(AbsListView list, RemoteViewsService.RemoteViewsFactory factory, int position) {
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return factory.getCount(); }
            @Override public Object getItem(int i) { return null; }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View convert, ViewGroup parent) { return row(factory, i, parent); }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 700, 20000);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        return shadowOf(app()).getNextStartedActivity();
    }
}
