/*
 * Shows a dialog around a ColorView, seeded with the "EventColor" int from the arguments, and
 * reports the chosen color through a ColorSelectionCallback when Set is pressed. newInstance
 * stores the listener in a static field, which the Set button reads, and also in the instance.
 * onDestroy uses the instance copy to clear the static field only while it still belongs to this
 * dialog. onCreateView computes the width that onStart applies to the window.
 */
package com.zalterex.calendar;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.zalterex.notepad.R;

public class ColorPickerDialogFragment extends DialogFragment {

    /**
     * Shared by all instances: each newInstance call overwrites it, so Set reports to the listener
     * of the most recently created dialog.
     */
    static ColorSelectionCallback callback;
    private ColorSelectionCallback ownCallback;
    private int dialogWidth;
    String dialogTag = "EventColorDialogFragment";
    EventEditFragment palette;
    int selectedColor;

    /**
     * The bundle is left empty, so the "EventColor" read in onCreateView yields 0 unless the
     * caller adds that key before the dialog is shown.
     */
    public static ColorPickerDialogFragment newInstance(ColorSelectionCallback listener) {
        ColorPickerDialogFragment frag = new ColorPickerDialogFragment();
        callback = listener;
        frag.ownCallback = listener;
        Bundle bundle = new Bundle();

        frag.setArguments(bundle);

        return frag;
    }


    private void setupButtons(View layout) {
        final ColorView colorView = layout.findViewById(R.id.colorView);
        Button cancel = layout.findViewById(R.id.cancel);
        Button set = layout.findViewById(R.id.set);

        colorView.setColor(selectedColor);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedColor = colorView.getColor();
                if (callback != null) {
                    callback.onColorSelected(selectedColor);
                }
                getDialog().dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //requesting to turn the title OFF
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets its content, which is why it is done here
        // and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.view_event_color, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a 1080-pixel-wide screen gives 980; onStart applies this value to the
        // window.
        dialogWidth = metrics.widthPixels - 100;

        int color = getArguments().getInt("EventColor");
        selectedColor = color;

        setupButtons(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            //set the dialog box width
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            //set a white background for the dialog window
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        }
    }

    @Override
    public void onDestroy() {
        // Cleared only if no later newInstance has replaced it, so destroying an older dialog does
        // not cut off a newer one.
        if (callback == ownCallback) {
            callback = null;
        }
        ownCallback = null;
        super.onDestroy();
    }

    public interface ColorSelectionCallback {
        void onColorSelected(int selectedColor);
    }

}
