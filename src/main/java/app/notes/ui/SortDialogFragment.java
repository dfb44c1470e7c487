/*
 * Shows a sort dialog with three radio choices and two buttons. Each button turns the checked
 * choice into a sortType from 0 to 5, passes it to a static SortListener and dismisses. The saved
 * "SortType" preference preselects a radio button, and the group's change listener keeps
 * selectedId current for the buttons to read. The width is computed in onCreateView and applied
 * with a white background in onStart. onDestroy releases the listener unless the activity is
 * changing configuration.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import app.core.PreferenceHelper;

import com.zalterex.notepad.R;

public class SortDialogFragment extends DialogFragment {
    private int dialogWidth;
    int sortType = 0;
    /**
     * Id of the checked radio button. It stays 0 when the saved type is outside 0 to 5, and then
     * neither button changes sortType, so 0 is sent.
     */
    int selectedId;


    public SortDialogFragment() {

    }

    public static SortDialogFragment newInstance(SortListener listener) {
        SortDialogFragment dialogFragment = new SortDialogFragment();
        SortDialogFragment.listener = listener;
        Bundle args = new Bundle();
        dialogFragment.setArguments(args);
        return dialogFragment;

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
        View view = inflater.inflate(R.layout.db_view_sort_note_list, container, false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int orientation = getActivity().getResources().getConfiguration().orientation;
        // Same sizing as the delete dialog: two thirds of the width in landscape, otherwise the
        // width minus 50 px.
        int width = displayMetrics.widthPixels - (displayMetrics.widthPixels / 3);
        if (orientation != Configuration.ORIENTATION_LANDSCAPE)
            width = displayMetrics.widthPixels - 50;
        dialogWidth = width;
        getArguments();

        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        final AppCompatButton ascendingButton = view.findViewById(R.id.ascending);
        final AppCompatButton descendingButton = view.findViewById(R.id.descending);
        // Defaults to 0 when nothing is saved, which checks the creation-date button.
        int savedSortType = PreferenceHelper.getInt("SortType", 0, getContext());
        // Each pair of sort types shares one radio button (ascending and descending)
        switch (savedSortType) {
            case 1:
            case 0: {
                ((RadioButton) view.findViewById(R.id.SortByDateDesc)).setChecked(true);
                selectedId = R.id.SortByDateDesc;
                break;
            }
            case 2:
            case 3: {
                ((RadioButton) view.findViewById(R.id.SortByNameAsc)).setChecked(true);
                selectedId = R.id.SortByNameAsc;
                break;
            }
            case 4:
            case 5: {
                ((RadioButton) view.findViewById(R.id.SortByModDateDes)).setChecked(true);
                selectedId = R.id.SortByModDateDes;
                break;
            }


        }
        ((RadioGroup) view.findViewById(R.id.rdgSort)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton checkedRadioButton = view.findViewById(i);
                boolean isChecked = checkedRadioButton.isChecked();
                if (isChecked)
                    selectedId = checkedRadioButton.getId();
            }
        });
        ascendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button maps creation date to 1, name to 2 and modification date to 5.
                if (selectedId == R.id.SortByDateDesc)
                    sortType = 1;
                else if (selectedId == R.id.SortByNameAsc)
                    sortType = 2;
                else if (selectedId == R.id.SortByModDateDes)
                    sortType = 5;
               // With no listener, e.g. after onDestroy cleared it, the button only dismisses.
               if (listener!=null)
                listener.onSortChanged(sortType);
                getDialog().dismiss();

            }
        });
        descendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button maps creation date to 0, name to 3 and modification date to 4,
                // pairing with the other button's values.
                if (selectedId == R.id.SortByDateDesc)
                    sortType = 0;
                else if (selectedId == R.id.SortByNameAsc)
                    sortType = 3;
                else if (selectedId == R.id.SortByModDateDes)
                    sortType = 4;
                if (listener!=null)
                listener.onSortChanged(sortType);
                getDialog().dismiss();
            }
        });
    }

    interface SortListener {
        void onSortChanged(int sort);
    }

    /**
     * Static so it survives the dialog's rebuild on rotation. newInstance sets it and onDestroy
     * clears it.
     */
    static SortListener listener;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A rotation rebuilds the dialog, which keeps the listener; any other end releases it.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            listener = null;
        }
    }
}
