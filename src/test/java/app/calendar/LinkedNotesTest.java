/*
 * Checks linking notes to a calendar day and to an event, opening a linked note, unlinking it, and
 * making a note or an event from the calendar's new-item sheet, all through clicks on
 * MainActivity. Notes come from CalendarViewsTest.newNote, chooseNote answers the note picker, and
 * dialog finds a shown DialogFragment by its class. Two tests call recreate, as a rotation does,
 * to check that the picker and the sheet still act on the rebuilt screen. Besides what the screen
 * shows, links are checked directly through AppIndex.instance.
 */
package app.calendar;

import static app.calendar.CalendarTestHost.at;
import static app.calendar.CalendarTestHost.clickRow;
import static app.calendar.CalendarTestHost.insertEvent;
import static app.calendar.CalendarTestHost.openCalendar;
import static app.calendar.CalendarTestHost.settle;
import static app.calendar.CalendarTestHost.shown;
import static app.calendar.CalendarTestHost.shows;
import static app.calendar.CalendarTestHost.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zalterex.calendar.CalendarFragment;
import com.zalterex.calendar.EventDetailFragment;
import com.zalterex.calendar.EventEditFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.agenda.AppIndex;
import app.dialogs.NoteEditorFragment;
import app.notebook.Note;
import app.ui.NewNoteOptionsSheet;
import app.ui.NoteSelectDialogFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CalendarTestHost.PHONE)
public class LinkedNotesTest {

    @Test
    public void linkANoteToADayOpenItAndUnlinkIt() throws Exception {
        MainActivity activity = CalendarTestHost.start(true, true);
        CalendarViewsTest.newNote("Packing list");
        openCalendar(activity);
        shadowOf(activity).clickMenuItem(R.id.action_dayView);
        settle();
        shadowOf(activity).clickMenuItem(R.id.action_linknotes);
        chooseNote(activity, "Packing list");
        // The linked note must now show as a row of today's day view.
        assertTrue(shows(activity, "Packing list"));

        clickRow(activity, "Packing list");
        assertTrue(shown(activity) instanceof NoteEditorFragment);
        // Popping the back stack leaves the note editor and returns to the day view; settle lets
        // the list rebuild before the row lookup.
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();

        View row = rowOf(activity.findViewById(R.id.container), "Packing list");
        // A long press puts the row into its edit state; after settle the row is fetched again, so
        // the unlink button is taken from the view shown after the long press.
        row.performLongClick();
        settle();
        rowOf(activity.findViewById(R.id.container), "Packing list").findViewById(R.id.unlink).performClick();
        settle();
        assertFalse(shows(activity, "Packing list"));
        // The index is checked too, so unlinking must remove the stored link for today and not
        // only hide the row.
        assertTrue(AppIndex.instance.getLinksForDay(System.currentTimeMillis()).isEmpty());
    }

    @Test
    public void thePickerStillLinksTheNoteAfterTheScreenIsRecreated() throws Exception {
        CalendarTestHost.start(true, true);
        CalendarViewsTest.newNote("Packing list");
        // A separate controller-built activity is used, because recreate is only reachable through
        // an ActivityController.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        openCalendar(app.get());
        shadowOf(app.get()).clickMenuItem(R.id.action_dayView);
        settle();
        shadowOf(app.get()).clickMenuItem(R.id.action_linknotes);
        settle();
        // The picker is open when the activity is rebuilt; chooseNote then works on app.get(), the
        // new instance, and the link must still reach AppIndex.
        app.recreate(); // as on rotation
        chooseNote(app.get(), "Packing list");
        assertEquals(1, AppIndex.instance.getLinksForDay(System.currentTimeMillis()).size());
        // Choosing the day view again reloads the list, so the new link must show on the rebuilt
        // screen too.
        shadowOf(app.get()).clickMenuItem(R.id.action_dayView);
        settle();
        assertTrue(shows(app.get(), "Packing list"));
    }

