/*
 * Shows every notebook with its note count in a list or grid, plus a trailing Trash entry, and
 * opens a notebook's notes when one is tapped. onCreateView builds both views and their adapters,
 * and each onStart calls loadNotebooks to fill the shared items list from the database. Search
 * text goes through applySearch to either loadNotebooksFiltered or loadNotebooks. Both adapters
 * render from that same items list. The chosen view mode is kept in preferences and toggled from
 * the options menu.
 */
package app.notes.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.core.PreferenceHelper;
import app.dialogs.NotepadDbHelper;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class NotebookListFragment extends Fragment implements SearchView.OnQueryTextListener, NotebookDeleteDialogFragment.NotebookDeleteListener {


    /**
     * Taken from the shared helper instance in onCreateView; every load method queries through it.
     */
    private NotepadDbHelper database;
    /**
     * Both adapters read the same items list, so each reload must notify both.
     */
    private NotebookListAdapter listAdapter;
    private NotebookGridAdapter gridAdapter;
    /**
     * Preference value picked in onCreateView; onCreateOptionsMenu reads it to decide which toggle
     * item to show.
     */
    String viewMode;
    ListView listView;
    GridView gridView;
    /**
     * Kept open between loads so a later load can close them first; each reload replaces both.
     */
    Cursor noteCursor,countCursor;
    Menu menu;
    String tag = NotebookListFragment.class.getSimpleName();
    /**
     * Backing data for both adapters, and the list that click and delete handlers index by
     * position.
     */
    List < CalendarEvent > items = new ArrayList < > ();

    /**
     * Rebuilds items from all notebooks, then sorts them and appends Trash last.
     */
    private void loadNotebooks() {

        // Clears the list first so repeated loads from onStart or search never duplicate entries.
        items.clear();
        if (noteCursor != null) noteCursor.close();
        if (countCursor != null) countCursor.close();
        // Both queries use the first entry of the same sort resource, but matching below goes by
        // name, so the row order of the two cursors need not agree.
        noteCursor = database.getNotebooks(" order by " + getResources().getStringArray(R.array.notebookSortStat)[0]);
        countCursor = database.getNoteCountsByFolder(" order by " + getResources().getStringArray(R.array.notebookSortStat)[0]);

        // For each notebook row, column 1 is the name and column 0 the id; the count cursor gives
        // the count in column 0 and the name in column 1.
        noteCursor.moveToFirst();
        for (int i = 0; i < noteCursor.getCount(); i++) {
            String notebookName = noteCursor.getString(1);
            long itemId = noteCursor.getLong(0);

            // Linear scan of the counts for a matching name. For example, with notebooks A and B
            // and a single count row (3, "A"), A gets 3, while B misses on the last row and gets
            // 0.
            if (countCursor.moveToFirst()) {
                for (int j = 0; j < countCursor.getCount(); j++) {
                    if (notebookName.equals(countCursor.getString(1))) {
                        items.add(new CalendarEvent(notebookName, countCursor.getInt(0), itemId));
                        break;
                    } else if (j == countCursor.getCount() - 1) {
                        items.add(new CalendarEvent(notebookName, 0, itemId));
                    }
                    countCursor.moveToNext();
                }
            } else {
                // An empty count cursor means no notebook has notes, so each one is added with
                // count 0.
                items.add(new CalendarEvent(notebookName, 0, itemId));
            }

            noteCursor.moveToNext();
        }

        String trashFolder = "Trash";
        // Sorting happens before Trash is appended, so Trash stays at the end whatever the sort
        // order.
        int sortPosition = PreferenceHelper.getInt("NotebookSortType", 0, getContext());
        sortItems(sortPosition);
        // The Trash count is the number of rows in the Trash folder; the sort clause has no effect
        // on that count.
        Cursor cursor = database.getNotesInFolder(" order by " + getResources().getStringArray(R.array.sortString)[sortPosition], trashFolder);
        items.add(new CalendarEvent(trashFolder, cursor.getCount(), 1L));
        cursor.close();

        listAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Same name-matching build as loadNotebooks, but restricted by the search query, and no Trash
     * entry is added.
     */
    private void loadNotebooksFiltered(String query) {

        items.clear();

        if (noteCursor != null) noteCursor.close();
        if (countCursor != null) countCursor.close();
        // The notebook query and the count query read different sort resources, which is harmless
        // because counts are matched by name.
        noteCursor = database.searchNotebooks(query, " order by " + getResources().getStringArray(R.array.notebookSortStat)[0]);
        countCursor = database.searchFolderNoteCounts(" order by " + getResources().getStringArray(R.array.notebookSort)[0],query);

        noteCursor.moveToFirst();
        for (int i = 0; i < noteCursor.getCount(); i++) {
            String notebookName = noteCursor.getString(1);
            long itemId = noteCursor.getLong(0);

            if (countCursor.moveToFirst()) {
                for (int j = 0; j < countCursor.getCount(); j++) {
                    if (notebookName.equals(countCursor.getString(1))) {
                        items.add(new CalendarEvent(notebookName, countCursor.getInt(0), itemId));
                        break;
                    } else if (j == countCursor.getCount() - 1) {
                        items.add(new CalendarEvent(notebookName, 0, itemId));
                    }
                    countCursor.moveToNext();
                }
            } else {
                items.add(new CalendarEvent(notebookName, 0, itemId));
            }

            noteCursor.moveToNext();
        }

        int sortPosition = PreferenceHelper.getInt("NotebookSortType", 0, getContext());
        sortItems(sortPosition);

        listAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Sort modes 0 and 1 order by name ascending and descending, 2 and 3 by count ascending and
     * descending. The descending modes sort ascending and then reverse the list. Any other value
     * leaves the list unsorted.
     */
    private void sortItems(int sortColumn) {
        switch (sortColumn) {
            case  0:
                Collections.sort(items, new Comparator() {
                    public int compareByName(CalendarEvent cal1, CalendarEvent cal2) {
                        // String.compareTo compares UTF-16 code units, so uppercase names sort
                        // before lowercase ones ("Zoo" before "apple").
                        return cal1.getName().compareTo(cal2.getName());
                    }
                    public int compare(Object o1, Object o2) {
                        return compareByName((CalendarEvent) o1, (CalendarEvent) o2);
                    }
                });
                break;
            case  1:
                Collections.sort(items, new Comparator() {
                    public int compareByName(CalendarEvent cal1, CalendarEvent cal2) {
                        return cal1.getName().compareTo(cal2.getName());
                    }
                    public int compare(Object o1, Object o2) {
                        return compareByName((CalendarEvent) o1, (CalendarEvent) o2);
                    }
                });
                Collections.reverse(items);
                break;
            case  2:
                Collections.sort(items, new Comparator() {
                    public int compareByCount(CalendarEvent cal1, CalendarEvent cal2) {
                        // Subtraction gives the sign of the comparison; for example, counts 2 and
                        // 5 give -3, so the notebook with 2 notes comes first.
                        return cal1.getCount() - cal2.getCount();
                    }
                    public int compare(Object o1, Object o2) {
                        return compareByCount((CalendarEvent) o1, (CalendarEvent) o2);
                    }
                });

                break;
            case  3:
                Collections.sort(items, new Comparator() {
                    public int compareByCount(CalendarEvent cal1, CalendarEvent cal2) {
                        return cal1.getCount() - cal2.getCount();
                    }
                    public int compare(Object o1, Object o2) {
                        return compareByCount((CalendarEvent) o1, (CalendarEvent) o2);
                    }
                });
                Collections.reverse(items);
                break;
        }
    }

    /**
     * Passes the id and name of the item at this position to the delete dialog; once deletion is
     * done, the dialog calls back into onDeleted on this fragment.
     */
    void showDeleteDialog(int position){
        NotebookDeleteDialogFragment dialog = NotebookDeleteDialogFragment.newInstance(this);
        CalendarEvent item = items.get(position);
        String name = item.getName();
        long id = item.getId();

        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putString("name", name);

        dialog.setArguments(bundle);

        dialog.show(getFragmentManager(), "NotebookDeleteDialogFragment");
    }

    /**
     * The query is lowercased with the default locale before filtering. An empty query restores
     * the full list, Trash included.
     */
    public void applySearch(String query) {
        query = query.toLowerCase(Locale.getDefault());
        if (!query.isEmpty())
            loadNotebooksFiltered(query);
        else
            loadNotebooks();
        listAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleted() {
        // Reloads after a delete so the removed notebook and changed counts disappear from both
        // views.
        loadNotebooks();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the per-item popup, in which only Delete is visible. The popup opens the delete
     * dialog for the given position and then closes itself.
     */
    public PopupWindow showMoreMenu(final int position) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity().getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_notebook_more_option, null);

        final PopupWindow popup = new PopupWindow(getActivity());
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final TextView rename = view.findViewById(R.id.txtRename);
        rename.setVisibility(View.GONE);
        final TextView delete = view.findViewById(R.id.txtDelete);

        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 10 ms fade gives brief tap feedback before the popup closes.
                Animation anim = android.view.animation.AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
                anim.setDuration(10);
                v.startAnimation(anim);

                popup.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = android.view.animation.AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
                anim.setDuration(10);
                v.startAnimation(anim);

                showDeleteDialog(position);

                popup.dismiss();
            }
        });
        popup.setFocusable(true);
        // Initial size; it is replaced by the size set in the posted runnable below.
        popup.setWidth(500);
        popup.setHeight(200);

        // Runs after layout so the rename view has measured dimensions, then resizes the popup
        // from them, allowing for two rows plus padding.
        view.post(new Runnable() {
            public void run() {
                int height = (rename.getHeight() * 2) + 15;
                int width = rename.getWidth();
                popup.update(width, height + 20);
            }
        });
        popup.setContentView(view);
        return popup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and with it items and the cursors, across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears whatever entries are already in the menu before inflating this fragment's own
        // menu.
        menu.clear();
        inflater.inflate(R.menu.menu_notebook, menu);
        this.menu = menu;
        "VAL_DEFAULT_LAUNCHVIEW_NOTEBOOKLIST".equalsIgnoreCase(PreferenceHelper.getString("KEY_DEFAULT_LAUNCHVIEW", "VAL_DEFAULT_LAUNCHVIEW_ALLNOTES", getContext()));

        // Shows only the toggle for the view that is not current; for example, in grid mode only
        // "list view" is offered.
        if (viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_GRID")) {
            menu.findItem(R.id.action_listview).setVisible(true);
            menu.findItem(R.id.action_gridview).setVisible(false);
        } else if (viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_LIST")) {
            menu.findItem(R.id.action_gridview).setVisible(true);
            menu.findItem(R.id.action_listview).setVisible(false);
        }
        // Hides the menu items that do not apply to the notebook list.
        menu.findItem(R.id.action_allNotesList).setVisible(false);
        menu.findItem(R.id.action_sort).setVisible(false);
        menu.findItem(R.id.action_addNotebook).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_sync).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ((MainActivity) getActivity()).showToolbar();

        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.db_content_main, container, false);

        listView = rootView.findViewById(R.id.lstNotes);
        gridView = rootView.findViewById(R.id.gridNotes);

        database = NotepadDbHelper.getInstance();
        // Defaults to grid when no preference is stored; a value matching neither constant leaves
        // both views at their layout defaults.
        viewMode = PreferenceHelper.getString("KEY_NOTEBOOKLIST_VIEW", "VAL_NOTEBOOKLIST_VIEW_GRID", getContext());

        if (viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_GRID")) {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else if (viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_LIST")) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.notebook));

        // Adapters are created here, before onStart runs loadNotebooks, which notifies both of
        // them.
        listAdapter = new NotebookListAdapter();
        gridAdapter = new NotebookGridAdapter();
        listView.setAdapter(listAdapter);
        gridView.setAdapter(gridAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                NoteListFragment noteFragment = new NoteListFragment();
                Bundle args = new Bundle();
                // The notebook is passed by name, so tapping the Trash entry opens the Trash
                // folder.
                args.putString("Notebook", items.get(position).getName());
                noteFragment.setArguments(args);

                ((MainActivity) getActivity()).showFragment(noteFragment, true, "NoteListFragment");
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                NoteListFragment noteFragment = new NoteListFragment();
                Bundle args = new Bundle();
                args.putString("Notebook", items.get(position).getName());
                noteFragment.setArguments(args);

                ((MainActivity) getActivity()).showFragment(noteFragment, true, "NoteListFragment");
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set by whichever toggle was chosen, then stored so the next onCreateView restores the
        // same view.
        String viewMode = "";
        switch (item.getItemId()) {
            case R.id.action_gridview:
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                menu.findItem(R.id.action_listview).setVisible(true);
                menu.findItem(R.id.action_gridview).setVisible(false);
                viewMode = "VAL_NOTEBOOKLIST_VIEW_GRID";
                break;
            case R.id.action_listview:
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                menu.findItem(R.id.action_gridview).setVisible(true);
                menu.findItem(R.id.action_listview).setVisible(false);
                viewMode = "VAL_NOTEBOOKLIST_VIEW_LIST";
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        PreferenceHelper.putString("KEY_NOTEBOOKLIST_VIEW", viewMode, getContext());
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the fragment becomes visible, so counts reflect notes added or removed
        // elsewhere.
        loadNotebooks();
        ((MainActivity) getActivity()).findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        applySearch(query);
        // Returning false lets the SearchView carry on with its default handling after the list is
        // filtered.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        applySearch(newText);
        return false;
    }

    /**
     * Caches the row's subviews; getView looks them up again on every bind and stores them here.
     */
    class NotebookViewHolder {
        TextView title, countLabel;
        ImageView moreButton;
    }

    /**
     * List-style rows built from items; item ids are positions, not notebook ids.
     */
    class NotebookListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position, not the database id; the id is read from items where it is
            // needed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            NotebookViewHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater
                        = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = layoutInflater.inflate(R.layout.view_notebook_list, parent, false);

                holder = new NotebookViewHolder();
                convertView.setTag(holder);

            } else {
                holder = (NotebookViewHolder) convertView.getTag();
            }
            convertView.setBackgroundColor(getResources().getColor(R.color.white));

            holder.title = convertView.findViewById(R.id.note);
            holder.countLabel = convertView.findViewById(R.id.count);
            holder.moreButton = convertView.findViewById(R.id.more);
            // The position is stored on the button so the shared click handler knows which row
            // opened the menu.
            holder.moreButton.setTag(position);
            ImageView img = convertView.findViewById(R.id.syncstatus);
            img.setVisibility(View.GONE);

            holder.title.setText(items.get(position).getName());
            holder.title.setTextColor(Color.BLACK);
            holder.countLabel.setText(items.get(position).getCount() + " Notes");

            // The more button is hidden, so its popup cannot be reached from these rows.
            holder.moreButton.setVisibility(View.GONE);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreMenu((Integer) v.getTag()).showAsDropDown(v, 0, -v.getHeight());
                }
            });
            return convertView;
        }

    }

    /**
     * Grid-style cells built from the same items list as the list adapter.
     */
    class NotebookGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            NotebookViewHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater
                        = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = layoutInflater.inflate(R.layout.view_note_grid_item, parent, false);

                holder = new NotebookViewHolder();
                convertView.setTag(holder);

            } else {
                holder = (NotebookViewHolder) convertView.getTag();
            }

            convertView.setBackgroundColor(getResources().getColor(R.color.white));

            ImageView imgView = convertView.findViewById(R.id.notebook_cover);
            Drawable d= imgView.getDrawable();
            // Tints the cover image of each cell white.
            d.setTint(getResources().getColor(R.color.white));

            holder.title = convertView.findViewById(R.id.note);
            holder.countLabel = convertView.findViewById(R.id.count);
            holder.moreButton = convertView.findViewById(R.id.more);
            holder.moreButton.setTag(position);
            ImageView img = convertView.findViewById(R.id.syncstatus);
            img.setVisibility(View.GONE);

            noteCursor.moveToPosition(position);
            String name = items.get(position).getName();
            // The grid title carries the count in parentheses, for example "Work (4)".
            name = name + " (" + items.get(position).getCount()+")";

            holder.title.setText(name);
            holder.countLabel.setText(items.get(position).getCount() + " Notes");
            holder.title.setTextColor(Color.WHITE);

            // As in the list adapter, the more button is hidden in grid cells.
            holder.moreButton.setVisibility(View.GONE);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreMenu((Integer) v.getTag()).showAsDropDown(v, 0, -v.getHeight());
                }
            });
            return convertView;
        }

    }
}
