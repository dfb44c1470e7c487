/*
 * Manages notebooks stored as subfolders of "NotesFolder" under the app's files directory, through
 * one static instance that init must set up before any other call. Notebook lists come from
 * scanning that folder, keeping folders that hold a props file, then ordering them by a sort type
 * read from preferences; type 4 instead follows a saved JSON array of folder names. The default
 * notebook's folder name is kept in preferences and falls back to a "Notes" notebook when missing,
 * and "Trash" is a notebook matched by name. Other methods build Note objects from notebooks or
 * paths, pick colors for new notes, flag everything for sync and empty the cache directory.
 */
package app.notebook;

import app.core.PreferenceHelper;

import android.content.Context;
import android.graphics.Color;

import com.zalterex.notepad.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class NotebookManager {
    /**
     * Stays null until init runs; the instance methods read the directory fields that only init
     * fills in.
     */
    public static NotebookManager instance;
    private Context context;
    private File notesDir;
    private File filesDir;
    private File appFilesDir;
    private File databasesDir;

    private NotebookManager() {
    }

    /**
     * Sorts in place: 0 is name ascending, 1 name descending, 2 note count ascending, 3 note count
     * descending, and any other value leaves the list order unchanged. Descending orders sort
     * ascending and then reverse, so equal items also come out reversed. Names compare with
     * String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private void sortNotebooks(ArrayList<Notebook> notebooks, int sortType) {
        // sort by title - ascending
        if (sortType == 0) {
            Collections.sort(notebooks, (notebook1, notebook2) -> notebook1.getName().compareTo(notebook2.getName()));
            return;
        }

        // sort by title - descending
        if (sortType == 1) {
            Comparator<Notebook> titleComparator = (notebook1, notebook2) -> notebook1.getName().compareTo(notebook2.getName());
            Collections.sort(notebooks, titleComparator);
            Collections.reverse(notebooks);
        } else if (sortType == 2) {
            Comparator<Notebook> noteCountComparator = (notebook1, notebook2) -> {
                return notebook1.getNoteCount() - notebook2.getNoteCount();
            };
            Collections.sort(notebooks, noteCountComparator);
        } else if (sortType == 3) {
            Comparator<Notebook> noteCountComparator = (notebook1, notebook2) -> {
                return notebook1.getNoteCount() - notebook2.getNoteCount();
            };
            Collections.sort(notebooks, noteCountComparator);
            Collections.reverse(notebooks);
        }
    }

    /**
     * Looks for an exact getName match among the listed notebooks, so the result depends on the
     * current sort type and the props-file filter. When nothing matches, it returns a Notebook for
     * notesDir/name whose folder may not exist, so the result is never null.
     */
    private Notebook findNotebook(String name) {
        for (Notebook notebook : (ArrayList<Notebook>) getNotebooks()) {
            if (notebook.getName().equals(name)) {
                return notebook;
            }
        }
        return new Notebook(new File(notesDir, name));
    }

    /**
     * Only the first call has any effect; later calls ignore their context. The layout is
     * filesDir/NotesFolder for notebooks and filesDir/AppFilesDir/Databases for databases, and the
     * mkdirs results are not checked.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new NotebookManager();
            instance.context = context;
            instance.filesDir = context.getFilesDir();
            instance.context = context;
            instance.notesDir = new File(instance.filesDir, "NotesFolder");

            instance.appFilesDir = new File(instance.filesDir, "AppFilesDir");
            instance.databasesDir = new File(instance.appFilesDir, "Databases");

            if (!instance.notesDir.exists()) {
                instance.notesDir.mkdirs();
            }

            if (!instance.appFilesDir.exists()) {
                instance.appFilesDir.mkdirs();
            }

            if (!instance.databasesDir.exists()) {
                instance.databasesDir.mkdirs();
            }
        }
    }

    /**
     * Each note is flagged and has its file id markers removed before its notebook gets the same
     * treatment.
     */
    public void flagAllNotes() {
        for (Notebook b : (ArrayList<Notebook>) getNotebooks()) {
            for (Note n : (ArrayList<Note>) b.listNotes()) {
                n.setSyncRequired(true);
                FileUtils.deleteFileIdMarkers(n.getFolder());
            }
            b.setSyncRequired(true);

            FileUtils.deleteFileIdMarkers(b.getDir());
        }
    }

    /**
     * Runs the same steps as flagAllNotes over the same notebook list.
     */
    public void flagAllNotebooks() {
        for (Notebook b : (ArrayList<Notebook>) getNotebooks()) {
            for (Note n : (ArrayList<Note>) b.listNotes()) {
                n.setSyncRequired(true);
                FileUtils.deleteFileIdMarkers(n.getFolder());
            }
            b.setSyncRequired(true);

            FileUtils.deleteFileIdMarkers(b.getDir());
        }
    }

    /**
     * Used by createNotebook to count '-' characters in a name.
     */
    private static boolean isDash(int ch) { return ch == '-'; }

    /**
     * Returns true when every folder name appears somewhere in the array; the inner loop stops at
     * the first match. Folder names are unique, so together with the caller's equal-length check
     * this means the array holds exactly the current folder names.
     */
    private static boolean hasAllNames(JSONArray jsonArray, File[] folders) throws JSONException {
        for (File f : folders) {
            boolean found = false;
            for (int i = 0; i < jsonArray.length() && !found; i++) {
                found = f.getName().equals(jsonArray.getString(i));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: saved ["b","a"] with folders a and b gives notebooks b then a. If a folder c is
     * added, the lengths differ (2 vs 3), so the fallback lists all folders in listFiles order and
     * saves that order in place of the old one. The fallback does not apply the props-file filter.
     */
    private ArrayList loadCustomSortedNotebooks() {
        File[] folders = notesDir.listFiles();
        ArrayList customSortedNotebooks = new ArrayList();

        try {
            // The default is an empty JSON array, so with no saved order arrayLength is 0 and the
            // fallback branch runs.
            String jsonString = PreferenceHelper.getString("PREFKEY_NOTEBOOK_CUSTOM_SORT_ORDER", new JSONArray().toString(), context);
            JSONArray jsonArray = new JSONArray(jsonString);

            int arrayLength = jsonArray.length();

            //have order for all
            if (arrayLength > 0 && arrayLength == folders.length && hasAllNames(jsonArray, folders)) {
                for (int i = 0; i < arrayLength; i++) {
                    String name = jsonArray.getString(i);
                    // Each saved name scans every folder, and folders without a props file are
                    // skipped even when they are named in the array.
                    for (int j = 0; j < folders.length; j++) {
                        File f = folders[j];
                        File propsFile = new File(f, Notebook.PROPS_FILE);
                        if (!f.exists() || !propsFile.exists()) {
                            continue;
                        }
                        if (!name.equals(f.getName())) {
                            continue;
                        }
                        customSortedNotebooks.add(new Notebook(f));
                    }
                }
            } else {
                for (int i = 0; i < folders.length; i++) {
                    File f = folders[i];
                    customSortedNotebooks.add(new Notebook(f));
                }
                // Saving here lets the next call match the array, as long as the folders stay the
                // same.
                saveCustomSortOrder(customSortedNotebooks);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // Clearing drops any notebooks added before the exception, so the fallback list starts
            // empty.
            customSortedNotebooks.clear();
            for (int i = 0; i < folders.length; i++) {
                File f = folders[i];
                customSortedNotebooks.add(new Notebook(f));
            }
            saveCustomSortOrder(customSortedNotebooks);
        }

        return customSortedNotebooks;
    }

    /**
     * Stores folder names in list order under the key that loadCustomSortedNotebooks reads. Every
     * element must be a Notebook, or the cast throws ClassCastException. An empty list stores an
     * empty array.
     */
    public void saveCustomSortOrder(ArrayList notebookList) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < notebookList.size(); i++) {
            Notebook b = (Notebook) notebookList.get(i);
            jsonArray.put(b.getFolderName());
        }
        PreferenceHelper.putString("PREFKEY_NOTEBOOK_CUSTOM_SORT_ORDER", jsonArray.toString(), context);
    }

    /**
     * Walks depth-first, deleting each file and then each directory once its contents are gone,
     * including the cache directory itself. The first IOException ends the walk and is swallowed,
     * so later entries stay on disk.
     */
    public void clearCache() {
        Path cacheDir = getCacheDirectory().toPath();
        try {
            Files.walkFileTree(cacheDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException ex)
                        throws IOException {
                    if (ex == null) {
                        Files.delete(dir);

                        return FileVisitResult.CONTINUE;
                    } else {
                        throw ex;
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * createNotebook throws for a folder that already exists and that exception is ignored, so
     * repeated calls are harmless. The default preference is set to "Notes" either way.
     */
    public void createDefaultNotebooks() {
        String name = "Notes";
        String trashName = "Trash";

        String[] notebooks = {
                name,
                trashName
        };

        for (String nb : notebooks) {
            try {
                createNotebook(nb);
            } catch (Exception e) {
            }
        }
        PreferenceHelper.putString("default_notebook", name, context);
    }

    /**
     * Falls back to the default notebook when the name is null or empty, or when that folder does
     * not exist.
     */
    public Note openNotebook(String name) {
        NotebookManager nm = NotebookManager.instance;
        Notebook b = null;
        if (name == null || name.isEmpty()) {
            b = nm.getDefaultNotebook();
        } else {
            b = nm.getNotebook(name);
            if (b == null || !b.exists()) {
                b = nm.getDefaultNotebook();
            }
        }

        return new Note(b);
    }

    public Note toNote(Notebook toNotebook) {
        return new Note(toNotebook);
    }

    /**
     * The mkdir result is ignored, so an existing note folder is reused. The notebook folder must
     * already exist for mkdir to create anything.
     */
    public Note createNote(Notebook notebook, String notePath) {
        File noteDir = new File(notebook.getDir(), notePath);
        noteDir.mkdir();
        return new Note(notebook, noteDir);
    }

    /**
     * The folder name is a random UUID (36 characters, 4 dashes), a dash and a 13-digit
     * millisecond time, which gives 50 characters with 5 dashes. The display name goes only into
     * the props file.
     */
    public Notebook createUniqueNotebook(String name) throws IOException {
        String uuid = UUID.randomUUID().toString();
        String ts = System.currentTimeMillis() + "";
        String nbName = uuid + "-" + ts;

        Notebook b = findNotebook(name);
        // findNotebook falls back to notesDir/name, so this check also rejects a name that matches
        // an existing folder name.
        if (b != null && b.getDir().exists()) {
            throw new IOException("Notebook already exists");
        } else {
            File nbDir = new File(notesDir, nbName);
            nbDir.mkdir();
            Notebook nb = new Notebook(nbDir);
            nb.createPropsFile(name);
            return nb;
        }
    }

    /**
     * Throws when the folder already exists. A props file holding the name is written unless the
     * name has the generated shape of 50 characters with exactly 5 dashes. For example, "Notes" (5
     * characters) gets a props file. Folders without a props file are skipped by getNotebooks
     * outside custom sort.
     */
    public Notebook createNotebook(String name) throws IOException {
        File nbDir = new File(notesDir, name);
        if (nbDir.exists()) {
            throw new IOException("Notebook already exists");
        } else {
            nbDir.mkdir();
            Notebook nb = new Notebook(nbDir);
            long m = name.chars().filter(NotebookManager::isDash).count();

            if (name.length() == 50 && m == 5L) {
                //name in the generated uuid-timestamp form: no props file
            } else {
                nb.createPropsFile(name);
            }

            return nb;
        }
    }

    public File getCacheDirectory() {
        return context.getCacheDir();
    }

    public File getDatabasesDirectory() {
        return databasesDir;
    }

    /**
     * With no stored name it takes the first notebook in the current sort order, or creates
     * "Notes" when there are none. A stored name whose folder is gone also leads to "Notes". If
     * createNotebook throws, for example because a Notes folder already exists, the Notes folder
     * is used directly without writing a props file.
     */
    public Notebook getDefaultNotebook() {
        Notebook b = null;
        String bName = PreferenceHelper.getString("default_notebook", "", context);

        if ("".equals(bName)) {
            ArrayList<Notebook> notebooks = getNotebooks();
            if (notebooks.size() > 0) {
                b = notebooks.get(0);
            } else {
                try {
                    b = createNotebook("Notes");
                } catch (Exception e) {
                    File notesDir = new File(this.notesDir, "Notes");
                    notesDir.mkdirs();
                    b = new Notebook(notesDir);
                }
            }
        } else {
            b = getNotebook(bName);
            if (b.getDir().exists()) {
                // An early return skips the preference write, because the stored name is already
                // correct.
                return b;
            } else {
                try {
                    b = createNotebook("Notes");
                } catch (Exception e) {
                    File notesDir = new File(this.notesDir, "Notes");
                    notesDir.mkdirs();
                    b = new Notebook(notesDir);
                }
            }
        }

        // Storing the folder name lets the next call take the stored-name path.
        PreferenceHelper.putString("default_notebook", b.getFolderName(), context);
        return b;
    }

    /**
     * The random choice is on by default. The color_choices array must not be empty, because
     * nextInt(0) throws IllegalArgumentException.
     */
    public String getNewNoteColor() {
        if (PreferenceHelper.getBoolean("new_note_color_random", true, context)) {
            //random
            String[] availableColors = context.getResources().getStringArray(R.array.color_choices);
            int min = 0;
            int max = availableColors.length - 1;
            Random random = new Random();
            // With min at 0, this yields an index from 0 to length-1, uniformly.
            int colorPickerIndex = random.nextInt(max - min + 1) + min;
            String color = availableColors[colorPickerIndex];
            // Black and white are never returned as random picks; Note.DEFAULT_COLOR takes their
            // place.
            if ("#000000".equalsIgnoreCase(color) || "#FFFFFF".equalsIgnoreCase(color)) {
                //default color
                color = Note.DEFAULT_COLOR;
            }

            return color;
        } else {
            //standard default
            int defaultColorInt = Color.parseColor(PreferenceHelper.getString("new_note_default_color_str", Note.DEFAULT_COLOR, context)) & 0xffffff;
            return String.format("#%06X", defaultColorInt);
        }
    }

    /**
     * "nb" gives a new note in notebook nb. "nb/x" gives a note backed by folder x inside nb, and
     * extra segments are ignored. "/" splits to an empty array and so uses the default notebook.
     */
    public Note getNoteFromPath(String path) {
        String[] tmpArr = path.split("/");
        Note note = null;
        if (tmpArr.length == 0 || tmpArr.length == 1) {
            Notebook b = tmpArr.length == 0 ? getDefaultNotebook() : new Notebook(new File(notesDir, tmpArr[0]));
            note = new Note(b);
        } else {
            Notebook b = new Notebook(new File(notesDir, tmpArr[0]));
            File nf = new File(b.getDir(), tmpArr[1]);
            note = new Note(b, nf);
        }

        return note;
    }

    /**
     * Does not check that the folder exists and never returns null.
     */
    public Notebook getNotebook(String name) {
        return new Notebook(new File(notesDir, name));
    }

    /**
     * Outside custom sort (type 4), only existing folders with a props file are listed. A null
     * listFiles result gives an empty list.
     */
    public ArrayList getNotebooks() {
        int sortType = getSortType();
        if (sortType == 4)
            return loadCustomSortedNotebooks();

        ArrayList<Notebook> notebooks = new ArrayList<>();
        File[] files = notesDir.listFiles();
        if (files != null) {
            for (File f : files) {
                File propsFile = new File(f, Notebook.PROPS_FILE);
                if (!f.exists() || !propsFile.exists()) {
                    continue;
                }
                notebooks.add(new Notebook(f));
            }
        }

        sortNotebooks(notebooks, sortType);

        return notebooks;
    }

    private int getSortType() {
        // Defaults to 0, name ascending, when no preference is stored.
        int sortType = PreferenceHelper.getInt("NotebookSortType", 0, context);
        return sortType;
    }

    public ArrayList getNotebooksExcludingTrash() {
        ArrayList<Notebook> notebooks = getNotebooks();
        // Removes only the first notebook named Trash, ignoring case. The break ends the index
        // loop right after removal, so no shifted index is ever read.
        for (int j = 0; j < notebooks.size(); j++) {
            Notebook b = notebooks.get(j);
            if (isTrash(b)) {
                notebooks.remove(b);
                break;
            }
        }

        return notebooks;
    }

    public Notebook getTrashNotebook() {
        // Never null; when no listed notebook is named Trash, this is a Notebook for
        // notesDir/Trash.
        return instance.findNotebook("Trash");
    }

    public boolean isDefaultNotebook(Notebook b) {
        // getDefaultNotebook may create "Notes" and write the preference as a side effect.
        return getDefaultNotebook().getFolderName().equals(b.getFolderName());
    }

    public boolean isTrashFull() {
        // Lists every trash note on each call; only more than 1000 notes counts as full.
        return getTrashNotebook().listNotes().size() > 1000;
    }

    public boolean isTrash(Notebook b) {
        if (b == null) return false;
        return "Trash".equalsIgnoreCase(b.getName());
    }

    /**
     * All notebook names are ensured first, then note titles, in a second pass over the same list.
     */
    public void refreshNotebooks() {
        ArrayList<Notebook> notebooks = getNotebooks();
        for (Notebook b : notebooks) {
            b.ensureName();
        }

        for (Notebook b : notebooks) {
            for (Note n : (ArrayList<Note>) b.listNotes()) {
                n.ensureNoteTitle();
            }
        }
    }
}
