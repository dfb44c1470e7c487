/*
 * Lets the user choose one of eight orders for the note list and reports the choice as an int
 * code. bindViews checks the radio button matching the code saved under "SortType". Clicks on
 * radio buttons only update selectedSortType; only the Sort button closes the dialog and passes
 * the code to the static listener set by newInstance. The codes are: 0 created latest first, 1
 * created oldest first, 2 name ascending, 3 name descending, 4 modified latest first, 5 modified
 * oldest first, 6 size descending, 7 size ascending.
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

public class SortNoteDialogFragment extends DialogFragment implements View.OnClickListener  {
    private Button sortButton;
    private RadioButton createdLatestRadio, createdOldestRadio, modifiedLatestRadio;
    private RadioButton modifiedOldestRadio, nameAscRadio, nameDescRadio, sizeDescRadio, sizeAscRadio;
    private int contentWidth;

    /**
     * Code reported when Sort is pressed. bindViews replaces it with the saved code, so its
     * initial 0 is not what gets sent.
     */
    private int selectedSortType = 0;
    static SortListener sortListener;

    interface SortListener {
        void onSortSelected(int sortType);
    }

    public static SortNoteDialogFragment newInstance(SortListener aListener) {
        sortListener = aListener;
        Bundle args = new Bundle();

        SortNoteDialogFragment fragment = new SortNoteDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view) {
        sortButton = view.findViewById(R.id.sort_button);
        sortButton.setOnClickListener(this);

        createdLatestRadio = view.findViewById(R.id.sortByCreatedDateLatestFirst);
        createdLatestRadio.setOnClickListener(this);

        createdOldestRadio = view.findViewById(R.id.sortByCreatedDateOldestFirst);
        createdOldestRadio.setOnClickListener(this);

        modifiedLatestRadio = view.findViewById(R.id.sortByModifiedDateLatestFirst);
        modifiedLatestRadio.setOnClickListener(this);

        modifiedOldestRadio = view.findViewById(R.id.sortByModifiedDateOldestFirst);
        modifiedOldestRadio.setOnClickListener(this);

        nameAscRadio = view.findViewById(R.id.sortByNameAscending);
        nameAscRadio.setOnClickListener(this);

        nameDescRadio = view.findViewById(R.id.sortByNameDescending);
        nameDescRadio.setOnClickListener(this);

        sizeDescRadio = view.findViewById(R.id.sortBySizeDescending);
        sizeDescRadio.setOnClickListener(this);

        sizeAscRadio = view.findViewById(R.id.sortBySizeAscending);
        sizeAscRadio.setOnClickListener(this);

        // PreferenceHelper.getInt is given 4 as the default. A stored value outside 0 to 7 checks
        // no button, but is still sent back if Sort is pressed without picking one.
        selectedSortType = PreferenceHelper.getInt("SortType", 4, getContext());
        switch (selectedSortType) {
            case 0:
                createdLatestRadio.setChecked(true);
                break;

            case 1:
                createdOldestRadio.setChecked(true);
                break;

            case 2:
                nameAscRadio.setChecked(true);
                break;

            case 3:
                nameDescRadio.setChecked(true);
                break;

            case 4:
                modifiedLatestRadio.setChecked(true);
                break;

            case 5:
                modifiedOldestRadio.setChecked(true);
                break;

            case 6:
                sizeDescRadio.setChecked(true);
                break;

            case 7:
                sizeAscRadio.setChecked(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // These checks do not run in code order: the modified-date buttons map to 4 and 5 and the
        // name buttons to 2 and 3. This mapping matches the switch in bindViews, so the two must
        // change together.
        if (v == createdLatestRadio) {
            selectedSortType = 0;
        } else if (v == createdOldestRadio) {
            selectedSortType = 1;
        } else if (v == modifiedLatestRadio) {
            selectedSortType = 4;
        } else if (v == modifiedOldestRadio) {
            selectedSortType = 5;
        } else if (v == nameAscRadio) {
            selectedSortType = 2;
        } else if (v == nameDescRadio) {
            selectedSortType = 3;
        } else if (v == sizeDescRadio) {
            selectedSortType = 6;
        } else if (v == sizeAscRadio) {
            selectedSortType = 7;
        } else if (v == sortButton) {
            // The dialog closes even when no listener is registered, and the choice is then
            // dropped.
            this.getDialog().dismiss();
            if (sortListener != null) {
                sortListener.onSortSelected(selectedSortType);
            }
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.view_sort_note_list, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int orientation = getActivity().getResources().getConfiguration().orientation;

        int width = metrics.widthPixels;

        // Landscape keeps two thirds of the screen width and portrait removes 50 px; onStart
        // applies the result.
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
            // Set after super.onStart has shown the dialog, so it overrides the default window
            // width.
            dialog.getWindow().setLayout(contentWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }
}
