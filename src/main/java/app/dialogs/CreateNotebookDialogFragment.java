/*
 * Shows a titleless dialog where the user types a name for a new notebook, then hands the trimmed
 * name to a listener. newInstance stores the listener in a static field shared by every instance,
 * so the latest call decides who is notified. onDestroy clears that field unless the activity is
 * only being recreated. onCreateView works out a window width from the screen and wires the
 * buttons through bindViews, and onStart applies that width once the dialog window exists.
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

import androidx.fragment.app.DialogFragment;

import com.zalterex.notepad.R;

public class CreateNotebookDialogFragment extends DialogFragment {
    /**
     * Window width in pixels, computed in onCreateView and applied in onStart; it stays zero until
     * the view has been created.
     */
    private int contentWidth;
    static NameListener nameListener;

    public interface NameListener {
        void onNameEntered(String name);
    }

    /**
     * The arguments bundle is left empty. The listener goes into the static field instead, so it
     * is not part of the fragment's saved arguments.
     */
    public static CreateNotebookDialogFragment newInstance(NameListener aListener) {
        nameListener = aListener;
        Bundle args = new Bundle();

        CreateNotebookDialogFragment fragment = new CreateNotebookDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view) {
        final EditText nameField = view.findViewById(R.id.notebook);
        Button cancelButton = view.findViewById(R.id.cancel);
        Button okButton = view.findViewById(R.id.ok);

        nameField.setHint(getResources().getString(R.string.name));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped before the check. A name of only blanks counts as
                // empty, sets an error on the field and leaves the dialog open, while "  Work " is
                // passed on as "Work".
                String text = nameField.getText().toString().trim();
                if (text.isEmpty()) {
                    nameField.setError(getString(R.string.empty_notebook_name_error));
                    return;
                }

                // With no listener registered, the click does nothing and the dialog stays open.
                if (nameListener != null) {
                    nameListener.onNameEntered(nameField.getText().toString().trim());
                    getDialog().dismiss();
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is attached, and for a DialogFragment
        // that happens after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_create_notebook, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int orientation = getActivity().getResources().getConfiguration().orientation;

        int width = metrics.widthPixels;

        // Landscape keeps two thirds of the screen width, so 1920 px gives 1920 - 640 = 1280.
        // Portrait takes a flat 50 px off, so 1080 gives 1030.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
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
            // super.onStart shows the dialog, so its window exists here and this width overrides
            // the default one; the height still follows the content.
            dialog.getWindow().setLayout(contentWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A rotation rebuilds the dialog, which keeps the listener; any other end releases it.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            nameListener = null;
        }
    }
}
