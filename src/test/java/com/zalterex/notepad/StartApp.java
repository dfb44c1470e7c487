/*
 * start registers the calendar provider before anything else, adds sample data when asked, and
 * only then builds MainActivity, so the first queries already see the data. The decor view is
 * drawn into a bitmap and saved, then collectText walks the same view tree for the text that is
 * shown. NATIVE graphics mode makes drawing produce real pixels. The qualifiers fix the screen at
 * 360 by 640 dp at xhdpi, which is twice the dp value, giving 720 by 1280 pixels.
 */
package com.zalterex.notepad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import host.signin.LocalSignInActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): registers the calendar provider stand-in, launches MainActivity
 * under Robolectric, writes a PNG of the screen it shows to target/screen.png and prints the
 * screen's visible text. Not part of the test suite (surefire runs it only when named:
 * mvn test -Dtest=StartApp). With -Dstart.screen=calendar it first puts a sample calendar and events
 * in the provider and opens the calendar (its month view) from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.registerCalendarProvider();
        // The property is compared as "calendar".equals(...), so an unset property gives false and
        // no sample data.
        boolean calendar = "calendar".equals(System.getProperty("start.screen"));
        if (calendar) {
            // The sample data is inserted before the activity is built, so its first queries see
            // it.
            addSampleCalendar();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        if (calendar) {
            // The drawer's Calendar item; the month loads its events in the background.
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_calendar, 0);
            // Twenty rounds of idling and 50 ms sleeps allow about a second of real time for
            // background loading to post its results. The final 200 ms idle runs any delayed
            // messages.
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size as laid out by setup() for the configured screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Visible text:\n" + text);
    }

    /**
     * -Dstart.screen=calendar: the calendar permission granted and, through the provider, a Google
     * calendar of the account that the sign-in stand-in signs in, holding a few events of this
     * month (one weekly, one all-day).
     */
    private static void addSampleCalendar() {
        Application app = RuntimeEnvironment.getApplication();
        // Write access is granted along with read access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ContentResolver resolver = app.getContentResolver();
        ContentValues calendar = new ContentValues();
        // The account name and the owner are both set to LOCAL_ACCOUNT, with the account type
        // com.google and owner access level.
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, LocalSignInActivity.LOCAL_ACCOUNT);
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, LocalSignInActivity.LOCAL_ACCOUNT);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, LocalSignInActivity.LOCAL_ACCOUNT);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        long calendarId = ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        Calendar day = Calendar.getInstance();
        // Zeroing the minute, second and millisecond makes every sample event start exactly on the
        // hour.
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int today = day.get(Calendar.DAY_OF_MONTH);
        String[] titles = {"Dentist", "Team lunch", "Piano", "Flight"};
        // The days are kept between 1 and 28 so that every month has them. With today as the 30th
        // the days are 30, 27, 28 and 28. With today as the 2nd they are 2, 1, 4 and 8.
        int[] days = {today, Math.max(1, today - 3), Math.min(28, today + 2), Math.min(28, today + 6)};
        for (int i = 0; i < titles.length; i++) {
            day.set(Calendar.DAY_OF_MONTH, days[i]);
            // The events start at 9:00, 11:00, 13:00 and 15:00 for the four titles in order.
            day.set(Calendar.HOUR_OF_DAY, 9 + 2 * i);
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, titles[i]);
            event.put(CalendarContract.Events.DTSTART, day.getTimeInMillis());
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // Piano, the third event, repeats weekly. It gets a one-hour DURATION with an RRULE
            // instead of a DTEND, as the calendar provider expects for recurring events.
            if (i == 2) {
                event.put(CalendarContract.Events.DURATION, "P3600S");
                event.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY");
            } else {
                event.put(CalendarContract.Events.DTEND, day.getTimeInMillis() + 3600_000L);
            }
            resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        }
        ContentValues allDay = new ContentValues();
        allDay.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        allDay.put(CalendarContract.Events.TITLE, "Holiday");
        allDay.put(CalendarContract.Events.ALL_DAY, 1);
        allDay.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        // All-day events are stored at UTC midnight. clear() zeroes every field, so only the year,
        // month and day set next are used.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // The year and month come from day, in the default zone, and the day is tomorrow capped at
        // 28. DTEND is 86,400,000 ms later, one whole day.
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), Math.min(28, today + 1));
        allDay.put(CalendarContract.Events.DTSTART, utc.getTimeInMillis());
        allDay.put(CalendarContract.Events.DTEND, utc.getTimeInMillis() + 24 * 3600_000L);
        resolver.insert(CalendarContract.Events.CONTENT_URI, allDay);
    }

    private static void collectText(View view, StringBuilder text) {
        // isShown is false when the view or any of its ancestors is not visible, so hidden
        // subtrees are skipped entirely.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each non-empty text is added on its own line with a two-space indent, whatever its
            // depth in the tree.
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
