/*
 * Shows a dialog with no title that tells the user no usable calendar account is available, with
 * the wording chosen by the "CallFor" argument. onCreateView reads that reason once, and every
 * listener and title branch compares against it without regard to case. onCreateView also computes
 * the window width, which onStart applies once the view exists. The OK button dismisses the dialog
 * and, for "NoAccountSelected", resets the back stack to the account list. The checkbox stores a
 * separate don't-show preference for each reason.
 */
package app.calendar;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.PreferenceHelper;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

public class AccountNotAvailableDialog extends DialogFragment {
    /**
     * Width in pixels for the dialog window; it is set in onCreateView and read in onStart, which
     * the fragment lifecycle runs afterwards.
     */
    private int dialogWidth;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        /** Disable the dialog title */
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.dialog_calendar_account_not_available, container, false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This transparent background is temporary, because onStart later sets a white one.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        int orientation = getActivity().getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape keeps two thirds of the screen width; for example, 1800 px gives 1800 -
            // 600 = 1200 px.
            dialogWidth = displayMetrics.widthPixels - displayMetrics.widthPixels / 3;
        } else {
            // Portrait keeps a fixed 90 px margin in total, so a 1080 px screen gives a 990 px
            // dialog.
            dialogWidth = displayMetrics.widthPixels - 90;

        }

        final String reason;
        // Without arguments the reason is empty, so it matches no branch: the title keeps its
        // layout text, the checkbox stores nothing and OK only dismisses.
        if (getArguments() != null) {
            reason = getArguments().getString("CallFor");
        } else {
            reason = "";
        }

        Button btnOk = rootView.findViewById(R.id.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                if (reason.equalsIgnoreCase("NoAccountSelected")) {
                    Fragment fragment = new CalendarAccountListFragment();
                    FragmentManager fragmentManager = getActivity()
                            .getSupportFragmentManager();
                    // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back
                    // stack, so the account list becomes the only entry under the new transaction.
                    fragmentManager.popBackStack(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.container, fragment,
                                    fragment.getTag())
                            .addToBackStack(CalendarAccountListFragment.class.getName())
                            .commit();
                    ((MainActivity) getActivity()).setActionBarShown(true);
                }


            }
        });

        CheckBox chkDontShow = rootView.findViewById(R.id.chkDontShow);
        chkDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each reason has its own preference key. Any other reason, including
                // "NoGoogleAccountFoundForSave", stores nothing, and that reason hides the
                // checkbox anyway.
                if (reason.equalsIgnoreCase("NoGoogleAccount")) {
                    PreferenceHelper.putBoolean("DontShowMsgNoGoogleAccount", isChecked, getContext());
                } else if (reason.equalsIgnoreCase("NoAccountSelected")) {
                    PreferenceHelper.putBoolean("DontShowMsgNoAccountSelection", isChecked, getContext());
                } else {
                    return;
                }

            }
        });
        TextView txtTitle = rootView.findViewById(R.id.txtTitle);
        if (reason.equalsIgnoreCase("NoGoogleAccount")) {
            txtTitle.setText(getString(R.string.zeroAccount));
        } else if (reason.equalsIgnoreCase("NoAccountSelected")) {
            txtTitle.setText(getString(R.string.NoAccountSelected));
        } else if (reason.equalsIgnoreCase("NoGoogleAccountFoundForSave")) {
            txtTitle.setText(getString(R.string.NoAccountSelected));
            chkDontShow.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // setLayout applies the width from onCreateView and wraps the height to the content.
            dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

}
