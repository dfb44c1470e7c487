/*
 * Opens the SQLite database Notepad.db at version 4 and runs every query and write the app makes
 * on its notes table NotesVer2 and its notebook table Notebook_list. initInstance must run once
 * with a context; until then getInstance returns null. Notes belong to a notebook only through the
 * folder_name text. Trashing a note moves it to the folder "Trash", while trashing a notebook sets
 * its created_date to 1 and moves its notes to Trash. Every note write broadcasts a widget update,
 * and insertNote and updateNote also stamp the notebook's modify_date. One connection is opened
 * lazily and cached until close.
 */
package app.dialogs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.WidgetUpdater;
import app.storage.AppStorage;

import java.util.Date;

public class NotepadDbHelper extends SQLiteOpenHelper
{
    /**
     * Assigned only by initInstance.
     */
    public static NotepadDbHelper instance;
    private static String storagePath = "";
    /**
     * The cached connection that getWritableDatabase returns. close sets it back to null.
     */
    private SQLiteDatabase db;
    String secret = "Secret";
    /**
     * insertNote fills Id with a time in milliseconds. date and modify_date are strings,
     * modify_date_long holds milliseconds, and folder_name holds the notebook's name.
     */
    String createNotesTableSql =
            "Create table NotesVer2 ( Id Integer Primary Key Autoincrement , type  text, title  text, note text, check_status integer, " +
            "reminder_status integer default 1, reminder_datetime integer, reminder_repeat text, color_code text, folder_name text, " +
            "modify_date text, "+ "date text, modify_date_long integer ) ";

    private final String notebookTable = "Notebook_list";
    final String createdDateColumn = "created_date";
    final String modifyDateColumn = "modify_date";

    /**
     * Because folder_name is Unique, a second insert of the same name fails. created_date holds
     * milliseconds, or 1 for a trashed notebook.
     */
    String createNotebookTableSql =  "Create table "+notebookTable+" ( Notebook_id Integer Primary Key Autoincrement , folder_name  text Unique , " +
            createdDateColumn+" integer INTEGER DEFAULT 0, "+modifyDateColumn+" INTEGER DEFAULT 0) ";;
    Context context;

    private NotepadDbHelper(Context context)
    {
        // A new file runs onCreate. A file at a lower version runs onUpgrade with its old version
        // and 4.
        super(context, "Notepad.db", null, 4);
        this.context = context;
        storagePath = AppStorage.getStoragePath(context);
    }

    public static NotepadDbHelper getInstance() {
        return instance;
    }

