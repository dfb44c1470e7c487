package app.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date, colour and refresh helpers shared by the calendar screens, the notes and the widgets.
 * Callers ask for several of them under more than one name; each behaviour is written once and
 * the other names hand on to it.
 */
public class CalendarUtils {

    /**
     * A new Calendar at the current time in the default zone. Callers change the result, so
     * every call gives a fresh instance.
     */
    public static Calendar newCalendar() {
        return Calendar.getInstance();
    }

    public static Calendar getCalendar() {
        return newCalendar();
    }

    public static Calendar createCalendar() {
        return newCalendar();
    }

    public static Calendar currentCalendar() {
        return newCalendar();
    }

    public static Calendar getCurrentCalendar() {
        return newCalendar();
    }

    public static Calendar getToday() {
        return newCalendar();
    }

    /**
     * A new Calendar set to the given instant.
     */
    public static Calendar calendarAt(long millis) {
        Calendar calendar = newCalendar();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static Calendar calendarFor(long millis) {
        return calendarAt(millis);
    }

    /**
     * Local midnight (00:00:00.000) of the day holding date. Day lists use it as a map key, so
     * every caller gets exactly the same value for one day.
     */
    public static Date startOfDay(Date date) {
        Calendar calendar = newCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Local calendar days from the day holding from to the day holding to: 22:00 to 02:00 the
     * next day gives 1. Rounded, so a 23- or 25-hour day still counts as one.
     */
    public static int daysBetween(long from, long to) {
        return (int) Math.round((startOfDay(new Date(to)).getTime() - startOfDay(new Date(from)).getTime())
                / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * The provider keeps all-day times in UTC (an all-day event begins at UTC midnight). This
     * gives the instant with the same date and clock time in the local zone, so the event falls
     * on its own date here.
     */
    public static long utcToLocal(long utcMillis) {
        return sameWallClock(utcMillis, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
    }

    public static long allDayToLocalMillis(long utcMillis) {
        return utcToLocal(utcMillis);
    }

    public static long toLocalMillis(long utcMillis) {
        return utcToLocal(utcMillis);
    }

    /**
     * The inverse of utcToLocal: the UTC instant with the same date and clock time as the local
     * one, the form all-day events are written in.
     */
    public static long localToUtc(long localMillis) {
        return sameWallClock(localMillis, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
    }

    private static long sameWallClock(long millis, TimeZone from, TimeZone to) {
        Calendar source = Calendar.getInstance(from);
        source.setTimeInMillis(millis);
        Calendar target = Calendar.getInstance(to);
        target.clear();
        target.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH),
                source.get(Calendar.HOUR_OF_DAY), source.get(Calendar.MINUTE), source.get(Calendar.SECOND));
        target.set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND));
        return target.getTimeInMillis();
    }

    /**
     * Scales each colour channel by factor (below 1 darkens, above 1 lightens, capped at 255).
     * The result is opaque, as the stored calendar colours often carry no alpha.
     */
    public static int shadeColor(int color, float factor) {
        return Color.rgb(Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    /**
     * The calendar text size in sp for the note font size setting ("fontsize2"): three quarters
     * of it, as calendar cells and rows are denser than a note.
     */
    public static int scaleFontSize(int fontSize) {
        return Math.round(fontSize * 0.75f);
    }

    public static int toScaledSize(int fontSize) {
        return scaleFontSize(fontSize);
    }

    /**
     * Sets an alarm that sends "com.zalterex.calendar.SCHEDULED_UPDATE" to the widget provider at
     * the next local midnight, when the widget's day changes. A later call replaces it.
     */
    public static void scheduleWidgetUpdate(Context context, Class<?> provider) {
        Intent intent = new Intent(context, provider);
        intent.setAction("com.zalterex.calendar.SCHEDULED_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar midnight = newCalendar();
        midnight.setTime(startOfDay(midnight.getTime()));
        midnight.add(Calendar.DATE, 1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, midnight.getTimeInMillis(), pendingIntent);
    }

    /**
     * Called after the app writes to the calendar provider. The calendar screens load again when
     * they are shown; the home-screen widgets are told here.
     */
    public static void notifyCalendarChanged(Context context) {
        WidgetRefresher.refresh(context);
    }

    public static void refreshCalendarData(Context context) {
        notifyCalendarChanged(context);
    }
}
