/*
 * Tests checklist ("tasks") notes end to end under Robolectric. The tests create them from the
 * calendar sheet, the add popup and the new-tasks intent, then tick, reorder, swipe and undo, edit
 * sub-items, use the menu actions and check the saved file. start builds a fresh MainActivity
 * before each test and keeps its controller, so intents can be delivered and the activity can be
 * destroyed and rebuilt. Helpers click views and then idle the main looper so queued work runs.
 * Results are read two ways: rows gives the item names the RecyclerView shows, and tree parses
 * note.checklist from the note's folder into a compact "pending|completed" string with sub-items
 * in brackets. notes and onlyNote find saved notes by listing folders under
 * NotesFolder/<notebook>.
 */
package app.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import app.agenda.AppIndex;
import app.dialogs.NotepadIntents;
import app.notebook.Note;
import app.notebook.NoteOpener;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import app.ui.ReminderDialogFragment;
import app.ui.UiUtils;

/** Tasks notes, each job reached from the start as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistNoteTest {

    /**
     * Root "Trip" has pending "pack" (with pending "socks" and completed "bag") and "tickets", and
     * completed "hotel", with the completed section expanded; tree renders it as
     * "pack[socks|bag],tickets|hotel".
     */
    private static final String TREE = "{\"todo_item\":\"Trip\",\"todolist_pending\":[{\"todo_item\":\"pack\","
            + "\"todolist_pending\":[{\"todo_item\":\"socks\"}],\"todolist_completed\":[{\"todo_item\":\"bag\"}]},"
            + "{\"todo_item\":\"tickets\"}],\"todolist_completed\":[{\"todo_item\":\"hotel\"}],"
            + "\"todolist_completed_collapsed\":false}";

    /**
     * Several tests replace controller and then activity; both must be reassigned together, since
     * helpers read activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** As TestSupport.startApp, keeping the controller to deliver new intents. */
    @Before
    public void start() {
        // Singletons are reset so that notebooks and indexes from an earlier test do not carry
        // over into this one.
        TestSupport.resetSingletons();
        TestSupport.registerCalendarProvider();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    // ---- jobs ----

    @Test
    public void tasksChoiceOfTheCalendarSheetCreatesNoteWithItemsAtTopEndAndPasted() throws Exception {
        ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(R.id.nav_calendar, 0);
        // Idle after navigating, so the calendar screen and its add button exist before the click.
        idle();
        activity.findViewById(R.id.fab_main).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.new_tasks).performClick();
        idle();
        ChecklistNoteFragment fragment = shown();
        // Worked through: "a" then "b" go on top, giving "b a"; the empty entry adds no row;
        // insertlast puts "z" at the end, giving "b a z"; pasting "p\n\nq" adds "p" then "q" on
        // top and skips the blank line, giving "q p b a z".
        type(fragment, "a", R.id.todoitem_done);
        type(fragment, "b", R.id.todoitem_done);
        type(fragment, "", R.id.todoitem_done);
        type(fragment, "z", R.id.todoitem_insertlast);
        // The new-item field's hint and the add-at-end arrow read on the dark panel.
        int panel = ((ColorDrawable) fragment.getView().findViewById(R.id.editor_container).getBackground()).getColor();
        // 4.5 is the WCAG AA contrast ratio for normal text, checked here against the editor
        // panel's background colour.
        assertTrue(ColorUtils.calculateContrast(input(fragment).getCurrentHintTextColor(), panel) >= 4.5);
        ImageView last = fragment.getView().findViewById(R.id.todoitem_insertlast);
        assertTrue(ColorUtils.calculateContrast(last.getImageTintList().getDefaultColor(), panel) >= 4.5);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "p\n\nq"));
        // Paste goes through the text field's context-menu action with the clipboard set above, so
        // multi-line text is split into items.
        input(fragment).onTextContextMenuItem(android.R.id.paste);
        idle();
        assertEquals("q p b a z", rows(fragment));
        back();
        Note note = onlyNote("Notes");
        assertEquals("q,p,b,a,z", tree(note));
        // A note made from the calendar carries a CalDayNoteTime entry in its note.props file.
        assertTrue(props(note).contains("CalDayNoteTime"));
    }

    @Test
    public void newTasksActionOfTheAddPopupCreatesNoteInThatNotebook() throws Exception {
        NotebookManager.instance.createNotebook("Work");
        View popup = UiUtils.createAddOptionsPopup(activity, null, "Work").getContentView();
        popup.findViewById(R.id.add_checklist).performClick();
        // The popup's checklist choice starts MainActivity with the new-tasks action; the test
        // hands that intent back through newIntent, as the running activity would receive it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotepadIntents.actionNewTasks, intent.getAction());
        controller.newIntent(intent);
        idle();
        ChecklistNoteFragment fragment = shown();
        title(fragment, "Errands");
        type(fragment, "post", R.id.todoitem_done);
        back();
        assertEquals("post", tree(onlyNote("Work")));
    }

    @Test
    public void tickMovesToCompletedWhichCollapsesAndUntickMovesBack() throws Exception {
        ChecklistNoteFragment fragment = openFromNoteList(make("Trip", TREE, null));
        RecyclerView list = list(fragment);
        // rows: pack, tickets, the Completed label, hotel; an unticked ring is as light as the text
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The ring of an unticked item is drawn in the same colour as the item's text.
        assertEquals(((TextView) row.findViewById(R.id.todo_list_item_name)).getCurrentTextColor(), ((GradientDrawable)
                ((ImageView) row.findViewById(R.id.imgSelection)).getDrawable()).getColor().getDefaultColor());
        // Ticking "tickets" (position 1) moves it into the completed list ahead of "hotel"; the
        // rows become pack, the Completed label, tickets and hotel.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgSelection).performClick();
        idle();
        // rows skips the label row, whose item container is not visible, so only names appear.
        assertEquals("pack tickets hotel", rows(fragment));
        assertEquals(4, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.completed_lbl_container).performClick();
        idle();
        // Collapsing the completed section leaves only "pack" and the label, two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.completed_lbl_container).performClick();
        idle();
        // After the section is expanded again, position 2 is "tickets"; unticking puts it at the
        // top of pending, hence "tickets,pack..." in the saved tree.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imgSelection).performClick();
        idle();
        back();
        assertEquals("tickets,pack[socks|bag]|hotel", tree(onlyNote("Notes")));
    }

    @Test
    public void dragReordersPendingItemsAndSwipeDeletesWithUndo() throws Exception {
        ChecklistNoteFragment fragment = openFromNoteList(make("Trip", TREE, null));
        RecyclerView list = list(fragment);
        // The ItemTouchHelper callback is called directly in place of real drag and swipe
        // gestures.
        ItemTouchHelper.Callback callback = touchCallback(list);
        // Moving position 0 onto 1 swaps "pack" and "tickets".
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        idle();
        assertEquals("tickets pack hotel", rows(fragment));
        // A left swipe on "tickets" deletes it; the undo bar then puts it back in its place.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        assertEquals("pack hotel", rows(fragment));
        View undo = fragment.getView().findViewById(R.id.undo_container);
        undo.performClick();
        idle();
        assertEquals("tickets pack hotel", rows(fragment));
        // After undo the rows are tickets, pack, the label and hotel, so position 3 is "hotel";
        // its right swipe deletes it, and the saved tree has no completed part.
        callback.onSwiped(list.findViewHolderForAdapterPosition(3), ItemTouchHelper.RIGHT);
        idle();
        back();
        assertEquals("tickets,pack[socks|bag]", tree(onlyNote("Notes")));
    }

    @Test
    public void tapOnItemEditsItsTextAndSubItems() throws Exception {
        ChecklistNoteFragment fragment = openFromNoteList(make("Trip", TREE, null));
        // Tapping the first item's row opens NoteEditFragment for that item, with its own title
        // and sub-item list.
        list(fragment).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.todoitem_container).performClick();
        idle();
        NoteEditFragment editor = (NoteEditFragment) current();
        View view = editor.getView();
        ((EditText) view.findViewById(R.id.title)).setText("pack bags");
        view.findViewById(R.id.fab).performClick();
        ((TodoEditText) ((ViewGroup) view.findViewById(R.id.title_editor_container)).getChildAt(1)).setText("shoes");
        view.findViewById(R.id.todoitem_insertlast).performClick();
        idle();
        RecyclerView subList = view.findViewById(R.id.todo_list_recyclerview);
        subList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgSelection).performClick();
        idle();
        back();
        fragment = shown();
        assertEquals("pack bags tickets hotel", rows(fragment));
        // The status counts completed sub-items over all of them: socks and bag of shoes, socks
        // and bag gives "2 of 3".
        assertEquals("2 of 3", ((TextView) list(fragment).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.subtask_status)).getText().toString());
        back();
        assertEquals("pack bags[shoes|socks,bag],tickets|hotel", tree(onlyNote("Notes")));
    }

    @Test
    public void theItemEditorRebuiltAfterTheProcessWasGoneGoesBackToTheChecklist() throws Exception {
        ChecklistNoteFragment fragment = openFromNoteList(make("Trip", TREE, null));
        list(fragment).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.todoitem_container).performClick();
        idle();
        Bundle saved = new Bundle();
        // Simulates the process going away: the state is saved, the activity is destroyed and the
        // singletons are reset, then a new activity is set up from the saved bundle. The container
        // must then hold the checklist with its rows again.
        controller.pause().stop().saveInstanceState(saved).destroy();
        TestSupport.resetSingletons();
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        idle();
        assertEquals("pack tickets hotel", rows(shown()));
    }

    @Test
    public void leavingSavesAndReopeningFromTheNoteListShowsTheSameTree() throws Exception {
        ChecklistNoteFragment fragment = openFromNoteList(make("Trip", TREE, null));
        type(fragment, "maps", R.id.todoitem_done);
        Toolbar toolbar = fragment.getView().findViewById(R.id.customToolbar);
        // Every ImageButton child of the toolbar is clicked; the navigation (Up) button is such a
        // child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick(); // Up
            }
        }
        idle();
        assertFalse(current() instanceof ChecklistNoteFragment);
        back();
        Note note = onlyNote("Notes");
        // "maps" was added at the top of pending, ahead of the tree's own items.
        assertEquals("maps,pack[socks|bag],tickets|hotel", tree(note));
        fragment = openFromNoteList(note);
        assertEquals("maps pack tickets hotel", rows(fragment));
        assertEquals("Trip", ((EditText) fragment.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void withoutTitleTheFirstTwoItemsOrATimestampBecomeTheTitle() throws Exception {
        // With no title, the title is made from the first two pending items joined by a space; the
        // second item typed is on top, so it comes first.
        ChecklistNoteFragment fragment = newTasksNote();
        type(fragment, "call Bob", R.id.todoitem_done);
        type(fragment, "buy milk", R.id.todoitem_done);
        back();
        assertEquals("buy milk call Bob", onlyNote("Notes").getTitle());
        assertEquals("buy milk,call Bob", tree(onlyNote("Notes")));
        fragment = newTasksNote();
        type(fragment, "done", R.id.todoitem_done);
        // The second note's only item is ticked, leaving no pending items; its title falls back to
        // "Note-" with a date and a time to the millisecond, and its tree is "|done".
        list(fragment).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgSelection).performClick();
        back();
        assertEquals(2, notes("Notes").length);
        Note[] both = notes("Notes");
        // listFiles gives no fixed order, so the timestamp note is picked by its prefix.
        Note second = both[0].getTitle().startsWith("Note-") ? both[0] : both[1];
        assertTrue(second.getTitle().matches("Note-\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertEquals("|done", tree(second));
    }

    @Test
    public void oldStatusNoteContentLoads() throws Exception {
        // Older content is a JSON array of {status, note} pairs, where status true marks a
        // completed item: "milk" loads as pending and "eggs" as completed, and "tea" then goes to
        // the end of pending, giving "milk,tea|eggs".
        Note note = make("Old", "[{\"status\":false,\"note\":\"milk\"},{\"status\":true,\"note\":\"eggs\"}]", null);
        ChecklistNoteFragment fragment = openFromNoteList(note);
        assertEquals("milk eggs", rows(fragment));
        type(fragment, "tea", R.id.todoitem_insertlast);
        back();
        assertEquals("milk,tea|eggs", tree(onlyNote("Notes")));
    }

    @Test
    public void noteOpenerOpensChecklistNote() throws Exception {
        // setCalDayNote ties the note to today, so AppIndex holds a link for today that NoteOpener
        // can open.
        make("Trip", TREE, null).setCalDayNote(System.currentTimeMillis());
        // As a tap on the note's row in the calendar's day view (DayPagerAdapter) does.
        NoteOpener.openNote(AppIndex.instance.getLinksForDay(System.currentTimeMillis()).get(0).note, activity);
        idle();
        assertEquals("pack tickets hotel", rows(shown()));
    }

    @Test
    public void colourMenuRecoloursTheNote() throws Exception {
        ChecklistNoteFragment fragment = openFromNoteList(make("Trip", TREE, null));
        menu(R.id.change_note_color);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NoteColorDialogFragment")).getDialog();
        GridView grid = dialog.findViewById(R.id.gridview);
        // The colour at index 2 is read before it is chosen, so the saved colour and the view's
        // background can be checked against it.
        String colour = (String) grid.getAdapter().getItem(2);
        // The white swatch shows on the dialog's white through its outline.
        assertEquals("#FFFFFF", grid.getAdapter().getItem(1));
        ImageView white = grid.getAdapter().getView(1, null, grid).findViewById(R.id.color);
        // 3 is the WCAG contrast ratio for non-text graphics; the white swatch's outline must
        // reach it against white.
        assertTrue(ColorUtils.calculateContrast(((GradientDrawable) white.getForeground()).getColor().getDefaultColor(), Color.WHITE) >= 3);
        // Choosing item 2 must recolour both the saved note and the editor's background.
        grid.performItemClick(null, 2, 2);
        idle();
        assertEquals(colour, onlyNote("Notes").getColor());
        assertEquals(android.graphics.Color.parseColor(colour),
                ((ColorDrawable) fragment.getView().getBackground()).getColor());
    }

    @Test
    public void dueDateAndReminderMenusOpenTheDialogForTheNote() throws Exception {
        openFromNoteList(make("Trip", TREE, null));
        menu(R.id.due_date);
        // The due-date menu opens a ReminderDialogFragment titled for the due date; its set button
        // stores a due date on the note.
        reminderDialog("Set due date and time").getView().findViewById(R.id.set_reminder).performClick();
        idle();
        assertNotNull(onlyNote("Notes").getDueDate());
        menu(R.id.reminder);
        // The reminder menu opens the same dialog type with its own title; it is dismissed so that
        // the next lookup finds only the new one.
        reminderDialog("Set reminder").dismiss();
        idle();
        // Tapping the note's due-date row must open the due-date dialog again.
        current().getView().findViewById(R.id.root_due_date).performClick();
        idle();
        reminderDialog("Set due date and time");
    }

    @Test
    public void copyAndMoveToAnotherNotebook() throws Exception {
        NotebookManager.instance.createNotebook("Work");
        openFromNoteList(make("Trip", TREE, null));
        menu(R.id.copy_note);
        // Copy leaves the note in "Notes" with the same tree in "Work"; the later move empties
        // "Notes", so "Work" holds the copy and the moved note, two in all.
        pickNotebook("Work");
        assertEquals(tree(onlyNote("Notes")), tree(onlyNote("Work")));
        menu(R.id.move_note);
        pickNotebook("Work");
        assertEquals(0, notes("Notes").length);
        assertEquals(2, notes("Work").length);
    }

    @Test
    public void deleteMovesToTrashThenDeletesForGoodInsideTrash() throws Exception {
        openFromNoteList(make("Trip", TREE, null));
        menu(R.id.delete);
        // The first delete moves the note into "Trash" with its tree intact; deleting from inside
        // Trash removes it for good.
        confirm();
        assertFalse(current() instanceof ChecklistNoteFragment);
        assertEquals(0, notes("Notes").length);
        Note trashed = onlyNote("Trash");
        assertEquals("pack[socks|bag],tickets|hotel", tree(trashed));
        openFromNoteList(trashed);
        menu(R.id.delete);
        confirm();
        assertEquals(0, notes("Trash").length);
    }

    @Test
    public void shareSendsTheItemsAsText() throws Exception {
        openFromNoteList(make("Trip", TREE, null));
        menu(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text has the title, then a box mark for pending items and a check mark for
        // completed ones, with two more spaces of indent per level.
        assertEquals("Note prepared by 'Note Daily' app: \nTrip\n  \u25a2 pack\n    \u25a2 socks\n    \u2714\ufe0fbag"
                + "\n  \u25a2 tickets\n  \u2714\ufe0fhotel", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void infoShowsTheTaskCounts() throws Exception {
        openFromNoteList(make("Trip", TREE, null));
        menu(R.id.noteinfo);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Only top-level items are counted: "hotel" is completed and "pack" and "tickets" are
        // pending, while sub-items are left out.
        assertTrue(message.contains("Completed(s) tasks: 1\nPending(s) tasks: 2"));
    }

    @Test
    public void shortcutIsRequestedOnceForTheNote() throws Exception {
        Note note = make("Trip", TREE, null);
        openFromNoteList(note);
        // The shortcut's intent has the LaunchNote action and the note's sync key as notePath;
        // asking a second time gives only a toast and no second pin.
        menu(R.id.addshortcut);
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        Intent intent = shortcuts.getPinnedShortcuts().get(0).getIntent();
        assertEquals("LaunchNote", intent.getAction());
        assertEquals(note.getSyncKey(), intent.getStringExtra("notePath"));
        menu(R.id.addshortcut);
        assertEquals("Shortcut already exists!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinPostsAnOngoingNotificationAndUnpinRemovesIt() throws Exception {
        // The permission is granted first so that pinning can post a notification.
        shadowOf(activity.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ChecklistNoteFragment fragment = openFromNoteList(make("Trip", TREE, null));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        menu(R.id.pin_to_statusbar);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The pinned note's notification is ongoing and carries the note's title; choosing the
        // same menu item again removes it and hides the banner.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Trip", shadowOf(notification).getContentTitle().toString());
        View banner = fragment.getView().findViewById(R.id.remove_pin_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        menu(R.id.pin_to_statusbar);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertEquals(View.GONE, banner.getVisibility());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void colourWithAlphaOfTheOldDatabaseStillOpens() throws Exception {
        // The old database's notes carry "#AARRGGBB" colours (#88FFC107 by default), which its
        // import keeps.
        assertEquals("pack tickets hotel", rows(openFromNoteList(make("Old", TREE, "#88FFC107"))));
    }

    @Test
    public void emptyNoteIsNotSavedAndMenuActionsNeedATitle() throws Exception {
        // A new note left with nothing typed is not saved at all.
        ChecklistNoteFragment fragment = newTasksNote();
        back();
        assertEquals(0, notes("Notes").length);
        fragment = newTasksNote();
        type(fragment, "x", R.id.todoitem_done);
        // With an item but no title, share shows a toast and starts no activity.
        menu(R.id.share);
        assertEquals("Please enter title", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void undoAfterSwipingTheCompletedLabelAddsNothing() throws Exception {
        ChecklistNoteFragment fragment = openFromNoteList(make("Trip", TREE, null));
        RecyclerView list = list(fragment);
        // Position 2 is the Completed label row; swiping it and then undoing must leave the same
        // four rows and items.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        idle();
        fragment.getView().findViewById(R.id.undo_container).performClick();
        idle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("pack tickets hotel", rows(fragment));
    }

    @Test
    public void undoAfterTheBarHidAndALabelSwipeBringsNoOldItemBack() throws Exception {
        ChecklistNoteFragment fragment = openFromNoteList(make("Trip", TREE, null));
        RecyclerView list = list(fragment);
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // the undo bar hides
        // With "pack" deleted and the bar gone, the rows are tickets, the label and hotel, so
        // position 1 is the label; undo after that swipe must not bring "pack" back, leaving
        // "tickets|hotel".
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        idle();
        fragment.getView().findViewById(R.id.undo_container).performClick();
        idle();
        back();
        assertEquals("tickets|hotel", tree(onlyNote("Notes")));
    }

    @Test
    public void contentThatCannotBeReadIsNotSavedOver() throws Exception {
        // The first 40 characters of TREE do not parse as a whole tree; after an item is typed and
        // the editor is left, the file must still hold exactly those characters.
        String cut = TREE.substring(0, 40); // a file cut short
        Note note = make("Trip", cut, null);
        type(openFromNoteList(note), "maps", R.id.todoitem_done);
        back();
        assertEquals(cut, new String(Files.readAllBytes(new File(note.getFolder(), "note.checklist").toPath())));
    }

    // ---- helpers ----

    private static void idle() {
        // Runs the main-looper tasks due now; delayed ones wait, which is why the undo-bar test
        // advances the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment current() {
        // The fragment in the main container, or null when it holds none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private ChecklistNoteFragment shown() {
        // The cast throws if the container holds any other fragment, which fails the test at that
        // point.
        return (ChecklistNoteFragment) current();
    }

    /** The quick-add NEW_TASKS action, delivered to the running (singleTop) MainActivity. */
    private ChecklistNoteFragment newTasksNote() {
        controller.newIntent(new Intent(activity, MainActivity.class).setAction(NotepadIntents.actionNewTasks));
        idle();
        return shown();
    }

    private void back() {
        // Back goes through the dispatcher as the system key does, then idle lets the save and the
        // fragment pop finish.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    private void menu(int id) {
        Toolbar toolbar = current().getView().findViewById(R.id.customToolbar);
        // performIdentifierAction returns false when the toolbar's menu has no item with that id,
        // so a missing action fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private static TodoEditText input(ChecklistNoteFragment fragment) {
        return (TodoEditText) ((ViewGroup) fragment.getView().findViewById(R.id.title_editor_container)).getChildAt(1);
    }

    private static void title(ChecklistNoteFragment fragment, String title) {
        ((EditText) fragment.getView().findViewById(R.id.title)).setText(title);
    }

    /** Opens the item editor with the add button, types the text and taps the given button. */
    private static void type(ChecklistNoteFragment fragment, String text, int button) {
        fragment.getView().findViewById(R.id.fab).performClick();
        input(fragment).setText(text);
        fragment.getView().findViewById(button).performClick();
        idle();
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.todo_list_recyclerview);
    }

    /** The item names the list shows, in order. */
    private static String rows(Fragment fragment) {
        RecyclerView list = list(fragment);
        StringBuilder names = new StringBuilder();
        // Each row must be bound, because findViewHolderForAdapterPosition gives null for a row
        // not laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Label rows hide their item container, so only item rows add a name.
            if (row.findViewById(R.id.todoitem_container).getVisibility() == View.VISIBLE) {
                names.append(names.length() == 0 ? "" : " ")
                        .append(((TextView) row.findViewById(R.id.todo_list_item_name)).getText());
            }
        }
        return names.toString();
    }

    /** A checklist note made as the editor saves one. */
    private static Note make(String title, String content, String colour) throws Exception {
        // The Note returned here is filled by the setters below; type 1 is the type these tests
        // then open in the checklist editor.
        Note note = NotebookManager.instance.openNotebook("Notes");
        note.setNoteType(1);
        note.setTitle(title);
        note.setContent(content);
        // A null colour keeps the note's default colour.
        if (colour != null) {
            note.setColor(colour);
        }
        note.save();
        return note;
    }

    private Note[] notes(String notebook) {
        // Each subfolder of NotesFolder/<notebook> is taken as one note and loaded by its path
        // "notebook/folder".
        File[] dirs = new File(activity.getFilesDir(), "NotesFolder/" + notebook).listFiles(File::isDirectory);
        Note[] notes = new Note[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            notes[i] = NotebookManager.instance.getNoteFromPath(notebook + "/" + dirs[i].getName());
        }
        return notes;
    }

    private Note onlyNote(String notebook) {
        Note[] notes = notes(notebook);
        assertEquals(1, notes.length);
        return notes[0];
    }

    private static String props(Note note) throws Exception {
        return new String(Files.readAllBytes(new File(note.getFolder(), "note.props").toPath()));
    }

    /** The saved note.checklist as "pending|completed" lists, sub-items in brackets. */
    private static String tree(Note note) throws Exception {
        // The root item has empty text; fromJson fills its pending and completed lists from the
        // saved file.
        TodoItem root = new TodoItem("", null);
        root.fromJson(new String(Files.readAllBytes(new File(note.getFolder(), "note.checklist").toPath())));
        return tree(root);
    }

    private static String tree(TodoItem item) {
        StringBuilder text = new StringBuilder();
        // Pass 0 writes pending items and pass 1 completed ones; the '|' is written only when
        // there are completed items, so "|done" means an empty pending list. A child with items of
        // its own is rendered the same way inside brackets.
        for (int list = 0; list < 2; list++) {
            java.util.List<TodoItem> items = list == 0 ? item.pendingItems : item.completedItems;
            if (list == 1 && !items.isEmpty()) {
                text.append('|');
            }
            for (int i = 0; i < items.size(); i++) {
                TodoItem child = items.get(i);
                text.append(i == 0 ? "" : ",").append(child.getText());
                if (!child.pendingItems.isEmpty() || !child.completedItems.isEmpty()) {
                    text.append('[').append(tree(child)).append(']');
                }
            }
        }
        return text.toString();
    }

    /** Notebook list, the note's notebook, then the note, as a user taps them. */
    private ChecklistNoteFragment openFromNoteList(Note note) {
        // Unless the notebook list is already shown, the whole back stack is popped to reach the
        // root screen, where the notebook list is expected.
        if (!(current() instanceof app.dialogs.NotebookListFragment)) {
            activity.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            idle();
        }
        // The notebook's row is tapped first, then the note's row in the notebook that opens.
        tap(current().getView(), note.getNotebook().getName());
        tap(current().getView(), note.getTitle());
        return shown();
    }

    /** Taps the row that shows a text starting with the given one. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        // Climbs from the text view to the nearest ancestor with a click listener, which is the
        // row that reacts to a tap.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Depth-first search for the first shown TextView whose text starts with the given text; a
        // prefix match still finds a row whose text goes on past it.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown reminder dialog, after checking its title. */
    private DialogFragment reminderDialog(String title) {
        DialogFragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The last added ReminderDialogFragment that is not being removed wins, so a dismissed
            // dialog still in the list is passed over.
            if (f instanceof ReminderDialogFragment && f.isAdded() && !f.isRemoving()) {
                shown = (DialogFragment) f;
            }
        }
        // The title tells the due-date dialog from the reminder dialog, since both are the same
        // class.
        assertEquals(title, ((TextView) shown.getView().findViewById(R.id.dialogTitle)).getText().toString());
        return shown;
    }

    private void pickNotebook(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.notebookList);
        // Clicks each row of the latest dialog's notebook list whose notebook has the given name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Notebook) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private void confirm() {
        // The positive button of the latest dialog, the delete confirmation in these tests.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        idle();
    }

    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // Reflection reads ItemTouchHelper's private mCallback field; the helper attaches itself
        // as an item decoration, and it is read here as the list's first one.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));
    }
}
