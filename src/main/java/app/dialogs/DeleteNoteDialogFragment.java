/*
 * Asks the user to confirm deleting the notes a caller has put into the public notes list, then
 * deletes them on a background task. The message depends on the notebook named by the
 * "NotebookPath" argument. Notes in the trash are deleted for good; other notes have their
 * reminder, pinned shortcut and pinned notification cleared and are then relocated. When the trash
 * is full, the OK button is hidden. The listener is told once when OK is pressed and again after
 * the background work ends, while a progress dialog covers the wait.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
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
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import app.ui.UiUtils;

import com.zalterex.notepad.R;

import java.util.ArrayList;
import java.util.List;

public class DeleteNoteDialogFragment extends DialogFragment {

    /**
     * Raw list whose items the background task reads as Note objects. Callers fill it before the
     * user confirms; with an empty list the task finishes without touching any note.
     */
    public ArrayList notes = new ArrayList();
    /**
     * Context handed to newInstance, used for the reminder, shortcut and notification calls made
     * by the background task.
     */
    private Context context;

    private int contentWidth;

    Context attachedContext;
    private Notebook notebook;
    private DeleteNoteListener listener;

    interface DeleteNoteListener {
        void onDeleteConfirmed();
    }

    /**
     * A pin notification id of 0 means the note has none, so nothing is cancelled. Otherwise the
     * notification posted with the note's sync key as tag and that id is cancelled, and the note
     * forgets it.
     */
    private void cancelNotification(Context context, Note note) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = note.getPinNotificationId();
        if (id != 0) {
            notificationManager.cancel(note.getSyncKey(), id);
            note.clearPinNotification();
        }
    }

    /**
     * Returns at once when no context is given. Only the first pinned shortcut whose id
     * equals the note's sync key, ignoring case, is disabled.
     */
    private void disableShortcut(Context context, Note noteToDelete) {
        if (context == null) {
            return;
        }

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        // Pinned shortcuts are only looked up where the launcher supports pinning; elsewhere the
        // method does nothing.
        if (shortcutManager.isRequestPinShortcutSupported()) {

            List<ShortcutInfo> shortcuts = shortcutManager.getPinnedShortcuts();
            ShortcutInfo shortcutToDelete = null;
            for (ShortcutInfo shortcutInfo : shortcuts) {
                if (shortcutInfo.getId().equalsIgnoreCase(noteToDelete.getSyncKey())) {
                    shortcutToDelete = shortcutInfo;
                    break;
                }
            }

            if (shortcutToDelete == null) {
                return;
            }

            List<String> shortcutids = new ArrayList<>();
            shortcutids.add(shortcutToDelete.getId());
            // Disabling leaves the pinned icon in place, and the launcher shows the given message
            // when the disabled shortcut is tapped.
            shortcutManager.disableShortcuts(shortcutids, "Note Deleted! Please remove shortcut");
        }
    }

    /**
     * Context and listener go into instance fields, not arguments, so they are set only on
     * fragments made through this method.
     */
    public static DeleteNoteDialogFragment newInstance(Context aContext, DeleteNoteListener aListener) {
        DeleteNoteDialogFragment frag = new DeleteNoteDialogFragment();
        frag.context = aContext;
        frag.listener = aListener;
        return frag;
    }

    private void bindViews(View view) {
        Button cancelButton = view.findViewById(R.id.cancel);
        Button okButton = view.findViewById(R.id.ok);
        TextView msgTextView = view.findViewById(R.id.msg);

        if (getArguments() != null) {
            String notebookPath = getArguments().getString("NotebookPath");
            // Without arguments the notebook field keeps its value, which is null for a new
            // fragment.
            this.notebook = NotebookManager.instance.getNotebook(notebookPath);
        }

        if (NotebookManager.instance.isTrash(notebook)) {
            msgTextView.setText(getString(R.string.delete_fromtrash_msg));
        } else {
            // When the trash is full, only Cancel remains. The message appends a fixed sentence
            // about the trash's size to the localized text.
            if (NotebookManager.instance.isTrashFull()) {
                msgTextView.setText(getString(R.string.delete_fromtrash_full_msg) + " Trash can hold upto 1000 notes.");
                okButton.setVisibility(View.GONE);
            } else {
                msgTextView.setText(getString(R.string.delete_msg));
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
                // The confirmation dialog closes before the task starts, so the progress dialog
                // shown in onPreExecute takes its place on screen.
                getDialog().dismiss();

                if (listener != null) {
                    listener.onDeleteConfirmed();
                }

                // onPreExecute runs on the main thread before doInBackground, and onPostExecute
                // runs there afterwards. So the progress dialog is shown and dismissed on the main
                // thread while the notes are handled in the background.
                new AsyncTask<Void, Void, Void>() {
                    ProgressDialog progressDialog;

                    @Override
                    protected Void doInBackground(Void... params) {
                        return deleteNotes(params);
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        finishDeletion(aVoid);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.asyncMsg));
                        progressDialog.show();
                    }

                    protected void finishDeletion(Void voids) {
                        super.onPostExecute(voids);
                        if (listener != null) {
                            listener.onDeleteConfirmed();
                        }
                        progressDialog.dismiss();
                    }

                    protected Void deleteNotes(Void... voids) {
                        // Each note gets its own try block, so an exception on one note is
                        // reported and the loop goes on with the next. The task always returns
                        // null.
                        for (int i = 0; i < notes.size(); i++) {
                            Note note = (Note) notes.get(i);
                            try {
                                // Every note is checked against the same notebook, so one run
                                // either deletes all the folders or relocates all the notes.
                                if (NotebookManager.instance.isTrash(notebook)) {
                                    note.deleteFolder();
                                } else {
                                    // Reminder, shortcut and notification are cleared before
                                    // relocate, so they are dropped even for a note whose move
                                    // then throws.
                                    ReminderAlarms.cancelReminder(context, note);
                                    disableShortcut(context, (Note) note);
                                    cancelNotification(context, (Note) note);
                                    note.relocate();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showError("Failed: " + e.getMessage());
                            }
                        }
                        return null;
                    }
                }.execute();
            }
        });
    }

    private void showError(final String error) {
        UiUtils.showToast(getActivity(), error);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.attachedContext = context;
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
            // Landscape keeps two thirds of the screen width and portrait removes 50 px; onStart
            // applies the result to the window.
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
            // Applied after super.onStart has shown the dialog, so it overrides the default window
            // width.
            dialog.getWindow().setLayout(contentWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }
}
