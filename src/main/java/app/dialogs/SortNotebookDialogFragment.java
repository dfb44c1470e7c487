/*
 * Lets the user pick how the notebook list is ordered, reported as a code from 0 to 4: by title or
 * by note count, each ascending or descending, or a custom order. The code saved under
 * "NotebookSortType" decides which radio button starts checked. Radio clicks only change
 * selectedSortType, and the Sort button hands the code to the static listener set by newInstance.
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
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import app.core.PreferenceHelper;

import com.zalterex.notepad.R;

public class SortNotebookDialogFragment extends DialogFragment implements View.OnClickListener {
    Button sortButton;
    RadioButton titleAscRadio, titleDescRadio, noteCountAscRadio, noteCountDescRadio;
    RadioButton customOrderRadio;
    /**
     * Code sent on Sort: 0 title ascending, 1 title descending, 2 note count ascending, 3 note
     * count descending, 4 custom order.
     */
    int selectedSortType;
    private int contentWidth;

    static NotebookSortListener sortListener;

    interface NotebookSortListener {
        void onSortSelected(int sortType);
    }

    public static SortNotebookDialogFragment newInstance(NotebookSortListener aListener) {
        sortListener = aListener;
        Bundle args = new Bundle();

        SortNotebookDialogFragment fragment = new SortNotebookDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view) {
        sortButton = view.findViewById(R.id.sort_button);
        sortButton.setOnClickListener(this);

        customOrderRadio = view.findViewById(R.id.notebookListSortByCustomOrder);
        customOrderRadio.setOnClickListener(this);

        titleAscRadio = view.findViewById(R.id.notebookListSortByTitleAscending);
        titleAscRadio.setOnClickListener(this);

        titleDescRadio = view.findViewById(R.id.notebookListSortByTitleDescending);
        titleDescRadio.setOnClickListener(this);

        noteCountAscRadio = view.findViewById(R.id.notebookListSortByNoteCountAscending);
        noteCountAscRadio.setOnClickListener(this);

        noteCountDescRadio = view.findViewById(R.id.notebookListSortByNoteCountDescending);
        noteCountDescRadio.setOnClickListener(this);

        // 0 is the default passed when nothing is stored. An unknown stored value checks no
        // button, yet is sent unchanged if Sort is pressed straight away.
        selectedSortType = PreferenceHelper.getInt("NotebookSortType", 0, getContext());
        switch (selectedSortType) {
            case 0:
                titleAscRadio.setChecked(true);
                break;

            case 1:
                titleDescRadio.setChecked(true);
                break;

            case 2:
                noteCountAscRadio.setChecked(true);
                break;

            case 3:
                noteCountDescRadio.setChecked(true);
                break;

            case 4:
                customOrderRadio.setChecked(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Custom order is tested first but keeps code 4, the last one. This mapping and the switch
        // in bindViews must stay in step.
        if (v == customOrderRadio) {
            selectedSortType = 4;
        } else if (v == titleAscRadio) {
            selectedSortType = 0;
        } else if (v == titleDescRadio) {
            selectedSortType = 1;
        } else if (v == noteCountAscRadio) {
            selectedSortType = 2;
        } else if (v == noteCountDescRadio) {
            selectedSortType = 3;
        } else if (v == sortButton) {
            // Unlike the note sort dialog, this dialog stays open when no listener is registered.
            if (sortListener != null) {
                getDialog().dismiss();
                sortListener.onSortSelected(selectedSortType);
            }
        }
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
        View view = inflater.inflate(R.layout.dialog_sort_notebook_list, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int orientation = getActivity().getResources().getConfiguration().orientation;

        int width = metrics.widthPixels;

        // Landscape keeps two thirds of the screen width and portrait removes 50 px; onStart
        // applies the result to the window.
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
            // Applied after super.onStart has shown the dialog, so it overrides the default window
            // width.
            dialog.getWindow().setLayout(contentWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On rotation the dialog is rebuilt for the same, retained list, which keeps listening.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            sortListener = null;
        }
    }
}
