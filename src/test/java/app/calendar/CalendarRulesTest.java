/*
 * Robolectric tests, under the phone qualifiers, of rules that the calendar screens and the event
 * editor keep. They cover where an all-day event is stored and shown in a zone behind UTC, which
 * day a daily series with an UNTIL time last shows on, what happens when every calendar is turned
 * off, and the checks the editor makes before it saves. They use helpers from CalendarTestHost,
 * EventCreateTest and LinkedNotesTest.
 */
package app.calendar;

import static app.calendar.CalendarTestHost.at;
import static app.calendar.CalendarTestHost.eventsOn;
import static app.calendar.CalendarTestHost.insertEvent;
import static app.calendar.CalendarTestHost.openCalendar;
import static app.calendar.CalendarTestHost.settle;
import static app.calendar.CalendarTestHost.shown;
import static app.calendar.CalendarTestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

/** Rules the calendar jobs rest on: all-day dates, the calendar choice, the editor's checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CalendarTestHost.PHONE)
public class CalendarRulesTest {

    @Test
    public void anAllDayEventKeepsItsDateWestOfUtc() {
        // Keeps the default zone and restores it in finally, so later tests run in the JVM's
        // original zone even if this one fails.
        TimeZone zone = TimeZone.getDefault();
        // Behind UTC, midnight UTC of a date falls on the previous local evening, so an all-day
        // start read as a local time would land a day early.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            MainActivity activity = CalendarTestHost.start(true);
            EventCreateTest.newEvent(activity, "Holiday");
            ((Switch) activity.findViewById(R.id.allDay)).setChecked(true);
            EventCreateTest.click(activity, R.id.save);
            try (Cursor c = EventCreateTest.query(CalendarContract.Events.CONTENT_URI, "title = 'Holiday'")) {
                assertTrue(c.moveToFirst());
                Calendar local = Calendar.getInstance();
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // clear zeros the hour and smaller fields, so the expected value is midnight UTC
                // of today's local date.
                utc.clear();
                utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
                assertEquals(utc.getTimeInMillis(), c.getLong(c.getColumnIndexOrThrow("dtstart")));
            }
            // Day offsets from today: the event shows on today and not on the day before.
            assertTrue(eventsOn(activity, 0).contains("Holiday"));
            assertFalse(eventsOn(activity, -1).contains("Holiday"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aSeriesShowsOnTheDayItsUntilNames() {
        MainActivity activity = CalendarTestHost.start(true);
        // The next day's date in the default zone; with T235959Z the series ends at the last
        // second of that day in UTC.
        String until = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(at(1, 0)));
        insertEvent("Course", at(0, 10), "FREQ=DAILY;UNTIL=" + until + "T235959Z"); // as Google writes it
        // The series shows on the day UNTIL names and not on the day after it.
        assertTrue(eventsOn(activity, 1).contains("Course"));
        assertFalse(eventsOn(activity, 2).contains("Course"));
    }

    @Test
    public void withNoCalendarChosenTheViewsStayEmptyAndTheListIsOffered() {
        MainActivity activity = CalendarTestHost.start(true);
        insertEvent("Dentist", at(0, 10), null);
        openCalendar(activity);
        shadowOf(activity).clickMenuItem(R.id.action_calendarList);
        settle();
        ListView rows = activity.findViewById(R.id.lstCalendarAccount);
        // Turning both rows off leaves no calendar chosen.
        rows.getChildAt(0).findViewById(R.id.llDisplayName).performClick();
        rows.getChildAt(1).findViewById(R.id.llDisplayName).performClick();
        // The monthly view still opens, without the event.
        assertTrue(openCalendar(activity) instanceof MonthlyViewFragment);
        assertFalse(shows(activity, "Dentist"));
        AccountNotAvailableDialog notice = LinkedNotesTest.dialog(activity, AccountNotAvailableDialog.class);
        // The notice's OK button leads to the account list, as the last assertion checks.
        notice.getDialog().findViewById(R.id.ok).performClick();
        settle();
        assertTrue(shown(activity) instanceof CalendarAccountListFragment);
    }

    @Test
    public void theEditorSavesNothingWithoutATitleOrWithTheEndBeforeTheStart() {
        MainActivity activity = CalendarTestHost.start(true);
        EventCreateTest.newEvent(activity, "");
        EventCreateTest.click(activity, R.id.save);
        // An empty title puts an error on the field instead of saving.
        assertNotNull(((EditText) activity.findViewById(R.id.title)).getError());

        ((EditText) activity.findViewById(R.id.title)).setText("Backwards");
        EventCreateTest.pickTime(activity, R.id.eventEndTime, 0);
        // The end-time toast appears as soon as the time is picked, before any save.
        assertEquals(activity.getString(R.string.endTimesetError), ShadowToast.getTextOfLatestToast());
        EventCreateTest.pickDate(activity, R.id.eventEndDate, -1);
        EventCreateTest.click(activity, R.id.save);
        // An end date before the start is refused when saving.
        assertEquals("Event end time should be greater than start time", ShadowToast.getTextOfLatestToast());
        // No event row exists, so neither refused save wrote anything.
        assertEquals(0, CalendarTestHost.count(CalendarContract.Events.CONTENT_URI, null));
    }
}
