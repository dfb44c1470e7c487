/*
 * Robolectric tests that start the app through CalendarTestHost on a phone-size screen, open the
 * calendar from the drawer, and check which fragment fills the container and which texts it shows.
 * The first test seeds two timed events and two notes, one tied to today's date and one with a
 * reminder today, then taps today's month cell and pages the day list forward. The second switches
 * views through the options menu, opens an event's details from each list, and checks that
 * reopening the calendar returns to the last view chosen. newNote and currentMonth are shared
 * helpers; newNote is also reachable from other tests in the package.
 */
package app.calendar;

import static app.calendar.CalendarTestHost.at;
import static app.calendar.CalendarTestHost.insertEvent;
import static app.calendar.CalendarTestHost.openCalendar;
import static app.calendar.CalendarTestHost.settle;
import static app.calendar.CalendarTestHost.shown;
import static app.calendar.CalendarTestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager2.widget.ViewPager2;

import com.zalterex.calendar.CalendarFragment;
import com.zalterex.calendar.EventDetailFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;

import app.notebook.Note;
import app.notebook.NotebookManager;
import app.notebook.Reminder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CalendarTestHost.PHONE)
public class CalendarViewsTest {

    @Test
    public void monthShowsEventsAndTappedDayListsEventsRemindersAndLinkedNotes() throws Exception {
        // Granted permissions, a freshly reset provider and two new calendars; events inserted
        // after start are still read, since the calendar screen is only opened further down.
        MainActivity activity = CalendarTestHost.start(true);
        // One-hour events: today 10:00 to 11:00, and tomorrow 18:00 to 19:00 for the page after
        // today.
        insertEvent("Dentist", at(0, 10), null);
        insertEvent("Gym", at(1, 18), null);
        Note linked = newNote("Packing list");
        // at(0, 0) is today's local midnight, the same value the day cell is matched against
        // below.
        linked.setCalDayNote(at(0, 0));
        Note reminded = newNote("Call bank");
        // A reminder at 15:00 today, which the day list for today is expected to show beside the
        // events.
        reminded.setReminder(new Reminder(at(0, 15), Reminder.parseDays(null)));

        // A fresh start is expected to open the calendar on the month view.
        assertTrue(openCalendar(activity) instanceof MonthlyViewFragment);
        // shows polls up to 100 times with a short pause each, so the background load has time to
        // fill the cells.
        assertTrue(shows(activity, "Dentist"));

        // The month pager can hold pages of nearby months in the tree, so the page for the current
        // month is searched for.
        MonthView month = currentMonth(activity.findViewById(R.id.container));
        GridView grid = month.findViewById(R.id.calendar_grid);
        int today = -1;
        for (int i = 0; i < month.adapter.getCount(); i++) {
            // Each cell's date is cut to its start of day before the comparison, so any time of
            // day in the adapter's dates is ignored.
            if (CalendarUtils.startOfDay((Date) month.adapter.getItem(i)).getTime() == at(0, 0)) {
                today = i;
            }
        }
        // Tapping today's cell is expected to replace the month view with the day pager.
        grid.performItemClick(grid.getChildAt(today), today, 0);
        settle();
        assertTrue(shown(activity) instanceof CalendarFragment);
        assertEquals("Today", String.valueOf(activity.getTitle()));
        assertTrue(shows(activity, "Dentist"));
        assertTrue(shows(activity, "Packing list"));
        assertTrue(shows(activity, "Call bank"));

        ((ViewPager2) activity.findViewById(R.id.dayEventListPager)).setCurrentItem(51, false); // the next day
        settle();
        // Only the start of the title is checked, so text after "Tomorrow" is allowed.
        assertTrue(String.valueOf(activity.getTitle()).startsWith("Tomorrow"));
        assertTrue(shows(activity, "Gym"));
    }

    @Test
    public void menuSwitchesViewsAndTheLastOneOpensAgain() {
        MainActivity activity = CalendarTestHost.start(true);
        insertEvent("Standup", at(0, 9), null);
        openCalendar(activity);

        // The schedule and the week: a tap on the event opens its details.
        int[] items = {R.id.action_schedule, R.id.action_weekView};
        // Paired by index with items: the schedule item must show ScheduleFragment and the week
        // item WeekViewFragment.
        Class<?>[] views = {ScheduleFragment.class, WeekViewFragment.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            settle();
            assertTrue(views[i].isInstance(shown(activity)));
            // clickRow waits until the text is shown, then climbs to the nearest ancestor that has
            // a click listener.
            CalendarTestHost.clickRow(activity, "Standup");
            assertTrue(shown(activity) instanceof EventDetailFragment);
            // Back to the list view, so the next menu click starts from a calendar view and not
            // from the details screen.
            activity.getSupportFragmentManager().popBackStackImmediate();
        }

        shadowOf(activity).clickMenuItem(R.id.action_dayView);
        settle();
        assertTrue(shown(activity) instanceof CalendarFragment);
        assertTrue(shows(activity, "Standup"));

        // Empties the whole back stack; the drawer then opens the calendar anew, and it must come
        // back on the day view chosen last.
        activity.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        openCalendar(activity);
        assertTrue(shown(activity) instanceof CalendarFragment);
    }

    /**
     * Builds a note in the default notebook and saves it with empty content; the title is set
     * after the save, and the caller sets the date link or the reminder on the returned note.
     */
    static Note newNote(String title) throws Exception {
        Note note = NotebookManager.instance.toNote(NotebookManager.instance.getDefaultNotebook());
        note.setContent("");
        note.save();
        note.setTitle(title);
        return note;
    }

    /** The month page showing the current month. */
    static MonthView currentMonth(View root) {
        // Depth-first search comparing only the month field; the first matching page is returned.
        if (root instanceof MonthView && ((MonthView) root).calendar.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)) {
            return (MonthView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                MonthView found = currentMonth(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no MonthView of the current month is in the tree.
        return null;
    }
}
