/*
 * Lists the notes of one notebook, or all notes when the notebook name is empty, from a database
 * cursor that onStart opens through updateCursor and onStop closes. NoteAdapter draws each row at
 * the cursor position: the title, the created or modified time depending on the sort,
 * strike-through for checked notes, a background color and, in edit mode, a selection mark.
 * Tapping a row opens NoteEditorFragment for that note's Id, or in edit mode toggles its
 * selection. Back, onRefresh and deselecting the last row all leave edit mode and swap the menu
 * groups back. Search text and SortDialogFragment both re-query, using the current sortType as the
 * order clause.
 */
package app.notes.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.PreferenceHelper;
import app.dialogs.NotepadDbHelper;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NoteListFragment extends Fragment implements SearchView.OnQueryTextListener,
        SortDialogFragment.SortListener, RefreshListener {

    Menu menu;
    NoteAdapter adapter;

    /**
     * Holds boxed row positions, not note ids, so a selection refers to the current cursor order.
     * It is saved as an integer list in onSaveInstanceState.
     */
    private ArrayList selectedPositions;
    private ArrayList selectedNotes;
    String tag = NoteListFragment.class.getSimpleName();
    private final String moveLabel = "Move";
    private final String copyLabel = "Copy";
    /**
     * Index into the R.array.sortString order clauses. SortDialogFragment produces 0 to 5, and
     * getView shows the modified time only for 4 and 5.
     */
    int sortType = 0;
    int pendingSort = 0;
    /**
     * Valid only between onStart and onStop. updateCursor and filter close the old cursor before
     * assigning a new one.
     */
    Cursor cursor;
    NotepadDbHelper db;
    boolean editMode = false;
    /**
     * An empty name means all notes; any other value is passed to the folder queries.
     */
    String notebook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps sortType, the selection and the cursor field across
        // configuration changes, because onCreate is not called again for it.
        setRetainInstance(true);
        // Default sort: by modification date, newest first
        sortType = 4;
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        super.onCreateOptionsMenu(m, inflater);
        // Clearing first drops items already in the menu, so only this fragment's items show.
        m.clear();
        inflater.inflate(R.menu.menu_list_frag, m);
        // The search item's handler reads its SearchView.
        MenuItemCompat.setActionView(m.findItem(R.id.action_search), new SearchView(getActivity()));
        // The two groups are always shown opposite each other. The stored menu lets the click,
        // Back and refresh handlers flip them later.
        m.setGroupVisible(R.id.noteSelection, editMode);
        m.setGroupVisible(R.id.noteOption, !editMode);
        menu = m;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).showToolbar();

        View view = inflater.inflate(R.layout.db_content_main, container, false);
        ListView lstNotes = view.findViewById(R.id.lstNotes);

        // The sort default is set once in onCreate, so a retained instance keeps the chosen sort;
        // the "SortType" preference is not read here.
        db = NotepadDbHelper.getInstance();

        selectedPositions = new ArrayList();
        selectedNotes = new ArrayList();
        adapter = new NoteAdapter();

        lstNotes.setAdapter(adapter);
        if (getArguments() != null) {
            notebook = getArguments().getString("Notebook");
            // An empty Notebook argument shows the all-notes title instead of a notebook name.
            if (notebook.equalsIgnoreCase("")) {
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.allNote));
            } else {
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(notebook);
            }
        }
        lstNotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {

                if (!editMode) {
                    // Moves the cursor to the clicked note
                    adapter.getItem(position);

                    FragmentManager fm = getActivity().getSupportFragmentManager();


                    NoteEditorFragment noteEditor = new NoteEditorFragment();

                    Bundle args = new Bundle();
                    args.putString("Action", "Update");

                    // Reads the Id from the row the cursor was just moved to by getItem.
                    args.putLong("Id", cursor.getLong(cursor.getColumnIndex("Id")));
                    noteEditor.setArguments(args);
                    fm.beginTransaction().replace(R.id.container, noteEditor, noteEditor.getTag()).addToBackStack("Update Note").commit();
                } else {
                    if (selectedPositions.contains(position)) {
                        // Boxing the position makes ArrayList use remove(Object) and drop that
                        // value. A plain int would remove by index instead.
                        selectedPositions.remove(new Integer(position));

                        // Deselecting the last row ends edit mode and restores the normal menu
                        // group.
                        if (selectedPositions.size() == 0) {

                            editMode = false;

                            adapter.notifyDataSetChanged();
                            menu.setGroupVisible(R.id.noteSelection, false);
                            menu.setGroupVisible(R.id.noteOption, true);
                            selectedPositions.clear();

                        }
                    } else {
                        selectedPositions.add(new Integer(position));

                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });

        // The view needs focus to receive the Back key events handled below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is handled, so one Back press acts once. Outside edit mode,
                // returning false lets the activity handle Back as usual.
                if (event.getAction() == KeyEvent.ACTION_UP) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        if (editMode) {
                            editMode = false;

                            adapter.notifyDataSetChanged();
                            menu.setGroupVisible(R.id.noteSelection, false);
                            menu.setGroupVisible(R.id.noteOption, true);

                            notebook.equalsIgnoreCase("");
                            selectedPositions.clear();
                            return true;
                        }

                    }
                }
                return false;
            }

        });
        // Runs after the arguments are read, so a saved notebook replaces the Notebook argument.
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean("editMode");
            selectedPositions = savedInstanceState.getIntegerArrayList("arrayListSelect");
            notebook = savedInstanceState.getString("Notebook");
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort:
                showSortDialog();
                return true;

            case R.id.action_search:
                ((SearchView) MenuItemCompat.getActionView(item)).setOnQueryTextListener(this);
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(R.string.app_name));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("arrayListSelect", selectedPositions);
        outState.putBoolean("editMode", editMode);
        outState.putString("Notebook", notebook);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-queries on every start because onStop closed the previous cursor.
        updateCursor();
        cursor.moveToFirst();

        adapter.notifyDataSetChanged();
        ((MainActivity) getActivity()).findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the re-query in onStart. The adapter must not read the cursor after this.
        cursor.close();

    }

    void showSortDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        // The chosen sort comes back through onSortChanged.
        SortDialogFragment editNameDialogFragment = SortDialogFragment.newInstance(this);
        editNameDialogFragment.show(fragmentManager, "NoteSortDialogFragment");
    }

    class NoteAdapter extends BaseAdapter {
        /**
         * Lowercases the query with the default locale. Non-empty text searches either all notes
         * or the current notebook, using the same order clause as the list. Empty text restores
         * the unfiltered list through updateCursor.
         */
        public void filter(String charText) {

            charText = charText.toLowerCase(Locale.getDefault());
            if (!charText.isEmpty()) {
                if (cursor != null) cursor.close();
                if (notebook.equalsIgnoreCase(""))
                    cursor = db.searchNotes(charText, " order by " + getResources().getStringArray(R.array.sortString)[sortType]);
                else
                    cursor = db.searchNotesInFolder(charText, notebook, " order by " + getResources().getStringArray(R.array.sortString)[sortType]);
            } else {
                updateCursor();
            }
            notifyDataSetChanged();
        }

        class ViewHolder {
            TextView titleView;
            TextView dateView;
            ImageView imageView;
        }

        @Override
        public int getCount() {
            // Returns 0 until onStart has opened a cursor, so the list starts empty.
            if (cursor != null) {
                return cursor.getCount();
            }
            return 0;

        }

        @Override
        public Object getItem(int pos) {
            // Returns the boolean from moveToPosition. Callers use it for the cursor move, not for
            // the value.
            return cursor.moveToPosition(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The row position serves as the id; the note's real Id comes from the cursor column.
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder;
            String dateText1 = "";
            String dateText2 = "";

            // A recycled row reuses its holder, but the holder fields are still looked up on every
            // call.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.view_list_note_item, parent, false);

                holder = new ViewHolder();

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            row.findViewById(R.id.syncstatus).setVisibility(View.GONE);
            holder.titleView = row.findViewById(R.id.noteTitle);
            holder.dateView = row.findViewById(R.id.noteDateTime);
            holder.imageView = row.findViewById(R.id.imgSelection);

            // Every column read below depends on this move.
            cursor.moveToPosition(position);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            // Formatting and reparsing today's date yields midnight today, which can be compared
            // with the day part of a stored timestamp.
            String tdates = df.format(new Date()).toString();
            Date tDate = null;
            try {
                tDate = df.parse(tdates);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            String sd = cursor.getString(cursor.getColumnIndex("date"));
            // Stored timestamps have the form yyyy-MM-dd HH:mm:ss, and the part before the space
            // is the day.
            String _splitsd = sd.split(" ")[0];
            String sd1 = cursor.getString(cursor.getColumnIndex("modify_date"));

            try {
                // Notes created today show only the creation time
                if (tDate.getTime() == df.parse(_splitsd).getTime()) {
                    DateFormat dfCreation = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    DateFormat dft = new SimpleDateFormat("HH:mm");
                    Date d = dfCreation.parse(sd);
                    dateText1 = dft.format(d);
                } else {
                    DateFormat dfCreation = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    DateFormat dft = new SimpleDateFormat("dd-MMM");
                    try {
                        Date d = dfCreation.parse(sd);
                        dateText1 = DateFormat.getDateTimeInstance(DateFormat.LONG,
                                DateFormat.MEDIUM).format(d);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                        dateText1 = "";
                    }

                }
                // A null modification date leaves dateText2 empty, so the creation text is used in
                // its place below.
                if (sd1 != null) {
                    String _splitsd1 = sd1.split(" ")[0];
                    if (tDate.getTime() == df.parse(_splitsd1).getTime()) {
                        DateFormat dfMod = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        DateFormat dtm = new SimpleDateFormat("HH:mm");
                        Date dm = dfMod.parse(sd1);
                        dateText2 = DateFormat.getDateTimeInstance(DateFormat.LONG,
                                DateFormat.MEDIUM).format(dm);
                    } else {
                        DateFormat dfMod = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        DateFormat dtm = new SimpleDateFormat("dd-MMM");
                        try {
                            Date dm = dfMod.parse(sd1);
                            dateText2 = DateFormat.getDateTimeInstance(DateFormat.LONG,
                                    DateFormat.MEDIUM).format(dm);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                            dateText2 = "";
                        }

                    }
                }
            } catch (ParseException e) {
                // A parse failure here keeps whatever text was built before it.
                e.printStackTrace();
            }


            holder.titleView.setText(cursor.getString(cursor.getColumnIndex("title")));
            if (dateText2.isEmpty())
                dateText2 = dateText1;
            // Types 4 and 5 come from the modification-date choice in SortDialogFragment, so they
            // show the modified time. Every other type shows the creation time.
            if (sortType != 5 && sortType != 4)
                holder.dateView.setText(getString(R.string.created) + " " + dateText1);
            else
                holder.dateView.setText(getString(R.string.modified) + " " + dateText2);

            int checkStatus = cursor.getInt(cursor.getColumnIndex("check_status"));
            // Both branches set the flag because a recycled row may still carry strike-through
            // from another note.
            if (checkStatus == 1) {
                holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


            } else
                holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

            String colorString = cursor.getString(cursor.getColumnIndex("color_code"));
            // Color.parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException
            // on text it cannot parse.
            if (!colorString.isEmpty()) {

                colorString = cursor.getString(cursor.getColumnIndex("color_code"));
                row.setBackgroundColor(Color.parseColor(colorString));
            }
            int reminderStatus = cursor.getInt(cursor.getColumnIndex("reminder_status"));
            long reminderDate = cursor.getLong(cursor.getColumnIndex("reminder_datetime"));
            if (reminderStatus == 2 || (reminderStatus == 1 && reminderDate != 0)) {
                Calendar updateTime = Calendar.getInstance();
                updateTime.setTimeInMillis(reminderDate);
                DateFormat aFormat = new SimpleDateFormat("HH:mm");
                aFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                String aDate = aFormat.format((new Date(updateTime.getTimeInMillis())));

            }
            // In edit mode every row shows a mark: a check for a selected position, a circle
            // otherwise.
            if (editMode) {
                holder.imageView.setVisibility(View.VISIBLE);

                if (selectedPositions.contains(new Integer(position)))
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));

                else
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.circle));
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
            return row;
        }
    }

    public NoteListFragment() {

    }

    private void updateCursor() {
        if (cursor != null) cursor.close();
        // An empty notebook queries all dated notes, otherwise the notes in that folder. Both are
        // ordered by the sortString entry at sortType.
        cursor = ("".equalsIgnoreCase(notebook)) ? db.getDatedNotes(" order by " + getResources().getStringArray(R.array.sortString)[sortType]) :
                db.getNotesInFolder(" order by " + getResources().getStringArray(R.array.sortString)[sortType], notebook);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        adapter.filter(query);
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.filter(newText);
        return false;
    }

    @Override
    public void onRefresh() {
        // Leaves edit mode, re-queries, shows the normal menu group and drops the selection.
        editMode = false;
        updateCursor();
        adapter.notifyDataSetChanged();
        menu.setGroupVisible(R.id.noteSelection, false);
        menu.setGroupVisible(R.id.noteOption, true);
        selectedPositions.clear();
    }

    @Override
    public void onSortChanged(int sort) {
        sortType = sort;
        updateCursor();
        adapter.notifyDataSetChanged();
        // The saved value lets SortDialogFragment preselect the matching radio button the next
        // time it opens.
        PreferenceHelper.putInt("SortType", sortType, getContext());
    }
}
