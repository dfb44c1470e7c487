/*
 * Robolectric tests of the Settings screen, opened from the navigation drawer. They cover choosing
 * the default notebook from the notebooks on disk, random or chosen colours for new notes, a dark
 * theme applied at the next start, the notification quick-add toolbar and its permission, clearing
 * notifications, re-arming reminders and opening the calendar account settings. Each test starts
 * the app through TestSupport.startApp, clicks preferences and pumps the main looper so that their
 * effects run. Dialogs are read through ShadowDialog.getLatestDialog. openSettings is public
 * because AppLockTest opens Settings the same way.
 */
package notepad.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.google.android.material.navigation.NavigationView;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.calendar.CalendarAccountListFragment;
import app.core.PreferenceHelper;
import app.dialogs.NoteListTest;
import app.dialogs.NotepadIntents;
import app.notebook.Note;
import app.notebook.NotebookManager;
import app.notebook.Reminder;
import app.ui.ColorPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The drawer's Settings entry, as a user opens it. */
    public static SettingsFragment openSettings(MainActivity activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Settings is opened through the drawer's menu action, and the idle lets the fragment
        // transaction commit before the container is read.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void defaultNotebookIsPickedFromTheNotebooksOnDisk() throws Exception {
        MainActivity activity = TestSupport.startApp();
        // The notebook is created before Settings opens, so the choices read from disk include it.
        NotebookManager.instance.createNotebook("Work");
        SettingsFragment settings = openSettings(activity);
        Preference pref = settings.findPreference("default_notebook");
        pref.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Stays at -1 unless a row reads Work, which the assertion below turns into a failure.
        int work = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Work".equals(String.valueOf(list.getItemAtPosition(i)))) work = i;
        }
        assertTrue(work >= 0);
        // The row's view, its position and its id are passed together, as a real tap on the list
        // would.
        list.performItemClick(list.getChildAt(work), work, work);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Work", NotebookManager.instance.getDefaultNotebook().getName());
    }

    @Test
    public void newNotesFollowTheRandomColourSwitchAsShownUntilAColourIsChosen() {
        MainActivity activity = TestSupport.startApp();
        // A fresh install, Settings never opened: the switch shows on, so new notes get random colours.
        Set<String> colours = new HashSet<>();
        // Eight new task notes titled n0 to n7 are made and each is saved by going back.
        for (int i = 0; i < 8; i++) {
            NoteListTest.newItem(activity, R.id.new_tasks);
            ((EditText) activity.findViewById(R.id.title)).setText("n" + i);
            activity.onBackPressed();
            // The clock is advanced by 300 ms, so that work the back press delays is run before
            // the next note is made.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        for (Note note : NotebookManager.instance.getDefaultNotebook().listNotes()) {
            colours.add(note.getColor());
        }
        // More than one distinct colour among the notes shows the colours were chosen at random,
        // as the switch claims.
        assertTrue(colours.toString(), colours.size() > 1);
        SettingsFragment settings = openSettings(activity);
        assertTrue(((TwoStatePreference) settings.findPreference("new_note_color_random")).isChecked());
        // Turning random colours off reveals the preference for a fixed colour.
        settings.findPreference("new_note_color_random").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Preference colour = settings.findPreference("new_note_default_color_str");
        assertTrue(colour.isVisible());
        colour.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The colour picker is a dialog fragment found by its tag in the settings' fragment
        // manager.
        ColorPickerDialog dialog = (ColorPickerDialog) settings.getParentFragmentManager().findFragmentByTag("NoteColorDialogFragment");
        GridView grid = dialog.getDialog().findViewById(R.id.gridview);
        String picked = String.valueOf(grid.getItemAtPosition(2));
        grid.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The colour at grid position 2 becomes the new-note colour, stored in upper case.
        assertEquals(picked.toUpperCase(), NotebookManager.instance.getNewNoteColor());
    }

    /** Picks the entry of a list preference in its dialog, as a user does. */
    private static void pick(SettingsFragment settings, String key, String entry) {
        // Every row whose text equals the entry is clicked; when no row matches, nothing is picked
        // and nothing fails here.
        settings.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void darkThemeExitsThenAppliesAtTheNextStart() {
        MainActivity activity = TestSupport.startApp();
        assertFalse(activity.isDarkTheme());
        pick(openSettings(activity), "app_theme_pref2", "Dark");
        // Choosing Dark asks for a restart, and confirming it finishes the activity.
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Only a new start shows the dark theme.
        assertTrue(TestSupport.startApp().isDarkTheme());
    }

    @Test
    public void quickAddToolbarButtonsOpenTheAppOnANewNoteOfTheirKind() {
        MainActivity activity = TestSupport.startApp();
        // The toolbar is posted as a notification, so the notification permission is granted
        // first.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsFragment settings = openSettings(activity);
        settings.findPreference("show_notification_toolbar").performClick();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification's RemoteViews are inflated into real views, so their buttons can be
        // clicked.
        View toolbar = posted.get(0).contentView.apply(activity, new FrameLayout(activity));
        // The buttons and the actions are paired by index: the button at position i must start
        // MainActivity with the action at position i.
        int[] buttons = {R.id.addTextNote, R.id.addTaskNote, R.id.addEvent, R.id.addScanNote,
                R.id.addDrawing, R.id.addAudioRecording, R.id.addCamImage};
        String[] actions = {NotepadIntents.actionNewTextNote, NotepadIntents.actionNewTasks,
                NotepadIntents.actionNewCalEvent, NotepadIntents.actionNewScan,
                NotepadIntents.actionNewDrawing, NotepadIntents.actionNewAudioRecord,
                NotepadIntents.actionNewCamImage};
        for (int i = 0; i < buttons.length; i++) {
            toolbar.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each button's start is recorded on the application, and taking it off the queue here
            // keeps the next check in step with the next button.
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(actions[i], started.getAction());
        }
        // Its remove button takes the toolbar away and turns the setting off.
        toolbar.findViewById(R.id.removeToolbar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
        // The default passed here is true, so reading false proves the setting was written as off.
        assertFalse(PreferenceHelper.getBoolean("show_notification_toolbar", true, activity));
    }

    @Test
    public void clearNotificationsRemovesThemAll() {
        MainActivity activity = TestSupport.startApp();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // One notification has a tag and one does not; clearing must remove both.
        nm.notify("a/b", 7, new Notification());
        nm.notify(8, new Notification());
        openSettings(activity).findPreference("ClearNotifications").performClick();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void resetAlarmsArmsAMissingReminderAgain() throws Exception {
        MainActivity activity = TestSupport.startApp();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Note note = NotebookManager.instance.openNotebook("");
        note.setTitle("Call");
        note.setContent("Ring back");
        note.save();
        // The reminder is set one hour ahead, 3,600,000 ms, so its alarm is still due.
        note.setReminder(new Reminder(System.currentTimeMillis() + 3_600_000L, Reminder.RepeatType.ONCE));
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // Cancelling every scheduled alarm imitates alarms that have been lost, leaving none
        // scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        openSettings(activity).findPreference("ResetAlarms").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reset success!", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void calendarAccountSettingsOpenFromSettings() {
        MainActivity activity = TestSupport.startApp();
        openSettings(activity).findPreference("launch_event_settings").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof CalendarAccountListFragment);
    }

    @Test
    public void toolbarNeedsTheNotificationPermission() {
        MainActivity activity = TestSupport.startApp();
        // With the notification permission denied, turning the toolbar on is refused: a toast
        // appears, the switch stays off and nothing is posted.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsFragment settings = openSettings(activity);
        TwoStatePreference toolbar = settings.findPreference("show_notification_toolbar");
        toolbar.performClick();
        assertEquals("Notification permission required", ShadowToast.getTextOfLatestToast());
        assertFalse(toolbar.isChecked());
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }
}
