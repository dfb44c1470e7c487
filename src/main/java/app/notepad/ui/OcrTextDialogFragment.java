/*
 * Shows a block of recognized text in a bottom sheet, with buttons to share it and to copy it to
 * the clipboard. newInstance stores the text both in a field and in the arguments bundle.
 * setupDialog refills the field from the arguments when it is null, then inflates the sheet. It
 * also registers a callback that dismisses the fragment when the sheet is hidden, and wires both
 * buttons to that same text.
 */
package app.notepad.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.zalterex.notepad.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.ui.UiUtils;

public class OcrTextDialogFragment extends BottomSheetDialogFragment {
    private static final String ARG_TEXT = "text";

    /**
     * Null on any instance not made by newInstance, such as one the framework re-creates with the
     * no-arg constructor. In that case setupDialog refills it from the arguments.
     */
    private String text;

    /**
     * The text is held in a field and in the fragment arguments, and used as given for display,
     * sharing and copying.
     */
    public static OcrTextDialogFragment newInstance(String text) {
        OcrTextDialogFragment fragment = new OcrTextDialogFragment();
        fragment.text = text;
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback
            = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Hiding the sheet by swipe also ends the fragment, so it does not stay attached with
            // nothing on screen.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        if (text == null && getArguments() != null) {
            text = getArguments().getString(ARG_TEXT);
        }

        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_text_dialog, null);
        dialog.setContentView(contentView);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
        }

        // Sets a fixed title on the dialog window; the shown text itself goes into the inflated
        // layout below.
        dialog.setTitle("OCR Text");

        TextView testView = contentView.findViewById(R.id.text_to_display);
        testView.setText(text);

        contentView.findViewById(R.id.button_share_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons read the field at click time, so they act on the text restored in
                // setupDialog.
                UiUtils.shareText(getActivity(), text);
            }
        });

        contentView.findViewById(R.id.button_copy_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Concatenating with "" always yields a non-null String, so a null text is copied
                // as the word "null". The first argument is only the clip's label.
                ClipData clip = ClipData.newPlainText("CopyNoteFile", ""+text);
                clipboard.setPrimaryClip(clip);
                UiUtils.showToast(getActivity(), "Text Copied!");
            }
        });
    }
}
