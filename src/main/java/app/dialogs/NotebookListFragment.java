/*
 * Shows the user's notebooks in a RecyclerView, either as a list or as a grid, and lets the user
 * create, rename, delete, sort, search, drag to reorder and set covers. The fragment's notebooks
 * field is the one list the adapter reads. reloadNotebooks replaces it from NotebookManager,
 * filterByQuery narrows it from the allNotebooks snapshot taken when the search field gains focus,
 * and drags permute it in place before saveNotebooks stores the order. viewMode is read from
 * preferences in onCreateView and picks both the layout manager in setupRecyclerView and the item
 * layout in onCreateViewHolder, so a mode change rebuilds the adapter. Dialogs report back through
 * the listener interfaces implemented here, and cover edits go through PhotoEditFragment, with
 * selectedNotebook recording which notebook is being edited.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.PreferenceHelper;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import app.notepad.ui.PhotoEditFragment;
import app.ui.ColorPickerDialog;
import app.ui.UiUtils;
import com.bumptech.glide.Glide;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import drawable.DrawableOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Implements the callbacks of four dialog fragments and of the search view so each can call back
 * into this instance. Most of those callbacks end by reloading or redrawing the shared notebooks
 * list.
 */
public class NotebookListFragment extends Fragment implements SearchView.OnQueryTextListener, CreateNotebookDialogFragment.NameListener,
        SortNotebookDialogFragment.NotebookSortListener, RenameNotebookDialogFragment.RenameListener, DeleteNotebookDialogFragment.DeleteListener  {
    private String logTag = NotebookListFragment.class.getSimpleName();

    RecyclerView recyclerView;
    NotebookAdapter adapter;
    private ItemTouchHelper touchHelper;
    private Menu menu;
    /**
     * The list the adapter displays. getItemCount and every position lookup read it, so whatever
     * replaces or narrows it must be followed by a notify call before positions are used again.
     */
    private ArrayList<Notebook> notebooks = new ArrayList<>();
    private boolean isTablet = false;
    /**
     * The sort choice persisted under "NotebookSortType". onSortSelected stores the dialog's
     * choice, and clearView forces it to 4 after a drag.
     */
    private int sortType;
    private boolean showNoteCount = false;
    /**
     * Holds one of the three VAL_NOTEBOOKLIST_VIEW_* strings, always compared ignoring case. It
     * must be non-null before setupRecyclerView, onCreateViewHolder, bindData or
     * onCreateOptionsMenu runs, because each calls equalsIgnoreCase on it.
     */
    private String viewMode;
    /**
     * Snapshot of every notebook, taken when the search field gains focus and emptied when it
     * loses focus. filterNotebooks copies from it, so each keystroke filters the full set rather
     * than the previously narrowed list.
     */
    ArrayList<Notebook> allNotebooks = new ArrayList<>();

    /**
     * Passed to startActivityForResult in pickGalleryImage and matched in onActivityResult, which
     * tells the gallery result apart from other results.
     */
    private int pickImageRequestCode = 10051;
    /**
     * The notebook whose cover is being picked, drawn or edited. It is set before the photo editor
     * or picker opens, because onActivityResult and the editorListener callbacks receive no
     * notebook argument.
     */
    Notebook selectedNotebook;

    /**
     * Wired to the search view's focus listener in onCreateOptionsMenu, so the snapshot exists
     * only while the user is searching.
     */
    private void onSearchFocusChanged(boolean hasFocus) {
        if(hasFocus)
        {
            allNotebooks = NotebookManager.instance.getNotebooks();
        }
        else
            allNotebooks.clear();
    }

    /**
     * Adapter over the enclosing fragment's notebooks field. It is also the
     * NotebookAdapterListener that the drag callback drives. Because items are read through the
     * field, a list object swapped in by reloadNotebooks is seen without a new adapter.
     */
    public class NotebookAdapter extends RecyclerView.Adapter  implements NotebookAdapterListener {
        private Context context;

        /**
         * Holds one item's views. A single click listener serves both the whole item and its more
         * button, and the clicked view decides which action runs.
         */
        public class NotebookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView titleView,countView;
            ImageView moreButton,coverView,syncStatusView;

            /**
             * Records whether this holder started the sync animation, so rebinding an opened
             * notebook does not restart it. Holders are recycled, so the flag carries over between
             * the notebooks one holder shows.
             */
            private volatile boolean isAnimating;
            /**
             * The drawable the cover view had at inflation. bindData restores it when a notebook
             * has no cover image, so a recycled holder does not keep another notebook's picture.
             */
            private Drawable defaultCover;

            public NotebookViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.note);
                countView = view.findViewById(R.id.count);
                moreButton = view.findViewById(R.id.more);
                coverView = view.findViewById(R.id.notebook_cover);
                // Layouts without a notebook_cover view give null here. bindData then tints the
                // item's own background instead.
                defaultCover = coverView != null ? coverView.getDrawable() : null;
                syncStatusView=view.findViewById(R.id.syncstatus);
                view.setOnClickListener(this);
            }


            public void bindData(int position) {
                // Looks the notebook up in the fragment's current list, so binding reflects
                // whatever reloadNotebooks or filterNotebooks last put there.
                Notebook nb = notebooks.get(getAdapterPosition());
                // List rows show the count on its own line. Grid tiles append it to the name only
                // when the notecount_innbkname preference is on, for example "Work (12)".
                if(viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_LIST")) {
                    String name =nb.getName();
                    titleView.setText(name);
                    countView.setText(nb.getNoteCount()+" Notes");
                }else {
                    String name = nb.getName();
                    if (showNoteCount)
                        name = name + " (" + nb.getNoteCount() + ")";
                    titleView.setText(name);
                }

                // The sync icon is hidden only when the notebook neither needs sync nor is open.
                // An open notebook gets the animated icon, and a notebook that only needs sync
                // shows the icon without animation. Both branches cast the syncstatus drawable to
                // AnimatedVectorDrawable.
                if(!nb.isSyncRequired()&& !nb.isOpened())
                {
                    ((AnimatedVectorDrawable)syncStatusView.getDrawable()).stop();
                    isAnimating=false;
                    syncStatusView.setVisibility(View.GONE);
                }else
                {
                    syncStatusView.setVisibility(View.VISIBLE);

                    AnimatedVectorDrawable anim =(AnimatedVectorDrawable)syncStatusView.getDrawable();
                    // Starting only when not already animating keeps a rebind from restarting the
                    // animation midway.
                    if(nb.isOpened() && !isAnimating) {

                        isAnimating=true;
                        anim.start();
                    }else if(!nb.isOpened()) {
                        isAnimating=false;
                        anim.stop();
                    }

                }



                moreButton.setOnClickListener(this);

                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so getCoverColor must return a form it accepts, such as "#RRGGBB".
                int baseColor = Color.parseColor(nb.getCoverColor());

                // In list mode, title and count take the contrast color that UiUtils derives from
                // the cover color, so the text stays readable against it.
                if(viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_LIST")) {
                    int contrastColor = UiUtils.getContrastColor(baseColor);
                    titleView.setTextColor(contrastColor);
                    countView.setTextColor(contrastColor);
                }
                if(coverView!=null) {
                    File cover = nb.getCoverFile();

                    // A cover file takes precedence over the color. The file's lastModified time
                    // serves as the Glide signature, so after the file is rewritten the cache key
                    // changes and the new image loads instead of a cached one.
                    if (cover != null && cover.exists()) {
                        Glide.with(getContext().getApplicationContext())
                                .load(cover)
                                .transition(DrawableOptions.createDefault())
                                .signature(new ObjectKey(String.valueOf(cover.lastModified())))
                                .into(coverView);
                    } else {
                        // Clearing first cancels any pending Glide load into this recycled view,
                        // so that load cannot overwrite the default cover afterwards.
                        Glide.with(getContext().getApplicationContext()).clear(coverView);
                        coverView.setImageDrawable(defaultCover);
                        Drawable background = coverView.getDrawable();
                        if (background == null)
                            return;
                        // Tinting the restored default drawable shows the notebook's chosen color
                        // as its cover.
                        background.setTint(baseColor);
                    }
                }

                else {
                    // Without a cover view, the item's background carries the cover color.
                    Drawable background = itemView.getBackground();
                    if (background == null)
                        return;
                    background.setTint(baseColor);
                }


            }

            @Override
            public void onClick(View view) {
                // The more button opens the options popup with its top-left corner at the button's
                // screen position. Any other click on the item opens the notebook.
                if (view == moreButton) {
                    PopupWindow popup = createMoreOptionsPopup(getAdapterPosition());
                    int[] location = new int[2];
                    moreButton.getLocationOnScreen(location);
                    popup.showAtLocation(moreButton,
                            Gravity.NO_GRAVITY,
                            location[0],
                                    location[1]
                    );
                } else if (view == itemView) {
                    ((MainActivity) getActivity()).onNotebookOpened();
                    // Opens a NoteListFragment for this notebook through
                    // MainActivity.loadFragment, passing the folder name under "NotebookPath".
                    // MainActivity is notified through onNotebookOpened before the fragment is
                    // built.
                    Fragment fragment = new NoteListFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("NotebookPath", notebooks.get(getAdapterPosition()).getFolderName());
                    fragment.setArguments(arguments);
                    ((MainActivity) getActivity()).loadFragment(fragment, true, "NoteListFragment");
                }
            }
        }

        public NotebookAdapter(Context context, ArrayList<Notebook> notebooks) {
            this.context = context;
        }


        @Override
        public NotebookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view=null;

            // The item layout follows viewMode at creation time. A mode change is handled by
            // building a new adapter in setupRecyclerView, so existing holders never need to
            // switch layouts.
            if(viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_LIST"))                      {
                 view = LayoutInflater.from(context)
                        .inflate(R.layout.view_notebook_list, parent, false);
            }
            else
                 view = LayoutInflater.from(context)
                        .inflate(R.layout.view_note_grid_item, parent, false);


            return new NotebookViewHolder(view);
        }

        public void bindItem(NotebookViewHolder holder, int position) {
            holder.bindData(position);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates NotebookViewHolder instances.
            bindItem((NotebookViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return notebooks.size();
        }



        /**
         * Moves one item by adjacent swaps, so the items in between shift by one, matching what
         * notifyItemMoved announces. For example, moving 0 to 2 on [A,B,C] gives [B,A,C] after the
         * first swap and [B,C,A] after the second.
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(notebooks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(notebooks, i, i - 1);
                }
            }
            // Only the in-memory and visible order change here. The new order is stored once the
            // drag ends, in clearView.
            notifyItemMoved(fromPosition, toPosition);
        }


        @Override
        public void onItemSelected(NotebookViewHolder holder) {
        }

        @Override
        public void onItemCleared(NotebookViewHolder holder) {
        }
    }
    /**
     * Enables long-press dragging in all four directions and turns off swiping. Each drag step is
     * forwarded to the adapter, and when the interaction ends the sort switches to custom and the
     * order is saved.
     */
    public class NotebookDragCallback extends ItemTouchHelper.Callback {
        private final NotebookAdapterListener listener;

        public NotebookDragCallback(NotebookAdapterListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Sideways directions are included because the grid layouts place neighbours left and
            // right as well as above and below.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START
                    | ItemTouchHelper.END;
            int swipeFlags = 0;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {

            // Each time the dragged item passes a new target, the backing list is updated at once.
            // Returning true tells ItemTouchHelper the move took effect.
            listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Only a non-idle state, the start of a drag, is forwarded here. The end of the drag
            // is reported through clearView instead.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof NotebookAdapter.NotebookViewHolder) {
                    NotebookAdapter.NotebookViewHolder noteViewHolder = (NotebookAdapter.NotebookViewHolder) viewHolder;
                    listener.onItemSelected(noteViewHolder);
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // ItemTouchHelper calls this when the touch interaction ends, whether or not the item
            // moved. After the listener is told, the sort type is updated and the current order is
            // handed to saveNotebooks.
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof NotebookAdapter.NotebookViewHolder) {
                NotebookAdapter.NotebookViewHolder noteViewHolder = (NotebookAdapter.NotebookViewHolder) viewHolder;
                listener.onItemCleared(noteViewHolder);
            }
            // a manual drag switches to the custom sort order
            if(sortType!=4)
            {
                sortType=4;
                // Stored under the same key that onCreateView and onSortSelected use, so the
                // custom order is still chosen the next time the view is created.
                PreferenceHelper.putInt("NotebookSortType", sortType,getContext());
            }
            saveNotebooks();

        }

    }
    /**
     * Callbacks from NotebookDragCallback to the adapter, so the drag helper depends only on these
     * three methods and not on the adapter class.
     */
    public interface NotebookAdapterListener {
        void onItemMove(int fromPosition, int toPosition);
        void onItemSelected(NotebookAdapter.NotebookViewHolder holder);
        void onItemCleared(NotebookAdapter.NotebookViewHolder holder);
    }
    /**
     * Asks the launcher to pin a shortcut that starts MainActivity with action "LaunchNotebook"
     * and the notebook's folder name. The folder name is also the shortcut id, which is how an
     * already pinned shortcut is recognised. When pin requests are not supported, nothing happens.
     */
    private void createShortcut(Notebook nd)
    {
        ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);

        if (shortcutManager.isRequestPinShortcutSupported()) {
            ArrayList<ShortcutInfo> pinnedShortcuts = new ArrayList<>(shortcutManager.getPinnedShortcuts());
            for (ShortcutInfo si:pinnedShortcuts) {
                // Ids are compared ignoring case, so folder names that differ only in case count
                // as the same shortcut.
                if(si.getId().equalsIgnoreCase(nd.getFolderName()))
                {
                    UiUtils.showToast(getActivity(),"Shortcut already exists!");
                    return;
                }
            }
            Intent shortcutIntent = new Intent(getContext(), MainActivity.class);
            shortcutIntent.setAction("LaunchNotebook");
            shortcutIntent.putExtra("NotebookPath", nd.getFolderName());
            shortcutIntent.putExtra("callFrom", "ShortcutTitleClick");
            Icon icon = Icon.createWithResource(getContext(), R.drawable.ic_launcher);
            ShortcutInfo info = new ShortcutInfo.Builder(getContext(), nd.getFolderName())
                    .setShortLabel(nd.getName())
                    .setIntent(shortcutIntent)
                    .setIcon(icon)
                    .build();
            // Passing null for the callback means the app is not told whether the user accepted
            // the pin request.
            shortcutManager.requestPinShortcut(info, null);
        }
    }
    /**
     * The picker's callback changes the notebook object in place and marks it as needing sync,
     * which makes bindData show its sync icon. It then redraws the list so the new tint appears.
     */
    private void showNoteColorDialog(Notebook nd) {
        ColorPickerDialog noteColorPickerDialog = ColorPickerDialog.newInstance(new ColorPickerDialog.ColorSelectionListener() {
            @Override
            public void onColorSelected(String color) {
                nd.setCoverColor(color);
                nd.setSyncRequired( true);
                refreshList();
            }

        });
        // Opens the picker on the notebook's current color.
        noteColorPickerDialog.setInitialColor2(nd.getCoverColor());
        noteColorPickerDialog.show(getFragmentManager(), "NoteColorDialogFragment");
    }
    /**
     * Handles only a successful gallery pick. The chosen image opens in PhotoEditFragment, which
     * targets selectedNotebook's folder under Notebook.COVER_FILE_NAME, and editorListener redraws
     * the list when the editor is left.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == pickImageRequestCode) {
                // selectedNotebook was set by pickGalleryImage before the picker started, and the
                // result intent carries the picked image's Uri.
                Uri imageUri = data.getData();
                PhotoEditFragment f = PhotoEditFragment.newInstanceFromSource(imageUri,editorListener,selectedNotebook.getDir(), Notebook.COVER_FILE_NAME);
                f.setUnsaved(true);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, f, f.getTag())
                        .addToBackStack("DrawImage")
                        .commit();
            }
        }
    }
    /**
     * Rebuilds the layout manager, adapter and drag helper for the current viewMode. It runs on
     * view creation and on each view-mode switch. The grid has 3 columns (4 in landscape), the
     * two-column grid has 2 (3 in landscape), and the list uses a vertical LinearLayoutManager.
     */
    private void setupRecyclerView()
    {
        if (viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_GRID")) {
            int spanCount = 3;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                spanCount = 4;
            recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), spanCount));
        }else if(viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_GRID_2COLS")) {
            //Grid 2cols
            int spanCount = 2;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                spanCount = 3;
            recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), spanCount));
        }else if(viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_LIST"))
        {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        // A fresh adapter is set so that holders inflated for the previous mode are not reused
        // with the wrong item layout.
        adapter = new NotebookAdapter(recyclerView.getContext(), notebooks);
        recyclerView.setAdapter(adapter);
        NotebookDragCallback noberDragCallback = new NotebookDragCallback(adapter);
        // The previous ItemTouchHelper is detached first, so two helpers are never attached to the
        // same RecyclerView after a mode switch.
        if (touchHelper != null)
            touchHelper.attachToRecyclerView(null);
        touchHelper = new ItemTouchHelper(noberDragCallback);
        touchHelper.attachToRecyclerView(recyclerView);
    }
    /**
     * Shows the notebook's size text and note count in a plain alert dialog.
     */
    private void showNotebookInfo(Notebook nb) {
        String info = "Size:"+nb.getSizeText()+"\nNote Count: "+nb.getNoteCount();
        UiUtils.showAlertDialog(getActivity(),"Notebook Info",info);
    }

    /**
     * Callback handed to PhotoEditFragment for cover edits. Its callbacks flag selectedNotebook as
     * needing sync, and leaving the editor pops it off the back stack and redraws the list so the
     * changed cover file is loaded.
     */
    PhotoEditFragment.EditorCallback editorListener=new PhotoEditFragment.EditorCallback() {
        @Override
        public void onImageInserted(ImageSpan imageSpan, String path) {
        }
        // Flags selectedNotebook for sync and redraws the list, then returns null. The null check
        // covers the case where no notebook was chosen.
        @Override
        public ImageSpan findImageSpan(String path) {
            if (selectedNotebook != null)
                selectedNotebook.setSyncRequired( true);
            refreshList();
            return null;
        }

        @Override
        public void onImageRemoved(String path) {
            if (selectedNotebook != null)
                selectedNotebook.setSyncRequired( true);
        }

        @Override
        public void goBack() {
            // Popping the back stack removes the editor and shows this list again. The refresh
            // then rebinds the items, and the lastModified signature in bindData makes Glide load
            // the rewritten cover.
            getActivity().getSupportFragmentManager().popBackStack();
            refreshList();
        }
    };

    /**
     * The toolbar is updated only when the fragment is both visible and already resumed. onResume
     * performs the same update when resumption comes second.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //if visible to user and the fragment is resumed
        if (isVisibleToUser && this.isResumed()) {
            ((MainActivity)getActivity()).updateToolbar();
        }
    }

    /**
     * Rebuilds notebooks from the allNotebooks snapshot and drops every name that does not contain
     * the query, ignoring case. For example, query "wo" keeps "Work" and "Homework" and drops
     * "Ideas".
     */
    private void filterNotebooks(String query) {
        notebooks.clear();
        notebooks.addAll(allNotebooks);
        notebooks.removeIf(new Predicate<Notebook>() {
            @Override
            public boolean test(Notebook n) {
                return !n.getName().toLowerCase().contains(query.toLowerCase());
            }
        });
    }
    /**
     * An empty query restores the full list from NotebookManager rather than from the snapshot.
     * Either path then redraws every item, since filtering can remove items anywhere in the list.
     */
    public void filterByQuery(String query)
    {
        query = query.toLowerCase(Locale.getDefault());
        if(!query.isEmpty())
            filterNotebooks(query);
        else
            reloadNotebooks();

        adapter.notifyDataSetChanged();
    }
    /**
     * Filtering runs on every keystroke. Returning false leaves the SearchView's default handling
     * in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        filterByQuery(newText);
        return false;
    }

    /**
     * Submitting filters again with the same query, and false again leaves the default handling to
     * the SearchView.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        filterByQuery(query);
        return false;
    }
    /**
     * The dialog reports the entered name back through onNameEntered.
     */
    void showAddNotebookDialog() {
        // Create an instance of the dialog fragment and show it
        CreateNotebookDialogFragment dialog = CreateNotebookDialogFragment.newInstance(this);
        dialog.show(getFragmentManager(), "NotebookAddDialogFragment");
    }
    /**
     * The position is stored on the dialog and the folder name is passed as "NotebookPath". The
     * dialog hands the same position back through onDeleted.
     */
    void showDeleteNotebookDialog(int position)
    {
        // Create an instance of the dialog fragment and show it
        DeleteNotebookDialogFragment dialog = DeleteNotebookDialogFragment.newInstance(this);
        dialog.position=position;
        String path=notebooks.get(position).getFolderName();
        Bundle args=new Bundle();
        args.putString("NotebookPath", path);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "NotebookDeleteDialogFragment");
    }
    /**
     * Records the notebook and opens a content picker limited to images. The result returns in
     * onActivityResult under pickImageRequestCode.
     */
    void pickGalleryImage(Notebook nd) {
        selectedNotebook = nd;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, pickImageRequestCode);
    }
    /**
     * The chosen sort comes back through onSortSelected.
     */
    void showSortDialog() {
        // Create an instance of the dialog fragment and show it
        SortNotebookDialogFragment dialog = SortNotebookDialogFragment.newInstance(this);
        dialog.show(getFragmentManager(), "NotebookSortDialogFragment");
    }

    /**
     * Opens PhotoEditFragment targeting the notebook's folder under Notebook.COVER_FILE_NAME and
     * adds it to the back stack, so editorListener.goBack can pop it.
     */
    public void openDrawEditor(Notebook nd) {
        selectedNotebook = nd;
        PhotoEditFragment pef = PhotoEditFragment.newInstanceNamed(editorListener, nd.getDir(), Notebook.COVER_FILE_NAME);
        Fragment f = pef;
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, f, f.getTag())
                .addToBackStack(f.getTag())
                .commit();
    }
    /**
     * Builds the options popup for the item at position. The notebook is read once here, so color,
     * picture, shortcut and info actions act on that object, while rename and delete pass the
     * position on to their dialogs. The button set depends on whether the notebook already has a
     * cover.
     */
    public PopupWindow createMoreOptionsPopup(int position) {
        LayoutInflater li=(LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=li.inflate(R.layout.view_notebook_more_option, null);
        final PopupWindow popup = new PopupWindow(getActivity());
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView renameButton=view.findViewById(R.id.txtRename);
        TextView deleteButton=view.findViewById(R.id.txtDelete);
        TextView colorButton=view.findViewById(R.id.txtChangeColor);
        TextView gallryButton=view.findViewById(R.id.txtSetGalleryPic);
        TextView drawButton=view.findViewById(R.id.txtSetDrawPic);
        TextView removePicButton=view.findViewById(R.id.txtRemovePic);
        TextView sdcardButton=view.findViewById(R.id.txtEditPic);
        TextView addToHomeButton=view.findViewById(R.id.txtAddToHome);
        TextView showInfoButton=view.findViewById(R.id.showInfo);
        Notebook nb=notebooks.get(position);

        // hasCover picks both the visible buttons below and the row count used when sizing the
        // popup.
        boolean isInverseTextColor=nb.hasCover();

        renameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);

                // The 10 ms fade-in gives a brief press effect on the tapped button before the
                // dialog opens and the popup closes.
                fadeInAnimation.setDuration(10);
                v.startAnimation(fadeInAnimation);
                showRenameDialog(position);
                popup.dismiss();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);

                fadeInAnimation.setDuration(10);
                v.startAnimation(fadeInAnimation);
                showDeleteNotebookDialog(position);
                popup.dismiss();
            }
        });
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteColorDialog(nb);
                popup.dismiss();
            }
        });
        gallryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickGalleryImage(nb);
                popup.dismiss();
            }
        });
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawEditor(nb);
                popup.dismiss();
            }
        });
        // After removeCover, a redraw is enough: bindData shows the tinted default cover when no
        // cover file exists.
        removePicButton.setOnClickListener(v -> {
            nb.removeCover();

            refreshList();

            popup.dismiss();
        });

        // The popup is dismissed before the editor replaces the content. selectedNotebook is set
        // so editorListener flags this notebook for sync.
        sdcardButton.setOnClickListener(v -> {
            popup.dismiss();

            selectedNotebook = nb;
            File file=nb.getCoverFile();
            PhotoEditFragment f = PhotoEditFragment.newInstanceFromFile(file,editorListener);
            UiUtils.replaceFragment(getActivity().getSupportFragmentManager(),R.id.container,f,true);

        });
        addToHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createShortcut(nb);
                popup.dismiss();
            }
        });
        showInfoButton.setOnClickListener(v -> {
            showNotebookInfo(nb);
            popup.dismiss();
        });
        // With a cover, six rows show: rename, delete, remove picture, edit picture, add to home
        // and info. Without one, seven show: rename, delete, color, gallery, draw, add to home and
        // info. These counts match the row count used when sizing.
        if(isInverseTextColor)
        {
            drawButton.setVisibility(View.GONE);
            gallryButton.setVisibility(View.GONE);
            removePicButton.setVisibility(View.VISIBLE);
            sdcardButton.setVisibility(View.VISIBLE);
            colorButton.setVisibility(View.GONE);


        }
        else {
            drawButton.setVisibility(View.VISIBLE);
            gallryButton.setVisibility(View.VISIBLE);
            colorButton.setVisibility(View.VISIBLE);

            removePicButton.setVisibility(View.GONE);
            sdcardButton.setVisibility(View.GONE);


        }
        popup.setFocusable(true);

        // 600 by 200 is only a starting size. The posted runnable resizes the popup once the
        // buttons have real dimensions.
        popup.setWidth(600);
        final int min_btncount=7;
        popup.setHeight(200);

        // size the popup to its buttons once they are laid out
        view.post(new Runnable() {
            @Override
            public void run() {
                int offsety=5;
                // Uses six rows when the notebook has a cover and seven otherwise. For example,
                // seven 48 px rows give 7*48 + 5*3 = 351, and adding 20 gives a height of 371. The
                // width is taken from a single button.
                int buttonCount=isInverseTextColor?min_btncount-1:min_btncount;
                int menuHeight=(buttonCount*renameButton.getHeight())+offsety*3;
                int menuWidth=renameButton.getWidth();
                popup.update(menuWidth,menuHeight+20);
            }
        });

        popup.setContentView(view);

        return popup;
    }
    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity)getActivity()).updateToolbar();
    }
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).updateToolbar();
    }

    /**
     * Skips the redraw while the list is hidden. The adapter still reads the current notebooks
     * field the next time it binds.
     */
    public void refreshList()
    {
        if(recyclerView.getVisibility()== View.VISIBLE)
            recyclerView.getAdapter().notifyDataSetChanged();
    }
    /**
     * The dialog receives the notebook object itself and reports back through onRenamed.
     */
    void showRenameDialog(int position) {
        // Create an instance of the dialog fragment and show it
        RenameNotebookDialogFragment dialog = RenameNotebookDialogFragment.newInstance(this,notebooks.get(position));
        dialog.show(getFragmentManager(), dialog.getTag());

    }

    /**
     * Hands the list in its current display order to NotebookManager as the custom sort order.
     */
    private void saveNotebooks()
    {
        NotebookManager.instance.saveCustomSortOrder(notebooks);

    }
    /**
     * A new notebook is appended to the current list, which is saved as the custom order before
     * reloading from NotebookManager. If createUniqueNotebook throws IOException, the
     * repeatNotebook message is shown and the list is left unchanged.
     */
    @Override
    public void onNameEntered(String name) {
        try {
            Notebook nb = NotebookManager.instance.createUniqueNotebook(name);
            notebooks.add(nb);
            saveNotebooks();
            reloadNotebooks();
        } catch (IOException e) {
            Toast.makeText(getActivity(),
                    getString(R.string.repeatNotebook), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onRenamed() {
        saveNotebooks();

        reloadNotebooks();
    }
    /**
     * The position stored on the delete dialog indexes notebooks. That item is removed, the
     * remaining order is saved, and the list is reloaded.
     */
    @Override
    public void onDeleted(int position) {
        notebooks.remove(position);
        saveNotebooks();
        reloadNotebooks();
    }
    @Override
    public void onSortSelected(int selected) {

        // Persisted under the same key read in onCreateView, then the list is reloaded from
        // NotebookManager.
        sortType = selected;
        PreferenceHelper.putInt("NotebookSortType", sortType,getContext());
        reloadNotebooks();
    }
    /**
     * Replaces the field with NotebookManager's list rather than copying into it. The adapter
     * reads the field on each call, so it picks up the new list without being rebuilt.
     */
    public void reloadNotebooks() {
        // read notebooks into list
        notebooks.clear();
        notebooks=NotebookManager.instance.getNotebooks();
        refreshList();
    }

    /**
     * Public hook that only redraws, without reloading the notebooks.
     */
    public void onDataChanged() {
        refreshList();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance keeps this instance and its fields across configuration changes. The
        // view is still recreated, so onCreateView runs again and rebuilds the RecyclerView.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's items in the menu. The menu reference is kept
        // for onOptionsItemSelected, which toggles the view-mode items, and the SearchView is
        // built in code and attached to the search item.
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_notebook, menu);
        this.menu = menu;

        MenuItem itemSearch = menu.findItem(R.id.action_search);
        Context toolBarContext =((MainActivity)getActivity()).getSupportActionBar().getThemedContext();
        SearchView searchView = new SearchView(toolBarContext);
        MenuItemCompat.setShowAsAction(itemSearch, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(itemSearch, searchView);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onSearchFocusChanged(hasFocus);
            }
        });

        // The item for the active mode is hidden and the other two are shown, so the menu offers
        // only switches to a different mode.
        if(viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_GRID"))
        {
            menu.findItem(R.id.action_listview).setVisible(true);
            menu.findItem(R.id.action_gridview).setVisible(false);
            menu.findItem(R.id.action_gridview_2cols).setVisible(true);
        }
        else if(viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_LIST"))
        {
            menu.findItem(R.id.action_gridview).setVisible(true);
            menu.findItem(R.id.action_listview).setVisible(false);
            menu.findItem(R.id.action_gridview_2cols).setVisible(true);
        }//Grid 2 cols is current
        else if(viewMode.equalsIgnoreCase("VAL_NOTEBOOKLIST_VIEW_GRID_2COLS"))
        {
            menu.findItem(R.id.action_gridview_2cols).setVisible(false);
            menu.findItem(R.id.action_gridview).setVisible(true);
            menu.findItem(R.id.action_listview).setVisible(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, parent, savedInstanceState);



        View rootView = inflater.inflate(R.layout.content_main, parent, false);
        ((MainActivity)getActivity()).setupActionBar();
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.notebook));

        isTablet=((MainActivity)getActivity()).isTablet();

        // Resolves the theme's list_bgcolor attribute and paints the root view with the resulting
        // color value.
        TypedValue tv = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.list_bgcolor, tv, true);
        rootView.setBackgroundColor(tv.data);

        // These preferences are re-read on every view creation: sort type defaults to 0, the note
        // count in grid names is off, and the view mode is the grid.
        sortType = PreferenceHelper.getInt("NotebookSortType", 0,getContext());
        showNoteCount= PreferenceHelper.getBoolean("notecount_innbkname",false,getContext());

        viewMode=PreferenceHelper.getString("KEY_NOTEBOOKLIST_VIEW", "VAL_NOTEBOOKLIST_VIEW_GRID",getContext());


        ImageView fab=(ImageView) rootView.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                // Getting the x and y position of the fab button on Screen.
                fab.getLocationOnScreen(location);
                final PopupWindow popUp=  UiUtils.createAddOptionsPopup(getActivity(),getView(),null);
                popUp.showAtLocation(fab,
                        Gravity.NO_GRAVITY,
                        location[0] - fab.getWidth()/2-25 ,location[1] -(fab.getHeight()*2+fab.getHeight()/2 + 50)
                );

            }
        });

        NotebookManager.instance.getDefaultNotebook();
        recyclerView=rootView.findViewById(R.id.recycle_view);
        // setupRecyclerView needs both recyclerView and viewMode, so it runs only after both are
        // assigned above.
        setupRecyclerView();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start, not only on view creation, shows the current notebooks when
        // this screen comes back to the front.
        reloadNotebooks();
        ((MainActivity)getActivity()).findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_addNotebook:
                showAddNotebookDialog();
                return true;

            case R.id.action_sync:
                ((MainActivity)getActivity()).startSync();
                break;
            case R.id.action_sort:
                showSortDialog();

                return true;
            case R.id.action_gridview:
                menu.findItem(R.id.action_listview).setVisible(true);
                menu.findItem(R.id.action_gridview_2cols).setVisible(true);
                menu.findItem(R.id.action_gridview).setVisible(false);
                viewMode="VAL_NOTEBOOKLIST_VIEW_GRID";
                PreferenceHelper.putString("KEY_NOTEBOOKLIST_VIEW","VAL_NOTEBOOKLIST_VIEW_GRID",getContext());
                setupRecyclerView();
                return true;
            case R.id.action_gridview_2cols:
                menu.findItem(R.id.action_listview).setVisible(true);
                menu.findItem(R.id.action_gridview).setVisible(true);
                menu.findItem(R.id.action_gridview_2cols).setVisible(false);
                viewMode="VAL_NOTEBOOKLIST_VIEW_GRID_2COLS";
                PreferenceHelper.putString("KEY_NOTEBOOKLIST_VIEW","VAL_NOTEBOOKLIST_VIEW_GRID_2COLS",getContext());
                setupRecyclerView();
                return true;
            case R.id.action_listview:
                menu.findItem(R.id.action_gridview).setVisible(true);
                menu.findItem(R.id.action_gridview_2cols).setVisible(true);
                menu.findItem(R.id.action_listview).setVisible(false);
                viewMode="VAL_NOTEBOOKLIST_VIEW_LIST";
                PreferenceHelper.putString("KEY_NOTEBOOKLIST_VIEW","VAL_NOTEBOOKLIST_VIEW_LIST",getContext());
                setupRecyclerView();

                return true;

            case R.id.action_search:
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
                // The query listener is attached when the search item is selected.
                searchView.setOnQueryTextListener(this);
                return true;
            case R.id.action_allNotesList:
                Fragment fragment = new NoteListFragment();
                Bundle arguments = new Bundle();

                // An empty "NotebookPath" is passed for the all-notes list, and that view is
                // stored as the default launch view.
                arguments.putString("NotebookPath", "");
                fragment.setArguments(arguments);
                ((MainActivity) getActivity()).loadFragment(fragment, false, "NoteListFragment");
                PreferenceHelper.putString("KEY_DEFAULT_LAUNCHVIEW","VAL_DEFAULT_LAUNCHVIEW_ALLNOTES",getContext());

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


}
