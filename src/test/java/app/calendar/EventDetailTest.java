/*
 * Robolectric tests of an event's details screen and of deleting events from it. Events, locations
 * and reminders are written straight into the calendar provider, and openDetails reaches the
 * details through the day view's row for today's occurrence. Deleting a repeating event asks for a
 * scope in a DeleteOptionDialog; the result is checked through CalendarEvents for yesterday, today
 * and tomorrow, and the same test runs again in a UTC+14 time zone.
 */
package app.calendar;

import static app.calendar.CalendarTestHost.at;
import static app.calendar.CalendarTestHost.clickRow;
import static app.calendar.CalendarTestHost.eventsOn;
import static app.calendar.CalendarTestHost.insertEvent;
import static app.calendar.CalendarTestHost.openCalendar;
import static app.calendar.CalendarTestHost.settle;
import static app.calendar.CalendarTestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CalendarContract;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalterex.calendar.DeleteOptionDialog;
import com.zalterex.calendar.EventDetailFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CalendarTestHost.PHONE)
public class EventDetailTest {

    @Test
    public void detailsShowTimeRepeatReminderAndPlace() {
        MainActivity activity = CalendarTestHost.start(true);
        // Today at 17:00 and every second week; insertEvent stores a one-hour DURATION for a
        // series.
        long id = insertEvent("Piano", at(0, 17), "FREQ=WEEKLY;INTERVAL=2");
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.EVENT_LOCATION, "Hall 2");
        values.put(CalendarContract.Events.DESCRIPTION, "Bring the scores");
        // Location and description are added by updating the event row that insertEvent returned.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                android.content.ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), values, null, null);
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, id);
        reminder.put(CalendarContract.Reminders.MINUTES, 30);
        // A reminder 30 minutes before, tied to the event by its id.
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);

        openDetails(activity, "Piano");
        assertEquals("Piano", text(activity, R.id.eventTitle));
        // The one-hour length gives 17:00 to 18:00, shown in 12-hour form; only the end of the
        // text is checked.
        assertTrue(text(activity, R.id.eventTime).endsWith("05:00 PM - 06:00 PM"));
        assertEquals("Hall 2", text(activity, R.id.eventLocation));
        assertEquals("Bring the scores", text(activity, R.id.eventDescription));
        assertEquals(CalendarTestHost.ACCOUNT, text(activity, R.id.eventCalendarName));
        // Only the start of the repeat text is checked.
        assertTrue(text(activity, R.id.eventRepeatDetail).startsWith("Repeat every 2 weeks"));
        assertEquals("30 minutes before", text(activity, R.id.eventReminder));
    }

    @Test
    public void deleteAnEvent() {
        MainActivity activity = CalendarTestHost.start(true);
        insertEvent("Dentist", at(0, 10), null);
        openDetails(activity, "Dentist");
        activity.findViewById(R.id.eventDelete).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // A null selection counts every event row, so the provider must be empty.
        assertEquals(0, CalendarTestHost.count(CalendarContract.Events.CONTENT_URI, null));
        assertTrue(shown(activity) instanceof com.zalterex.calendar.CalendarFragment);
    }

    @Test
    public void deleteARecurringEventWithEachScope() {
        MainActivity activity = CalendarTestHost.start(true);
        // Three daily series from two days ago, at 7:00, 8:00 and 9:00; each is deleted through
        // its occurrence today.
        insertEvent("Run A", at(-2, 7), "FREQ=DAILY");
        insertEvent("Run B", at(-2, 8), "FREQ=DAILY");
        insertEvent("Run C", at(-2, 9), "FREQ=DAILY");

        delete(activity, "Run A", R.id.rdbDeleteOption1); // this occurrence
        delete(activity, "Run B", R.id.rdbDeleteOption2); // all
        delete(activity, "Run C", R.id.rdbDeleteOption3); // this and following

        // A lost only today, B is gone everywhere, and C ends before today, so yesterday keeps A
        // and C, today keeps none, and tomorrow keeps A.
        assertEquals(Arrays.asList("Run A", "Run C"), eventsOn(activity, -1));
        assertEquals(Collections.emptyList(), eventsOn(activity, 0));
        assertEquals(Collections.singletonList("Run A"), eventsOn(activity, 1));
    }

    @Test
    public void deleteThisAndFollowingWhereTheDayStartsBeforeUtc() {
        // UTC+14: the chosen occurrence comes after 00:00 UTC of its own date.
        CalendarTestHost.inZone("Pacific/Kiritimati", this::deleteARecurringEventWithEachScope);
    }

    /** The day view's row of today's occurrence opens its details. */
    static void openDetails(MainActivity activity, String title) {
        openCalendar(activity);
        // The day view lists today's occurrences, including those of a series.
        shadowOf(activity).clickMenuItem(R.id.action_dayView);
        settle();
        clickRow(activity, title);
        assertTrue(shown(activity) instanceof EventDetailFragment);
    }

    private static void delete(MainActivity activity, String title, int scope) {
        openDetails(activity, title);
        activity.findViewById(R.id.eventDelete).performClick();
        settle();
        // The scope dialog is found by its class name used as the tag.
        android.app.Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DeleteOptionDialog.class.getName())).getDialog();
        // The scope radio button is clicked first, then OK applies it.
        dialog.findViewById(scope).performClick();
        dialog.findViewById(R.id.ok).performClick();
        settle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
