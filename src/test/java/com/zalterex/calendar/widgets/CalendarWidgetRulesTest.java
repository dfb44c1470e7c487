/*
 * Creates calendar events in the Robolectric calendar provider through WidgetHost, builds month
 * and schedule widgets through the AppWidgetManager shadow, and renders each row of their
 * RemoteViewsFactory to read what it shows. Times come from at() for days of the current month and
 * from allDayEvent, which stores all-day events from UTC midnight; cell() turns a date label into
 * a grid position. Tests that change the default time zone rely on restoreZone to put it back
 * after each test.
 */
package com.zalterex.calendar.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** The rules the calendar widgets' rows rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetRulesTest {

    /**
     * JUnit creates a new instance for each test method, so this captures the zone before the test
     * changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void monthCellsShowTwoBarsThenACountSplitLongEventsAndPlaceAllDayEventsOnTheirDate() throws Exception {
        // In this zone, behind UTC, an all-day start at UTC midnight of the 18th is 19:00 or 20:00
        // on the 17th locally, yet the event must still appear on the 18th.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        long calendarId = WidgetHost.calendar();
        WidgetHost.event(calendarId, "A1", at(10, 9), at(10, 10));
        WidgetHost.event(calendarId, "A2", at(10, 11), at(10, 12));
        for (String title : new String[] {"B1", "B2", "B3"}) {
            WidgetHost.event(calendarId, title, at(12, 9), at(12, 10));
        }
        // From the 20th at 10:00 to the 21st at 12:00 covers two dates, so it shows as two pieces.
        WidgetHost.event(calendarId, "Trip", at(20, 10), at(21, 12));
        allDayEvent(calendarId, "Holiday", 18);
        WidgetHost.openCalendarInApp();
        AbsListView grid = widget(MonthWidgetProvider.class, R.layout.widget_monthview, R.id.gridViewWidgetMonth);
        RemoteViewsService.RemoteViewsFactory factory = WidgetHost.factory(MonthWidgetRemoteViewsService.class, grid);

        // Two events on the 10th fill both bars and hide the count; three on the 12th show the
        // first event with "+2" for the others and hide flEvent.
        View tenth = WidgetHost.row(factory, cell(factory, grid, "10"), grid);
        assertEquals("A1", text(tenth, R.id.widgetEvent));
        assertEquals("A2", text(tenth, R.id.widgetEvent1));
        assertEquals(View.GONE, tenth.findViewById(R.id.widgetEventCount).getVisibility());
        View twelfth = WidgetHost.row(factory, cell(factory, grid, "12"), grid);
        assertEquals("B1", text(twelfth, R.id.widgetEvent));
        assertEquals("+2", text(twelfth, R.id.widgetEventCount));
        assertEquals(View.GONE, twelfth.findViewById(R.id.flEvent).getVisibility());
        assertEquals("Trip (Day 1/2)", text(WidgetHost.row(factory, cell(factory, grid, "20"), grid), R.id.widgetEvent));
        assertEquals("Trip (Day 2/2)", text(WidgetHost.row(factory, cell(factory, grid, "21"), grid), R.id.widgetEvent));
        assertEquals("Holiday", text(WidgetHost.row(factory, cell(factory, grid, "18"), grid), R.id.widgetEvent));
        // The 14th has no events, so its event view is hidden.
        assertEquals(View.GONE, WidgetHost.row(factory, cell(factory, grid, "14"), grid).findViewById(R.id.widgetEvent).getVisibility());

        // An empty day opens that day too.
        Intent tap = WidgetHost.tap(grid, factory, cell(factory, grid, "14"));
        assertEquals("MonthWidgetOnEventClick", tap.getStringExtra("callFrom"));
        // The pending action joins the tapped day's midnight in milliseconds, a slash and
        // dayNoEventAction.
        assertEquals(at(14, 0) + "/" + MonthWidgetProvider.dayNoEventAction, tap.getStringExtra(MonthWidgetProvider.pendingAction));
    }

    @Test
    public void scheduleRowsSplitLongEventsAndShowAllDayEventsOnTheirDate() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        long calendarId = WidgetHost.calendar();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        // Tomorrow at 10:00 plus 26 hours ends the day after at 12:00, so it covers two dates.
        WidgetHost.event(calendarId, "Trip", tomorrow.getTimeInMillis(), tomorrow.getTimeInMillis() + 26 * 3600_000L);
        Calendar inThreeDays = (Calendar) tomorrow.clone();
        inThreeDays.add(Calendar.DAY_OF_MONTH, 2);
        allDayEvent(calendarId, "Holiday", inThreeDays);
        // Today's all-day event and one that began earlier today: the list starts at the start of today.
        allDayEvent(calendarId, "Fair", Calendar.getInstance());
        // Breakfast runs from 00:00 to 00:30 today, already over, but the list still includes it.
        long midnight = at(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 0);
        WidgetHost.event(calendarId, "Breakfast", midnight, midnight + 1800_000L);
        WidgetHost.openCalendarInApp();
        AbsListView list = widget(ScheduleWidgetProvider.class, R.layout.widget_schedule, R.id.widgetScheduleListView);
        RemoteViewsService.RemoteViewsFactory factory = WidgetHost.factory(ScheduleWidgetRemoteViewService.class, list);

        // Five rows in date order: Fair and Breakfast today, the two pieces of Trip, then Holiday.
        assertEquals(5, factory.getCount());
        assertEquals("Fair", text(WidgetHost.row(factory, 0, list), R.id.widgetEventTitle));
        assertEquals("Breakfast", text(WidgetHost.row(factory, 1, list), R.id.widgetEventTitle));
        assertEquals("Trip (Day 1/2)", text(WidgetHost.row(factory, 2, list), R.id.widgetEventTitle));
        assertEquals("Trip (Day 2/2)", text(WidgetHost.row(factory, 3, list), R.id.widgetEventTitle));
        View holiday = WidgetHost.row(factory, 4, list);
        assertEquals("Holiday", text(holiday, R.id.widgetEventTitle));
        assertEquals("All day", text(holiday, R.id.widgetEventTime));
        // The row's date label uses the "EEE d MMM" pattern in the default locale.
        assertEquals(new SimpleDateFormat("EEE d MMM").format(inThreeDays.getTime()), text(holiday, R.id.widgetEventDate));
    }

    @Test
    public void eventsOverMidnightShowOnEachDateTheyReach() throws Exception {
        // No zone is set here, so the runner's default zone applies.
        long calendarId = WidgetHost.calendar();
        // From the 15th at 20:00 to the 17th at 08:00 touches three dates, so the 17th shows the
        // third piece.
        WidgetHost.event(calendarId, "Night", at(15, 20), at(17, 8));
        Calendar late = Calendar.getInstance();
        late.add(Calendar.DAY_OF_MONTH, 1);
        late.set(Calendar.HOUR_OF_DAY, 22);
        // Tomorrow at 22:00 plus 4 hours ends at 02:00 the next day, so the second piece falls on
        // the day after tomorrow; all rows are searched because its position depends on today's
        // date.
        WidgetHost.event(calendarId, "Party", late.getTimeInMillis(), late.getTimeInMillis() + 4 * 3600_000L);
        WidgetHost.openCalendarInApp();
        AbsListView grid = widget(MonthWidgetProvider.class, R.layout.widget_monthview, R.id.gridViewWidgetMonth);
        RemoteViewsService.RemoteViewsFactory month = WidgetHost.factory(MonthWidgetRemoteViewsService.class, grid);
        assertEquals("Night (Day 3/3)", text(WidgetHost.row(month, cell(month, grid, "17"), grid), R.id.widgetEvent));
        AbsListView list = widget(ScheduleWidgetProvider.class, R.layout.widget_schedule, R.id.widgetScheduleListView);
        RemoteViewsService.RemoteViewsFactory schedule = WidgetHost.factory(ScheduleWidgetRemoteViewService.class, list);
        boolean lastPiece = false;
        for (int i = 0; i < schedule.getCount(); i++) {
            lastPiece |= "Party (Day 2/2)".equals(text(WidgetHost.row(schedule, i, list), R.id.widgetEventTitle));
        }
        assertTrue(lastPiece);
    }

    @Test
    public void withoutTheCalendarPermissionTheWidgetsShowNoEvents() throws Exception {
        // The provider is registered directly rather than through WidgetHost.calendar(), and no
        // calendar permission is granted in this test.
        TestSupport.resetSingletons();
        TestSupport.registerCalendarProvider();
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        long calendarId = Long.parseLong(WidgetHost.app().getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, calendar).getLastPathSegment());
        WidgetHost.event(calendarId, "Hidden", at(10, 9), at(10, 10));

        AbsListView grid = widget(MonthWidgetProvider.class, R.layout.widget_monthview, R.id.gridViewWidgetMonth);
        RemoteViewsService.RemoteViewsFactory month = WidgetHost.factory(MonthWidgetRemoteViewsService.class, grid);
        // The month grid still has all 42 cells, just without events.
        assertEquals(42, month.getCount());
        assertEquals(View.GONE, WidgetHost.row(month, cell(month, grid, "10"), grid).findViewById(R.id.widgetEvent).getVisibility());
        AbsListView list = widget(ScheduleWidgetProvider.class, R.layout.widget_schedule, R.id.widgetScheduleListView);
        // The schedule list has no rows at all.
        assertEquals(0, WidgetHost.factory(ScheduleWidgetRemoteViewService.class, list).getCount());
    }

    /** The given day of this month at the given hour. */
    private static long at(int day, int hour) {
        // A lenient Calendar would carry a day past the month's end into the next month; the days
        // used here, 10 to 21, exist in every month.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void allDayEvent(long calendarId, String title, int day) {
        // Only the year, month and day of this calendar are read later, so the current time of day
        // does not matter.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, day);
        allDayEvent(calendarId, title, c);
    }

    /** Stored as the provider keeps all-day events: from UTC midnight of that date. */
    private static void allDayEvent(long calendarId, String title, Calendar date) {
        // The UTC calendar takes the local date's year, month and day, so the start is that date's
        // UTC midnight and the end 86,400,000 ms, one day, later.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, utc.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, utc.getTimeInMillis() + 86400_000L);
        values.put(CalendarContract.Events.ALL_DAY, 1);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        WidgetHost.app().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    private static AbsListView widget(Class<? extends AppWidgetProvider> provider, int layout, int list) {
        AppWidgetManager manager = AppWidgetManager.getInstance(WidgetHost.app());
        // The widget is created with the provider and layout, and the idle lets the provider's
        // update run before its view is read.
        int id = shadowOf(manager).createWidget(provider, layout);
        ShadowLooper.idleMainLooper();
        return shadowOf(manager).getViewFor(id).findViewById(list);
    }

    /** The first cell showing this date; days 8 to 21 of the shown month appear once. */
    private static int cell(RemoteViewsService.RemoteViewsFactory factory, AbsListView grid, String date) {
        // Each position is rendered through WidgetHost.row and matched on its widgetDate text,
        // stopping at the first match.
        for (int i = 0; i < factory.getCount(); i++) {
            if (date.equals(text(WidgetHost.row(factory, i, grid), R.id.widgetDate))) {
                return i;
            }
        }
        throw new AssertionError("no cell " + date);
    }

    private static String text(View row, int id) {
        // The view with this id must be a TextView in the row, or the cast fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
