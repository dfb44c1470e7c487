package app.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.signin.LocalSignInActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The app started as a user would, on a calendar provider holding a Google-style calendar. */
final class CalendarTestHost {
    static final String ACCOUNT = "me@example.com";
    /** A phone screen: the month cells fit an event label (as on the start's screen). */
    static final String PHONE = "w360dp-h640dp-xhdpi";
    static long calendarId;
    /** A second calendar, on the device only (LOCAL). */
    static long phoneId;

    private CalendarTestHost() {}

    /** Starts the app on a fresh provider with two calendars; calendar permissions as asked. */
    static MainActivity start(boolean granted) {
        return start(granted, false);
    }

    /** Signed in to Google as ACCOUNT (kept where the sign-in stand-in keeps it), as linking notes needs. */
    static MainActivity start(boolean granted, boolean signedIn) {
        return start(granted, signedIn, null);
    }

    /** Launched by this intent (null: from the launcher). */
    static MainActivity start(boolean granted, boolean signedIn, android.content.Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        LocalSignInActivity.store(app, signedIn ? ACCOUNT : null);
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        }
        TestSupport.resetSingletons();
        TestSupport.registerCalendarProvider();
        calendarId = insertCalendar(ACCOUNT, "com.google");
        phoneId = insertCalendar("Phone", "LOCAL");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static long insertCalendar(String account, String type) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, account);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, type);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3366CC);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, values).getLastPathSegment());
    }

    /** A timed event of one hour (a series with a DURATION when rrule is given). */
    static long insertEvent(String title, long start, String rrule) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        if (rrule == null) {
            values.put(CalendarContract.Events.DTEND, start + 3600_000L);
        } else {
            values.put(CalendarContract.Events.DURATION, "P3600S");
            values.put(CalendarContract.Events.RRULE, rrule);
        }
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Events.CONTENT_URI, values).getLastPathSegment());
    }

    /** The steps run with this time zone as the default one. */
    static void inZone(String zoneId, Runnable steps) {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
        try {
            steps.run();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Today (or days away) at the given hour. */
    static long at(int daysFromToday, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The drawer's Calendar item. */
    static Fragment openCalendar(MainActivity activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_calendar, 0);
        settle();
        return shown(activity);
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper while background loads finish, and lets a moment pass. */
    static void settle() {
        for (int i = 0; i < 6; i++) {
            pause();
        }
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    }

    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            pause();
        }
        return false;
    }

    private static void pause() {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts shown under root (not on a pager's page beside the shown one; a scroll shows the rest). */
    static List<TextView> shownTexts(View view, List<TextView> out) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (view instanceof TextView && view.isShown() && at[0] >= 0 && at[0] < view.getRootView().getWidth()) {
            out.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shownTexts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        shownTexts(root, new ArrayList<>()).forEach(view -> out.add(view.getText().toString()));
        return out;
    }

    static boolean shows(MainActivity activity, String text) {
        return waitFor(() -> texts(activity.findViewById(R.id.container)).stream().anyMatch(t -> t.contains(text)));
    }

    /** The shown view holding exactly this text. */
    static View viewWithText(View root, String text) {
        return shownTexts(root, new ArrayList<>()).stream().filter(view -> text.contentEquals(view.getText()))
                .findFirst().orElse(null);
    }

    /** The row (the nearest clickable view) showing this text, once shown. */
    static View rowOf(View root, String text) {
        View view = null;
        for (int i = 0; i < 100 && view == null; i++) {
            settle();
            view = viewWithText(root, text);
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Rows of a provider table. */
    static int count(android.net.Uri uri, String selection) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /** Clicks the row showing this text in the shown screen. */
    static void clickRow(MainActivity activity, String text) {
        clickRow(activity.findViewById(R.id.container), text);
    }

    static void clickRow(View root, String text) {
        rowOf(root, text).performClick();
        settle();
    }

    /** The names the day list shows for that day (CalendarEvents, as the day pages read it). */
    static List<String> eventsOn(MainActivity activity, int daysFromToday) {
        List<String> names = new ArrayList<>();
        for (Object event : CalendarEvents.getEventsForDay(activity, new java.util.Date(at(daysFromToday, 12)))) {
            names.add(((com.zalterex.calendar.CalendarEvent) event).getName());
        }
        return names;
    }
}
