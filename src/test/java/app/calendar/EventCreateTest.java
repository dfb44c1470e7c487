/*
 * Robolectric tests that create events through the calendar editor as a user would, then read back
 * what the calendar provider, the alarm manager and each calendar view hold. newEvent comes first
 * in each test: it opens the month view's add button, sets today at noon through the real date and
 * time picker dialogs, and types the title. List dialogs are driven by their fragment tag and a
 * row position through chooseRow, and every helper that clicks ends with settle so the next step
 * sees the updated screen. The custom repeat screen is reached through the repeat dialog's sixth
 * row and left with its done menu item before the editor's save.
 */
package app.calendar;

import static app.calendar.CalendarTestHost.at;
import static app.calendar.CalendarTestHost.openCalendar;
import static app.calendar.CalendarTestHost.settle;
import static app.calendar.CalendarTestHost.shown;
import static app.calendar.CalendarTestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalterex.calendar.CalendarEvent;
import com.zalterex.calendar.ColorPickerDialogFragment;
import com.zalterex.calendar.CustomRecurrenceFragment;
import com.zalterex.calendar.EventEditFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.dialogs.NotepadIntents;
import app.dialogs.NotebookListFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CalendarTestHost.PHONE)
public class EventCreateTest {

    @Test
    public void timedWeeklyEventIsSavedWithReminderAndShowsInEachView() {
        MainActivity activity = CalendarTestHost.start(true);
        newEvent(activity, "Team lunch");
        click(activity, R.id.llRept);
        // Row 2 of the repeat options is the weekly one.
        chooseRow(activity, "com.zalterex.calendar.RepeatOptionDialog", R.id.lstRepeatOption, 2); // Weekly
        click(activity, R.id.save);

        try (Cursor c = query(CalendarContract.Events.CONTENT_URI, "title = 'Team lunch'")) {
            assertTrue(c.moveToFirst());
            // Both sides are cut to whole minutes, so seconds or milliseconds left in the saved
            // start do not fail the check.
            assertEquals(at(0, 12) / 60000, c.getLong(c.getColumnIndexOrThrow("dtstart")) / 60000);
            // The rule is stored with a trailing semicolon, exactly as the editor builds it.
            assertEquals("FREQ=WEEKLY;", c.getString(c.getColumnIndexOrThrow("rrule")));
            // No end was picked, so the saved length is the editor's default: 1800 seconds, 30
            // minutes.
            assertEquals("P1800S", c.getString(c.getColumnIndexOrThrow("duration")));
            // Without a choice the event goes to the first calendar made by start, the
            // Google-style one.
            assertEquals(CalendarTestHost.calendarId, c.getLong(c.getColumnIndexOrThrow("calendar_id")));
            try (Cursor r = query(CalendarContract.Reminders.CONTENT_URI, "event_id = " + c.getLong(c.getColumnIndexOrThrow("_id")))) {
                assertTrue(r.moveToFirst());
                // A reminder of 0 minutes fires at the event's own start.
                assertEquals(0, r.getInt(r.getColumnIndexOrThrow("minutes")));
            }
        }
        // Saving returns to the month view the editor was opened from.
        assertTrue(shown(activity) instanceof MonthlyViewFragment);
        // The day view comes last, so the colour check below reads that view's row.
        for (int view : new int[]{R.id.action_monthView, R.id.action_schedule, R.id.action_weekView, R.id.action_dayView}) {
            shadowOf(activity).clickMenuItem(view);
            settle();
            assertTrue(shows(activity, "Team lunch"));
        }
        // The day view's row takes the event's colour, the calendar's dark blue, so its text is white.
        assertEquals(Color.WHITE, ((TextView) CalendarTestHost.viewWithText(activity.findViewById(R.id.container),
                "Team lunch")).getCurrentTextColor());
    }

