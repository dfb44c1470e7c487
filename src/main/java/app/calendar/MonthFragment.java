/*
 * Hosts one MonthView for the month whose millis arrive in the "CurMonth" argument, placed inside
 * the R.id.root layout of the inflated view. rebuildMonthView swaps in a fresh MonthView, which
 * rebuilds its cells and reloads events; it runs when the view is created and again after an
 * activity result. When the fragment becomes visible, the activity title is set to the month's
 * short name and year.
 */
package app.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.util.Calendar;
import java.util.Locale;

public class MonthFragment extends Fragment {

    MonthView monthView;

    View rootView;
    String tag = MonthFragment.class.getSimpleName();
    /**
     * Stays 0 when the fragment has no arguments.
     */
    long monthMillis;

    boolean userVisible = true;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.frag_custom_calendar_monthview, container, false);

        if (getArguments() != null) {
            monthMillis = getArguments().getLong("CurMonth");
        }
        rebuildMonthView();

        return rootView;
    }

    /**
     * Needs rootView, so it can only run after onCreateView; removing the old children keeps a
     * single MonthView in root.
     */
    void rebuildMonthView(){
        LinearLayout root = rootView.findViewById(R.id.root);
        root.removeAllViews();
        monthView = new MonthView(getContext(), monthMillis);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        monthView.setLayoutParams(params);
        root.addView(monthView);
    }

    private void updateTitle(){
        ((MainActivity) getActivity()).setTitle("");
        // Title is cleared first, then set to the short month name in the default locale, a space
        // and the year of monthView.calendar.
        String title = monthView.calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                + " " + monthView.calendar.get(Calendar.YEAR);
        ((MainActivity) getActivity()).setTitle(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive after the view is gone, and then there is nothing to rebuild.
        if (isDetached() || getView() == null) {
            return;
        }
        getView().invalidate();
        getView().requestLayout();
        rebuildMonthView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Make sure that we are currently visible
        if (isVisibleToUser && monthView != null) {
            // Reached only once onCreateView has built monthView, because updateTitle reads its
            // calendar.
            updateTitle();
        } else {
            getArguments();
        }
    }

}
