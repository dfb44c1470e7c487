/*
 * Base for calendar screens: subclasses supply a Bundle of their state and may override reload,
 * which does nothing here. The shared options menu is rebuilt from the calendar menu resource. Its
 * handler either opens the calendar list, starts a sync, or stores a view index under one
 * preference key and then asks the hosting activity to show the calendar view. Every branch casts
 * getActivity() to MainActivity, so these fragments must be hosted there.
 */
package app.calendar;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import app.core.PreferenceHelper;

public abstract  class BaseCalendarFragment extends Fragment {

    public abstract Bundle createBundle();

    public  void reload() {}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items already in the menu, so only this resource's items are shown.
        menu.clear();

        inflater.inflate(R.menu.calendar_view_menu, menu);

        MenuItem item = menu.findItem(R.id.action_currentDate);
        item.setVisible(true);
        // The current-date item shows the given text view layout instead of a plain title.
        item.setActionView(R.layout.item_current_date_textview);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // View choices store 0, 2, 3 or 4 under KEY_LAST_SELECTED_CALENDAR_VIEW. The value is
        // written before showCalendarView runs, so it is already in preferences when the activity
        // switches.
        int index = 0;
        switch (item.getItemId()){
            case R.id.action_calendarList:
                CalendarAccountListFragment listFragment = new CalendarAccountListFragment();
                ((MainActivity) getActivity()).showFragment(listFragment, true,"CalendarList");
                return true;

            case R.id.action_monthView:
                index = 0;
                PreferenceHelper.putInt("KEY_LAST_SELECTED_CALENDAR_VIEW",index, getContext());
                ((MainActivity)getActivity()).showCalendarView(true);
                // View cases break rather than return, so they reach the super call below and
                // return its result.
                break;

            case R.id.action_schedule:
                index = 2;
                PreferenceHelper.putInt("KEY_LAST_SELECTED_CALENDAR_VIEW", index, getContext());
                ((MainActivity)getActivity()).showCalendarView(true);
                break;

            case R.id.action_weekView:
                index = 3;
                PreferenceHelper.putInt("KEY_LAST_SELECTED_CALENDAR_VIEW",index, getContext());
                ((MainActivity)getActivity()).showCalendarView(true);
                break;

            case R.id.action_dayView:
                index = 4;
                PreferenceHelper.putInt("KEY_LAST_SELECTED_CALENDAR_VIEW", index, getContext());
                ((MainActivity)getActivity()).showCalendarView(true);
                break;
            case R.id.action_sync:
                ((MainActivity)getActivity()).startSync();
                return true;

        }

        // Reached by the four view cases and by any item not handled above.
        return super.onOptionsItemSelected(item);
    }
}