    @Test
    public void allDayEventOnLocalCalendarWithColourAndCustomWeekdaysCount() {
        MainActivity activity = CalendarTestHost.start(true);
        newEvent(activity, "Swim");
        click(activity, R.id.llAccountName);
        // Row 1 of the account list is the second calendar, the phone-only one, as the calendar_id
        // check below requires.
        chooseRow(activity, "Account List", R.id.lstCalendarAccount, 1);
        // The colour row is expected to be visible once the phone calendar is chosen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llEventColor).getVisibility());
        click(activity, R.id.llEventColor);
        Dialog colours = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ColorPickerDialogFragment.class.getName())).getDialog();
        ListView list = colours.findViewById(R.id.lstEvent);
        // The fourth colour row; the adapter builds a fresh view for the click, and the saved
        // value is checked below as 0xD50000.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        // The set button confirms the colour and closes the picker.
        colours.findViewById(R.id.set).performClick();
        ((Switch) activity.findViewById(R.id.allDay)).setChecked(true);

        openCustomRecurrence(activity);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Sunday first, so a Calendar.DAY_OF_WEEK value minus 1 is the index: DAY_OF_WEEK 4 gives
        // index 3, txtWed.
        int[] days = {R.id.txtSun, R.id.txtMon, R.id.txtTue, R.id.txtWed, R.id.txtThu, R.id.txtFri, R.id.txtSat};
        ((CheckBox) activity.findViewById(days[tomorrow.get(Calendar.DAY_OF_WEEK) - 1])).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.rdbAfter)).setChecked(true);
        ((EditText) activity.findViewById(R.id.edtAfter)).setText("4");
        // Only tomorrow's box is ticked here; the expected rule below also holds today, so the
        // screen starts with the event's own weekday ticked. Done takes the rule back to the
        // editor.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        click(activity, R.id.save);

        try (Cursor c = query(CalendarContract.Events.CONTENT_URI, "title = 'Swim'")) {
            assertTrue(c.moveToFirst());
            assertEquals(CalendarTestHost.phoneId, c.getLong(c.getColumnIndexOrThrow("calendar_id")));
            assertEquals(0xD50000, c.getInt(c.getColumnIndexOrThrow("eventColor")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("allDay")));
            // An all-day start is stored as UTC midnight of the local date, so local midnight goes
            // through localToUtc.
            assertEquals(CalendarUtils.localToUtc(at(0, 0)), c.getLong(c.getColumnIndexOrThrow("dtstart")));
            String[] codes = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
            // next wraps past Saturday: today 6 (SA) gives next 0 (SU), and min/max then yield
            // "BYDAY=SU,SA;" in Sunday-first order.
            int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, next = (today + 1) % 7;
            assertEquals("FREQ=WEEKLY;INTERVAL=1;COUNT=4;BYDAY=" + codes[Math.min(today, next)] + ","
                    + codes[Math.max(today, next)] + ";", c.getString(c.getColumnIndexOrThrow("rrule")));
        }
        // COUNT=4 limits the series to four rows in the schedule.
        assertEquals(4, scheduleRows(activity, "Swim"));
    }

    @Test
    public void customEveryOtherDayUntilADate() {
        MainActivity activity = CalendarTestHost.start(true);
        newEvent(activity, "Water plants");
        openCustomRecurrence(activity);
        ((Spinner) activity.findViewById(R.id.spnRepeatOptions)).setSelection(0); // days
        ((EditText) activity.findViewById(R.id.edtRepeatEvery)).setText("2");
        ((RadioButton) activity.findViewById(R.id.rdbOn)).setChecked(true);
        // The end date is four days from today.
        pickDate(activity, R.id.txtOnDate, 4);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        click(activity, R.id.save);

        try (Cursor c = query(CalendarContract.Events.CONTENT_URI, "title = 'Water plants'")) {
            assertTrue(c.moveToFirst());
            // UNTIL is the end date in yyyyMMdd, formatted in the default time zone.
            assertEquals("FREQ=DAILY;INTERVAL=2;UNTIL=" + new SimpleDateFormat("yyyyMMdd").format(at(4, 0)) + ";",
                    c.getString(c.getColumnIndexOrThrow("rrule")));
        }
        // Today and in two days; the UNTIL day itself is not part of the series.
        assertEquals(2, scheduleRows(activity, "Water plants"));
    }

    @Test
    public void aCustomWeeklyRuleWithNoDayOpensAgain() {
        // With no weekday ticked, the saved rule is the empty BYDAY shown at the done click.
        MainActivity activity = CalendarTestHost.start(true);
        newEvent(activity, "Stretch");
        openCustomRecurrence(activity);
        int[] days = {R.id.txtSun, R.id.txtMon, R.id.txtTue, R.id.txtWed, R.id.txtThu, R.id.txtFri, R.id.txtSat};
        for (int day : days) {
            ((CheckBox) activity.findViewById(day)).setChecked(false);
        }
        shadowOf(activity).clickMenuItem(R.id.action_done); // "FREQ=WEEKLY;INTERVAL=1;BYDAY=;"
        settle();
        // Reopening must read that empty BYDAY back, leaving today's weekday box clear.
        openCustomRecurrence(activity);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        assertFalse(((CheckBox) activity.findViewById(days[today])).isChecked());
    }

    @Test
    public void aPhoneOnlyCalendarTakesNewEvents() {
        MainActivity activity = CalendarTestHost.start(true);
        // Removes the Google-style calendar, so the phone calendar is the only one left.
        RuntimeEnvironment.getApplication().getContentResolver().delete(android.content.ContentUris.withAppendedId(
                CalendarContract.Calendars.CONTENT_URI, CalendarTestHost.calendarId), null, null);
        newEvent(activity, "Walk");
        click(activity, R.id.llAccountName);
        // Row 0 of the account list is now the phone calendar.
        chooseRow(activity, "Account List", R.id.lstCalendarAccount, 0);
        click(activity, R.id.save);
        try (Cursor c = query(CalendarContract.Events.CONTENT_URI, "title = 'Walk'")) {
            assertTrue(c.moveToFirst());
            assertEquals(CalendarTestHost.phoneId, c.getLong(c.getColumnIndexOrThrow("calendar_id")));
        }
    }

    @Test
    public void theEventReminderIsArmedAsAnAlarm() {
        MainActivity activity = CalendarTestHost.start(true);
        newEvent(activity, "Flight");
        // The event is set for tomorrow at 9:00, and the reminder at 0 minutes makes that the
        // alarm's trigger time.
        pickDate(activity, R.id.eventStartDate, 1);
        pickTime(activity, R.id.eventStartTime, 9);
        click(activity, R.id.save); // reminder: at the time of the event

        long eventId;
        try (Cursor c = query(CalendarContract.Events.CONTENT_URI, "title = 'Flight'")) {
            assertTrue(c.moveToFirst());
            eventId = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        // Alarms are picked out by the action on their PendingIntent's intent; get() fails the
        // test when no such alarm exists.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream().filter(a ->
                NotepadIntents.alarmAction.equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get();
        // Compared in whole minutes, for the same reason as the start check in the first test.
        assertEquals(at(1, 9) / 60000, alarm.getTriggerAtMs() / 60000);
        // The default 0 makes a missing extra fail the check, since provider ids are positive.
        assertEquals(eventId, shadowOf(alarm.operation).getSavedIntent().getLongExtra("calendarEventId", 0));
    }

    @Test
    public void theQuickAddActionOpensANewEvent() {
        // The quick-add action on the launch intent is expected to open the editor directly, with
        // no calendar view before it.
        Intent quickAdd = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(NotepadIntents.actionNewCalEvent);
        MainActivity activity = CalendarTestHost.start(true, false, quickAdd);
        assertTrue(shown(activity) instanceof EventEditFragment);
        ((EditText) activity.findViewById(R.id.title)).setText("Call plumber");
        click(activity, R.id.save);
        assertEquals(1, CalendarTestHost.count(CalendarContract.Events.CONTENT_URI, "title = 'Call plumber'"));
        // After a save from quick add, the notebook list is shown rather than a calendar view.
        assertTrue(shown(activity) instanceof NotebookListFragment);
    }

    /**
     * The calendar's month view, its add button, and a title typed in the editor. The event starts
     * today at noon: the editor's default, the next quarter hour, is tomorrow late at night.
     */
    static void newEvent(MainActivity activity, String title) {
        openCalendar(activity);
        click(activity, R.id.addEvent);
        assertTrue(shown(activity) instanceof EventEditFragment);
        // Date first, then time, so the hour is applied to the day just picked.
        pickDate(activity, R.id.eventStartDate, 0);
        pickTime(activity, R.id.eventStartTime, 12);
        ((EditText) activity.findViewById(R.id.title)).setText(title);
    }

    /**
     * settle after the click lets dialogs and fragment changes take effect before the caller looks
     * for them.
     */
    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The time picker of this field, set to the hour. */
    static void pickTime(MainActivity activity, int field, int hour) {
        click(activity, field);
        // The click opened this dialog, so it is the latest one; the positive button delivers the
        // time to the editor.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The date picker of this field, set to days from today. */
    static void pickDate(MainActivity activity, int field, int daysFromToday) {
        click(activity, field);
        // Calendar.add carries into the next month or year as needed, and its 0-based month
        // matches what DatePickerDialog.updateDate expects.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static void openCustomRecurrence(MainActivity activity) {
        click(activity, R.id.llRept);
        // Row 5 of the repeat options opens the custom repeat screen.
        chooseRow(activity, "com.zalterex.calendar.RepeatOptionDialog", R.id.lstRepeatOption, 5); // Custom
        assertTrue(shown(activity) instanceof CustomRecurrenceFragment);
    }

    /** The schedule's rows of this event. */
    static int scheduleRows(MainActivity activity, String title) {
        shadowOf(activity).clickMenuItem(R.id.action_schedule);
        settle();
        int rows = 0;
        // Counts exact title matches in the adapter's whole event list, not only the rows on
        // screen.
        for (Object event : ((ScheduleFragment) shown(activity)).adapter.events) {
            rows += title.equals(((CalendarEvent) event).getName()) ? 1 : 0;
        }
        return rows;
    }

    static void chooseRow(MainActivity activity, String dialogTag, int listId, int position) {
        // The DialogFragment is found by the tag it was shown with; its Dialog holds the list.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag)).getDialog();
        ListView list = dialog.findViewById(listId);
        // The position is passed as both position and id; a fresh view for the row is built
        // through the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /**
     * The caller must close the cursor; every caller here does so with try-with-resources.
     */
    static Cursor query(android.net.Uri uri, String selection) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
    }
}
