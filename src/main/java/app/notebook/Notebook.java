/*
 * Represents one notebook folder on disk: its notes are subfolders holding a "note.props" file,
 * and its settings such as name, cover color and sync flag live as JSON in the props file beside
 * them. loadProps reads that JSON lazily into props and keeps it until reload(); setters change
 * the cached object and write it back through saveProps, which also stamps the folder's modified
 * time. Changes meant for the remote copy call setSyncRequired(true), while trashing, deleting or
 * removing the cover queue work on GoogleDriveManager using the id read from the folder's marker
 * file. A static field, shared by all instances, records which notebook folder is opened.
 */
package app.notebook;

import app.core.PreferenceHelper;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import app.drivesync.GoogleDriveManager;

public class Notebook {
    public static String PROPS_FILE = FileUtils.PROPS_FILE_NAME;
    public static String NAME_KEY = "NotebookName";
    private static String SYNC_REQUIRED_KEY = "SyncRequired";
    private static String COVER_COLOR_KEY = "CoverColor";
    private static String SORT_INDEX_KEY = "CustomSortIdx";
    private static String DEFAULT_COVER_COLOR = "#F6EAC2";
    public static String COVER_FILE_NAME = "notebook_cover.png";
    private static String CREATED_TIME_KEY = "CreatedTime";

    private String logTag = Notebook.class.getSimpleName();
    private File dir;
    /**
     * Cached props JSON; null means not loaded yet. When the file was missing or malformed it
     * stays cached as an empty object until reload() clears it.
     */
    private JSONObject props;
    /**
     * Running total for computeSize, kept as a field because the anonymous visitor there cannot
     * assign a local variable.
     */
    private long totalSize = 0;
    /**
     * Folder name of the opened notebook, shared by all instances; an empty string means none.
     */
    private static String openedNotebookName = "";

    Notebook(File dir) {
        this.dir = dir;
    }

    /**
     * Takes an int because String.chars() streams characters as ints.
     */
    private static boolean isDash(int ch) {
        return ch == '-';
    }

    public static void clearOpenedName() {
        openedNotebookName = "";
    }

