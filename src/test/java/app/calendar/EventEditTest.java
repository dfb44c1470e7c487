/*
 * Drives the calendar's event editor through the screens under Robolectric on a phone
 * configuration, then checks which days carry the new title. Each test seeds events through
 * CalendarTestHost. rename then walks through the day view, the event's details, the editor and
 * save, and for a recurring event it answers the scope dialog. eventsOn reads back the titles on a
 * day given as an offset from today. The third test reruns the recurring-scope test in a zone far
 * ahead of UTC, so local and UTC dates differ for the chosen occurrence.
 */
package app.calendar;

import static app.calendar.CalendarTestHost.at;
import static app.calendar.CalendarTestHost.clickRow;
import static app.calendar.CalendarTestHost.eventsOn;
import static app.calendar.CalendarTestHost.insertEvent;
import static app.calendar.CalendarTestHost.openCalendar;
import static app.calendar.CalendarTestHost.settle;
import static app.calendar.CalendarTestHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zalterex.calendar.DeleteOptionDialog;
import com.zalterex.calendar.EventDetailFragment;
import com.zalterex.calendar.EventEditFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CalendarTestHost.PHONE)
public class EventEditTest {

    @Test
    public void editAnEventFromItsDetails() {
        MainActivity activity = CalendarTestHost.start(true);
        insertEvent("Dentist", at(0, 10), null);
        // Scope 0 tells rename that no scope dialog is expected, which holds for an event without
        // a recurrence rule.
        rename(activity, "Dentist", "Dentist (moved)", 0);
        assertEquals(Collections.singletonList("Dentist (moved)"), eventsOn(activity, 0));
    }

    @Test
    public void editARecurringEventWithEachScope() {
        MainActivity activity = CalendarTestHost.start(true);
        // The three daily series start two days back at different hours, so day -1 shows an
        // earlier occurrence, day 0 the edited one and day +1 a later one; the hours also fix the
        // A, B, C order of each day's list.
        insertEvent("Yoga A", at(-2, 9), "FREQ=DAILY");
        insertEvent("Yoga B", at(-2, 11), "FREQ=DAILY");
        insertEvent("Yoga C", at(-2, 13), "FREQ=DAILY");

        rename(activity, "Yoga A", "Yoga A2", R.id.rdbDeleteOption1); // this only
        rename(activity, "Yoga B", "Yoga B2", R.id.rdbDeleteOption2); // all
        rename(activity, "Yoga C", "Yoga C2", R.id.rdbDeleteOption3); // this and following

        // Per scope: A ("this only") changes on today alone, B ("all") on every day including
        // yesterday, and C ("this and following") on today and tomorrow but not yesterday.
        assertEquals(Arrays.asList("Yoga A", "Yoga B2", "Yoga C"), eventsOn(activity, -1));
        assertEquals(Arrays.asList("Yoga A2", "Yoga B2", "Yoga C2"), eventsOn(activity, 0));
        assertEquals(Arrays.asList("Yoga A", "Yoga B2", "Yoga C2"), eventsOn(activity, 1));
    }

    @Test
    public void editThisAndFollowingWhereTheDayStartsBeforeUtc() {
        // UTC+14: the chosen occurrence comes after 00:00 UTC of its own date.
        CalendarTestHost.inZone("Pacific/Kiritimati", this::editARecurringEventWithEachScope);
    }

    /** Today's occurrence from the day view, its details, the editor, a new title, save (in the scope). */
    private static void rename(MainActivity activity, String title, String newTitle, int scope) {
        openCalendar(activity);
        shadowOf(activity).clickMenuItem(R.id.action_dayView);
        // Each settle lets the fragment transaction and queued main-looper work finish before the
        // next view lookup.
        settle();
        clickRow(activity, title);
        assertTrue(shown(activity) instanceof EventDetailFragment);
        activity.findViewById(R.id.eventEdit).performClick();
        settle();
        assertTrue(shown(activity) instanceof EventEditFragment);
        ((EditText) activity.findViewById(R.id.title)).setText(newTitle);
        activity.findViewById(R.id.save).performClick();
        settle();
        // Any non-zero scope is the id of the radio button to click in the DeleteOptionDialog,
        // which is found by its class-name tag after save.
        if (scope != 0) {
            Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(DeleteOptionDialog.class.getName())).getDialog();
            dialog.findViewById(scope).performClick();
            dialog.findViewById(R.id.ok).performClick();
            // Settling after OK lets the write and the list refresh finish before the next rename
            // or the final assertions.
            settle();
        }
    }
}
