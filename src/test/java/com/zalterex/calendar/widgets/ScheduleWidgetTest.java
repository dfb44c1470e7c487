/*
 * Checks that the schedule widget lists only coming events and that tapping a row opens that
 * event's details. Two events are inserted: one tomorrow and one already over. A factory count of
 * one shows that the past event is left out. The tapped row's intent then starts MainActivity,
 * which must show EventDetailFragment for the inserted event's id and title.
 */
package com.zalterex.calendar.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zalterex.calendar.EventDetailFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScheduleWidgetTest {

    @Test
    public void listsTheComingEventsAndATapOpensTheEvent() throws Exception {
        long calendarId = WidgetHost.calendar();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        long standup = WidgetHost.event(calendarId, "Standup", tomorrow.getTimeInMillis(), tomorrow.getTimeInMillis() + 1800_000);
        // Tomorrow at 9:00 minus three days is two days ago at 9:00, and the event lasts half an
        // hour, so it ended well before now.
        WidgetHost.event(calendarId, "Past", tomorrow.getTimeInMillis() - 3 * 86400_000L, tomorrow.getTimeInMillis() - 3 * 86400_000L + 1800_000);
        WidgetHost.openCalendarInApp();

        AppWidgetManager manager = AppWidgetManager.getInstance(WidgetHost.app());
        int id = shadowOf(manager).createWidget(ScheduleWidgetProvider.class, R.layout.widget_schedule);
        ShadowLooper.idleMainLooper();
        ListView list = shadowOf(manager).getViewFor(id).findViewById(R.id.widgetScheduleListView);
        RemoteViewsService.RemoteViewsFactory factory = WidgetHost.factory(ScheduleWidgetRemoteViewService.class, list);
        // Only Standup counts as coming, so the list has exactly one row.
        assertEquals(1, factory.getCount());
        View row = WidgetHost.row(factory, 0, list);
        assertEquals("Standup", ((TextView) row.findViewById(R.id.widgetEventTitle)).getText().toString());

        Intent opened = WidgetHost.tap(list, factory, 0);
        // setup() runs the activity through create, start, resume and visible, and the idle lets
        // work posted while handling the intent run before the container is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        EventDetailFragment details = (EventDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The EventId argument must equal the id that the provider returned on insert.
        assertEquals(standup, details.requireArguments().getLong("EventId"));
        assertEquals("Standup", ((TextView) details.requireView().findViewById(R.id.eventTitle)).getText().toString());
    }
}
