/*
 * Shows a dialog with a ColorView and Cancel and Set buttons, and reports the chosen color to a
 * listener. newInstance stores the listener in a static field, and onDestroy clears it. Set passes
 * the ColorView's color and this dialog's position to that listener before it dismisses.
 * onCreateView works out a width from the display and reads the starting color and position from
 * the arguments, and onStart applies that width to the dialog window.
 */
package app.calendar;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalterex.calendar.ColorView;
import com.zalterex.notepad.R;

public class ColorPickerDialog extends DialogFragment {
    /**
     * The listener is shared by every instance: a later newInstance replaces it, and onDestroy of
     * any instance clears it.
     */
    static OnColorSetListener listener;
    private int color;
    int dialogWidth;
    private int position;

    public interface OnColorSetListener {
        void onColorSet(int color, int position);
    }

    public static ColorPickerDialog newInstance(OnColorSetListener listener2) {
        listener = listener2;
        Bundle args = new Bundle();
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
        colorPickerDialog.setArguments(args);
        return colorPickerDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    private void setupViews(View view) {
        ColorView colorView = view.findViewById(R.id.colorView);
        TextView cancelBut = view.findViewById(R.id.cancel);
        TextView setBut = view.findViewById(R.id.set);
        colorView.setColor(this.color);
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPickerDialog.this.getDialog().dismiss();
            }
        });
        setBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ColorPickerDialog.listener != null) {
                    // The position is returned unchanged with the color, so the caller can tell
                    // which item the pick was for.
                    ColorPickerDialog.listener.onColorSet(colorView.getColor(), ColorPickerDialog.this.position);
                }
                ColorPickerDialog.this.getDialog().dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature can only be requested before the dialog's content is set, so this
        // happens right after the dialog is created.
        dialog.getWindow().requestFeature(1);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_color, container, false);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int orientation = getActivity().getResources().getConfiguration().orientation;
        int width = metrics.widthPixels;
        // Landscape (orientation 2) uses two thirds of the screen width, and other orientations
        // use the width minus 50 px; for example, 1920 px landscape gives 1280 and 1080 px
        // portrait gives 1030.
        if (orientation == 2) {
            this.dialogWidth = width - (width / 3);
        } else {
            this.dialogWidth = width - 50;
        }
        if (getArguments() != null) {
            // getInt returns 0 for a missing key, so without these arguments the color and
            // position both start at 0.
            this.color = getArguments().getInt("color");
            this.position = getArguments().getInt("position");
        }
        setupViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The width can only be applied once the dialog exists, so it is set in onStart; -2 is
            // WRAP_CONTENT for the height, and -1 as ARGB is opaque white.
            dialog.getWindow().setLayout(this.dialogWidth, -2);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(-1));
        }
    }
}
