/*
 * Offers a radio choice for a delete or an edit of an event, and hands the chosen button's label
 * to the listener given to newInstance. The event id, begin time and event read from the arguments
 * go with it. The listener is static and so shared by every instance: each newInstance replaces it
 * and onDestroy clears it. The width is computed in onCreateView and applied in onStart.
 */
package com.zalterex.calendar;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalterex.notepad.R;

public class DeleteOptionDialog extends DialogFragment {
	String tag = DeleteOptionDialog.class.getName();
	private int width;
	/**
	 * Selects the wording: "delete" in any letter case gives the delete title and button, and
	 * anything else gives the edit title and save button.
	 */
	String option = "";
	/**
	 * Holds the visible text of the chosen radio button, which is exactly the string the listener
	 * receives.
	 */
	String selectedOption = "";
	long eventId, begin;
	CalendarEvent eventDetail;
	boolean rruleChanged;
	public interface OptionListener {
		public void onOptionChosen(CalendarEvent event, long eventId,
								   long begin, String option);
	}
	static OptionListener listener;
	
	public static DeleteOptionDialog newInstance(OptionListener l) {
		listener = l;
		return new DeleteOptionDialog();
	}
	
	private 
	void setupOptions(final View view) {
		final RadioGroup rdg = view.findViewById(R.id.rdgDeleteOption);
		TextView title = view.findViewById(R.id.dialogTitle);
		TextView cancel = view.findViewById(R.id.cancel);
		TextView ok = view.findViewById(R.id.ok);
		
		// Starts from whichever button the layout has checked, so OK reports a choice even if the
		// user never touches the group.
		RadioButton rdb = view.findViewById(rdg.getCheckedRadioButtonId());
		selectedOption = rdb.getText().toString();
		if(option.equalsIgnoreCase("delete")) {
			title.setText(getString(R.string.delOptnTitle));
			ok.setText(getString(R.string.delete));
		}else {
			title.setText(getString(R.string.edtOptnTitle));
			ok.setText(getString(R.string.save));
			// When the recurrence rule changed, the first button is hidden and the second is
			// checked and taken, so the first cannot be picked.
			if(rruleChanged) {
				((RadioButton)view.findViewById(R.id.rdbDeleteOption1)).setVisibility(View.GONE);
				((RadioButton)view.findViewById(R.id.rdbDeleteOption2)).setChecked(true);
				selectedOption = ((RadioButton)view.findViewById(R.id.rdbDeleteOption2)).getText().toString();
			}else {
				((RadioButton)view.findViewById(R.id.rdbDeleteOption1)).setVisibility(View.VISIBLE);
				selectedOption = ((RadioButton)view.findViewById(R.id.rdbDeleteOption1)).getText().toString();
			}
		}
		rdg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override public void onCheckedChanged(RadioGroup group,
					int checkedId) {
				RadioButton rb =  (RadioButton)view.findViewById(checkedId);
				selectedOption = rb.getText().toString();
				}
		});
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		ok.setOnClickListener(new OnClickListener() {
			
			@Override public void onClick(View v) {
				// With no listener, OK neither reports nor dismisses the dialog.
				if(DeleteOptionDialog.listener != null) {
					listener.onOptionChosen(eventDetail, eventId, begin, selectedOption);
					getDialog().dismiss();
				}
			}
		});
	}
	 
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);

			// request a window without the title
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			View elv = inflater.inflate(R.layout.dialog_delete_option_list, container,
						false);
				
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow()
					.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			int orientation = getActivity().getResources().getConfiguration().orientation;
			// The dialog width is the screen width minus a fraction of it. In portrait a
			// 1080-pixel screen gives 1080 - 1080/5 = 864, and in landscape a 2400-pixel one gives
			// 2400 - 2400/3 = 1600.
			int factor = 5;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				factor = 3;
			}
			width = metrics.widthPixels;
			width -= (width / factor);
			// Without arguments the event fields stay 0 or null and option stays empty, which
			// selects the edit wording.
			if (getArguments() != null) {
				eventId = getArguments().getLong("EventId");
				begin = getArguments().getLong("begin");
				option = getArguments().getString("option");
				eventDetail = (CalendarEvent) getArguments().getSerializable("EventDetail");
				rruleChanged = getArguments().getBoolean("IsRRuleChange");
			}
			setupOptions(elv);
			return elv;
		}

		@Override
		public void onStart() {
			super.onStart();

			// safety check
			Dialog dialog = getDialog();
			if (dialog != null) {
				// The width is applied here, once the dialog window exists, and the white
				// background replaces the transparent one set in onCreateView.
				dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
				dialog.getWindow()
						.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The static listener is cleared along with the dialog, so a later newInstance must
			// supply a new one.
			listener = null;
		}
}
