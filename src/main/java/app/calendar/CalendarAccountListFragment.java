/*
 * Shows the provider's calendars as checkable rows with color swatches. When GoogleDriveManager
 * reports a sign-in, only that email's calendars are listed. A warning with a permission button
 * replaces the list when calendar permission is missing or nothing is listed. The adapter gives
 * each calendar a row and puts an account header on the first row of each account. Tapping a
 * calendar name, an account header or a swatch edits the shared AccountDetails objects, saves and
 * redraws. accounts and allAccounts hold the same objects, so edits made through the filtered rows
 * appear in the full list that is saved.
 */
package app.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import app.drivesync.GoogleDriveManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the provider's calendars with selection boxes and colors. Every change is written at once
 * through saveAccounts with allAccounts, every provider calendar, so the stored selection and
 * colors of calendars not listed (other accounts when signed in) are kept.
 */
public class CalendarAccountListFragment extends Fragment implements ColorPickerDialog.OnColorSetListener {

    /**
     * Rows on screen, a subset of allAccounts made of the same AccountDetails instances; row
     * positions index this list.
     */
    List accounts;
    /**
     * Every provider calendar with its stored selection and color laid over it; this whole list is
     * what gets saved.
     */
    List allAccounts;
    AccountListAdapter adapter;
    String tag = CalendarAccountListFragment.class.getSimpleName();

    /**
     * position is the row index the swatch handler put in the dialog arguments, so it indexes
     * accounts directly.
     */
    @Override
    public void onColorSet(int color, int position) {
        AccountDetails ad = (AccountDetails) accounts.get(position);
        ad.setColor(color);
        accounts.set(position, ad);
        // When signed in, accounts holds only that email's calendars, so the full list is saved.
        CalendarRepository.instance.saveAccounts(allAccounts);
        // Redraws the rows so the swatch takes the new color.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is emptied and nothing is inflated, so this screen shows no calendar actions.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_calendar_account_list, container, false);
        getActivity().setTitle(getString(R.string.calList));
        // Needed for onCreateOptionsMenu to be called, which is what clears the menu here.
        setHasOptionsMenu(true);
        setupViews(v);
        return v;
    }

