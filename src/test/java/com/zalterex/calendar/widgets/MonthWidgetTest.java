/*
 * Drives the month widget under Robolectric from the calendar provider through to the app. Each
 * test inserts a calendar and an event through WidgetHost, opens the calendar once in the app,
 * creates the widget with the shadow AppWidgetManager, and builds grid rows from the
 * RemoteViewsFactory bound from the grid's tap template. The first test finds the cell with a
 * visible event bar and checks that tapping it opens CalendarFragment on that day. The second
 * clicks prev, next and today, then refreshes the factory and checks the month title and the grid.
 * The @Config shadow WidgetManagerStandIn reapplies partial updates onto the view that getViewFor
 * returns.
 */
package com.zalterex.calendar.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zalterex.calendar.CalendarFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetManagerStandIn.class)
public class MonthWidgetTest {

    @Test
    public void gridShowsEventBarsAndATapOpensThatDay() throws Exception {
        // WidgetHost.calendar grants READ_CALENDAR and inserts a local calendar, and the event
        // below must belong to that calendar's id.
        long calendarId = WidgetHost.calendar();
        Calendar day = Calendar.getInstance();
        // Every month has a 15th, so the cell search below has a target on any run date. A start
        // at 10:00 with a one-hour end keeps the event within that day.
        day.set(Calendar.DAY_OF_MONTH, 15);
        day.set(Calendar.HOUR_OF_DAY, 10);
        WidgetHost.event(calendarId, "Dentist", day.getTimeInMillis(), day.getTimeInMillis() + 3600_000);
        // The calendar is opened in the app before the widget is created, as a user would have
        // done once.
        WidgetHost.openCalendarInApp();

        AppWidgetManager manager = AppWidgetManager.getInstance(WidgetHost.app());
        // createWidget runs the provider's update, and idling the main looper lets any work it
        // posted finish before the view is read.
        int id = shadowOf(manager).createWidget(MonthWidgetProvider.class, R.layout.widget_monthview);
        ShadowLooper.idleMainLooper();
        View widget = shadowOf(manager).getViewFor(id);
        GridView grid = widget.findViewById(R.id.gridViewWidgetMonth);
        // WidgetHost.factory has already called onCreate and onDataSetChanged, so the count and
        // rows are ready.
        RemoteViewsService.RemoteViewsFactory factory = WidgetHost.factory(MonthWidgetRemoteViewsService.class, grid);
        // 42 is six weeks of seven days, and the grid has this size whatever the month.
        assertEquals(42, factory.getCount());
        int cell = -1;
        // Only one event exists, so the first cell with a visible bar must be the 15th. cell stays
        // -1 if no bar is visible.
        for (int i = 0; i < 42 && cell < 0; i++) {
            View row = WidgetHost.row(factory, i, grid);
            TextView bar = row.findViewById(R.id.widgetEvent);
            if (bar.getVisibility() == View.VISIBLE) {
                cell = i;
                assertEquals("15", ((TextView) row.findViewById(R.id.widgetDate)).getText().toString());
                assertEquals("Dentist", bar.getText().toString());
            }
        }

        // tap sets an adapter over the factory rows, lays out the grid, clicks the item and
        // returns the next activity intent that Robolectric recorded.
        Intent opened = WidgetHost.tap(grid, factory, cell);
        // Not drawn: the day view's own layout is the calendar area's (see the report).
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).create().start().get();
        // The container holds the fragment that the tapped intent selected, and getCurrentDay
        // gives the shown day in milliseconds.
        CalendarFragment dayView = (CalendarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(dayView.getCurrentDay());
        assertEquals(15, shown.get(Calendar.DAY_OF_MONTH));
        // The month is checked as well, because day 15 alone would match a 15th in any month.
        assertEquals(day.get(Calendar.MONTH), shown.get(Calendar.MONTH));
    }

    @Test
    public void prevNextAndTodayMoveTheShownMonth() throws Exception {
        long calendarId = WidgetHost.calendar();
        Calendar lastMonth = Calendar.getInstance();
        // Calendar.add clamps the day of the month, so on a 31st the date lands on the last day of
        // the previous month. Setting the 15th afterwards makes the day fixed either way.
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 15);
        lastMonth.set(Calendar.HOUR_OF_DAY, 10); // an hour that ends the same day
        WidgetHost.event(calendarId, "Review", lastMonth.getTimeInMillis(), lastMonth.getTimeInMillis() + 3600_000);
        WidgetHost.openCalendarInApp();
        AppWidgetManager manager = AppWidgetManager.getInstance(WidgetHost.app());
        int id = shadowOf(manager).createWidget(MonthWidgetProvider.class, R.layout.widget_monthview);
        ShadowLooper.idleMainLooper();
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true); // a full update replaces the widget, as a home screen does
        View widget = shadowOf(manager).getViewFor(id);
        RemoteViewsService.RemoteViewsFactory factory = WidgetHost.factory(MonthWidgetRemoteViewsService.class,
                widget.findViewById(R.id.gridViewWidgetMonth));
        // Only last month holds an event, so the current month's grid shows no bar.
        assertEquals(null, eventShown(factory, widget));

        widget.findViewById(R.id.widgetPrev).performClick();
        // Idling for 200 ms also runs messages posted with a delay of up to that long.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(null, eventShown(factory, widget)); // the grid changes only when the host asks for it again
        // onDataSetChanged is the refresh that the host would request, and only after it do the
        // rows show last month.
        factory.onDataSetChanged();
        assertEquals(title(lastMonth), monthText(widget));
        assertEquals("15 Review", eventShown(factory, widget));

        // Two presses of next from last month reach next month.
        press(widget, R.id.widgetNext, factory);
        press(widget, R.id.widgetNext, factory);
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        assertEquals(title(nextMonth), monthText(widget));

        press(widget, R.id.widgetToday, factory);
        assertEquals(title(Calendar.getInstance()), monthText(widget));
    }

    /**
     * Click, idle, then refresh, in the same order the host would follow. Without the refresh the
     * rows keep the previous month.
     */
    private static void press(View widget, int button, RemoteViewsService.RemoteViewsFactory factory) {
        widget.findViewById(button).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        factory.onDataSetChanged();
    }

    private static String monthText(View widget) {
        // Double spaces are collapsed to single spaces so the widget's text can be compared with
        // title().
        return ((TextView) widget.findViewById(R.id.widgetMonth)).getText().toString().replace("  ", " ");
    }

    private static String title(Calendar month) {
        // This is the short month name in the default locale, a space, and the four-field year
        // from Calendar.YEAR.
        return month.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + month.get(Calendar.YEAR);
    }

    /** "<date> <name>" of the first cell that shows an event bar, or null. */
    private static String eventShown(RemoteViewsService.RemoteViewsFactory factory, View widget) {
        // The widget root serves as the parent of each applied row, and the month widget's count
        // is 42.
        for (int i = 0; i < factory.getCount(); i++) {
            View row = WidgetHost.row(factory, i, (ViewGroup) widget);
            TextView bar = row.findViewById(R.id.widgetEvent);
            if (bar.getVisibility() == View.VISIBLE) {
                return ((TextView) row.findViewById(R.id.widgetDate)).getText() + " " + bar.getText();
            }
        }
        return null;
    }
}
