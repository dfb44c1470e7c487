/*
 * Shows a confirmation dialog where OK moves one entry to the trash through the NotepadDbHelper
 * singleton, then dismisses and calls a static DeleteListener, and Cancel only dismisses.
 * onCreateDialog removes the title. onCreateView inflates the layout, computes the width from the
 * screen and wires the buttons. onStart then applies that width and a white background to the
 * window.
 */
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
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.dialogs.NotepadDbHelper;

import com.zalterex.notepad.R;

public class DeleteDialogFragment extends DialogFragment {
    /**
     * Computed in onCreateView and read in onStart, which runs later, so the window is sized only
     * after the width exists.
     */
    private int dialogWidth;

    public DeleteDialogFragment() {

    }

    public static DeleteDialogFragment newInstance(DeleteListener listener) {
        DeleteDialogFragment dialogFragment = new DeleteDialogFragment();
        // Kept in the static field rather than the Bundle, so it outlives recreation of the
        // fragment but is shared by every instance and replaced by each call.
        DeleteDialogFragment.listener = listener;
        Bundle args = new Bundle();
        dialogFragment.setArguments(args);
        return dialogFragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window.requestFeature has to run before content is added to the window, which is why it
        // is done here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_delete_confirmation, container, false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int orientation = getActivity().getResources().getConfiguration().orientation;
        // Landscape keeps two thirds of the screen width, e.g. 1920 px becomes 1920 - 640 = 1280.
        // Any other orientation subtracts 50 px, e.g. 1080 becomes 1030.
        int width = displayMetrics.widthPixels - (displayMetrics.widthPixels / 3);
        if (orientation != Configuration.ORIENTATION_LANDSCAPE)
            width = displayMetrics.widthPixels - 50;
        dialogWidth = width;
        getArguments();

        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        Button cancelButton = view.findViewById(R.id.cancel);
        Button okButton = view.findViewById(R.id.ok);
        TextView msgView = view.findViewById(R.id.msg);
        // Without arguments the id stays 0 and the title empty.
        long id=0;
        String title="";
          if(getArguments()!=null) {
              id=getArguments().getLong("id");
              title=getArguments().getString("name");
          }

        msgView.setText(getString(R.string.delete_msg));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getDialog().dismiss();

            }
        });
        // Effectively final copies, so the anonymous click listener can capture them.
        long finalId = id;
        String finalTitle = title;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trash move finishes before the dismiss and before the listener runs, so the
                // listener sees the changed data.
                NotepadDbHelper.getInstance().moveNotebookToTrash(finalId, finalTitle);
                getDialog().dismiss();
                if (listener!=null)
                    listener.onDeleted();
            }
        });
    }

    interface DeleteListener {
        void onDeleted();
    }

    static DeleteListener listener;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }
}
