/*
 * Shows the notes of one notebook in a RecyclerView, or, when the "NotebookPath" argument is
 * empty, the notes of every notebook except Trash. The layout (simple list, list or two-column
 * staggered grid) and the sort order are read from and saved to preferences. onStart fills the
 * shared notes list through reloadNotes, and the inner NoteAdapter and its view holders read that
 * list by position; a search filters a copy taken when the search field gains focus. A long press
 * or the edit action enters selection mode, which swaps the selection and normal menu groups and
 * lets the chosen notes be deleted, moved or copied through dialogs whose listener callbacks come
 * back here. Tapping a note outside selection mode opens the editor for its type.
 */
package app.dialogs;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.checklist.ChecklistNoteFragment;
import app.core.PreferenceHelper;
import app.core.ReminderAlarms;
import app.core.WidgetUpdater;
import app.dialogs.MoveNoteDialogFragment.OnNotebookSelectedListener;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import app.notebook.Reminder;
import drawable.DrawableOptions;
import notepad.scan.ScanNoteFragment;
import com.bumptech.glide.signature.ObjectKey;
import app.ui.UiUtils;

import com.bumptech.glide.Glide;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class NoteListFragment extends Fragment implements SearchView.OnQueryTextListener, OnNotebookSelectedListener, SortNoteDialogFragment.SortListener, DeleteNoteDialogFragment.DeleteNoteListener {

    /**
     * notes is the list the adapter shows by position: it is replaced on every reload and rebuilt
     * in place while searching. selectedNotes holds the notes ticked in selection mode and is
     * checked with contains and remove.
     */
    private ArrayList notes, selectedNotes;
    private Notebook notebook;
    private RecyclerView recyclerView;
    private boolean isDualPane;
    private NoteAdapter adapter;
    /**
     * Sort code handed to Notebook.sortNotes; bindNote also reads it to decide whether the date
     * line shows creation time, size or modification time.
     */
    private int sortType = 0;
    private boolean selectionMode = false;
    private Menu menu;
    private String logTag = NoteListFragment.class.getSimpleName();
    private final String moveAction = "Move";
    private final String copyAction = "Copy";
    /**
     * Set to moveAction or copyAction just before the notebook picker opens, and read by
     * onNotebookSelected to choose between moving and copying the selection.
     */
    private String pendingAction;
    /**
     * Set by bindNote whenever a bound note needs a sync; onPause reads it to flag the notebook.
     */
    private boolean syncInProgress;
    /**
     * 0 picks the simple list layout, 1 the list layout and 2 the two-column staggered grid;
     * persisted under the preference key "KEY_NOTELIST_COL_COUNT".
     */
    private int viewType = 0;

    public NoteListFragment() {

        allNotes = new ArrayList<Note>();
    }

    /**
     * Snapshot of the notes taken when the search field gains focus and cleared when it loses
     * focus; filterNotes rebuilds notes from it for every non-empty query.
     */
    ArrayList allNotes;

    @Override
    public void onPause() {
        super.onPause();
        // A note bound while needing a sync leaves the notebook marked as requiring a sync once
        // the fragment pauses, but only if the notebook is not currently open.
        if (syncInProgress && notebook != null && !notebook.isOpened()) {
            notebook.setSyncRequired(true);
        }
    }

    private void cancelNotification(Note note) {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // An id of 0 means the note has no pin notification; otherwise the notification posted
        // with the note's sync key as its tag is cancelled and the note clears its record of it.
        int id = note.getPinNotificationId();
        if (id != 0) {
            notificationManager.cancel(note.getSyncKey(), id);
            note.clearPinNotification();
        }
    }

    private void removeShortcut(Note note) {
        // Pinned shortcuts carry the note's sync key as their id, compared ignoring case. The
        // first match is disabled with a message rather than removed, because an app can only
        // disable a pinned shortcut, not unpin it.
        ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);
        if (shortcutManager.isRequestPinShortcutSupported()) {
            List<ShortcutInfo> pinnedShortcutInfos = shortcutManager.getPinnedShortcuts();
            ShortcutInfo shortcutInfo = null;
            for (ShortcutInfo shortcutinfo : pinnedShortcutInfos) {
                if (shortcutinfo.getId().equalsIgnoreCase(note.getSyncKey())) {
                    shortcutInfo = shortcutinfo;
                    break;
                }
            }
            if (shortcutInfo != null) {
                List<String> ids = new ArrayList<>();
                ids.add(shortcutInfo.getId());
                shortcutManager.disableShortcuts(ids, "Note Deleted! Please remove shortcut");
            }
        }
    }

    /**
     * Rebinds every row so the selection circles appear, then swaps the menu groups; menu must
     * already have been set by onCreateOptionsMenu.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        adapter.notifyDataSetChanged();
        menu.setGroupVisible(R.id.noteSelection, true);
        menu.setGroupVisible(R.id.noteOption, false);
    }

    void showDeleteDialog() {
        int size = selectedNotes.size();
        // The dialog gets its own list of the selected notes plus the current notebook's folder
        // name; it reports back through onDeleteConfirmed.
        DeleteNoteDialogFragment dialog = DeleteNoteDialogFragment.newInstance(getContext(), this);
        for (Object item : selectedNotes) {
            dialog.notes.add((Note) item);
        }
        Bundle bundle = new Bundle();
        bundle.putString("NotebookPath", notebook.getFolderName());
        dialog.setArguments(bundle);

        dialog.show(getFragmentManager(), "NotebookDeleteDialogFragment");
    }

    @Override
    public void onDeleteConfirmed() {
        //reload notes
        selectionMode = false;
        // Reloading drops the deleted notes from the list before the menus are reset and the
        // selection is emptied.
        reloadNotes();
        menu.setGroupVisible(R.id.noteSelection, false);
        menu.setGroupVisible(R.id.noteOption, true);
        selectedNotes.clear();
        // Home-screen widgets are asked to refresh so they stop showing notes that were just
        // deleted.
        WidgetUpdater.broadcastWidgetUpdate(getContext());
    }

    void showSortDialog() {
        (SortNoteDialogFragment.newInstance(this)).show(getFragmentManager(), "NoteSortDialogFragment");
    }

    @Override
    public void onSortSelected(int sort) {
        // Sorts the shown list, redraws it and persists the choice under "SortType", the key
        // onCreateView reads back with 4 as its default.
        sortType = sort;
        sortNotes(sort);
        adapter.notifyDataSetChanged();
        PreferenceHelper.putInt("SortType", sort, getContext());
    }

    private void selectAll() {
        selectionMode = true;
        // Appends each shown note not already selected, so earlier picks stay; while a search
        // filter is active, only the filtered notes are added.
        for (int e = 0; e < notes.size(); e++) {
            if (!selectedNotes.contains(notes.get(e))) {
                selectedNotes.add((Note) notes.get(e));
            }
        }
        adapter.notifyDataSetChanged();
        menu.setGroupVisible(R.id.noteSelection, true);
        menu.setGroupVisible(R.id.noteOption, false);

    }

    private void showToast(String msg) {
        UiUtils.showToast(getActivity(), msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setRetainInstance keeps this instance, and with it selectedNotes, sortType and viewType,
        // across configuration changes; that is why onCreateView creates selectedNotes only when
        // it is null.
        this.setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        super.onCreateOptionsMenu(menu, menuInflater);
        // Starts from an empty menu so that only the items of this fragment's list menu remain.
        menu.clear();
        menuInflater.inflate(R.menu.menu_list_frag, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // The SearchView is built from the action bar's themed context so it matches the toolbar;
        // its listeners are attached only once the search item is selected.
        SearchView searchView = new SearchView(((MainActivity) getActivity()).getSupportActionBar().getThemedContext());
        MenuItemCompat.setShowAsAction(searchMenuItem, 10);
        MenuItemCompat.setActionView(searchMenuItem, searchView);
        // Group visibility follows selectionMode so a rebuilt menu keeps the current mode.
        if (selectionMode) {
            menu.setGroupVisible(R.id.noteSelection, true);
            menu.setGroupVisible(R.id.noteOption, false);
        } else {
            menu.setGroupVisible(R.id.noteSelection, false);
            menu.setGroupVisible(R.id.noteOption, true);
        }
        // Every selection-mode toggle in this class uses this stored menu, so they all rely on
        // this method having run first.
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_selectAll:
                selectAll();
                return true;
            case R.id.action_delete:
                showDeleteDialog();
                return true;
            case R.id.action_edit_list:
                enterSelectionMode();
                return true;
            case R.id.action_move: {
                // Move and duplicate open the same picker; the "action" argument and pendingAction
                // tell the dialog and onNotebookSelected which of the two was chosen.
                pendingAction = moveAction;
                MoveNoteDialogFragment dialog = new MoveNoteDialogFragment();
                dialog.setOnNotebookSelectedListener(this);
                Bundle bundle = new Bundle();
                bundle.putString("action", pendingAction);
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), MoveNoteDialogFragment.class.getName());
                return true;
            }
            case R.id.action_duplicate: {
                pendingAction = copyAction;
                MoveNoteDialogFragment dialog = new MoveNoteDialogFragment();
                dialog.setOnNotebookSelectedListener(this);
                Bundle bundle = new Bundle();
                bundle.putString("action", pendingAction);
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), MoveNoteDialogFragment.class.getName());
                return true;
            }
            case R.id.action_sort:
                showSortDialog();
                return true;
            // Each view-type choice is persisted and the RecyclerView rebuilt;
            // onPrepareOptionsMenu later moves the check mark to the chosen item.
            case R.id.action_list_viewtype_simplelist:
                viewType = 0;
                saveViewType();
                return true;
            case R.id.action_list_viewtype_list:
                viewType = 1;
                saveViewType();
                return true;
            case R.id.action_list_viewtype_grid:
                viewType = 2;
                saveViewType();
                return true;
            case R.id.action_search:
                // Gaining focus snapshots all notes into allNotes for filtering, and losing focus
                // clears that snapshot; query changes go to onQueryTextChange.
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        setSearchFocus(b);
                    }
                });
                searchView.setOnQueryTextListener(this);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private void saveViewType() {
        // Stored before setupRecyclerView runs, because that method reads the view type back from
        // preferences.
        PreferenceHelper.putInt("KEY_NOTELIST_COL_COUNT", viewType, getContext());
        setupRecyclerView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the fragment starts, so changes made while it was stopped show up.
        reloadNotes();
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        search(newText);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        search(newText);
        return false;
    }

    private void setupRecyclerView() {
        // The preference is re-read here with 0 as the default. A new adapter is created so
        // holders inflated with the old layout are discarded and onCreateViewHolder inflates the
        // layout for the current type.
        viewType = PreferenceHelper.getInt("KEY_NOTELIST_COL_COUNT", 0, getContext());
        if (viewType == 2) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        adapter = new NoteAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    public void search(String query) {
        // Lowercased with the default locale. A non-empty query filters the snapshot, while an
        // empty one, such as a cleared field, restores the full sorted list.
        query = query.toLowerCase(Locale.getDefault());
        if (!query.isEmpty()) {
            filterNotes(query);
            adapter.notifyDataSetChanged();

        } else {
            reloadNotes();
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View result = inflater.inflate(R.layout.content_main, container, false);
        ((MainActivity) getActivity()).showToolbar();
        isDualPane = ((MainActivity) getActivity()).isDarkTheme();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        // The background colour comes from the theme attribute list_bgcolor, so it follows the
        // active theme.
        theme.resolveAttribute(R.attr.list_bgcolor, typedValue, true);
        result.setBackgroundColor(typedValue.data);
        sortType = PreferenceHelper.getInt("SortType", 4, getContext());
        if (selectedNotes == null) {
            selectedNotes = new ArrayList<>();
        }
        recyclerView = result.findViewById(R.id.recycle_view);
        setupRecyclerView();
        //check for the passed notebook
        if (getArguments() != null) {
            String notebookPath = getArguments().getString("NotebookPath");
            // The notebook is looked up by its path argument; notes starts empty here and
            // reloadNotes fills it in onStart.
            notebook = NotebookManager.instance.getNotebook(notebookPath);

            ((MainActivity) getActivity()).setTitle(notebook.getName());
            notes = new ArrayList<Note>();


        }
        //create FAB
        final ImageView fabButton = result.findViewById(R.id.fab);
        fabButton.setVisibility(View.GONE);
        if (NotebookManager.instance.isTrash(notebook)) {
            fabButton.setVisibility(View.GONE);
        }
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] location = new int[2];
                fabButton.getLocationOnScreen(location);
                final PopupWindow popupWindow = UiUtils.createAddOptionsPopup(getActivity(), getView(), notebook.getFolderName());
                // Places the popup left of and above the button. For a 56-pixel button at screen
                // position (900, 1600): x = 900 - 28 - 25 = 847 and y = 1600 - (112 + 28 + 50) =
                // 1410.
                popupWindow.showAtLocation(fabButton, Gravity.NO_GRAVITY, location[0] - fabButton.getWidth() / 2 - 25, location[1] - (fabButton.getHeight() * 2 + fabButton.getHeight() / 2 + 50));
            }
        });
        // The root view takes focus so it receives key events. On a back key release during
        // selection mode, the mode is left and the event consumed; otherwise back is not handled
        // here.
        result.setFocusableInTouchMode(true);
        result.requestFocus();
        result.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && selectionMode) {
                    selectionMode = false;
                    adapter.notifyDataSetChanged();
                    menu.setGroupVisible(R.id.noteSelection, false);
                    menu.setGroupVisible(R.id.noteOption, true);
                    selectedNotes.clear();
                    return true;
                }
                return false;
            }
        });

        return result;
    }

    public Notebook getNotebook() {
        return notebook;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).updateFabVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void sortNotes(int sortType) {
        // Orders the shown list by the given sort code through Notebook.sortNotes; the list is not
        // reassigned here.
        Notebook.sortNotes(sortType, notes);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem listViewModeItem = menu.findItem(R.id.action_list_viewtype_list);
        MenuItem gridViewModeItem = menu.findItem(R.id.action_list_viewtype_grid);
        MenuItem simpleListViewModeItem = menu.findItem(R.id.action_list_viewtype_simplelist);
        // Exactly one view-type item gets the check icon: 1 checks list, 2 checks grid, and any
        // other value checks the simple list and returns early, skipping the final reset.
        int viewTypeIndex = viewType;
        if (viewTypeIndex == 1) {
            listViewModeItem.setIcon(getResources().getDrawable(R.drawable.ic_check));
            gridViewModeItem.setIcon(null);
        } else {
            listViewModeItem.setIcon(null);
            if (viewTypeIndex == 2) {
                gridViewModeItem.setIcon(getResources().getDrawable(R.drawable.ic_check));
            } else {
                gridViewModeItem.setIcon(null);
                simpleListViewModeItem.setIcon(getResources().getDrawable(R.drawable.ic_check));
                return;
            }
        }
        simpleListViewModeItem.setIcon(null);
    }


    private void filterNotes(String query) {
        // Rebuilds notes from the snapshot and drops every note whose lowercased title lacks the
        // query. For example, the query "shop" keeps "Shopping list" because "shopping list"
        // contains it; the result is then sorted by the current sortType.
        this.notes.clear();
        this.notes.addAll(allNotes);
        this.notes.removeIf(new Predicate<Note>() {
            @Override
            public boolean test(Note note) {
                return !note.getTitle().toLowerCase().contains(query.toLowerCase());
            }
        });

        sortNotes(sortType);
    }

    private void setSearchFocus(boolean hasFocus) {
        if (hasFocus) {
            // A fresh listing is taken on focus, so filtering sees the notes as they were when the
            // search started.
            allNotes = listNotes();
        } else {
            allNotes.clear();
        }
    }

    public void reloadNotes() {

        // notes must already exist (onCreateView creates it) before it is cleared and replaced
        // with a fresh listing.
        notes.clear();
        notes = listNotes();
        // A kept selection (e.g. over a rotation) moves to the reloaded notes with the same sync key.
        ArrayList kept = new ArrayList();
        for (Object item : notes)
            for (Object selected : selectedNotes)
                if (((Note) item).getSyncKey().equals(((Note) selected).getSyncKey()) && !kept.contains(item))
                    kept.add(item);
        selectedNotes = kept;
        // Sorts before redrawing, so the rows appear in the chosen order.
        sortNotes(sortType);
        adapter.notifyDataSetChanged();
    }

    /**
     * The notebook's notes. All notes (NotebookPath "") lists the notes of every notebook but
     * Trash, since the notes folder itself holds notebooks, not notes.
     */
    private ArrayList<Note> listNotes() {
        // listNotes needs the "NotebookPath" argument; an empty path selects the all-notes branch
        // below.
        if (!getArguments().getString("NotebookPath").isEmpty()) {
            return notebook.listNotes();
        }
        ArrayList<Note> all = new ArrayList<>();
        for (Object book : NotebookManager.instance.getNotebooksExcludingTrash()) {
            all.addAll(((Notebook) book).listNotes());
        }
        return all;
    }

    /**
     * Redraws the current rows without reloading notes from disk.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNotebookSelected(final Notebook selectedNotebook) {

        // File work runs on an AsyncTask background thread; onPreExecute shows a progress dialog
        // and onPostExecute dismisses it on the main thread.
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... params) {
                if (pendingAction.equalsIgnoreCase(moveAction)) {
                    try {
                        // Each note's reminder alarm, pinned shortcut and pin notification are
                        // dropped before it moves. The first IOException ends the loop, so the
                        // notes after it are not moved.
                        for (Object item : selectedNotes) {
                            Note note = (Note) item;
                            ReminderAlarms.cancelReminder(getContext(), note);
                            removeShortcut(note);
                            cancelNotification(note);
                            note.moveTo(selectedNotebook);
                        }
                    } catch (IOException e) {
                        showToast("Failed to move:" + e.getMessage());
                        e.printStackTrace();
                    }
                } else if (pendingAction.equalsIgnoreCase(copyAction)) {
                    try {
                        // Copying leaves the originals' reminders, shortcuts and notifications
                        // alone; as with moving, an IOException stops the remaining copies.
                        for (Object item : selectedNotes) {
                            Note note = (Note) item;
                            note.copyInto(selectedNotebook);
                        }
                    } catch (IOException e) {
                        showToast("Failed to copy:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Leaves selection mode, reloads so the list reflects the move or copy, restores
                // the normal menu group and empties the selection.
                selectionMode = false;
                reloadNotes();
                menu.setGroupVisible(R.id.noteSelection, false);
                menu.setGroupVisible(R.id.noteOption, true);
                selectedNotes.clear();
                progressDialog.dismiss();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.asyncMsg));
                progressDialog.show();
            }
        }.execute();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The floating button is updated only when the page becomes visible while the fragment is
        // resumed.
        if (isVisibleToUser && isResumed()) {
            ((MainActivity) getActivity()).updateFabVisibility();
        }
    }

    /**
     * Reads the fragment's notes list directly, so each change to notes must be followed by
     * notifyDataSetChanged for the rows to stay consistent.
     */
    public class NoteAdapter extends RecyclerView.Adapter {
        private Activity activity;

        public NoteAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            return notes.size();
        }

        public void bindHolder(NoteViewHolder holder, int position) {
            holder.bindNote(position);

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((NoteViewHolder) holder, position);
        }

        @Override
        public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // The viewType parameter is the adapter's own and stays at its default because
            // getItemViewType is not overridden, so the fragment's field picks the layout.
            if (NoteListFragment.this.viewType == 2) {
                view = (LayoutInflater.from(activity)).inflate(R.layout.notelistitem_grid, parent, false);
            } else if (NoteListFragment.this.viewType == 1) {
                view = (LayoutInflater.from(activity)).inflate(R.layout.notelistitem_list, parent, false);
            } else {
                view = (LayoutInflater.from(activity)).inflate(R.layout.view_list_note_item, parent, false);
            }
            return new NoteViewHolder(view);
        }

        public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            TextView titleView;
            TextView dateView;
            ImageView selectionView;
            ImageView syncStatusView, imageView, typeView;
            /**
             * Per-holder flag so that rebinding a row whose note is still syncing does not restart
             * its animation.
             */
            boolean animating;

            public NoteViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.noteTitle);
                dateView = view.findViewById(R.id.noteDateTime);
                selectionView = view.findViewById(R.id.imgSelection);
                syncStatusView = view.findViewById(R.id.syncstatus);
                typeView = view.findViewById(R.id.note_type);
                // findViewById returns null when the inflated layout lacks a view, and bindNote
                // checks for that case on imageView.
                imageView = view.findViewById(R.id.note_img);

                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }


            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                // NO_POSITION shows up while the row is being removed or not yet laid out, so the
                // tap is ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                if (!selectionMode) {
                    ((MainActivity) getActivity()).showInterstitialIfReady();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Note note = (Note) notes.get(position);
                    // A note reporting isSynced is treated as mid-sync and is not opened.
                    if (note.isSynced()) {
                        UiUtils.showToast(getActivity(), "Sync is in progress for this note");
                        return;
                    }
                    // Type 0 opens the text editor, 1 the checklist and 2 the scan editor; each
                    // replaces the container and is pushed on the back stack as "Update Note", so
                    // back returns to this list.
                    if (note.getNoteType() == 0) {
                        //start note editor
                        Fragment noteEditorFragment = NoteEditorFragment.newInstance(note);
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container, noteEditorFragment, noteEditorFragment.getTag());
                        fragmentTransaction.addToBackStack("Update Note");
                        fragmentTransaction.commit();
                    } else if (note.getNoteType() == 1) {
                        //start checklist
                        Fragment checkFrag = ChecklistNoteFragment.newInstanceForNote(note);
                        fragmentManager.beginTransaction().replace(R.id.container, checkFrag, checkFrag.getTag()).addToBackStack("Update Note").commit();
                    } else if (note.getNoteType() == 2) {
                        //startScanEditor
                        Fragment scanNoteFragment = ScanNoteFragment.newInstanceForNote(note);
                        fragmentManager.beginTransaction().replace(R.id.container, scanNoteFragment, scanNoteFragment.getTag()).addToBackStack("Update Note").commit();
                    }
                } else {
                    // A tap toggles the note; unticking the last selected note leaves selection
                    // mode and restores the normal menu group.
                    if (selectedNotes.contains(notes.get(position))) {
                        selectedNotes.remove(notes.get(position));
                        if (selectedNotes.size() == 0) {
                            selectionMode = false;
                            adapter.notifyDataSetChanged();
                            menu.setGroupVisible(R.id.noteSelection, false);
                            menu.setGroupVisible(R.id.noteOption, true);
                            selectedNotes.clear();
                        }
                    } else {
                        selectedNotes.add(notes.get(position));
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean onLongClick(View view) {
                int position = getAdapterPosition();
                // A long press enters selection mode with this note already ticked, whatever mode
                // was active before.
                selectionMode = true;
                selectedNotes.add(notes.get(position));
                adapter.notifyDataSetChanged();
                menu.setGroupVisible(R.id.noteSelection, true);
                menu.setGroupVisible(R.id.noteOption, false);
                return true;
            }

            public void bindNote(int position) {
                Note note = (Note) notes.get(position);
                titleView.setText(note.getTitle());
                Reminder reminder = note.getReminderInfo();
                // A reminder icon takes precedence over the note-type icon.
                if (reminder != null) {
                    typeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_alarm));
                } else {
                    if (note.getNoteType() == 2) {
                        typeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_scan));
                    } else {
                        if (note.getNoteType() == 1) {
                            typeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_circle_outline));
                        } else {
                            typeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_note));
                        }
                    }
                }
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                String dateCreated = df.format(note.getCreatedTime());
                String dateModified = df.format(note.getLastModified());
                // Sort codes 0 and 1 show the creation time, 6 and 7 show the size, and every
                // other code shows the last modification time.
                if ((sortType == 0) || (sortType == 1)) {
                    dateView.setText(getString(R.string.created) + " " + dateCreated);
                } else if ((sortType == 6) || (sortType == 7)) {
                    dateView.setText("Size: " + note.getSizeText());
                } else {
                    dateView.setText(getString(R.string.modified) + " " + dateModified);
                }
                String noteColor = note.getColor();
                // A 9-character colour such as "#FF112233" keeps only its last six digits, giving
                // "#112233", so the alpha pair is dropped before parsing.
                if (noteColor != null && noteColor.length() == 9) {
                    noteColor = "#" + noteColor.substring(3);
                }
                int color = Color.parseColor(noteColor);
                itemView.getBackground().setTint(color);
                // One contrast colour, derived from the background, tints the title, date, type
                // icon and selection icon.
                color = UiUtils.getContrastColor(color);
                titleView.setTextColor(color);
                dateView.setTextColor(color);
                Drawable drawable = typeView.getDrawable();
                UiUtils.tintDrawable(drawable, color);
                if (imageView != null) {
                    File imageFile = note.findFirstFile();
                    if (imageFile != null) {
                        imageView.setVisibility(View.VISIBLE);
                        // The file's modification time is used as the cache signature, so Glide
                        // reloads the thumbnail after the image changes.
                        Glide.with(getContext().getApplicationContext()).load(imageFile)
                                .transition(DrawableOptions.createDefault())
                                .signature(new ObjectKey(String.valueOf(imageFile.lastModified())))
                                .into(imageView);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }
                // A note needing a sync shows the status icon. The animation starts only while the
                // note reports isSynced and this holder is not already animating, and it stops
                // once isSynced turns false.
                if (note.isSyncRequired()) {
                    syncStatusView.setVisibility(View.VISIBLE);
                    syncInProgress = true;

                    AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) syncStatusView.getDrawable();
                    if (note.isSynced() && !animating) {
                        animating = true;
                        animatedVectorDrawable.start();
                    } else if (!note.isSynced()) {
                        animating = false;
                        animatedVectorDrawable.stop();
                    }
                } else {
                    AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) syncStatusView.getDrawable();
                    animatedVectorDrawable.stop();
                    animating = false;
                    // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
                    syncStatusView.setVisibility(View.INVISIBLE);
                }

                // In selection mode every row shows a circle, filled for selected notes, tinted
                // with the same contrast colour as the text.
                if (selectionMode) {
                    selectionView.setVisibility(View.VISIBLE);
                    if (selectedNotes.contains(notes.get(position))) {
                        selectionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_circle_outline));
                    } else {
                        selectionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_radio_button_unchecked));
                    }
                    drawable = selectionView.getDrawable();
                    UiUtils.tintDrawable(drawable, color);
                } else {
                    selectionView.setVisibility(View.GONE);
                }
            }
        }
    }

}
