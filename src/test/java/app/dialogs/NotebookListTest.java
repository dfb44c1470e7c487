/*
 * Robolectric tests of the notebook list the app opens on: its grid and list modes, name search,
 * the create, rename and delete dialogs, sorting, custom drag order, cover colour, the info
 * dialog, home screen shortcuts and the drawer entry. Each test builds notebooks on storage before
 * start() and then checks the list titles and the notebooks read back through NotebookManager.
 * Some tests start the app a second time to prove a choice was stored and not only shown.
 */
package app.dialogs;

import static app.dialogs.NotesFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.calendar.BaseCalendarFragment;
import app.core.PreferenceHelper;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import app.ui.ColorPickerDialog;

/** The notebook list from the start: its modes, search, notebook dialogs, order, covers, shortcut. */
@RunWith(RobolectricTestRunner.class)
public class NotebookListTest {

    @Test
    public void startShowsNotebooksFromFilesInThreeViewModes() throws Exception {
        storage();
        notebook("Work");
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof NotebookListFragment);
        // Notes and Trash are made by storage set-up, so a single made notebook already gives
        // three rows.
        assertEquals("Notes,Trash,Work", titles(activity));
        // The grid starts at three columns.
        assertEquals(3, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
        menu(activity, R.id.action_gridview_2cols);
        assertEquals(2, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
        menu(activity, R.id.action_listview);
        assertFalse(list(activity).getLayoutManager() instanceof GridLayoutManager);
        // Switching layouts twice must leave one item decoration, the drag helper, rather than
        // adding one on each switch.
        assertEquals(1, list(activity).getItemDecorationCount()); // one drag helper, not one per switch
        assertEquals("Notes,Trash,Work", titles(activity));
    }

    @Test
    public void searchFiltersNotebooksByName() throws Exception {
        storage();
        notebook("Work");
        notebook("Homework");
        notebook("Shopping");
        MainActivity activity = start();
        menu(activity, R.id.action_search);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // "WO" matches Homework and Work in any case but not Shopping, and the results come in
        // name order.
        search.setQuery("WO", false);
        assertEquals("Homework,Work", titles(activity));
        search.setQuery("", false);
        // Clearing the query brings back all five: Notes, Trash and the three made here.
        assertEquals(5, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void createRenameAndDeleteNotebook() throws Exception {
        storage();
        MainActivity activity = start();
        menu(activity, R.id.action_addNotebook);
        View create = dialog(activity, CreateNotebookDialogFragment.class).getView();
        create.findViewById(R.id.ok).performClick();
        // OK with an empty name sets an error on the field and creates nothing.
        assertTrue(((EditText) create.findViewById(R.id.notebook)).getError() != null);
        ((EditText) create.findViewById(R.id.notebook)).setText("Work");
        create.findViewById(R.id.ok).performClick();
        assertEquals("Notes,Trash,Work", titles(activity));

        // Index 2 is Work in the manager's list, matching the third row on screen.
        Notebook work = (Notebook) NotebookManager.instance.getNotebooks().get(2);
        note(work, "Plan", 0, "<p>plan</p>");
        more(activity, 2, R.id.txtRename);
        View rename = dialog(activity, RenameNotebookDialogFragment.class).getView();
        ((EditText) rename.findViewById(R.id.notebook)).setText("Job");
        rename.findViewById(R.id.ok).performClick();
        // The renamed notebook moves to first place because the names are in alphabetical order.
        assertEquals("Job,Notes,Trash", titles(activity));

        // Job is now row 0, so this deletes the notebook that holds Plan.
        more(activity, 0, R.id.txtDelete);
        dialog(activity, DeleteNotebookDialogFragment.class).getView().findViewById(R.id.ok).performClick();
        assertEquals("Notes,Trash", titles(activity));
        assertFalse(work.exists());
        // Deleting a notebook sends its notes to Trash rather than erasing them.
        assertEquals("Plan", NotebookManager.instance.getTrashNotebook().listNotes().get(0).getTitle());
    }

    @Test
    public void renameAfterTheScreenIsRecreated() throws Exception {
        storage();
        notebook("Work");
        TestSupport.registerCalendarProvider();
        // The activity is built directly, not through start(), so the test keeps the controller
        // that recreate() needs.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        more(app.get(), 2, R.id.txtRename);
        // Rename must still work in the dialog that comes back after the activity is rebuilt.
        app.recreate(); // as on rotation: the dialog comes back through its empty constructor
        View rename = dialog(app.get(), RenameNotebookDialogFragment.class).getView();
        ((EditText) rename.findViewById(R.id.notebook)).setText("Job");
        rename.findViewById(R.id.ok).performClick();
        assertEquals("Job,Notes,Trash", titles(app.get()));
    }

    @Test
    public void sortDialogOrdersNotebooks() throws Exception {
        storage();
        note(notebook("Work"), "a", 0, "a");
        note(NotebookManager.instance.getDefaultNotebook(), "b", 0, "b");
        note(NotebookManager.instance.getDefaultNotebook(), "c", 0, "c");
        MainActivity activity = start();
        menu(activity, R.id.action_sort);
        View sort = dialog(activity, SortNotebookDialogFragment.class).getView();
        sort.findViewById(R.id.notebookListSortByNoteCountDescending).performClick();
        sort.findViewById(R.id.sort_button).performClick();
        // By note count, descending: Notes has 2, Work 1, Trash 0.
        assertEquals("Notes,Work,Trash", titles(activity));
        menu(activity, R.id.action_sort);
        sort = dialog(activity, SortNotebookDialogFragment.class).getView();
        sort.findViewById(R.id.notebookListSortByTitleDescending).performClick();
        sort.findViewById(R.id.sort_button).performClick();
        // By title, descending: the reverse of alphabetical order.
        assertEquals("Work,Trash,Notes", titles(activity));
    }

    @Test
    public void dragKeepsCustomOrder() throws Exception {
        storage();
        notebook("Work");
        MainActivity activity = start();
        NotebookListFragment list = (NotebookListFragment) shown(activity);
        RecyclerView view = list(activity);
        // The drag callback is driven directly, not through touch events. onMove carries Notes
        // from position 0 to 2, and clearView ends the drag, which stores the order.
        NotebookListFragment.NotebookDragCallback drag = list.new NotebookDragCallback(list.adapter);
        drag.onMove(view, view.findViewHolderForAdapterPosition(0), view.findViewHolderForAdapterPosition(2));
        drag.clearView(view, view.findViewHolderForAdapterPosition(2));
        // Starting again reads the stored order, so Notes stays last.
        activity = start();
        assertEquals("Trash,Work,Notes", titles(activity));
    }

    @Test
    public void customOrderShowsANewNotebookWhenAnotherWentAway() throws Exception {
        storage();
        Notebook work = notebook("Work");
        // Sort type 4 is the custom order that the drag test stores.
        PreferenceHelper.putInt("NotebookSortType", 4, RuntimeEnvironment.getApplication());
        NotebookManager.instance.getNotebooks(); // stores the order of the three
        notebook("Home");
        // Adding Home and deleting Work keeps the count at three. The stored order is for three
        // notebooks, yet Home must not be left out.
        work.deleteNotebook(); // as a sync does for a notebook deleted elsewhere: still three
        assertTrue(titles(start()).contains("Home"));
    }

    @Test
    public void coverColourInfoAndShortcutThatOpensTheNotebook() throws Exception {
        storage();
        Notebook work = notebook("Work");
        note(work, "Plan", 0, "plan");
        MainActivity activity = start();
        more(activity, 2, R.id.txtChangeColor);
        GridView swatches = dialog(activity, ColorPickerDialog.class).getView().findViewById(R.id.gridview);
        // The swatch at position 2 is picked, and the notebook read back from the manager holds
        // that colour.
        swatches.performItemClick(null, 2, 2);
        assertEquals("#F28B82", NotebookManager.instance.getNotebook(work.getFolderName()).getCoverColor());

        more(activity, 2, R.id.showInfo);
        // The info dialog's message ends with the note count, here 1 for Plan.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Note Count: 1"));

        more(activity, 2, R.id.txtAddToHome);
        ShortcutInfo shortcut = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        // The pinned shortcut's id is the notebook's folder name.
        assertEquals(work.getFolderName(), shortcut.getId());
        // Singletons are reset so the launch from the shortcut reads the notebooks again, as a
        // cold start does.
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(MainActivity.class, shortcut.getIntent()).setup().get();
        // Launched from the shortcut's intent, the app opens that notebook's note list instead of
        // the notebook list.
        assertEquals(work.getFolderName(), ((NoteListFragment) shown(activity)).getNotebook().getFolderName());
        assertEquals("Plan", titles(activity));
    }

    @Test
    public void theSwatchGridFollowsTheSwitchToCustomColours() throws Exception {
        storage();
        notebook("Work");
        MainActivity activity = start();
        more(activity, 2, R.id.txtChangeColor);
        View picker = dialog(activity, ColorPickerDialog.class).getView();
        GridView swatches = picker.findViewById(R.id.gridview);
        // At first the grid shows every item of its adapter, that is the palette.
        assertEquals(swatches.getAdapter().getCount(), swatches.getCount()); // the palette
        picker.findViewById(R.id.button_custom).performClick();
        // After the switch to custom colours the grid is empty, because no colour has been used
        // yet.
        assertEquals(0, swatches.getCount()); // no recent colours yet
    }

    @Test
    public void drawerEntryBringsBackTheNotebookListFromTheCalendar() throws Exception {
        storage();
        MainActivity activity = start();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_calendar, 0);
        // The drawer is driven through its menu, with no clicks on the views.
        assertTrue(shown(activity) instanceof BaseCalendarFragment);
        drawer.performIdentifierAction(R.id.nav_notebooks, 0);
        assertTrue(shown(activity) instanceof NotebookListFragment);
        // The notebook list returns with the same rows.
        assertEquals("Notes,Trash", titles(activity));
    }
}
