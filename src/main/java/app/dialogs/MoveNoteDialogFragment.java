/*
 * Shows the notebooks in a dialog with no title bar and passes the one the user taps to a
 * registered listener, then closes the dialog. The list comes from NotebookManager.instance and is
 * drawn by the inner adapter. The add icon opens CreateNotebookDialogFragment with this fragment
 * as its name listener, and onNameEntered creates the notebook and reloads the list. The listener
 * must be set before the dialog starts, because onStart closes the dialog when none is set.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.notebook.Notebook;
import app.notebook.NotebookManager;

import com.zalterex.notepad.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MoveNoteDialogFragment extends androidx.fragment.app.DialogFragment implements CreateNotebookDialogFragment.NameListener
{
    String tag = MoveNoteDialogFragment.class.getSimpleName();
    /**
     * The adapter reads this field on every call and keeps no copy of its own, so swapping the
     * list and calling notifyDataSetChanged is enough to show new data.
     */
    List notebooks = new ArrayList();
    private NotebookListAdapter adapter;
    private OnNotebookSelectedListener listener;
    /**
     * Set in onCreateView to the screen width minus 50 pixels, and applied to the window in
     * onStart.
     */
    int dialogWidth;
    public interface OnNotebookSelectedListener
    {
        void onNotebookSelected(Notebook notebook);
    }

    /**
     * Needs adapter to be non-null. setupViews assigns the adapter before its first call to this
     * method.
     */
    private void refreshNotebooks()
    {
        notebooks.clear();
        notebooks = NotebookManager.instance.getNotebooks();
        adapter.notifyDataSetChanged();
    }

    private void setupViews(View v)
    {
        ImageView addButton = v.findViewById(R.id.addNote);
        ListView notebookListview = v.findViewById(R.id.notebookList);
        TextView title = v.findViewById(R.id.title);
        // The "action" argument picks the title: Copy, Move or SelectNotebook, compared ignoring
        // case. Any other value keeps the layout's own title. When there are arguments, they must
        // hold an "action" string.
        if (getArguments()!=null)
        {
            if (getArguments().getString("action").equalsIgnoreCase("Copy"))
            title.setText(getString(R.string.duplicateTitle));
            else if (getArguments().getString("action").equalsIgnoreCase("Move"))
            title.setText(getString(R.string.moveNote));
            else if (getArguments().getString("action").equalsIgnoreCase("SelectNotebook"))
            title.setText(getString(R.string.selectNotebook));
        }else
        title.setText(getString(R.string.moveNote));
        notebookListview.setAdapter(adapter = new NotebookListAdapter());
        refreshNotebooks();
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showAddNotebookDialog();
            }
        });
        notebookListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id)
            {
                // With no listener, a tap does nothing and the dialog stays open.
                if (listener != null)
                {
                    listener.onNotebookSelected((Notebook) notebooks.get(position));
                    getDialog().dismiss();
                }
            }
        });

    }

    void showAddNotebookDialog()
    {
        // This fragment is passed as the NameListener, so the entered name comes back to
        // onNameEntered.
        CreateNotebookDialogFragment.newInstance(MoveNoteDialogFragment.this).show(getFragmentManager(),"NotebookAddDialogFragment");
    }

    public void setOnNotebookSelectedListener(OnNotebookSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * If creating the notebook fails, the exception message is shown in a toast. The list is
     * reloaded in both cases.
     */
    @Override
    public void onNameEntered(String name)
    {
        try
        {
            NotebookManager.instance.createUniqueNotebook(name);
        } catch (IOException e)
        {
            e.printStackTrace();
            Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
        }
        refreshNotebooks();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requesting no title has to happen before any content is set. The layout supplies its own
        // title view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_move_note, container, false);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a display 1080 pixels wide gives a dialog 1030 pixels wide.
        dialogWidth = metrics.widthPixels - 50;
        setupViews(v);
        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Without a listener, a selection could not be delivered, so the dialog is closed at
            // once. With one, the window is sized to dialogWidth, its height wraps the content,
            // and it gets a white background.
            if (listener != null)
            {
                dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                if (adapter!=null)
                adapter.notifyDataSetChanged();
            } else
            {
                dialog.dismiss();
            }
        }
    }

    /**
     * Item ids are simply the list positions.
     */
    class NotebookListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return notebooks.size();
        }

        @Override
        public Object getItem(int i)
        {
            return notebooks.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in. Its holder is stored as
            // the view's tag.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_notebook_list, viewGroup, false);
                holder =  new ViewHolder();
                view.setTag(holder);
            } else
            {
                holder = (ViewHolder) view.getTag();
            }
            // The child views are looked up again on every call. The more button is hidden because
            // this list is only for choosing a notebook.
            holder.nameView= view.findViewById(R.id.note);
            holder.countView = view.findViewById(R.id.count);
            holder.moreButton = view.findViewById(R.id.more);
            holder.moreButton.setTag(i);
            holder.moreButton.setVisibility(View.GONE);

            Notebook book = (Notebook) notebooks.get(i);
            holder.nameView.setText(book.getName());
            holder.countView.setText(((Notebook) notebooks.get(i)).getNoteCount()+" Notes");
            holder.syncIcon = view.findViewById(R.id.syncstatus);
            if (book.isSyncRequired())
            {
                holder.syncIcon.setVisibility(View.VISIBLE);
            } else
            holder.syncIcon.setVisibility(View.GONE);

            // The cover color must be a string that Color.parseColor accepts, such as "#000000",
            // or parseColor throws. Only exact opaque black gets white text; every other color
            // gets black text.
            int colorCode = Color.parseColor(book.getCoverColor());
            if(colorCode == Color.BLACK)
            {
                holder.nameView.setTextColor(Color.WHITE);
                holder.countView.setTextColor(Color.WHITE);
            } else
            {
                holder.nameView.setTextColor(Color.BLACK);
                holder.countView.setTextColor(Color.BLACK);
            }
            // The row layout must have a background drawable for this tint to apply.
            view.getBackground().setTint(colorCode);
            return view;
        }

        class ViewHolder
        {
            TextView nameView;
            TextView countView;
            ImageView moreButton;
            ImageView syncIcon;
        }
    }
}
