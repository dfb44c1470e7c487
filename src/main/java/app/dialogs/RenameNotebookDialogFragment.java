/*
 * Lets the user rename a notebook, using the same layout as creating one, with the current name
 * filled in. newInstance stores the listener in a static field, and stores the notebook both in a
 * field and as its "NotebookPath" argument. onCreateView restores the notebook from that argument
 * when the fragment was rebuilt without it. For the default notebook and the trash, the name field
 * and OK button are hidden and a message is shown instead. On OK a blank name sets an error;
 * otherwise the notebook is renamed, the dialog closes and the listener is told.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.notebook.Notebook;
import app.notebook.NotebookManager;

import com.zalterex.notepad.R;

import java.io.IOException;

public class RenameNotebookDialogFragment extends DialogFragment {
    /**
     * Set by newInstance; a fragment rebuilt by the system reads it again from the "NotebookPath"
     * argument.
     */
    private Notebook notebook;
    private int contentWidth;
    static RenameListener renameListener;

    interface RenameListener {
        void onRenamed();
    }

    /**
     * The argument holds the notebook's folder name, which onCreateView later passes to
     * NotebookManager to look the notebook up again.
     */
    public static RenameNotebookDialogFragment newInstance(RenameListener aListener, Notebook aNotebook) {
        renameListener = aListener;
        Bundle args = new Bundle();
        args.putString("NotebookPath", aNotebook.getFolderName());

        RenameNotebookDialogFragment fragment = new RenameNotebookDialogFragment();
        fragment.setArguments(args);
        fragment.notebook = aNotebook;
        return fragment;
    }

    private void bindViews(View view) {
        final EditText nameEditText = view.findViewById(R.id.notebook);
        TextView messageTextView = view.findViewById(R.id.messageTextView);
        Button cancelButton = view.findViewById(R.id.cancel);
        Button okButton = view.findViewById(R.id.ok);
        TextView titleTextView = view.findViewById(R.id.title);

        titleTextView.setText(getString(R.string.rename_msg));
        // Pressing OK without editing sends the current name, trimmed, to setNameIfChanged.
        nameEditText.setText(notebook.getName());

        if (NotebookManager.instance.isDefaultNotebook(notebook)) {
            nameEditText.setVisibility(View.GONE);
            messageTextView.setVisibility(View.VISIBLE);
            messageTextView.setText(getString(R.string.delete_default_notebook_msg));
            okButton.setVisibility(View.GONE);
        } else {
            if (NotebookManager.instance.isTrash(notebook)) {
                nameEditText.setVisibility(View.GONE);
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(getString(R.string.rename_trash_notebook_msg));
                okButton.setVisibility(View.GONE);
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
                // Trimmed before the empty check, so "   " is rejected while " Ideas " is passed
                // on as "Ideas".
                String name = nameEditText.getText().toString().trim();
                if (name.isEmpty()) {
                    nameEditText.setError(getString(R.string.rename_empty_msg));
                } else {
                    try {

                        // Dismissing and notifying happen only if this does not throw. On
                        // a failure the dialog stays open and the error message is shown as a
                        // toast.
                        notebook.setNameIfChanged(name);
                        getDialog().dismiss();

                        if (renameListener != null) {
                            renameListener.onRenamed();
                        }

                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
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
        // Reuses the create-notebook layout; bindViews retitles it and fills in the name.
        View view = inflater.inflate(R.layout.dialog_create_notebook, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int orientation = getActivity().getResources().getConfiguration().orientation;

        int width = metrics.widthPixels;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = width - width / 3;
        } else {
            width -= 50;
        }

        contentWidth = width;

        // Must run before bindViews, which reads the notebook field straight away.
        if (notebook == null) {
            notebook = NotebookManager.instance.getNotebook(getArguments().getString("NotebookPath"));
        }
        bindViews(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            // Applies the width from onCreateView once super.onStart has shown the window; the
            // height follows the content.
            dialog.getWindow().setLayout(contentWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A rotation rebuilds the dialog, which keeps the listener; any other end releases it.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            renameListener = null;
        }
    }
}