    /**
     * Mode 0: created, newest first. 1: created, oldest first. 2: title A-Z. 3: title Z-A. 4:
     * modified, newest first. 5: modified, oldest first. 6: size, largest first. 7: size, smallest
     * first. Any other mode leaves the list as it is.
     */
    public static void sortNotes(int sortMode, ArrayList<Note> sortableList) {
        switch (sortMode) {
            case 1: {
                Comparator<Note> comparator = new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        return Long.compare(lhs.getCreatedTime(), rhs.getCreatedTime());
                    }
                };
                Collections.sort(sortableList, comparator);
                return;
            }
            // Descending orders sort ascending and then reverse; Collections.sort is stable, so
            // notes with equal keys end up in the reverse of their listed order.
            case 0: {
                Comparator<Note> comparator = new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        return Long.compare(lhs.getCreatedTime(), rhs.getCreatedTime());
                    }
                };
                Collections.sort(sortableList, comparator);
                Collections.reverse(sortableList);
                return;
            }
            case 2: {
                // String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
                Comparator<Note> comparator = new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        return lhs.getTitle().compareTo(rhs.getTitle());
                    }
                };
                Collections.sort(sortableList, comparator);
                return;
            }
            case 3: {
                Comparator<Note> comparator = new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        return lhs.getTitle().compareTo(rhs.getTitle());
                    }
                };
                Collections.sort(sortableList, comparator);
                Collections.reverse(sortableList);
                return;
            }
            case 5: {
                Comparator<Note> comparator = new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        return Long.compare(lhs.getLastModified(), rhs.getLastModified());
                    }
                };
                Collections.sort(sortableList, comparator);
                return;
            }
            case 4: {
                Comparator<Note> comparator = new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        return Long.compare(lhs.getLastModified(), rhs.getLastModified());
                    }
                };
                Collections.sort(sortableList, comparator);
                Collections.reverse(sortableList);
                return;
            }
            case 7: {
                Comparator<Note> comparator = new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        return Long.compare(lhs.getSizeBytes(), rhs.getSizeBytes());
                    }
                };
                Collections.sort(sortableList, comparator);
                return;
            }
            case 6: {
                Comparator<Note> comparator = new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        return Long.compare(lhs.getSizeBytes(), rhs.getSizeBytes());
                    }
                };
                Collections.sort(sortableList, comparator);
                Collections.reverse(sortableList);
                return;
            }
        }
    }

    /**
     * Reads the props file only once; a missing, unreadable or malformed file leaves an empty
     * object, so getters fall back to their defaults.
     */
    private boolean loadProps() {
        if(props == null) {
            try {
                String propsText = FileUtils.readFileText(new File(dir, PROPS_FILE));
                props = new JSONObject(propsText);
            } catch (IOException | JSONException e) {
                props = new JSONObject();
            }
        }
        return true;
    }

    public void setModifiedTime(long millis) {
        dir.setLastModified(millis);
    }

    /**
     * putOpt ignores a null title, leaving the stored name unchanged. setSyncRequired may already
     * write the file, and the saveProps call below writes again in any case.
     */
    void setName(String title) {
        loadProps();
        try {
            props.putOpt(NAME_KEY, title);
            setSyncRequired(true);
            saveProps();
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * On false this clears the record even when another notebook was the opened one.
     */
    public void setOpened(boolean opened) {
        openedNotebookName = opened ? getFolderName() : "";
    }

    /**
     * Returns early when the stored flag already matches. A missing key reads as true, so on props
     * without the key setSyncRequired(true) writes nothing, while false stores the key.
     */
    public void setSyncRequired(boolean syncRequired) {
        loadProps();
        if(syncRequired == isSyncRequired()) {
            return;
        }
        try {
            props.putOpt(SYNC_REQUIRED_KEY, syncRequired);
            saveProps();
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Acts only when the props hold no name, storing the folder name as the title, so folder
     * "Work" gets the name "Work".
     */
    public void ensureName() {
        loadProps();
        try {
            props.getString(NAME_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
            String notebookName = dir.getName();
            long dashCount = notebookName.chars().filter(p -> isDash(p)).count();
            // Folder names that are 50 characters long with exactly 5 dashes are not used as the title
            if(notebookName.length() != 50 || dashCount != 5) {
                setName(notebookName);
            }
        }
    }

    /**
     * Writes only when props are loaded and the file already exists; for a notebook without a
     * props file, changes stay in memory. Both the file and the folder get the current time as
     * modified time, and write errors are only printed.
     */
    public void saveProps() {
        if(dir == null) {
            return;
        }
        File propsFile = new File(dir, PROPS_FILE);
        if(props != null && propsFile.exists()) {
            try {
                // getBytes encodes with the platform default charset.
                try (FileOutputStream fos = new FileOutputStream(propsFile)) {
                    fos.write(props.toString().getBytes());
                }
                propsFile.setLastModified(System.currentTimeMillis());
                dir.setLastModified(System.currentTimeMillis());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the props file holding only the name and leaves an existing file untouched. With no
     * sync key stored, isSyncRequired reports true for the new notebook. The cached props object
     * is not updated, so an instance that loaded props earlier keeps the old JSON until reload().
     */
    void createPropsFile(String name) {
        if(dir == null) {
            return;
        }
        File propsFile = new File(dir, PROPS_FILE);
        if(propsFile.exists()) {
            return;
        }

        try {
            if(!propsFile.exists()) {
                propsFile.createNewFile();
            }
            JSONObject json = new JSONObject();
            json.put(NAME_KEY, name);
            try (FileOutputStream fos = new FileOutputStream(propsFile)) {
                fos.write(json.toString().getBytes());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: each note is moved into the trash notebook first, so the loop below deletes
     * only what remains at the folder's top level, such as the props file and the id marker. When
     * a marker exists, a modification entry made of the id and the current time in milliseconds is
     * queued with GoogleDriveManager. dir.delete succeeds only once the folder is empty.
     */
    public void moveToTrash() throws IOException {
        ArrayList<Note> notes = listNotes();
        Notebook trashedNotebook = NotebookManager.instance.getTrashNotebook();
        for(Note note : notes) {
            note.moveTo(trashedNotebook);
        }
        String gdFileId = FileUtils.readFileId(dir);
        if(gdFileId != null) {
            ArrayList<String> modification = new ArrayList<>();
            modification.add(gdFileId);
            modification.add(System.currentTimeMillis() + "");
            GoogleDriveManager.instance.queueModification(modification);
        }
        File[] list = dir.listFiles();
        if(list != null) {
            for (File file : list) {
                file.delete();
            }
        }
        dir.delete();
    }

    /**
     * Same steps as moveToTrash, except that each note is cleared and deleted instead of moved.
     */
    public void deleteNotebook() throws IOException {
        ArrayList<Note> notes = listNotes();

        for(Note note : notes) {
            note.clearAndDelete();
        }
        String gdFileId = FileUtils.readFileId(dir);
        if(gdFileId != null) {
            ArrayList<String> modification = new ArrayList<>();
            modification.add(gdFileId);
            modification.add(System.currentTimeMillis() + "");
            GoogleDriveManager.instance.queueModification(modification);
        }
        File[] list = dir.listFiles();
        if(list != null) {
            for(File file : list) {
                file.delete();
            }
        }
        dir.delete();
    }

    public boolean exists() {
        return dir.exists();
    }

    /**
     * A missing color is replaced by the default, which setCoverColor stores and flags for sync,
     * so this getter can write the props file.
     */
    public String getCoverColor() {
        loadProps();
        try {
            return props.getString(COVER_COLOR_KEY);
        } catch (JSONException e) {
            String def = DEFAULT_COVER_COLOR;
            setCoverColor(def);
            return def;
        }
    }

    public File getDir() {
        return dir;
    }

    /**
     * Returns "Notebook" when no name is stored, without writing it.
     */
    public String getName() {
        loadProps();
        String name = "";
        try {
            name = props.getString(NAME_KEY);
        } catch (JSONException e) {
            return "Notebook";
        }
        return name;
    }

    /**
     * Counts entries that pass NOTE_DIR_FILTER, which includes plain files, while listNotes keeps
     * only directories holding a note.props file, so the two counts can differ.
     */
    public int getNoteCount() {
        File[] dirs = dir.listFiles(FileUtils.NOTE_DIR_FILTER);
        if(dirs == null) {
            return 0;
        }
        return dirs.length;
    }

    public File getCoverFile() {
        File coverFile = new File(dir, COVER_FILE_NAME);
        if(coverFile.exists()) {
            return coverFile;
        }
        return null;
    }

    /**
     * Returns notes in the order File.listFiles gives, which is not defined; listSortedNotes
     * applies the user's order.
     */
    public ArrayList<Note> listNotes() {
        ArrayList<Note> notes = new ArrayList<>();

        File[] noteFiles = dir.listFiles(FileUtils.NOTE_DIR_FILTER);
        if(noteFiles != null) {
            for (File file : noteFiles) {
                if (file.isDirectory() && new File(file, "note.props").exists()) {
                    notes.add(new Note(this, file));
                }
            }
        }
        return notes;
    }

    public String getFolderName() {
        return dir.getName();
    }

    /**
     * Sums the sizes of all files below the folder, resetting totalSize first so each call starts
     * at zero. A visit error is rethrown by the visitor and stops the walk; the catch below
     * swallows it, so the total counted up to that point is returned.
     */
    public long computeSize() {
        Path directory = dir.toPath();
        totalSize = 0;
        try {
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    return checkVisitError(dir, exc);
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    return addFileSize(file, attrs);
                }

                FileVisitResult checkVisitError(Path dir, IOException exc) throws IOException {
                    if(exc != null) {
                        throw exc;
                    }
                    return FileVisitResult.CONTINUE;
                }

                FileVisitResult addFileSize(Path file, BasicFileAttributes attr) throws IOException {
                    totalSize += Files.size(file);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {}
        return totalSize;
    }

    /**
     * Picks the largest 1024-based unit not above the size: 1536 bytes gives
     * log10(1536)/log10(1024) ≈ 1.06, so group 1 and "1.5 kB", while 1000 bytes gives group 0 and
     * "1,000 B". An empty or unreadable folder returns "0" with no unit.
     */
    public String getSizeText() {
        long bytes = computeSize();
        String sizeText;
        if(bytes <= 0) {
            return "0";
        }
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));
        DecimalFormat df = new DecimalFormat("#,##0.#");
        sizeText = df.format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        return sizeText;
    }

    /**
     * Reads the "SortType" preference, defaulting to mode 4 (modified, newest first).
     */
    public ArrayList<Note> listSortedNotes(Context context) {
        ArrayList<Note> notes = listNotes();
        int sortMode = PreferenceHelper.getInt("SortType", 4, context);
        sortNotes(sortMode, notes);
        return notes;
    }

    public boolean hasCover() {
        return new File(dir, COVER_FILE_NAME).exists();
    }

    public boolean isSyncRequired() {
        loadProps();
        boolean res;
        try {
            res = props.getBoolean(SYNC_REQUIRED_KEY);
        } catch (JSONException e) {
            res = true;
        }
        return res;
    }

    /**
     * Compares folder names, so only the notebook last marked by setOpened(true) reports true,
     * until any setOpened(false) or clearOpenedName call.
     */
    public boolean isOpened() {
        return getFolderName().equals(openedNotebookName);
    }

    /**
     * Drops the cached props so the file is read again; ensureName may then write a name taken
     * from the folder.
     */
    public void reload() {
        props = null;
        loadProps();
        ensureName();
    }

    /**
     * Deletes the local cover, queues a deletion of the cover's name under the folder's remote id
     * when a marker exists, and flags the notebook for sync. A failure to queue is only printed.
     */
    public void removeCover() {
        File coverFile = new File(dir, COVER_FILE_NAME);
        coverFile.delete();
        String gdFileId = FileUtils.readFileId(dir);
        if (gdFileId != null) {
            try {
                GoogleDriveManager.instance.queueNoteDeletion(gdFileId, coverFile.getName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setSyncRequired(true);
    }

    /**
     * Skips the write and the sync flag when the name is unchanged. Because getName falls back to
     * "Notebook", passing "Notebook" for a notebook with no stored name also stores nothing.
     */
    public void setNameIfChanged(String notebookName) {
        if(getName().equals(notebookName)) {
            return;
        }
        setName(notebookName);
    }

    /**
     * Works like setName: putOpt ignores a null color, the sync flag is set first, and saveProps
     * then writes the cached props.
     */
    public void setCoverColor(String color) {
        loadProps();
        try {
            props.putOpt(COVER_COLOR_KEY, color);
            setSyncRequired(true);
            saveProps();
        } catch (JSONException e) {
            return;
        }
    }
}
