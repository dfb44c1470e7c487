/*
 * Asks the user to confirm deleting a notebook. On OK it cancels the reminders of all the
 * notebook's notes, moves the notebook to the trash and broadcasts a widget update. The default
 * notebook and the trash cannot be deleted: for them only a message and Cancel are shown. After
 * success the static listener set by newInstance receives the position field, so a caller needing
 * a real position must set it before OK is pressed.
 */
package app.dialogs;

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

import app.core.ReminderAlarms;
import app.core.WidgetUpdater;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;

import com.zalterex.notepad.R;

import java.io.IOException;
import java.util.ArrayList;

public class DeleteNotebookDialogFragment extends DialogFragment {
    /**
     * Passed unchanged to the listener; it stays -1 unless set from outside.
     */
    public int position = -1;
    private int contentWidth;
    static DeleteListener deleteListener;

    interface DeleteListener {
        void onDeleted(int position);
    }

    /**
     * The bundle made here holds no "NotebookPath", so bindViews finds a notebook only if that key
     * is added to the arguments afterwards.
     */
    public static DeleteNotebookDialogFragment newInstance(DeleteListener aListener) {
        deleteListener = aListener;
        Bundle args = new Bundle();

        DeleteNotebookDialogFragment fragment = new DeleteNotebookDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view) {
        Button cancelButton = view.findViewById(R.id.cancel);
        Button okButton = view.findViewById(R.id.ok);
        TextView msgTextView = view.findViewById(R.id.msg);

        // The empty string is used only when the fragment has no arguments at all; a bundle
        // without the key yields null instead.
        String notebookPath = "";
        if (getArguments() != null) {
            notebookPath = getArguments().getString("NotebookPath");
        }

        final Notebook notebook = NotebookManager.instance.getNotebook(notebookPath);

        if (NotebookManager.instance.isDefaultNotebook(notebook)) {
            msgTextView.setText(getString(R.string.delete_default_notebook_msg));
            okButton.setVisibility(View.GONE);
        } else {
            if (NotebookManager.instance.isTrash(notebook)) {
                msgTextView.setText(getString(R.string.delete_trash_notebook_msg));
                okButton.setVisibility(View.GONE);
            } else {
                // Shows the localized delete message followed by the notebook name in single
                // quotes.
                msgTextView.setText(getString(R.string.delete_msg) + " '" + notebook.getName() + "'?");
            }
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An IOException from listing or moving leaves the dialog open and the listener
                // unnotified. Reminders cancelled before the failure stay cancelled.
                try {
                    ArrayList<Note> notes = notebook.listNotes();

                    for (Note note : notes) {
                        ReminderAlarms.cancelReminder(getContext(), note);
                    }

                    notebook.moveToTrash();
                    WidgetUpdater.broadcastWidgetUpdate(getContext());
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // Reached only when listing, moving and the widget broadcast have all succeeded.
                getDialog().dismiss();

                if (deleteListener != null) {
                    deleteListener.onDeleted(position);
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_delete_confirmation, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int orientation = getActivity().getResources().getConfiguration().orientation;

        int width = metrics.widthPixels;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape keeps two thirds of the screen width and portrait removes 50 px, e.g. 1080
            // becomes 1030.
            width = width - width / 3;
        } else {
            width -= 50;
        }

        contentWidth = width;

        getArguments();
        bindViews(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            // The dialog is already shown at this point, so the width set here replaces the
            // default one.
            dialog.getWindow().setLayout(contentWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A rotation rebuilds the dialog, which keeps the listener; any other end releases it.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            deleteListener = null;
        }
    }
}
