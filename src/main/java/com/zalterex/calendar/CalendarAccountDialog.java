/*
 * Shows the primary calendar accounts from CalendarRepository in a list dialog without a title and
 * reports the account the user taps. newInstance stores the callback in a static field that every
 * instance shares and that onDestroy clears. A tap first calls the listener, then tells the
 * repository to select that account's group, then dismisses the dialog. onCreateView works out a
 * width from the screen width and orientation, and onStart applies it to the dialog window, so
 * onCreateView must have run before onStart for the width to be set.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.calendar.AccountDetails;
import app.calendar.CalendarRepository;

import com.zalterex.notepad.R;

import java.util.ArrayList;
import java.util.List;

public class CalendarAccountDialog extends DialogFragment {
    private CalendarAccountAdapter adapter;
    private int dialogWidth;
    /**
     * Static, so a second newInstance call replaces the listener for every instance, and any
     * instance's onDestroy clears it.
     */
    static OnAccountSelectedListener listener;

    public static CalendarAccountDialog newInstance(OnAccountSelectedListener onListener) {
        listener = onListener;
        return new CalendarAccountDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing here keeps the static field from holding the listener after the dialog is gone.
        listener = null;
    }

    private void setupList(View view) {
        ListView listView = view.findViewById(R.id.lstCalendarAccount);
        // Raw list; the click handler and getView cast each element to AccountDetails.
        List accounts = CalendarRepository.instance.getPrimaryAccounts();
        adapter = new CalendarAccountAdapter(accounts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // With no listener, the repository selection is skipped as well, but the dialog
                // still dismisses.
                if (listener != null) {
                    AccountDetails accountDetails = (AccountDetails) adapter.getItem(position);
                    listener.onAccountSelected(accountDetails.getId(), accountDetails.getDisplayName(), accountDetails.getAccountType());
                    // Runs after the listener has been told, using the same AccountDetails object.
                    CalendarRepository.instance.selectAccountGroup(accountDetails);
                }
                getDialog().dismiss();
            }

        });

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // On Android a window feature must be requested before content is set, which is why this
        // happens here in onCreateDialog.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_calendar_account_list, container, false);
        DisplayMetrics metrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This transparent background holds only until onStart, which replaces it with white.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int orientation = getActivity().getResources().getConfiguration().orientation;

        // Landscape keeps two thirds of the width, so 1920 px gives 1920 − 640 = 1280 px; portrait
        // subtracts 90 px, so 1080 px gives 990 px.
        if(orientation== Configuration.ORIENTATION_LANDSCAPE)
            dialogWidth = metrics.widthPixels - (metrics.widthPixels / 3);
        else
            dialogWidth = metrics.widthPixels - 90;

        setupList(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The width comes from onCreateView; the height wraps the list content.
            int width = dialogWidth;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    class CalendarAccountAdapter extends BaseAdapter {
        List accounts;

        CalendarAccountAdapter(List calendars) {
            new ArrayList<>();
            // Keeps a reference to the caller's list rather than a copy, so getCount and getItem
            // always reflect that list.
            accounts = calendars;
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccountItemHolder holder = null;
            // A new row gets a holder stored in its tag; a recycled row reuses the holder from its
            // tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.view_calendar_accnt_item, parent, false);
                holder = new AccountItemHolder();
                convertView.setTag(holder);
            } else {
                holder = (AccountItemHolder) convertView.getTag();
            }

            // The holder's field is filled on every call, so new and recycled rows alike get the
            // name view.
            holder.nameView = convertView.findViewById(R.id.calendarDisplayName);
            AccountDetails account = (AccountDetails) accounts.get(position);
            holder.nameView.setText(account.getDisplayName());
            return convertView;
        }


        class AccountItemHolder {
            TextView nameView;
        }
    }

    /**
     * Receives the id, display name and account type of the tapped account.
     */
    public interface OnAccountSelectedListener {
        void onAccountSelected(int calendarId, String calendarName, String calendarType);
    }

}