    private void setupViews(View v) {
        LinearLayout noAccountLayout = v.findViewById(R.id.noCalendarAccntContainer);
        TextView warningText = v.findViewById(R.id.noCalendarAccntWarningText);
        View permissionButton = v.findViewById(R.id.allowCalPermissionButton);

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).requestCalendarPermission();
            }
        });


        ListView lv = v.findViewById(R.id.lstCalendarAccount);

        accounts = new ArrayList<>();

        // Queries the provider each time the view is built. Without calendar permission,
        // getAccounts gives an empty list, so nothing is listed.
        List prevAccount = CalendarRepository.instance.getAccountsWithSelection();
        allAccounts = prevAccount;

        // Email matching is case-insensitive, so a calendar listed under the same address in other
        // letter case is still shown.
        if (GoogleDriveManager.instance.isSignedIn()) {
            String email = GoogleDriveManager.instance.getAccountEmail();
            for (int i = 0; i < prevAccount.size(); i++) {
                AccountDetails acc = (AccountDetails) prevAccount.get(i);
                if (email.equalsIgnoreCase(acc.getAccountName())) {
                    accounts.add(acc);
                }
            }

        } else {
            for (int i = 0; i < prevAccount.size(); i++) {
                AccountDetails acc = (AccountDetails) prevAccount.get(i);
                accounts.add(acc);
            }
        }

        // The adapter is attached only when there are rows. With none, the list stays without an
        // adapter and the no-account layout keeps its visibility until the checks below.
        if (accounts.size() != 0) {
            adapter = new AccountListAdapter(getActivity(), accounts);
            lv.setAdapter(adapter);
            noAccountLayout.setVisibility(View.GONE);
        }


        // The permission message takes precedence over the empty-list message. Without permission
        // the list is empty anyway, so the second branch alone would show the wrong text.
        if (!((MainActivity) getActivity()).hasCalendarPermissions()) {
            permissionButton.setVisibility(View.VISIBLE);
            noAccountLayout.setVisibility(View.VISIBLE);
            warningText.setText(getResources().getString(R.string.calendar_permission_required));
        } else if (accounts.size() == 0) {
            noAccountLayout.setVisibility(View.VISIBLE);
            permissionButton.setVisibility(View.GONE);
            warningText.setText(getResources().getString(R.string.nocal_found_allow_from_gcal));
        }

    }

    /**
     * Receives the fragment's accounts list itself, so edits through this adapter change the same
     * objects that allAccounts holds.
     */
    class AccountListAdapter extends BaseAdapter {

        String tag = AccountListAdapter.class.getSimpleName();
        Context context;
        List accounts;
        List<AccountDetails> mAccounts = new ArrayList<>();
        public AccountListAdapter(Context context, List customers) {
            super();
            this.context = context;
            this.accounts = customers;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return accounts != null ? accounts.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the provider's calendar id.
            return ((AccountDetails) accounts.get(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // The holder is created once per inflated row view and kept in its tag for reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.view_holiday_list, parent, false);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Views are looked up on every call, recycled rows included, so the holder always
            // points into the current convertView.
            holder.accountNameView = convertView.findViewById(R.id.accountName);
            holder.calendarNameView = convertView.findViewById(R.id.calendarDisplayName);
            holder.calendarCheckBox = convertView.findViewById(R.id.chkCalendarSelected);
            holder.accountCheckBox = convertView.findViewById(R.id.chkAccnt);
            holder.colorImage = convertView.findViewById(R.id.accntColor);
            holder.calendarNameLayout = convertView.findViewById(R.id.llDisplayName);
            holder.accountLayout = convertView.findViewById(R.id.llAccount);

            AccountDetails acc = (AccountDetails) accounts.get(position);

            // A calendar named the same as its account, ignoring case, is labelled "Events".
            // getPrimaryAccounts uses the same test to pick primary calendars.
            if ((acc.getDisplayName()).equalsIgnoreCase(acc.getAccountName())) {
                holder.calendarNameView.setText("Events");
            } else {
                holder.calendarNameView.setText(acc.getDisplayName());
            }

            if (acc.isSelected()) {
                holder.calendarCheckBox.setChecked(true);
            } else {
                holder.calendarCheckBox.setChecked(false);
            }

            holder.accountNameView.setText(acc.getAccountName());

            // the account header is shown only on the first row of each account: a row whose
            // account differs from the row's before it
            String lastAccountName = position == 0 ? "" : ((AccountDetails) accounts.get(position - 1)).getAccountName();
            // With position 0 the previous name is "", so the first row shows a header unless its
            // account name is empty. For rows of accounts A, A, B, headers appear on rows 0 and 2.
            // This relies on each account's calendars being adjacent in the list.
            if (!lastAccountName.equalsIgnoreCase(acc.getAccountName())) {
                holder.accountLayout.setVisibility(View.VISIBLE);

                // The header box is checked when at least one calendar of the account is selected.
                // The scan stops at the first selected one.
                boolean isSelected = false;
                for (int i = 0; i < accounts.size(); i++) {
                    AccountDetails toBeChecked = (AccountDetails) accounts.get(i);
                    if (acc.getAccountName().equalsIgnoreCase(toBeChecked.getAccountName())) {
                        if (toBeChecked.isSelected()) {
                            holder.accountCheckBox.setChecked(true);
                            isSelected = true;
                            break;
                        }
                    }
                }

                if (!isSelected) {
                    holder.accountCheckBox.setChecked(false);
                }
            } else {
                holder.accountLayout.setVisibility(View.GONE);
            }

            // mutate() gives this row its own drawable state, so setting a color does not change
            // the circle on other rows.
            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.filled_circle).mutate();
            // Alpha is masked off and six hex digits remain. For example, 0xFF008080 becomes
            // "#008080", which parseColor reads back as opaque.
            drawable.setColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & acc.getColor())));
            holder.colorImage.setImageDrawable(drawable);

            final ViewHolder finalHolder = holder;
            holder.calendarNameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The toggle follows the checkbox's current state. Each redraw sets that box
                    // from isSelected, so the two agree.
                    int listIndex = 0;
                    boolean selectValue = false;

                    if (finalHolder.calendarCheckBox.isChecked()) {
                        // indexOf finds the row's object in accounts; for distinct objects this
                        // equals position.
                        listIndex = accounts.indexOf(getItem(position));
                        finalHolder.calendarCheckBox.setChecked(false);
                        selectValue = false;
                    } else if (finalHolder.calendarCheckBox.isChecked()) {
                        CalendarRepository.instance.saveAccounts(accounts);
                        return;
                    } else {
                        listIndex = accounts.indexOf(getItem(position));
                        finalHolder.calendarCheckBox.setChecked(true);
                        selectValue = true;
                    }

                    // The redraw afterwards brings the header box in step with the calendar boxes.
                    AccountDetails acc = (AccountDetails) accounts.get(listIndex);
                    acc.setSelected(selectValue);
                    accounts.set(listIndex, acc);
                    // allAccounts is saved, not accounts. The edited object is shared, so the
                    // change is included and calendars of other accounts keep their stored state.
                    CalendarRepository.instance.saveAccounts(allAccounts);
                    notifyDataSetChanged();
                }
            });

            // The boxes cannot be clicked themselves, so taps reach the row layouts whose
            // listeners update and save the data.
            holder.calendarCheckBox.setClickable(false);
            holder.accountCheckBox.setClickable(false);

            holder.colorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog reports back through onColorSet on this fragment, using the color
                    // and position passed in its arguments.
                    final ColorPickerDialog dialog = ColorPickerDialog.newInstance(CalendarAccountListFragment.this);

                    Bundle args = new Bundle();
                    int index = accounts.indexOf(getItem(position));
                    AccountDetails acc = (AccountDetails) accounts.get(index);
                    args.putInt("color", acc.getColor());
                    // The row position is what onColorSet later uses as the index into accounts.
                    args.putInt("position", position);
                    dialog.setArguments(args);

                    // The child fragment manager ties the dialog to this fragment rather than to
                    // the activity.
                    dialog.show(getChildFragmentManager(), "");
                }
            });

            holder.accountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = accounts.indexOf(getItem(position));
                    AccountDetails acc = (AccountDetails) accounts.get(index);
                    String accName = acc.getAccountName();

                    // A header tap sets every calendar of the account to the opposite of the
                    // header box. If one of two calendars is selected, the box is checked, so a
                    // tap clears both; if none are, a tap selects both. Name matching here uses
                    // case-sensitive equals, unlike the case-insensitive grouping used to draw
                    // headers.
                    if (!finalHolder.accountCheckBox.isChecked()) {
                        finalHolder.accountCheckBox.setChecked(true);
                        for (int i = 0; i < accounts.size(); i++) {
                            AccountDetails accDet = (AccountDetails) accounts.get(i);
                            if (accDet.getAccountName().equals(accName)) {
                                accDet.setSelected(true);
                                accounts.set(i, accDet);
                            }
                        }
                    } else {
                        finalHolder.accountCheckBox.setChecked(false);
                        for (int i = 0; i < accounts.size(); i++) {
                            AccountDetails accDet = (AccountDetails) accounts.get(i);
                            if (accDet.getAccountName().equals(accName)) {
                                accDet.setSelected(false);
                                accounts.set(i, accDet);
                            }
                        }
                    }

                    // Saved and redrawn as for single calendars, so the calendar boxes follow the
                    // new header state.
                    CalendarRepository.instance.saveAccounts(allAccounts);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Caches a row's views; getView refills the fields on each call.
         */
        class ViewHolder {
            TextView accountNameView;
            TextView calendarNameView;
            CheckBox calendarCheckBox;
            CheckBox accountCheckBox;
            ImageView colorImage;
            LinearLayout calendarNameLayout;
            LinearLayout accountLayout;
        }
    }
}
