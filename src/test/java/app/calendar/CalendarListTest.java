/*
 * Robolectric tests, under the phone qualifiers, of the calendar account list,
 * CalendarAccountListFragment. CalendarTestHost starts the app, inserts events, opens the
 * calendar, settles pending UI work and finds views by their text. The tests check that turning a
 * calendar off hides its events, that a colour picked in the swatch dialog paints both that
 * calendar's events and its dot and survives reopening, that a tick while signed in keeps another
 * account's selection, that the account header stays visible after a redraw, and that a missing
 * calendar permission is asked for before the calendars are listed.
 */
package app.calendar;

import static app.calendar.CalendarTestHost.at;
import static app.calendar.CalendarTestHost.insertEvent;
import static app.calendar.CalendarTestHost.openCalendar;
import static app.calendar.CalendarTestHost.settle;
import static app.calendar.CalendarTestHost.shown;
import static app.calendar.CalendarTestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CalendarTestHost.PHONE)
public class CalendarListTest {

    @Test
    public void chosenCalendarsShowInTheirColours() {
        MainActivity activity = CalendarTestHost.start(true);
        insertEvent("Work call", at(0, 10), null);
        // Switches the target calendar, so the next event goes into the phone calendar and the one
        // before stays in the first.
        CalendarTestHost.calendarId = CalendarTestHost.phoneId;
        insertEvent("Family dinner", at(0, 19), null);
        openCalendar(activity);
        assertTrue(shows(activity, "Family dinner"));

        shadowOf(activity).clickMenuItem(R.id.action_calendarList);
        settle();
        CalendarAccountListFragment list = (CalendarAccountListFragment) shown(activity);
        ListView rows = activity.findViewById(R.id.lstCalendarAccount);
        // Row 0 is the first calendar, which holds "Work call"; its dot opens the colour dialog.
        rows.getChildAt(1).findViewById(R.id.llDisplayName).performClick(); // Phone off
        rows.getChildAt(0).findViewById(R.id.accntColor).performClick();
        settle();
        // The colour dialog is the list fragment's first child fragment.
        Dialog colours = ((DialogFragment) list.getChildFragmentManager().getFragments().get(0)).getDialog();
        ListView swatches = colours.findViewById(R.id.lstEvent);
        // Picks the swatch at position 3, using a view the adapter builds for that position and 3
        // as both position and id.
        swatches.performItemClick(swatches.getAdapter().getView(3, null, swatches), 3, 3);
        // Set applies the choice and closes the dialog.
        colours.findViewById(R.id.set).performClick();
        settle();

        // Back leaves the list for the calendar view, which is where the choices must show.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertTrue(shows(activity, "Work call"));
        assertFalse(shows(activity, "Family dinner"));
        View label = CalendarTestHost.viewWithText(activity.findViewById(R.id.container), "Work call");
        // The event label takes the picked colour as the solid colour of its GradientDrawable.
        assertEquals(0xFFD50000, ((GradientDrawable) label.getBackground()).getColor().getDefaultColor());

        // Reopened, the list shows the chosen colour, and a tick keeps it.
        shadowOf(activity).clickMenuItem(R.id.action_calendarList);
        settle();
        rows = activity.findViewById(R.id.lstCalendarAccount);
        ImageView dot = rows.getChildAt(0).findViewById(R.id.accntColor);
        // The row's dot shows the stored colour rather than the default one.
        assertEquals(0xFFD50000, ((GradientDrawable) dot.getDrawable()).getColor().getDefaultColor());
        rows.getChildAt(1).findViewById(R.id.llDisplayName).performClick(); // Phone on
        settle();
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        label = CalendarTestHost.viewWithText(activity.findViewById(R.id.container), "Work call");
        // Turning Phone back on leaves the colour chosen for the other calendar as it was.
        assertEquals(0xFFD50000, ((GradientDrawable) label.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void aTickWhileSignedInKeepsTheOtherAccountsChoice() {
        MainActivity activity = CalendarTestHost.start(true, true);
        CalendarRepository.instance.markAccountSelected(CalendarTestHost.phoneId); // as saving an event there does
        openCalendar(activity);
        shadowOf(activity).clickMenuItem(R.id.action_calendarList);
        settle();
        ListView rows = activity.findViewById(R.id.lstCalendarAccount);
        // The list shows a single row here, yet turning it off still leaves phoneId selected, so
        // an id outside the shown rows is not cleared.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.llDisplayName).performClick(); // the signed-in calendar off
        assertEquals(String.valueOf(CalendarTestHost.phoneId), CalendarRepository.instance.getSelectedIds());
    }

    @Test
    public void theAccountHeaderStaysWhenTheListIsDrawnAgain() {
        MainActivity activity = CalendarTestHost.start(true);
        // Removes the phone calendar from the provider, so the list has a single row.
        activity.getContentResolver().delete(ContentUris.withAppendedId(
                CalendarContract.Calendars.CONTENT_URI, CalendarTestHost.phoneId), null, null);
        openCalendar(activity);
        shadowOf(activity).clickMenuItem(R.id.action_calendarList);
        settle();
        ListView rows = activity.findViewById(R.id.lstCalendarAccount);
        assertEquals(1, rows.getChildCount());
        // Clicking the account header makes the list redraw; the header must still be visible
        // afterwards.
        rows.getChildAt(0).findViewById(R.id.llAccount).performClick();
        settle();
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.llAccount).getVisibility());
    }

    @Test
    public void withoutPermissionTheListAsksForItAndShowsTheCalendarsOnceGranted() {
        // Started with false, so the list opens on the permission prompt instead of the calendars.
        MainActivity activity = CalendarTestHost.start(false);
        openCalendar(activity);
        shadowOf(activity).clickMenuItem(R.id.action_calendarList);
        settle();
        assertTrue(shows(activity, activity.getString(R.string.calendar_permission_required)));
        activity.findViewById(R.id.allowCalPermissionButton).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CALENDAR, asked[0]);

        // Grants in the shadow application before delivering the result, so permission checks run
        // after the callback succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle();
        assertTrue(shows(activity, CalendarTestHost.ACCOUNT));
        // Once accounts load, the no-account container is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.noCalendarAccntContainer).getVisibility());
    }
}
