package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.notebook.Note;
import app.notebook.Notebook;

import com.bumptech.glide.Glide;
import com.zalterex.notepad.R;

import drawable.DrawableOptions;

import java.io.File;
import java.util.List;

import com.bumptech.glide.signature.ObjectKey;

/**
 * Backs a RecyclerView either with a flat list of notes or with one notebook shown as a header row
 * that can expand to list its notes. In header mode, adapter position 0 is the header and position
 * p is note p-1. The notes are loaded from the notebook on the first header click. Long-press
 * selection mode is held in static flags shared by every instance, so it spans all notebooks at
 * once. Each constructor resets these flags.
 */
public class NotebookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so a long press in one adapter also stops the next click in every other adapter from
     * choosing a note.
     */
    private static boolean suppressItemClick;
    private static boolean suppressItemSelect;

    private NoteSelectionListener callback;
    private boolean expandable = true;
    private boolean expanded;
    /**
     * Holds an index into items, not an adapter position; -1 means no row is marked.
     */
    private int selectedPosition = -1;
    private ExpandableNotebookList parentList;

    private Context context;
    private AdapterData data;


    @Override
    public int getItemCount() {
        // For example, a notebook with 5 notes gives 1 row when collapsed and 6 when expanded; a
        // flat list of 5 gives 5.
        if(this.data.header == null) return this.data.items.size();
        else if(expanded) {
            return this.data.items.size()+1;
        }
        else {//contracted vertical list size is 1
            return 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // view type 1 is the notebook header, 2 a note row
        if(data.header == null) return 2;
        if(position == 0 ) return 1;
        else return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(this.data.header == null) {
            NoteViewHolder viewHolder = (NoteViewHolder) holder;
            // don't show check buttons, until user presses and holds an item
            viewHolder.selectionMode = suppressItemSelect;
            viewHolder.showCheckbox = false;
            viewHolder.bindNoteSummary((Note) data.items.get(position));
        }
        else if(holder instanceof HeaderViewHolder) {
            final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            final Notebook headerData = data.header;
            viewHolder.bind(headerData);
        }
        else if(holder instanceof NoteViewHolder) {
            final NoteViewHolder viewHolder = (NoteViewHolder) holder;
            viewHolder.selectionMode = suppressItemSelect;
            viewHolder.showCheckbox = false;
            // Position minus one turns the adapter position into an index in items, the same form
            // selectedPosition uses.
            if(selectedPosition != -1 && selectedPosition == (position - 1)) {
                viewHolder.completed = true;
            } else {
                viewHolder.completed = false;
            }
            viewHolder.bindNoteSummary((Note) data.items.get(position-1));

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if(viewType == 1) {
            final View view = LayoutInflater.from(this.context).inflate(R.layout.expandable_notebook_header, parent, false);
            viewHolder = new HeaderViewHolder(view, headerClickListener);
        }
        else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.generic_listitem_view,parent, false);
            // Note rows under a header are indented by 30 pixels; flat-list rows are not.
            if(data.header != null) {
                ( (RecyclerView.LayoutParams)view.getLayoutParams()).setMarginStart(30);
            }
            viewHolder = new NoteViewHolder(view,itemListener);
        }
        return viewHolder;
    }

    public static boolean isSuppressSelection() {
        return NotebookAdapter.suppressItemSelect;
    }

    public static void setSuppressSelection(boolean suppress) {
        NotebookAdapter.suppressItemSelect = suppress;
    }

    public NotebookAdapter(Context context, List data, NoteSelectionListener callback) {
        this.context = context;
        this.data = new AdapterData();
        this.data.items = data;
        // The flat-list constructor leaves header null, which puts every other method in flat
        // mode.
        if(callback !=null )this.callback = callback;
        suppressItemSelect=false;
        suppressItemClick=false;
    }

    public NotebookAdapter(Context context, Notebook data, View.OnClickListener headerClikListener,NoteSelectionListener callback) {
        this.context = context;
        this.data = new AdapterData();
        this.data.header = data;
        // A non-null listener replaces the default toggle declared in a field below. The header
        // then no longer expands this adapter on its own, and nothing else in this class sets
        // expanded.
        if(headerClikListener != null) this.headerClickListener = headerClikListener;
        if(callback !=null )this.callback = callback;
        suppressItemSelect=false;
        suppressItemClick=false;
    }

    public void setParentList(ExpandableNotebookList notebookList) {
        this.parentList = notebookList;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void setSelectedPosition(int pos) {
        this.selectedPosition = pos;
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameView;
        LinearLayout container;

        public HeaderViewHolder(View inflate, View.OnClickListener clickListener) {
            super(inflate);
            container = inflate.findViewById(R.id.header_container);
            container.setOnClickListener(clickListener);
            this.nameView = inflate.findViewById(R.id.notebook_name);
            this.imageView = inflate.findViewById(R.id.notebook_image);
        }


        public void bind(final Notebook notebookData) {
            nameView.setText(notebookData.getName());
            File file =notebookData.getCoverFile();
            if(file != null && file.exists()) {
                // The file's last-modified time is the cache signature, so a changed cover is
                // loaded again instead of reusing the cached image.
                Glide.with(imageView.getContext().getApplicationContext()).load(file)
                        .transition(DrawableOptions.createDefault())
                        .signature(new ObjectKey(String.valueOf(file.lastModified())))
                        .into(imageView) ;
            }

            // The cover color must be a string parseColor accepts. The text color is picked to
            // contrast with it.
            int bgColor=Color.parseColor(notebookData.getCoverColor());
            int textColor = UiUtils.getContrastColor(bgColor);
            nameView.setTextColor(textColor);
            container.setBackgroundColor(bgColor);

        }
    }

    private static class AdapterData{
        public List items;
        public Notebook header;
    }

    /**
     * Field initializers run before the constructor body, so this default exists when a
     * constructor decides whether to replace it.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            expanded=!expanded;
            // Notes are loaded only on the first toggle and then kept, so later changes to the
            // notebook are not reflected until setItems is called.
            if(data.items == null) {
                data.items = data.header.listNotes();
            }

            if(expanded) {
                // Rows are inserted or removed from position 1 so the header stays in place; the
                // header is then rebound to reflect its new state.
                notifyItemRangeInserted(1, data.items.size());
            }
            else {
                notifyItemRangeRemoved(1, data.items.size());
            }
            notifyItemChanged(0);
        }
    };

    NoteViewHolder.NoteActionListener itemListener = new NoteViewHolder.NoteActionListener() {
        @Override
        public void onItemLongClick(int index) {
            // Selection mode starts only while expandable is true. The full refresh rebinds every
            // row so they all pick up the new flag.
            if(expandable) {
                suppressItemClick = true;
                suppressItemSelect = true;
                notifyDataSetChanged();
            }
        }

        @Override
        public void onItemClick(int index) {
            if(callback != null) {
                if(parentList !=null) {
                    // Clearing all sibling adapters first, then setting this one, leaves exactly
                    // one row marked across the whole list.
                    parentList.setSelectedPosition(-1);
                }

                // Index is the adapter position. For example, in header mode a click at index 3
                // picks items[2].
                int pos =index;
                if(data.header != null) {
                    pos--;
                }
                selectedPosition = pos;

                final Note note = (Note) data.items.get(pos);
                // The first click after a long press only leaves selection mode; the next click
                // chooses a note.
                if(suppressItemClick || suppressItemSelect) {
                    suppressItemClick = false;
                    suppressItemSelect = false;
                } else {
                    callback.onNoteChosen(note);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public void onOptionsClick(View view, int pos) {
            final Object obj=data.items.get(data.header != null ? pos - 1 : pos);
            if(obj instanceof Note) {
                final Note note = (Note) obj;
                if(view.getId() == R.id.unlink) {
                    if(callback != null) callback.onNoteHighlighted(note);
                }
                else if (view.getId() == R.id.complete) {
                    // the complete button needs no action here
                }
                else if (view.getId() == R.id.close_options) {
                    suppressItemSelect = false;
                    suppressItemClick = false;
                    // Closing the options also turns off expandable, so later long presses are
                    // ignored until setExpandable(true) is called.
                    expandable = false;
                }
                notifyDataSetChanged();
            }
        }
    };

    public void setItems(List<Note> notesData) {
        this.data.items = notesData;
        notifyDataSetChanged();
    }
}
