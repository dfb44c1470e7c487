package app.notebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * A time and its repeat rule: a note's reminder or due date, or a calendar event's alarm. The
 * weekdays (Sunday first) apply to weekly repeats only; with none chosen, a weekly repeat falls on
 * the weekday of the time itself.
 */
public class Reminder {

    /** The order matches R.array.reminder_repeat and the 0-4 codes of the legacy note props. */
    public enum RepeatType {ONCE, DAILY, WEEKLY, MONTHLY, YEARLY}

    private static final String[] LABELS = {"Once", "Daily", "Weekly", "Monthly", "Yearly"};
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private long time;
    private RepeatType repeatType;
    private final boolean[] weekdays = new boolean[7];

    public Reminder(long time, RepeatType repeatType) {
        this.time = time;
        this.repeatType = repeatType;
    }

    /** Reads what toJson wrote. */
    public Reminder(JSONObject json) {
        this(json.optLong("time"), fromIndex(json.optInt("repeat")));
        setWeeklyDays(json.optString("weekdays"));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("time", time);
        json.put("repeat", repeatType.ordinal());
        json.put("weekdays", new String(getWeekdayBits()));
        return json;
    }

    /** The repeat type at a spinner position; a position out of range means no repeat. */
    public static RepeatType fromIndex(int index) {
        RepeatType[] types = RepeatType.values();
        if (index < 0 || index >= types.length) return RepeatType.ONCE;
        return types[index];
    }

    /**
     * The repeat of a recurrence rule text such as "FREQ=WEEKLY;BYDAY=MO": its FREQ part, or no
     * repeat when the text has none.
     */
    public static RepeatType parseDays(String rule) {
        if (rule == null) return RepeatType.ONCE;
        String text = rule.toUpperCase(Locale.US);
        if (text.contains("FREQ=DAILY")) return RepeatType.DAILY;
        if (text.contains("FREQ=WEEKLY")) return RepeatType.WEEKLY;
        if (text.contains("FREQ=MONTHLY")) return RepeatType.MONTHLY;
        if (text.contains("FREQ=YEARLY")) return RepeatType.YEARLY;
        return RepeatType.ONCE;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public RepeatType getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(RepeatType repeatType) {
        this.repeatType = repeatType;
    }

    /** Seven chars, Sunday first, '1' for a chosen weekday and '0' otherwise. */
    public char[] getWeekdayBits() {
        char[] bits = new char[7];
        for (int i = 0; i < 7; i++) {
            bits[i] = weekdays[i] ? '1' : '0';
        }
        return bits;
    }

    public void setWeekdays(boolean sunday, boolean monday, boolean tuesday, boolean wednesday,
                            boolean thursday, boolean friday, boolean saturday) {
        boolean[] days = {sunday, monday, tuesday, wednesday, thursday, friday, saturday};
        System.arraycopy(days, 0, weekdays, 0, 7);
    }

    /** Takes the form getWeekdayBits gives; any other text chooses no weekday. */
    public void setWeeklyDays(String bits) {
        boolean valid = bits != null && bits.matches("[01]{7}");
        for (int i = 0; i < 7; i++) {
            weekdays[i] = valid && bits.charAt(i) == '1';
        }
    }

    private boolean hasWeekdays() {
        for (boolean day : weekdays) {
            if (day) return true;
        }
        return false;
    }

    /**
     * The first occurrence after the given time: the time itself when it is later, and for a
     * reminder without repeat always the time itself (callers stop when the time comes back).
     * Monthly and yearly repeats count from the first time, so the 31st stays the 31st where a
     * month has one.
     */
    public Calendar getNextOccurrence(long after) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(time);
        if (repeatType == RepeatType.ONCE) return start;

        boolean byWeekday = repeatType == RepeatType.WEEKLY && hasWeekdays();
        int field = Calendar.DAY_OF_MONTH;
        int step = 1;
        long elapsedDays = after > time ? (after - time) / DAY_MILLIS : 0;
        long skip = elapsedDays;
        switch (repeatType) {
            case WEEKLY:
                if (!byWeekday) {
                    step = 7;
                    skip = elapsedDays / 7;
                }
                break;
            case MONTHLY:
                field = Calendar.MONTH;
                skip = elapsedDays / 31;
                break;
            case YEARLY:
                field = Calendar.YEAR;
                skip = elapsedDays / 366;
                break;
            default:
                break;
        }
        // Start one period short of the estimate, which never passes the answer.
        long k = Math.max(0, skip - 1);
        while (true) {
            Calendar next = (Calendar) start.clone();
            next.add(field, (int) (k * step));
            if (next.getTimeInMillis() > after
                    && (!byWeekday || weekdays[next.get(Calendar.DAY_OF_WEEK) - 1])) {
                return next;
            }
            k++;
        }
    }

    /** Moves a repeating reminder on to its next occurrence after now. */
    public void refresh() {
        if (repeatType != RepeatType.ONCE) {
            time = getNextOccurrence(System.currentTimeMillis()).getTimeInMillis();
        }
    }

    /** The repeat in words, with the chosen weekdays of a weekly repeat: "Weekly (Mon, Thu)". */
    public String getLabel() {
        String label = LABELS[repeatType.ordinal()];
        if (repeatType == RepeatType.WEEKLY && hasWeekdays()) {
            String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if (!weekdays[i]) continue;
                if (days.length() > 0) days.append(", ");
                days.append(names[Calendar.SUNDAY + i]);
            }
            label += " (" + days + ")";
        }
        return label;
    }

    /** The date and time, then the repeat when there is one. */
    public String getDisplayText() {
        String text = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(time);
        if (repeatType != RepeatType.ONCE) {
            text += ", " + getLabel();
        }
        return text;
    }
}
