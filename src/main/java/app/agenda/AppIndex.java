package app.agenda;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.calendar.CalendarUtils;
import app.notebook.Note;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.notebook.NotebookManager;

/**
 * Index of what ties notes to the calendar: the days a note is linked to, the calendar event tags
 * it carries, and the times of its reminders and due dates. Note keeps each of these in its props
 * and writes them here as they change, so a day's list or an event's notes are found without
 * reading every note. Rows are keyed by the note's sync key and kept in a SQLite database in
 * NotebookManager's databases folder.
 */
public class AppIndex {
    public static final int TYPE_CAL_DAY_NOTE = 0;
    public static final int TYPE_EVENT_TAG = 1;
    public static final int TYPE_REMINDER = 2;
    public static final int TYPE_DUE_DATE = 3;

    public static AppIndex instance = new AppIndex();

    private SQLiteDatabase db;

    private synchronized SQLiteDatabase db() {
        if (db == null) {
            File file = new File(NotebookManager.instance.getDatabasesDirectory(), "AppIndex.db");
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS links (note_key TEXT NOT NULL, type INTEGER NOT NULL, time INTEGER, tag TEXT)");
        }
        return db;
    }

    private void add(String key, int type, long time, String tag) {
        ContentValues values = new ContentValues();
        values.put("note_key", key);
        values.put("type", type);
        values.put("time", time);
        values.put("tag", tag);
        db().insert("links", null, values);
    }

    /**
     * Removes one matching row, as the note's props drop one matching entry.
     */
    private void removeOne(String where, String... args) {
        db().delete("links", "rowid = (SELECT rowid FROM links WHERE " + where + " LIMIT 1)", args);
    }

    private void clear(String key, int type) {
        db().delete("links", "note_key = ? AND type = ?", new String[]{key, String.valueOf(type)});
    }

    public void addCalDayNote(String key, long time) {
        add(key, TYPE_CAL_DAY_NOTE, time, null);
    }

    public void removeCalDayNote(String key, long time) {
        removeOne("note_key = ? AND type = ? AND time = ?", key, String.valueOf(TYPE_CAL_DAY_NOTE), String.valueOf(time));
    }

    public void addCalendarEventTag(String key, String tag) {
        add(key, TYPE_EVENT_TAG, 0, tag);
    }

    public void removeCalendarEventTag(String key, String tag) {
        removeOne("note_key = ? AND type = ? AND tag = ?", key, String.valueOf(TYPE_EVENT_TAG), tag);
    }

    public void addReminder(String key, long time) {
        add(key, TYPE_REMINDER, time, null);
    }

    public void clearReminders(String key) {
        clear(key, TYPE_REMINDER);
    }

    public void addDueDate(String key, long time) {
        add(key, TYPE_DUE_DATE, time, null);
    }

    public void clearDueDates(String key) {
        clear(key, TYPE_DUE_DATE);
    }

    public void removeNote(String key) {
        db().delete("links", "note_key = ?", new String[]{key});
    }

    /**
     * A note's key changes when its folder moves.
     */
    public void renameKey(String curKey, String newKey) {
        ContentValues values = new ContentValues();
        values.put("note_key", newKey);
        db().update("links", values, "note_key = ?", new String[]{curKey});
    }

    /**
     * An event's tag changes when the event is edited; the notes' props are changed by the caller.
     */
    public void replaceTag(String oldTag, String newTag) {
        ContentValues values = new ContentValues();
        values.put("tag", newTag);
        db().update("links", values, "type = ? AND tag = ?", new String[]{String.valueOf(TYPE_EVENT_TAG), oldTag});
    }

    /**
     * The notes tagged with this calendar event, each once.
     */
    public ArrayList<Note> getNotesByEventTag(String tag) {
        ArrayList<Note> notes = new ArrayList<>();
        Cursor cursor = db().query(true, "links", new String[]{"note_key"}, "type = ? AND tag = ?",
                new String[]{String.valueOf(TYPE_EVENT_TAG), tag}, null, null, "rowid", null);
        while (cursor.moveToNext()) {
            notes.add(NotebookManager.instance.getNoteFromPath(cursor.getString(0)));
        }
        cursor.close();
        return notes;
    }

    public ArrayList<Note> getNotesWithTag(String tag) {
        return getNotesByEventTag(tag);
    }

    /**
     * Notes linked to the local day holding dayMillis (any time of that day).
     */
    public ArrayList<LinkedItem> getLinksForDay(long dayMillis) {
        return itemsForDay(dayMillis, TYPE_CAL_DAY_NOTE);
    }

    /**
     * Reminder and due-date occurrences of notes on the local day holding dayMillis.
     */
    public ArrayList<LinkedItem> getRemindersForDay(long dayMillis) {
        return itemsForDay(dayMillis, TYPE_REMINDER, TYPE_DUE_DATE);
    }

    private ArrayList<LinkedItem> itemsForDay(long dayMillis, int... types) {
        Calendar day = CalendarUtils.newCalendar();
        day.setTime(CalendarUtils.startOfDay(new Date(dayMillis)));
        String[] args = new String[types.length + 2];
        StringBuilder typeList = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            typeList.append(i == 0 ? "?" : ", ?");
            args[i] = String.valueOf(types[i]);
        }
        args[types.length] = String.valueOf(day.getTimeInMillis());
        day.add(Calendar.DATE, 1);
        args[types.length + 1] = String.valueOf(day.getTimeInMillis());
        ArrayList<LinkedItem> items = new ArrayList<>();
        Cursor cursor = db().query("links", new String[]{"note_key", "time", "type"},
                "type IN (" + typeList + ") AND time >= ? AND time < ?", args, null, null, "time");
        while (cursor.moveToNext()) {
            Note note = NotebookManager.instance.getNoteFromPath(cursor.getString(0));
            items.add(new LinkedItem(note, cursor.getLong(1), cursor.getInt(2)));
        }
        cursor.close();
        return items;
    }
}