    /**
     * Seeds nine notebooks whose ids are spaced 10 apart above the current time. For example, a
     * start of 1000 gives the ids 1010, 1020 and so on up to 1090. A failed insert, such as a name
     * that is already present, is logged and skipped so the remaining notebooks still go in.
     */
    private void insertDefaultNotebooks(SQLiteDatabase db)
    {
        String[] notebooks= {
                "Daily Notes",
                "Daily Tasks",
                "Reminders",
                "Shopping",
                "Expenses",
                "Vacation",
                "Diary",
                "Finance",
                "ToDos"
        };

        long id = System.currentTimeMillis();
        for (int i=0;i<notebooks.length;i++)
        {
            Date date = new Date();
            String notebook = notebooks[i];
            id = id + 10L;
            ContentValues values = new ContentValues();
            values.put("Notebook_id", id);
            values.put("folder_name", notebook);
            values.put(createdDateColumn, date.getTime());
            values.put(modifyDateColumn, date.getTime());
            try
            {
                db.insertOrThrow(notebookTable, null, values);
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first call creates the helper; later calls change nothing.
     */
    public static void initInstance(Context context)
    {
        if (instance == null)
        {
            instance = new NotepadDbHelper(context);
        }
    }

    public Cursor getNoteById(long id)
    {
        SQLiteDatabase db = getWritableDatabase();
        String selection = "Id="+id;
        String query = "select * from NotesVer2 where "+selection ;
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    /**
     * sortOrderText is appended after GROUP BY as it is, so it must be empty or a complete clause
     * that starts with a space. Each row pairs a folder name with its note count, and trashed
     * notes are counted in the Trash group.
     */
    public Cursor getNoteCountsByFolder(String sortOrderText)
    {
        SQLiteDatabase db = getWritableDatabase();
        String query = "select COUNT(*)as Note_Count, folder_name from "+
                "NotesVer2 group by folder_name "+sortOrderText;
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }



    public Cursor searchFolderNoteCounts(String sort,String folderText)
    {
        SQLiteDatabase db = getWritableDatabase();
        String query = "select COUNT(*)as Note_Count, folder_name from "+
                "NotesVer2 Where folder_name like ? "+" group by folder_name "+sort+";";
        Cursor cursor = db.rawQuery(query, new String[]{"%" + folderText + "%"});
        return cursor;
    }

    /**
     * Rows with an empty date string are left out. clearNoteContent writes such rows, so cleared
     * notes do not appear here. sort is appended with no space before it.
     */
    public Cursor getDatedNotes(String sort)
    {
        SQLiteDatabase db = getWritableDatabase();
        String query = "select * from NotesVer2 WHERE date !='' AND folder_name !='Trash'"+sort;
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    public Cursor getNotesInFolder(String sort,String folder)
    {
        SQLiteDatabase db = getWritableDatabase();
        String query = "select * from NotesVer2 WHERE folder_name=? AND date !=''"+sort+";";
        Cursor cursor = db.rawQuery(query, new String[]{folder});
        return cursor;
    }

    /**
     * An empty search text gives "%%", which matches every row with a non-null value in any of the
     * three columns. Trashed notes are not excluded.
     */
    public Cursor searchNotes(String folderText, String sortingBy)
    {
        SQLiteDatabase db = getWritableDatabase();
        String query = "select * from NotesVer2 where "+
                " title like ? "+
                " OR folder_name like ? OR "+
                "note like ? "+sortingBy+";";

        Cursor cursor = db.rawQuery(query, new String[]{"%" + folderText + "%","%" + folderText + "%","%" + folderText + "%"});
        return cursor;
    }

    public Cursor searchNotesInFolder(String folderText, String folder,String sortingBy)
    {
        SQLiteDatabase db = getWritableDatabase();
        String query = "select * from NotesVer2 where "+
                " (title like ? OR note like ?)"+
                " AND folder_name= ? "+sortingBy+";";

        Cursor cursor = db.rawQuery(query, new String[]{"%" + folderText + "%","%" + folderText + "%",folder});
        return cursor;
    }

    // A created_date of 1 marks a notebook that was moved to the trash
    public Cursor getNotebooks(String sortBy)
    {
        // The IS NULL test keeps rows that have no created_date. In SQL, NULL != 1 is unknown
        // rather than true, so without that test such rows would be dropped.
        SQLiteDatabase db = getWritableDatabase();
        String query = "select * from "+notebookTable+" WHERE "+createdDateColumn+" IS NULL OR "+createdDateColumn+" !=1"+sortBy ;
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    @Override
    public synchronized void close()
    {
        // The cache is cleared after closing so that the next getWritableDatabase call opens a
        // fresh connection.
        super.close();
        if(db != null && db.isOpen())
        {
            db.close();
        }
        db = null;
    }

    public Cursor searchNotebooks(String str,String sortBy)
    {
        SQLiteDatabase db = getWritableDatabase();
        String query = "select * from "+notebookTable+" where folder_name "+" like ? AND ("+createdDateColumn+" !=1 OR "+createdDateColumn+" IS NULL)"+sortBy+";";
        Cursor cursor = db.rawQuery(query, new String[]{"%" + str + "%"});
        return cursor;
    }

    /**
     * The Id is the current time in milliseconds, so the returned row id is also the note's
     * creation time. If the Id is already taken, the insert is retried once and the table assigns
     * the next free Id. The retry uses insert, which returns -1 on failure instead of throwing.
     */
    public long insertNote(String title, String note, String dateStr, int checkStatus, String colorCode, String noteType, String folderName)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        long modifiedDate = System.currentTimeMillis();
        values.put("Id", modifiedDate);
        values.put("title", title);
        values.put("note", note);
        values.put("date", dateStr);
        values.put("check_status", checkStatus);
        values.put("color_code", colorCode);
        values.put("type", noteType);
        values.put("modify_date", dateStr);
        values.put("folder_name", folderName);
        values.put("modify_date_long",modifiedDate);
        long returnValue;
        try
        {
            returnValue = db.insertOrThrow("NotesVer2", null, values);
        }catch (SQLException e)
        {
            // Id taken: retry and let the table assign the next free Id
            values.remove("Id");
            modifiedDate = System.currentTimeMillis();
            returnValue = db.insert("NotesVer2", null, values);
        }
        // The same values object is reused for the notebook row; clearing it removes the note
        // columns, which Notebook_list does not have. The notebook's modify_date receives the
        // note's time, which is the retried time when the first insert failed.
        values.clear();
        values.put(modifyDateColumn,modifiedDate);
        db.update(notebookTable, values, "folder_name = ? ", new String[]{folderName});
        WidgetUpdater.broadcastWidgetUpdate(context);
        return returnValue;
    }

    public void moveNotesToFolder(long ids[],String folder)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Each note gets its own timestamp, and values is cleared and refilled for every id.
        // Notebook modify dates are not changed here. An empty array still broadcasts.
        for (int i=0;i<ids.length;i++)
        {
            values.put("folder_name", folder);
            values.put("modify_date_long",System.currentTimeMillis());
            db.update("NotesVer2", values, "Id = ? ", new String[]{Long.toString(ids[i])});
            values.clear();
        }
        WidgetUpdater.broadcastWidgetUpdate(context);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase()
    {
        // When opening the database throws, it is tried once more, and a second failure reaches
        // the caller.
        if(db != null)
            return db;
        SQLiteDatabase db = null;
        try
        {
            db = super.getWritableDatabase();
        } catch (Exception ex)
        {
            ex.printStackTrace();
            db = super.getWritableDatabase();
        }
        this.db = db;
        return db;
    }

    public void moveNoteToTrash(long id)
    {
        long ids[] = {id};
        moveNotesToFolder(ids,"Trash");
    }

    /**
     * Returns true in every case, since the number of rows that update changed is never checked.
     */
    public boolean updateNote(long id, String title, String note, String dateStr, int checkStatus, String colorCode, String noteType, String folderName)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("note", note);
        values.put("modify_date", dateStr);
        values.put("check_status", checkStatus);
        values.put("color_code", colorCode);
        values.put("type", noteType);
        values.put("folder_name", folderName);
        long modifiedDate = System.currentTimeMillis();
        values.put("modify_date_long",modifiedDate);
        db.update("NotesVer2", values, "Id = ? ", new String[]{Long.toString(id)});
        values.clear();
        values.put(modifyDateColumn,modifiedDate);
        db.update(notebookTable, values, "folder_name = ? ", new String[]{folderName});
        WidgetUpdater.broadcastWidgetUpdate(context);
        return true;
    }


    /**
     * The note is blanked in place rather than deleted, so the row keeps its Id. Its empty date
     * hides it from the dated queries, and its empty folder_name places it in no notebook.
     */
    public void clearNoteContent(long id)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", "");
        values.put("note", "");
        values.put("date", "");
        values.put("reminder_datetime", 0);
        values.put("reminder_repeat", "");
        values.put("check_status", 0);
        values.put("color_code", "");
        values.put("type", "");
        values.put("folder_name", "");
        long modifiedDate = System.currentTimeMillis();
        values.put("modify_date_long",modifiedDate);
        db.update("NotesVer2", values, "Id = ? ", new String[]{Long.toString(id)});
        WidgetUpdater.broadcastWidgetUpdate(context);
    }
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // A fresh install creates both tables at the current schema and then seeds the default
        // notebooks.
        db.execSQL(createNotesTableSql);
        db.execSQL(createNotebookTableSql);
        insertDefaultNotebooks(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The steps depend on the old and new version numbers rather than running one per version.
        // From version 1, the old Notes table is copied into a NotesVer2 table that already has
        // all current columns, and then it is dropped.
        if(oldVersion == 1)
        {
            db.execSQL(createNotesTableSql);
            String insert = "INSERT INTO NotesVer2(Id,type,title,note,date,modify_date,color_code,check_status) SELECT Id,type,title,note,date,modify_date,color_code,check_status FROM Notes";
            db.execSQL(insert);
            insert = "DROP TABLE IF EXISTS Notes ";
            db.execSQL(insert);
        }

        // Runs only when the target version is 3.
        if(newVersion == 3)
        {
            db.execSQL(createNotebookTableSql);
            insertDefaultNotebooks(db);
            String update = "UPDATE NotesVer2 SET folder_name=  'Daily Notes'";
            db.execSQL(update);
        }

        if(newVersion==4)
        {
            // From version 1 or 2, the notebook table does not exist yet. It is created and seeded,
            // and every note is put in Daily Notes. From version 2, an ALTER with a constant DEFAULT
            // fills every existing row with the upgrade time.
            if (oldVersion==1 || oldVersion==2)
            {
                db.execSQL(createNotebookTableSql);
                insertDefaultNotebooks(db);

                String update = "UPDATE NotesVer2 SET folder_name=  'Daily Notes'";
                db.execSQL(update);

                long modifiedDate = System.currentTimeMillis();
                String columnName = "modify_date_long";
                String alterTable = "ALTER TABLE NotesVer2 ADD COLUMN "+columnName+" INTEGER DEFAULT "+modifiedDate;
                // A version 1 upgrade has just created modify_date_long with the table, so only a
                // version 2 table needs the column added.
                if (oldVersion==2)
                {
                    db.execSQL(alterTable);
                }

                update = "UPDATE "+notebookTable+" SET "+createdDateColumn+"="+modifiedDate;
                db.execSQL(update);
            }
            // A version 3 notebook table has no modify_date column, so the column is added with
            // the upgrade time as its default. created_date is also reset to the upgrade time.
            if (oldVersion==3)
            {
                long modifiedDate = System.currentTimeMillis();
                String columnName = "modify_date_long";
                String alterTable = "ALTER TABLE NotesVer2 ADD COLUMN "+columnName+" INTEGER DEFAULT "+modifiedDate;
                db.execSQL(alterTable);

                String update = "UPDATE "+notebookTable+" SET "+createdDateColumn+"="+modifiedDate;
                db.execSQL(update);
                alterTable = "ALTER TABLE "+notebookTable+" ADD COLUMN "+modifyDateColumn+" INTEGER DEFAULT "+modifiedDate;
                db.execSQL(alterTable);
            }
        }
    }

    /**
     * The notebook row is kept, so its Unique name stays in use. Setting created_date to 1 hides
     * the notebook from getNotebooks and searchNotebooks. Every note with a matching folder_name
     * moves to Trash.
     */
    public void moveNotebookToTrash(long id,String folderName)
    {
        SQLiteDatabase db = getWritableDatabase();
        long modifiedDate = System.currentTimeMillis();
        ContentValues values = new ContentValues();

        values.put(modifyDateColumn,modifiedDate);
        values.put(createdDateColumn,1);
        db.update(notebookTable, values, "Notebook_id = ? ", new String[]{Long.toString(id)});
        values.clear();

        values.put("folder_name", "Trash");
        values.put("modify_date_long",modifiedDate);
        db.update("NotesVer2", values, "folder_name = ? ", new String[]{folderName});
        WidgetUpdater.broadcastWidgetUpdate(context);
    }
}
