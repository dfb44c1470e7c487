/*
 * Shows a custom-layout dialog with a title, a message, and cancel, positive and optional negative
 * buttons. Callers set text and listeners through the setters, and onCreateView copies them into
 * the inflated views once. The values live only in instance fields, not in the arguments bundle,
 * and onStart closes the dialog when no positive listener is present.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalterex.notepad.R;

public class AlertDialogFragment extends DialogFragment {
    private String title;
    private String message;
    private String cancelText;
    private String positiveText;
    private String negativeText;
    View.OnClickListener cancelListener;
    View.OnClickListener positiveListener;
    View.OnClickListener negativeListener;


    public static AlertDialogFragment newInstance() {
        final AlertDialogFragment fragment = new AlertDialogFragment();

        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the fields once, at inflation, so every setter must be called before the dialog is
     * shown; later calls do not reach the views.
     */
    private void bindViews(View view) {
        Button cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(cancelListener);

        Button positiveButton = view.findViewById(R.id.positive);
        positiveButton.setText(positiveText);
        positiveButton.setOnClickListener(positiveListener);

        // The negative button is made visible and wired only when a listener was given, and its
        // text is ignored otherwise.
        if(negativeListener != null) {
            Button negativeButton = view.findViewById(R.id.negative);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(negativeListener);
        }

        TextView titleText = view.findViewById(R.id.alert_title);
        // A null or empty title removes the title view with GONE, so it takes no space in the
        // layout.
        if(title == null || title.isEmpty()) {
            titleText.setVisibility(View.GONE);
        }
        else {
            titleText.setText(title);
        }

        TextView alertText = view.findViewById(R.id.alert_dialog_text);
        alertText.setText(message);

    }


    public void setCancelButton(String text, View.OnClickListener listener) {
        this.cancelText = text;
        this.cancelListener = listener;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }
    public void setNegativeButton(String text, View.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
    }
    public void setPositiveButton(String text, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle is read but never used; it is always empty because newInstance adds
        // nothing to it.
        getArguments();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        final View v = inflater.inflate(R.layout.fragment_alert_dialog, container, false);
        bindViews(v);

        return v;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Any instance without a positive listener is closed as soon as it starts, including an
        // instance rebuilt without the setters having run.
        if(positiveListener == null) {
            dismiss();
        }
    }


}
