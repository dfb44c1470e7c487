/*
 * Shows a dialog listing the notebooks outside the trash so the user can pick one note, and
 * reports that note to a caller-supplied listener when Done is pressed. Taps in the list only
 * record the current pick in selectedNote, and the caller hears nothing until Done. Done with no
 * pick just closes the dialog. Instances are built through the static factories, which attach the
 * listener and put an optional title in the arguments.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.R;

import app.notebook.Note;
import app.notebook.NotebookManager;

import java.util.ArrayList;

public class NoteSelectDialogFragment extends DialogFragment {

    private Note selectedNote;
    /**
     * This no-op default lets Done call the listener without a null check when no caller listener
     * was attached.
     */
    private NoteSelectionListener listener = new NoteSelectionListener() {
        @Override
        public void onNoteHighlighted(Note t) {

        }

        @Override
        public void onNoteChosen(Note t) {

        }
    };

    private void setupViews(View rootView) {
        String title = null;
        if (getArguments() != null) {
            title = getArguments().getString("Title");
        }
        // Without a Title argument, the layout's own title text stays as it is.
        if (title != null) {
            TextView titleView = rootView.findViewById(R.id.title);
            titleView.setText(title);
        }
        rootView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller only ever gets onNoteChosen from here, and only when a note was
                // picked in the list before Done.
                if (selectedNote != null) {
                    listener.onNoteChosen(selectedNote);
                }
                NoteSelectDialogFragment.this.dismiss();
            }
        });
        RecyclerView recyclerView = rootView.findViewById(R.id.expandable_notebooks);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ArrayList notebooks = NotebookManager.instance.getNotebooksExcludingTrash();
        // The adapter's listener only remembers the latest chosen note, and a later pick replaces
        // an earlier one. The caller's listener is called from the Done button instead.
        ExpandableNotebookList notebookAdapter = new ExpandableNotebookList(getContext(), notebooks, null, new NoteSelectionListener() {
            @Override
            public void onNoteHighlighted(Note t) {

            }

            @Override
            public void onNoteChosen(Note task) {
                selectedNote = task;
            }
        });
        notebookAdapter.setExpandable(false);
        recyclerView.setAdapter(notebookAdapter.adapter);
    }

    public static NoteSelectDialogFragment create(NoteSelectionListener listener) {
        return createWithArguments(listener, new Bundle());
    }

    public static NoteSelectDialogFragment createWithArguments(NoteSelectionListener listener, Bundle args) {
        NoteSelectDialogFragment fragment = new NoteSelectDialogFragment();
        fragment.listener = listener;
        // A null bundle is swapped for an empty one, so getArguments never returns null for
        // fragments built by these factories.
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // The caller's listener is not in the arguments, so the instance is kept across recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.select_note_dialg_frag, container, false);
        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so this is where it is stretched to the full screen
        // width and made only as tall as its content.
        getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
