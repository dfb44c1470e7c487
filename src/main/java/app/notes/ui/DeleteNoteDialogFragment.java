package app.notes.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.dialogs.NotepadDbHelper;
import com.zalterex.notepad.R;

/**
 * Confirmation dialog for deleting a note.
 */
public class DeleteNoteDialogFragment extends DialogFragment {

    /**
     * Filled from the arguments bundle in setupViews.
     */
    long noteId;
    String reminderRepeat;
    long reminderDateTime;
    /**
     * Static, so every newInstance call replaces the listener for all dialogs. A dialog recreated
     * by the system notifies the last registered listener.
     */
    static RefreshListener deleteCallback;

    String noteTitle;
    String notebookName;
    private int dialogWidth;

    /**
     * Creates the dialog and registers the listener notified after a delete.
     *
     * @param listener - Listener Object
     * @return Instance of Dialog Fragment
     */
    public static DeleteNoteDialogFragment newInstance(RefreshListener listener) {
        DeleteNoteDialogFragment dialogFragment = new DeleteNoteDialogFragment();
        deleteCallback = listener;
        return dialogFragment;
    }

    /**
     * Set Elements of the Views.
     *
     * @param view The Parent View.
     */
    private void setupViews(View view) {
        final Button cancel = view.findViewById(R.id.cancel);
        final Button ok = view.findViewById(R.id.ok);
        TextView msg = view.findViewById(R.id.msg);
        // Fetch arguments from bundle
        if (getArguments() != null) {
            noteId = getArguments().getLong("id");
            reminderRepeat = getArguments().getString("reminderRepeat");
            reminderDateTime = getArguments().getLong("reminderDateTime");
            noteTitle = getArguments().getString("strNoteTitle");
            notebookName = getArguments().getString("Notebook");
        }
        // Inside the notebook named "Trash" (any case), confirming clears the note content;
        // elsewhere it moves the note to trash. The message shown matches the action.
        if ("Trash".equalsIgnoreCase(notebookName)) {
            msg.setText(getResources().getString(R.string.delete_fromtrash_msg));
        } else {
            msg.setText(getResources().getString(R.string.delete_msg));
        }
        final NotepadDbHelper db = NotepadDbHelper.getInstance();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("Trash".equalsIgnoreCase(notebookName)) {
                    db.clearNoteContent(noteId);
                } else {
                    db.moveNoteToTrash(noteId);
                }
                // Notified after the database change, so the listener sees the delete already
                // applied.
                if (deleteCallback != null)
                    deleteCallback.onRefresh();
                getDialog().dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Makes dialog fragment with no title
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before content is set, which onCreateDialog precedes.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Inflate the View and set the Views elements.
     *
     * @param inflater           Layout Inflating instance used to inflate the give XML.
     * @param container          The The parent View.
     * @param savedInstanceState Saved instances for states.
     * @return The View instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_delete_confirmation, container, false);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // In landscape the dialog is two thirds of the screen width: 1920 px gives 1280. Otherwise
        // it is the width minus 50 px: 1080 gives 1030.
        int i = (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                displaymetrics.widthPixels - (displaymetrics.widthPixels / 3) : displaymetrics.widthPixels - 50;
        dialogWidth = i;
        getArguments();

        setupViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the width and height of dialog
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Applied in onStart, where the dialog window exists, using the width computed in
            // onCreateView.
            dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

}
