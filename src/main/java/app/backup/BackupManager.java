package app.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import app.checklist.TodoItem;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Imports the data of app versions 1.11 and older: their database (Notepad.db, the layout that
 * app.dialogs.NotepadDbHelper describes), with the notebooks in Notebook_list and the notes in
 * NotesVer2. Each notebook becomes a notebook of the same name and each note a note in it. A
 * "TextNote" becomes a text note whose lines are its items, struck through when check_status is
 * 1. A "CheckNote" becomes a checklist whose items are ticked as they were. Rows the old app
 * blanked (empty date) are left out, as its lists did, and notes in "Trash" go to the Trash.
 */
public class BackupManager {
    public static BackupManager instance = new BackupManager();

    /** One NotesVer2 row: folder_name, type, title, note, color_code, check_status. */
    private static class OldNote {
        String folder;
        String type;
        String title;
        String note;
        String color;
        int checkStatus;
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }

    /**
     * Reads the database from in. With replace, the notebooks held now are deleted first, so
     * the imported ones take their place. Throws when in holds no such database, and then
     * nothing is changed.
     */
    public void importData(InputStream in, boolean replace) throws IOException {
        NotebookManager nm = NotebookManager.instance;
        File dbFile = new File(nm.getDatabasesDirectory(), "ImportedNotepad.db");
        try (InputStream input = in; OutputStream out = new FileOutputStream(dbFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }

        // Everything is read before anything is replaced.
        LinkedHashSet<String> notebookNames = new LinkedHashSet<>();
        ArrayList<OldNote> notes = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // A created_date of 1 marks a notebook the old app moved to its trash.
            Cursor cursor = db.rawQuery("select folder_name from Notebook_list where created_date IS NULL OR created_date != ? order by Notebook_id",
                    new String[]{"1"});
            while (cursor.moveToNext()) {
                notebookNames.add(text(cursor, "folder_name"));
            }
            cursor.close();

            cursor = db.rawQuery("select * from NotesVer2 where date != ? order by Id", new String[]{""});
            while (cursor.moveToNext()) {
                OldNote note = new OldNote();
                note.folder = text(cursor, "folder_name");
                note.type = text(cursor, "type");
                note.title = text(cursor, "title");
                note.note = text(cursor, "note");
                note.color = text(cursor, "color_code");
                note.checkStatus = cursor.getInt(cursor.getColumnIndex("check_status"));
                notes.add(note);
                notebookNames.add(note.folder);
            }
            cursor.close();
        } finally {
            if (db != null) {
                db.close();
            }
            dbFile.delete();
        }

        if (replace) {
            for (Notebook b : (ArrayList<Notebook>) nm.getNotebooks()) {
                b.deleteNotebook();
            }
            // The app keeps its Trash and default notebook, as at each start.
            nm.createDefaultNotebooks();
        }

        HashMap<String, Notebook> notebooks = new HashMap<>();
        for (Notebook b : (ArrayList<Notebook>) nm.getNotebooks()) {
            notebooks.put(b.getName(), b);
        }
        for (String name : notebookNames) {
            if (!notebooks.containsKey(name)) {
                notebooks.put(name, nm.createUniqueNotebook(name));
            }
        }

        for (OldNote old : notes) {
            Note note = nm.toNote(notebooks.get(old.folder));
            if ("CheckNote".equalsIgnoreCase(old.type)) {
                // TodoItem reads the old [{"note", "status"}] items, status true being ticked.
                TodoItem checklist = new TodoItem(old.title, null);
                checklist.fromJson(old.note);
                checklist.setText(old.title);
                note.setNoteType(1);
                note.setContent(checklist.toJson());
            } else {
                SpannableString body = new SpannableString(joinItems(old.note));
                if (old.checkStatus == 1) {
                    body.setSpan(new StrikethroughSpan(), 0, body.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                note.setNoteType(0);
                note.setContent(Html.toHtml(body, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL));
            }
            note.setTitle(old.title);
            if (!old.color.isEmpty()) {
                note.setColor(old.color);
            }
            note.save();
        }
    }

    /** The text of a note's [{"note", "status"}] items, one line each. */
    private static String joinItems(String json) {
        try {
            JSONArray items = new JSONArray(json);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < items.length(); i++) {
                if (i > 0) {
                    text.append('\n');
                }
                text.append(items.getJSONObject(i).getString("note"));
            }
            return text.toString();
        } catch (JSONException e) {
            return json;
        }
    }
}
