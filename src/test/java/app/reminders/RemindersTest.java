/*
 * Drives the notepad app under Robolectric to check reminders and due dates from end to end. Each
 * test saves a note through NotebookManager, opens it in the editor through NoteOpener and submits
 * the reminder dialog reached from the editor's menu. Results are read back from framework
 * shadows: scheduled alarms and the next alarm clock from the AlarmManager shadow, posted
 * notifications from the NotificationManager shadow, and toasts and started activities from the
 * application shadow. After each click, fired alarm or sent PendingIntent the main looper is
 * idled, so the receivers and fragment transactions that action started have run before anything
 * is asserted.
 */
package app.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.zalterex.calendar.EventDetailFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;
import com.zalterex.notepad.broadcastreceivers.NoteReminderReciever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.alarms.AlarmIds;
import app.calendar.CalendarEvents;
import app.core.ReminderAlarms;
import app.dialogs.MoveNoteDialogFragment;
import app.dialogs.NoteEditorFragment;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NoteOpener;
import app.notebook.NotebookManager;
import app.notebook.Reminder;
import app.ui.ReminderDialogFragment;
import notepad.settings.SettingsFragment;

/**
 * Reminders and due dates set on a note from the text editor's menu; their alarms (read back from
 * the AlarmManager shadow), notifications (from the NotificationManager shadow) and receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * The activity the helpers look up fragments in; start() sets it before each test, and the
     * recreation test swaps in the activity of its own controller so the helpers follow that one.
     */
    MainActivity activity;
    Application app;
    /**
     * Taken from the application; its shadow lists the scheduled alarms, and cancel() through it
     * removes an alarm from that list.
     */
    AlarmManager alarmManager;

    /** The app reads the real clock: a day counted from today, at a time of day. */
    static Calendar day(int fromToday, int hour, int minute) {
        // Calendar.add carries over month ends, so on 31 January day(1, 9, 0) is 1 February at
        // 09:00; on a Monday at 15:12:45.678, day(2, 9, 30) is Wednesday at 09:30:00.000.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so the result is an exact lower bound for assertAt.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The pickers leave the milliseconds of the moment the dialog opened. */
    static void assertAt(Calendar expected, long actual) {
        // Passes only when actual is at or up to 999 ms after expected: a picker value of
        // 09:30:00.678 gives diff 678 and passes, while a minute off gives 60000 and fails with
        // that number in the message.
        long diff = actual - expected.getTimeInMillis();
        assertTrue("off by " + diff + " ms", diff >= 0 && diff < 1000);
    }

    @Before
    public void start() {
        activity = TestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
        // Granted by default so the dialog is allowed to set reminders; the permission test denies
        // it again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    static Note newNote(String title) throws Exception {
        // The note is saved and then fetched again by its sync key, the same key the alarms'
        // notePath extra and the notification tag are compared against.
        Note note = NotebookManager.instance.openNotebook("Notes");
        note.setTitle(title);
        note.setContent("<p>" + title + "</p>");
        note.save();
        return NotebookManager.instance.getNoteFromPath(note.getSyncKey());
    }

    /** Opens the note in the text editor through NoteOpener, as shortcuts and notification taps do. */
    NoteEditorFragment openEditor(Note note) {
        NoteOpener.openNote(note, activity);
        // Idling lets the fragment transaction opened by NoteOpener commit, otherwise
        // findFragmentById would not see the editor yet.
        ShadowLooper.idleMainLooper();
        return (NoteEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The editor's menu item (reminder or due date), and the dialog it opens. */
    ReminderDialogFragment openDialog(Note note, int menuItem) {
        // A RoboMenuItem with the item id stands in for a tap on the editor's menu entry.
        openEditor(note).onOptionsItemSelected(new RoboMenuItem(menuItem));
        return shownDialog();
    }

    ReminderDialogFragment shownDialog() {
        // The dialog is shown through a fragment transaction, so the looper must be idled before
        // the fragment list contains it; if it is missing the test fails with an AssertionError.
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ReminderDialogFragment) return (ReminderDialogFragment) f;
        }
        throw new AssertionError("no reminder dialog");
    }

    /** The colour a weekday toggle is filled with as it now stands. */
    static int fill(View toggle) {
        // getCurrent() gives the layer the toggle's present state selects, so the colour changes
        // as the toggle is clicked; the cast expects that layer to be a GradientDrawable.
        return ((GradientDrawable) toggle.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    static void click(Fragment dialog, int id) {
        // The click is followed by an idle so work the click posts, such as dismissing the dialog
        // or scheduling, has finished before returning.
        dialog.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * repeat is a spinner position: position 2 is expected to give WEEKLY in the first test, and
     * position 0 is used together with a chosen date for one-off times and for due dates.
     */
    static void choose(ReminderDialogFragment dialog, int repeat, int hour, int minute) {
        ((Spinner) dialog.getView().findViewById(R.id.reminder_repeat)).setSelection(repeat);
        TimePicker time = dialog.getView().findViewById(R.id.time_picker);
        time.setHour(hour);
        time.setMinute(minute);
    }

    List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    static String notePathOf(ScheduledAlarm alarm) {
        // The saved intent inside the alarm's PendingIntent must target NoteReminderReciever; its
        // notePath extra is what tests compare with the note's sync key.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NoteReminderReciever.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("notePath");
    }

    /** The notification the alarm's receiver posted for the note. */
    Notification notificationOf(Note note) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by tag, the sync key, and by the id AlarmIds keeps for that
        // key; the shadow gives null when none is posted, which the Clear check relies on.
        return shadowOf(nm).getNotification(note.getSyncKey(), AlarmIds.lookupId(note.getSyncKey(), app));
    }

    void fire(ScheduledAlarm alarm) {
        // fireAlarm sends the alarm's operation; the idle lets the receiver post its notification
        // and arm any next alarm.
        shadowOf(alarmManager).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    static void send(PendingIntent pendingIntent) throws Exception {
        // For an activity intent, send() only records the start in the application shadow; tap()
        // reads it back from there.
        pendingIntent.send();
        ShadowLooper.idleMainLooper();
    }

    /** A tap on a notification: MainActivity is started with the intent it holds. */
    Fragment tap(Notification notification) throws Exception {
        // The intent must start MainActivity, and a fresh MainActivity is built from it, so what
        // that activity puts in its container is what the tap opens.
        send(notification.contentIntent);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return opened.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A reminder set in the dialog as it opens: daily, at this time of day. */
    ScheduledAlarm setDailyReminder(Note note) {
        // Nothing is changed in the dialog before it is submitted, and exactly one alarm must
        // exist so the one returned belongs to this note.
        click(openDialog(note, R.id.reminder), R.id.set_reminder);
        assertEquals(1, alarms().size());
        return alarms().get(0);
    }

    @Test
    public void weeklyReminderOnChosenWeekdaysArmsAnAlarmClockAtTheNextChosenDay() throws Exception {
        Note note = newNote("Gym");
        ReminderDialogFragment dialog = openDialog(note, R.id.reminder);
        choose(dialog, 2, 9, 30);
        // Two days of the week: the day after tomorrow and the one two days later (Sunday first).
        ViewGroup days = dialog.getView().findViewById(R.id.weekday_picker);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the child
        // index: if the day after tomorrow is a Wednesday (4), child 3 is clicked.
        days.getChildAt(day(2, 0, 0).get(Calendar.DAY_OF_WEEK) - 1).performClick();
        days.getChildAt(day(4, 0, 0).get(Calendar.DAY_OF_WEEK) - 1).performClick();
        // Each day shows its letter, readable on its fill; chosen and not chosen are filled apart.
        int notChosenDay = day(3, 0, 0).get(Calendar.DAY_OF_WEEK) - 1;
        // Day 3 lies between the two chosen days and is left unchosen.
        TextView notChosen = (TextView) days.getChildAt(notChosenDay);
        TextView chosen = (TextView) days.getChildAt(day(2, 0, 0).get(Calendar.DAY_OF_WEEK) - 1);
        assertEquals("SMTWTFS".substring(notChosenDay, notChosenDay + 1), notChosen.getText().toString());
        // A contrast ratio of 4.5 to 1 is the usual minimum for normal-size text, checked for both
        // the chosen and the unchosen state.
        assertTrue(ColorUtils.calculateContrast(chosen.getCurrentTextColor(), fill(chosen)) >= 4.5);
        assertTrue(ColorUtils.calculateContrast(notChosen.getCurrentTextColor(), fill(notChosen)) >= 4.5);
        assertNotEquals(fill(chosen), fill(notChosen));
        click(dialog, R.id.set_reminder);

        assertEquals("Reminder set", ShadowToast.getTextOfLatestToast());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(1, alarms().size());
        // Of the two chosen days the nearer one, the day after tomorrow at 09:30, must be the
        // trigger, within the picker's leftover milliseconds.
        assertAt(day(2, 9, 30), alarm.getTriggerAtMs());
        // The reminder must be armed as an alarm clock, since getNextAlarmClock reports the same
        // trigger time.
        assertEquals(alarm.getTriggerAtMs(), alarmManager.getNextAlarmClock().getTriggerTime());
        assertEquals(note.getSyncKey(), notePathOf(alarm));
        assertEquals(Reminder.RepeatType.WEEKLY, note.getReminderInfo().getRepeatType());
        // A successful set dismisses the dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void theDialogStillSetsTheReminderAfterTheScreenIsRecreated() throws Exception {
        Note note = newNote("Gym");
        // A controller of its own is needed so the screen can be recreated; it replaces the
        // activity from start().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        openDialog(note, R.id.reminder);
        controller.recreate(); // as on rotation: the dialog comes back through its empty constructor
        activity = controller.get();
        // shownDialog finds the recreated dialog, and the notePath of the alarm it arms shows it
        // still knows its note.
        click(shownDialog(), R.id.set_reminder);
        assertEquals(note.getSyncKey(), notePathOf(alarms().get(0)));
    }

    @Test
    public void noNotificationPermissionArmsNothingAndAsksForIt() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Note note = newNote("Call");
        ReminderDialogFragment dialog = openDialog(note, R.id.reminder);
        click(dialog, R.id.set_reminder);
        assertEquals("Reminder not set! Notification permission required", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().isEmpty());
        assertNull(note.getReminderInfo());
        assertTrue(dialog.isAdded());
        // Besides the toast and the open dialog, the dialog must have asked the activity for the
        // notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // From API 33 the declared USE_EXACT_ALARM allows exact alarms: only API 31 and 32 ask.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // The same dialog, still open after the refused attempt, is clicked again with the
        // permission granted and exact alarms reported as not allowed.
        click(dialog, R.id.set_reminder);
        assertEquals("Reminder set", ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarms().size());
    }

    @Test
    public void onceInThePastIsKeptButArmsNothing() throws Exception {
        Note note = newNote("Yesterday");
        ReminderDialogFragment dialog = openDialog(note, R.id.reminder);
        choose(dialog, 0, 8, 0);
        // Yesterday at 08:00, set through both the time and the date picker.
        Calendar yesterday = day(-1, 8, 0);
        ((DatePicker) dialog.getView().findViewById(R.id.date_picker)).updateDate(
                yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        click(dialog, R.id.set_reminder);
        // The reminder info keeps the past time, but no alarm is scheduled for it.
        assertAt(yesterday, note.getReminderInfo().getTime());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void removingTheReminderCancelsItsAlarm() throws Exception {
        Note note = newNote("Dentist");
        setDailyReminder(note);
        ReminderDialogFragment dialog = openDialog(note, R.id.reminder);
        // The remove button is visible because the note already has a reminder; the due date test
        // sees it GONE when no due date is set.
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.remove_reminder).getVisibility());
        click(dialog, R.id.remove_reminder);
        assertEquals("Reminder removed", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().isEmpty());
        assertNull(note.getReminderInfo());
        // A lookup id of 0 after removal shows the note's alarm id was released as well.
        assertEquals(0, AlarmIds.lookupId(note.getSyncKey(), app));
    }

    @Test
    public void movingOrDeletingTheNoteCancelsItsAlarm() throws Exception {
        // The target notebook must exist before the move dialog is opened so its list offers it.
        NotebookManager.instance.createNotebook("Work");
        Note moved = newNote("Moved");
        setDailyReminder(moved);
        // The folder is kept from before the move so the test can check that it no longer exists
        // afterwards.
        File movedFrom = moved.getFolder();
        openEditor(moved).onOptionsItemSelected(new RoboMenuItem(R.id.move_note));
        ShadowLooper.idleMainLooper();
        MoveNoteDialogFragment move = (MoveNoteDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MoveNoteDialogFragment.class.getName());
        ListView notebooks = move.getView().findViewById(R.id.notebookList);
        // The adapter is searched by notebook name and the matching position is clicked.
        for (int i = 0; i < notebooks.getAdapter().getCount(); i++) {
            if ("Work".equals(((Notebook) notebooks.getAdapter().getItem(i)).getName())) {
                notebooks.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        assertFalse(movedFrom.exists());
        assertEquals("Work", moved.getNotebook().getName());
        assertTrue(alarms().isEmpty());

        Note deleted = newNote("Deleted");
        setDailyReminder(deleted);
        File deletedFrom = deleted.getFolder();
        openEditor(deleted).onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ShadowLooper.idleMainLooper();
        // The delete confirmation is a fragment tagged "AlertDialogFragment"; its positive button
        // is pressed through the same click helper.
        click(activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment"), R.id.positive);
        assertFalse(deletedFrom.exists());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void dueDateIsSetAndClearedWithoutAnAlarm() throws Exception {
        Note note = newNote("Report");
        // The due date menu item opens the same dialog type as the reminder item.
        ReminderDialogFragment dialog = openDialog(note, R.id.due_date);
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.remove_reminder).getVisibility());
        choose(dialog, 0, 17, 0);
        Calendar due = day(3, 17, 0);
        ((DatePicker) dialog.getView().findViewById(R.id.date_picker)).updateDate(
                due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        // A due date is stored on the note itself, leaving the reminder info null and scheduling
        // nothing.
        click(dialog, R.id.set_reminder);
        assertEquals("Due date set", ShadowToast.getTextOfLatestToast());
        assertAt(due, note.getDueDate().getTime());
        assertNull(note.getReminderInfo());
        assertTrue(alarms().isEmpty());

        // The dialog is reopened, and its remove button now clears the due date.
        click(openDialog(note, R.id.due_date), R.id.remove_reminder);
        assertEquals("Due date removed", ShadowToast.getTextOfLatestToast());
        assertNull(note.getDueDate());
    }

    @Test
    public void firedReminderNotifiesIsArmedAgainAndItsTapOpensTheNote() throws Exception {
        Note note = newNote("Water plants");
        ScheduledAlarm alarm = setDailyReminder(note);
        fire(alarm);

        Notification notification = notificationOf(note);
        assertEquals("Water plants", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification shows the note title as its title and the notebook name, "Notes", as
        // its text.
        assertEquals("Notes", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Clear", notification.actions[0].title.toString());
        assertEquals("Pin Here", notification.actions[1].title.toString());
        // After firing, exactly one alarm is scheduled again, with the trigger time the test
        // expects to match the fired one.
        assertEquals(1, alarms().size());
        assertEquals(alarm.getTriggerAtMs(), alarms().get(0).getTriggerAtMs());

        Fragment opened = tap(notification);
        assertTrue(opened instanceof NoteEditorFragment);
        // The tap opens the editor with the same note's path as its argument.
        assertEquals(note.getSyncKey(), opened.getArguments().getString("notePath"));
    }

    @Test
    public void pinKeepsTheNotificationAndMarksTheNoteClearRemovesIt() throws Exception {
        Note note = newNote("Pills");
        fire(setDailyReminder(note));
        Notification notification = notificationOf(note);
        // Before pinning, the notification is cancelled by a tap.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // actions[1] is Pin Here: the notification is reposted as ongoing and without auto-cancel,
        // and the note stores that it is pinned and under which notification id.
        send(notification.actions[1].actionIntent);
        Notification pinned = notificationOf(note);
        assertTrue((pinned.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(0, pinned.flags & Notification.FLAG_AUTO_CANCEL);
        // The pin action changed the stored properties, so they are read again before checking.
        note.reloadProps();
        assertTrue(note.isPinnedReminder());
        assertEquals(AlarmIds.lookupId(note.getSyncKey(), app), note.getPinNotificationId());

        // actions[0] is Clear, which removes the notification.
        send(notification.actions[0].actionIntent);
        assertNull(notificationOf(note));
    }

    @Test
    public void calendarEventReminderNotifiesItsTimeRangeAndItsTapShowsTheEvent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        // A calendar row is inserted first so the event has a calendar id to belong to.
        long calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        // A daily event since yesterday, 14:00 to 14:30.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, "Standup");
        // Starting yesterday with a daily rule makes the event recur today and tomorrow at 14:00.
        values.put(CalendarContract.Events.DTSTART, day(-1, 14, 0).getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, day(-1, 14, 30).getTimeInMillis());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.RRULE, "FREQ=DAILY");
        long eventId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));

        // As the calendar's event editor schedules it after a save.
        ReminderAlarms.scheduleCalendarEvent(app, CalendarEvents.getEventById(app, new Date(), eventId));
        // The next occurrence is today at 14:00 if that is still ahead, otherwise tomorrow; at
        // 10:00 it is today, at 15:00 tomorrow. day() zeroes seconds, so equality is exact.
        Calendar next = day(0, 14, 0).getTimeInMillis() > System.currentTimeMillis() ? day(0, 14, 0) : day(1, 14, 0);
        assertEquals(1, alarms().size());
        assertEquals(next.getTimeInMillis(), alarms().get(0).getTriggerAtMs());

        fire(alarms().get(0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the only posted notification, so the first in the list is taken.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Standup", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is the occurrence's start and end in a 12-hour form with AM or PM.
        assertEquals("02:00 PM - 02:30 PM", notification.extras.getString(Notification.EXTRA_TEXT));
        // After firing, one alarm remains, at the trigger time this test expects.
        assertEquals(1, alarms().size());
        assertEquals(next.getTimeInMillis(), alarms().get(0).getTriggerAtMs());

        Fragment opened = tap(notification);
        assertTrue(opened instanceof EventDetailFragment);
        // The event id travels to EventDetailFragment in its "EventId" argument.
        assertEquals(eventId, opened.getArguments().getLong("EventId"));
        assertEquals("Standup", ((TextView) opened.getView().findViewById(R.id.eventTitle)).getText().toString());
    }

    @Test
    public void bootAndAppUpdateArmEveryReminderAgain() throws Exception {
        Note note = newNote("Rent");
        // The trigger time from the dialog is kept to compare with the alarm armed again.
        long at = setDailyReminder(note).getTriggerAtMs();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Cancelling first means only the broadcast can bring the alarm back; the loop does
            // this once per action.
            alarmManager.cancel(alarms().get(0).operation);
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();
            // The action string is the failure message, so a failure names which broadcast did not
            // arm the reminder.
            assertEquals(action, 1, alarms().size());
            assertEquals(at, alarms().get(0).getTriggerAtMs());
            assertEquals(note.getSyncKey(), notePathOf(alarms().get(0)));
        }
    }

    @Test
    public void settingsResetAlarmsArmsEveryReminderAgain() throws Exception {
        Note note = newNote("Bills");
        long at = setDailyReminder(note).getTriggerAtMs();
        // The alarm is cancelled so only the settings action can bring it back.
        alarmManager.cancel(alarms().get(0).operation);
        SettingsFragment settings = new SettingsFragment();
        activity.showFragment(settings, true, "SettingsFragment");
        ShadowLooper.idleMainLooper();
        // The preference opens a confirmation AlertDialog, and its positive button starts the
        // reset.
        settings.findPreference("ResetAlarms").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Reset success!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarms().size());
        assertEquals(at, alarms().get(0).getTriggerAtMs());
    }

    static long at(int year, int month, int dayOfMonth, int hour) {
        // clear() zeroes every field, so the result has no seconds or milliseconds; month is the
        // zero-based Calendar constant.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, dayOfMonth, hour, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void nextOccurrenceOfEachRepeat() {
        long jan31 = at(2025, Calendar.JANUARY, 31, 9);
        long feb1 = at(2025, Calendar.FEBRUARY, 1, 9);
        // ONCE gives back its first time even though it is before the reference time.
        assertEquals(jan31, new Reminder(jan31, Reminder.RepeatType.ONCE).getNextOccurrence(feb1).getTimeInMillis());
        // A daily occurrence equal to the reference is not returned: 31 January plus one day is 1
        // February 09:00, the reference itself, so 2 February is expected.
        assertEquals(at(2025, Calendar.FEBRUARY, 2, 9), new Reminder(jan31, Reminder.RepeatType.DAILY).getNextOccurrence(feb1).getTimeInMillis());
        // 31 January plus seven days is 7 February.
        assertEquals(at(2025, Calendar.FEBRUARY, 7, 9), new Reminder(jan31, Reminder.RepeatType.WEEKLY).getNextOccurrence(feb1).getTimeInMillis());
        // Counted from the first time: the 31st falls on the last day of a shorter month only.
        Reminder monthly = new Reminder(jan31, Reminder.RepeatType.MONTHLY);
        // February 2025 has 28 days, so the 31st falls on the 28th.
        assertEquals(at(2025, Calendar.FEBRUARY, 28, 9), monthly.getNextOccurrence(feb1).getTimeInMillis());
        assertEquals(at(2025, Calendar.MARCH, 31, 9), monthly.getNextOccurrence(at(2025, Calendar.MARCH, 1, 9)).getTimeInMillis());
        Reminder leapDay = new Reminder(at(2024, Calendar.FEBRUARY, 29, 9), Reminder.RepeatType.YEARLY);
        // A 29 February reminder falls on 28 February in 2025, which is not a leap year.
        assertEquals(at(2025, Calendar.FEBRUARY, 28, 9), leapDay.getNextOccurrence(feb1).getTimeInMillis());
        // From 1 March 2027 the next is 2028, a leap year, so 29 February itself comes back.
        assertEquals(at(2028, Calendar.FEBRUARY, 29, 9), leapDay.getNextOccurrence(at(2027, Calendar.MARCH, 1, 9)).getTimeInMillis());
    }

    @Test
    public void firingWithoutRepeatOrWithoutItsNoteArmsNothingMore() throws Exception {
        Note once = newNote("Once");
        ReminderDialogFragment dialog = openDialog(once, R.id.reminder);
        choose(dialog, 0, 9, 0);
        // A one-off time tomorrow at 09:00, so its alarm is in the future and gets armed.
        Calendar tomorrow = day(1, 9, 0);
        ((DatePicker) dialog.getView().findViewById(R.id.date_picker)).updateDate(
                tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        click(dialog, R.id.set_reminder);
        fire(alarms().get(0));
        assertNotNull(notificationOf(once));
        // A one-off reminder leaves no alarm once it has fired.
        assertTrue(alarms().isEmpty());

        // A note gone behind the app's back: nothing is shown and its id is given up.
        Note gone = newNote("Gone");
        ScheduledAlarm alarm = setDailyReminder(gone);
        // The note's folder is deleted directly, outside the app's own delete path.
        gone.deleteFolder();
        fire(alarm);
        assertEquals(0, AlarmIds.lookupId(gone.getSyncKey(), app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the earlier notification for "Once" is still posted; none was added for the deleted
        // note.
        assertEquals(1, shadowOf(nm).size());
        assertTrue(alarms().isEmpty());
    }
}
