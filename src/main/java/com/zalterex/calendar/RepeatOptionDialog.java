/*
 * Shows a list of repeat choices read from the customRepeat string array, marks the current choice
 * with a check icon, and reports a tapped row to a listener. create() stores the listener in a
 * static field that every instance shares, and onDestroy clears it. Arguments may carry the
 * current choice under "selOption". onCreateView works out the width and the current choice,
 * setupViews builds the adapter and click handlers, and onStart applies the width once the dialog
 * window is showing.
 */
package com.zalterex.calendar;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalterex.notepad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for choosing repeat options
 */
public class RepeatOptionDialog extends DialogFragment {

    /**
     * The option drawn with the check icon. onCreateView sets it to the array's first entry, or to
     * the "selOption" argument when arguments exist.
     */
    String selectedOption = "";

    /**
     * Window width in pixels, computed in onCreateView and applied in onStart.
     */
    private int dialogWidth;

    public interface OptionListener {
        public void onOptionSelected(String optionName,
                                     int selectedPosition);
    }

    /**
     * This field is static, so a later create() call replaces the listener for every instance, and
     * destroying any instance sets it to null.
     */
    static OptionListener listener;

    public static RepeatOptionDialog create(OptionListener timeSetListener) {
        RepeatOptionDialog fragment = new RepeatOptionDialog();
        listener = timeSetListener;
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature is requested here, before the dialog gets its content view, because
        // window features can only be requested before content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_repeat_option, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        int orientation = getActivity().getResources().getConfiguration().orientation;

        // Landscape keeps two thirds of the screen width and portrait keeps four fifths; on a 1080
        // px portrait screen this gives 1080 - 216 = 864 px.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialogWidth = width - (width / 3);
        } else {
            dialogWidth = width - (width / 5);
        }

        selectedOption = getResources().getStringArray(R.array.customRepeat)[0];


        if (getArguments() != null) {
            selectedOption = getArguments().getString("selOption");
        }

        setupViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();

        if (dialog != null) {
            // Size and background are set here, after the dialog is shown. The white background
            // replaces the transparent one set in onCreateView.
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    private void setupViews(View view) {
        ListView lstRepeatOptions = view.findViewById(R.id.lstRepeatOption);

        List<String> listItems = new ArrayList<>();

        String[] optionItems = getResources().getStringArray(R.array.customRepeat);

        for (int i = 0; i < optionItems.length; i++) {
            listItems.add(optionItems[i]);
        }

        // A current choice that is not one of the array entries is put first, which shifts every
        // later position by one. With entries A, B, C and a choice X, the list becomes X, A, B, C,
        // and tapping B reports position 2.
        if (!listItems.contains(selectedOption)) {
            listItems.add(0, selectedOption);
        }

        final RepeatOptionAdapter adapter = new RepeatOptionAdapter(listItems, selectedOption);
        lstRepeatOptions.setAdapter(adapter);

        lstRepeatOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, long id) {
                // With no listener, a tap neither reports the choice nor dismisses the dialog.
                if (listener != null) {
                    listener.onOptionSelected(adapter.getItem(position).toString(), position);
                    RepeatOptionDialog.this.getDialog().dismiss();
                }
            }
        });

        TextView txtCancelButton = view.findViewById(R.id.cancel);
        txtCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RepeatOptionDialog.this.getDialog().dismiss();
            }
        });
    }

    /**
     * Keeps the list and current choice it was given, and draws each row as its text plus a
     * checked or unchecked icon.
     */
    private class RepeatOptionAdapter extends BaseAdapter {
        List listItems;
        String selectedOption;

        RepeatOptionAdapter(List listItems, String selectedOption) {
            this.listItems = listItems;
            this.selectedOption = selectedOption;
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {

            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handler goes by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused through convertView, with a ViewHolder kept in the view's tag. The
            // child views are still looked up again on each call.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.view_repeat_option_list_item, parent, false);

                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.optionText = convertView.findViewById(R.id.option);
            holder.checkIcon = convertView.findViewById(R.id.isSelected);

            holder.optionText.setText(getItem(position).toString());

            // Matching is by string equality, so every row whose text equals the current choice
            // gets the check icon.
            if (selectedOption.equals(getItem(position).toString()))
                holder.checkIcon.setImageResource(R.drawable.ic_check_circle);
            else
                holder.checkIcon.setImageResource(R.drawable.ic_uncheck_circle);

            return convertView;
        }

        class ViewHolder {
            TextView optionText;
            ImageView checkIcon;
        }
    }
}