    @Test
    public void linkANoteToAnEventOpenItAndUnlinkIt() throws Exception {
        MainActivity activity = CalendarTestHost.start(true, true);
        insertEvent("Review", at(0, 15), null);
        CalendarViewsTest.newNote("Agenda");
        // EventDetailTest.openDetails brings up the details screen of the named event, where
        // link_note opens the picker.
        EventDetailTest.openDetails(activity, "Review");
        activity.findViewById(R.id.link_note).performClick();
        chooseNote(activity, "Agenda");
        assertTrue(shows(activity, "Agenda"));

        clickRow(activity, "Agenda");
        assertTrue(shown(activity) instanceof NoteEditorFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
        // Back from the note editor must land on the event's details again, still listing the
        // linked note.
        assertTrue(shown(activity) instanceof EventDetailFragment);
        assertTrue(shows(activity, "Agenda"));

        // edit_list switches the linked-notes list into the state where each row shows its unlink
        // button.
        activity.findViewById(R.id.edit_list).performClick();
        settle();
        rowOf(activity.findViewById(R.id.container), "Agenda").findViewById(R.id.unlink).performClick();
        settle();
        assertFalse(shows(activity, "Agenda"));
        // Once the last link is gone, the details screen shows its empty-list label.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noNotesLinkedLabel).getVisibility());
    }

    @Test
    public void theCalendarSheetMakesANoteOfTheShownDayAndAnEvent() {
        MainActivity activity = CalendarTestHost.start(true, true);
        openCalendar(activity);
        shadowOf(activity).clickMenuItem(R.id.action_dayView);
        settle();
        activity.findViewById(R.id.fab_main).performClick();
        settle();
        NewNoteOptionsSheet sheet = dialog(activity, NewNoteOptionsSheet.class);
        sheet.getDialog().findViewById(R.id.new_textnote).performClick();
        settle();
        assertTrue(shown(activity) instanceof NoteEditorFragment);
        ((EditText) activity.findViewById(R.id.title)).setText("Trip ideas");
        // The note is saved through its menu, then the back stack is popped; the note must then
        // show in the calendar's list for the shown day.
        shadowOf(activity).clickMenuItem(R.id.saveNote);
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
        assertTrue(shown(activity) instanceof CalendarFragment);
        assertTrue(shows(activity, "Trip ideas"));

        activity.findViewById(R.id.fab_main).performClick();
        settle();
        // A second run of the sheet takes its calendar-event choice, which must open the event
        // editor.
        dialog(activity, NewNoteOptionsSheet.class).getDialog().findViewById(R.id.new_calevent).performClick();
        settle();
        assertTrue(shown(activity) instanceof EventEditFragment);
    }

    @Test
    public void theSheetStillMakesAnEventAfterTheScreenIsRecreated() {
        CalendarTestHost.start(true, true);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.get().findViewById(R.id.fab_main).performClick();
        settle();
        app.recreate(); // as on rotation: the sheet comes back through its empty constructor
        settle();
        dialog(app.get(), NewNoteOptionsSheet.class).getDialog().findViewById(R.id.new_calevent).performClick();
        settle();
        assertTrue(shown(app.get()) instanceof EventEditFragment);
    }

    /** The note picker: the note's row, then Done. */
    private static void chooseNote(MainActivity activity, String title) {
        // Settling first lets the picker opened by the caller's click attach before it is looked
        // up.
        settle();
        View picker = dialog(activity, NoteSelectDialogFragment.class).getDialog().getWindow().getDecorView();
        // The picker lists notebooks first; tapping "Notes" opens that notebook, after which the
        // note's own row can be ticked.
        clickRow(picker, "Notes"); // the notebook opens
        clickRow(picker, title);
        picker.findViewById(R.id.done).performClick();
        settle();
    }

    /**
     * The unchecked cast is guarded by the isInstance check before it.
     */
    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(MainActivity activity, Class<T> type) {
        // Returns the first fragment of the requested type among the manager's fragments; if none
        // matches, the AssertionError names the type, so a missing dialog fails with a readable
        // message.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
