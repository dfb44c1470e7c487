/*
 * Keeps local notebooks and notes in two-way step with a folder tree in the Drive app-data space.
 * syncAll matches notebook folders under the notebooks folder by directory name and hands each one
 * to syncNotebook. syncNotebook matches note folders and loose notebook files, and passes each
 * note to syncNoteFolder. At every level, newer local files are uploaded, newer remote files are
 * downloaded, remote-only items are created locally, and local items that carry an id marker but
 * have no remote match are deleted. ensureRootFolders has to run first, because it sets the
 * notebooksFolderId that syncAll lists. The stored last-sync time sets the cutoff in
 * fetchRecentlyModified and also marks a first sync in syncNotebook.
 */
package app.drivesync;

import app.core.PreferenceHelper;
import app.core.ReminderAlarms;
import app.notebook.FileUtils;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;

import android.app.NotificationManager;
import android.content.Context;

import com.google.api.client.http.FileContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DriveSync {
    private final Drive driveService;
    private static String rootFolderName = "NoteDaily";
    private static String notebooksFolderName = "Notebooks";
    /**
     * rootFolderId and notebooksFolderId stay null until ensureRootFolders finds or creates the
     * folders, and they are kept for later calls on the same instance.
     */
    private String rootFolderId = null, notebooksFolderId = null, lastFolderId = null;



    public DriveSync(Drive driveService) {
        this.driveService = driveService;
    }

    // Utility: index list by name
    private HashMap indexByName(List<File> files) {
        // When several files share a name, the one later in the list replaces the earlier ones.
        // Only that one can be matched, and the others are neither uploaded against nor
        // downloaded.
        HashMap map = new HashMap();
        for (File f : files) {
            map.put(f.getName(), f);
        }
        return map;
    }
    private HashMap indexParentNames(List<File> files) {
        // Each file with a parent adds two keys, its first parent id and its own id, both mapped
        // to its name. If a note folder N inside notebook folder B changed recently, keys B and N
        // both appear, so syncAll syncs B and syncNotebook syncs N. Callers only test keys.
        HashMap map = new HashMap();
        for (File f : files) {
            List<String> parents = f .getParents();
            if(parents.size() > 0){
                map.put(parents.get(0), f.getName());
                map.put(f.getId(), f.getName());
            }
        }
        return map;
    }

    // A remote name must map to a single entry inside its local folder
    private static boolean isLocalName(String name) {
        // Rejects null, empty, "." and "..", and any name containing a slash, the platform
        // separator or NUL. This keeps new java.io.File(dir, name) a direct child of dir, and
        // callers skip failing entries instead of downloading them.
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(java.io.File.separatorChar) < 0
                && name.indexOf('\0') < 0;
    }



    /**
     * Cancels the pinned notification, using the note's sync key as the tag; a pin id of 0 is
     * skipped. Exceptions are swallowed so that a failed cancel does not stop the note deletion in
     * syncNotebook.
     */
    private void cancelNotification(Context context, Note note){
        try{
            int nid = note.getPinNotificationId();
            if(nid != 0){
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(note.getSyncKey(), nid);
            }
        }catch (Exception r){

        }
    }

    /**
     * Reconciles one note folder with the remote folder remoteParentFolderId, file by file, using
     * name and modified time. Missing remote files are created, older remote files are updated,
     * newer remote files overwrite the local copy, and equal times are left alone. Remote-only
     * files are downloaded afterwards. The id marker is written when FileUtils.readFileId finds
     * none, the reminder is rescheduled and the note is reset.
     */
    private void syncNoteFolder(String remoteParentFolderId, Note note, Context context) throws IOException {
        // Fetch remote files
        FileList fileList = driveService.files().list()
                .setQ("'" + remoteParentFolderId + "' in parents and trashed = false")
                .setSpaces("appDataFolder")
                .setFields("files(id, name, size, modifiedTime)")
                .execute();
        List<File> allRemoteFiles = fileList.getFiles();
        // Each local name is removed from remoteMap once handled, so whatever is left after the
        // loop exists only remotely.
        HashMap remoteMap = indexByName(allRemoteFiles);

        // Local files
        java.io.File localDir = note.getFolder();
        java.io.File[] localFiles = localDir.listFiles(FileUtils.NOT_META_NAME_FILTER);

        // An empty or unlistable folder skips the comparison, so every remote file falls through
        // to the download step.
        if(localFiles != null && localFiles.length > 0){
            // 2. Upload local files not in remote or outdated in remote
            long lastNewTime = -1L;
            for (java.io.File localFile : localFiles) {
                File existingRemoteFile = (File) remoteMap.get(localFile.getName());
                if (existingRemoteFile == null) {
                    // Remote doesn't exist, create new
                    File remoteFile = new File()
                            .setParents(Collections.singletonList(remoteParentFolderId))
                            .setModifiedTime(new DateTime(localFile.lastModified()))
                            .setName(localFile.getName());
                    // A null type leaves the content type unset. The remote modifiedTime is set to
                    // the local time so that the next comparison finds equal times.
                    FileContent mediaContent = new FileContent(null, localFile);
                    remoteFile = driveService.files().create(remoteFile, mediaContent)
                            .setFields("id, parents, modifiedTime")
                            .execute();
                    String fileId = remoteFile.getId();

                } else if(existingRemoteFile.getModifiedTime().getValue() < localFile.lastModified()){
                    // Remote exists but is older, update it
                    lastNewTime = Math.max(lastNewTime, localFile.lastModified());
                    File updatedRemote = new File();
                    updatedRemote.setModifiedTime(new DateTime(localFile.lastModified()));
                    FileContent mediaContent = new FileContent(null, localFile);
                    updatedRemote = driveService.files().update(existingRemoteFile.getId(), updatedRemote, mediaContent)
                            .execute();
                } else if(existingRemoteFile.getModifiedTime().getValue() > localFile.lastModified()){

                    // Remote is newer, download it
                    java.io.File localFileTo = new java.io.File(note.getFolder(), existingRemoteFile.getName());
                    try {
                        try (FileOutputStream out = new FileOutputStream(localFileTo)) {
                            driveService.files().get(existingRemoteFile.getId()).executeMediaAndDownloadTo(out);
                        }
                        localFile.setLastModified(existingRemoteFile.getModifiedTime().getValue());
                        note.getFolder().setLastModified(existingRemoteFile.getModifiedTime().getValue());
                    }catch (Exception r){
                        r.printStackTrace();
                        // An incomplete copy is dated before the remote one so it is fetched again.
                        localFile.setLastModified(0L);
                    }
                }
                remoteMap.remove(localFile.getName()); // processed
            }

            // Setting the remote note folder's time to the newest upload moves it past earlier
            // cutoffs. A fetchRecentlyModified run with an older last-sync time then reports this
            // folder and its parent notebook.
            if(lastNewTime != -1L){
                File updatedRemote = new File();
                updatedRemote.setModifiedTime(new DateTime(lastNewTime));
                updatedRemote = driveService.files().update(remoteParentFolderId, updatedRemote)
                        .execute();
            }
            // Reloaded after the loop because downloads may have replaced files the note had read.
            note.reloadProps();
        }
        // The marker is written once. Later, syncNotebook takes a note that has a marker but no
        // remote folder as deleted remotely and removes it locally instead of uploading it.
        if(FileUtils.readFileId(note.getFolder()) == null){
            // save file_id to know what it created
            new java.io.File(note.getFolder(), remoteParentFolderId+FileUtils.FILE_ID_SUFFIX).createNewFile();
        }

        // 3. Download remote-only files (not found locally)
        if (remoteMap.size() > 0) {
            Iterator itr = remoteMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry) itr.next();
                // Entries are removed as they are visited, so remoteMap ends empty.
                itr.remove();
                File remoteFile = (File) entry.getValue();
                if (!isLocalName(remoteFile.getName())) {
                    continue;
                }
                java.io.File localFileTo = new java.io.File(note.getFolder(), remoteFile.getName());
                try {
                    try (FileOutputStream out = new FileOutputStream(localFileTo)) {
                        driveService.files().get(remoteFile.getId()).executeMediaAndDownloadTo(out);
                    }
                    // A good download takes the remote time so the next run matches it. A failed
                    // one deletes the partial file, so it is remote-only again and is retried.
                    localFileTo.setLastModified(remoteFile.getModifiedTime().getValue());
                }catch (Exception r){
                    r.printStackTrace();
                    localFileTo.delete();
                }


            }
        }

        // Rescheduled after the downloads, since they may have changed the reminder data. Notes in
        // the trash notebook are not scheduled.
        if(note.getReminderInfo() != null && !NotebookManager.instance.isTrash(note.getNotebook())) {
            ReminderAlarms.scheduleReminder(context, note);
        }
        note.resetNote();
    }

    /**
     * Reconciles one notebook directory with its remote folder. Note subfolders come first,
     * matched by directory name and synced through syncNoteFolder, then the notebook's own files,
     * then remote-only entries. Remote-only folders become new notes and the rest become files.
     * The notebook is marked opened while this runs. The listener gets onItemStart for the
     * notebook and for each synced note, and onStepDone for each local note and each remote-only
     * entry.
     */
    private void syncNotebook(String remoteParentFolderId, Notebook notebook, HashMap indexed_parent_names, GoogleDriveManager.SyncProgressListener listener, Context context) throws IOException {
        notebook.setOpened(true);
        listener.onItemStart();
        // mimeType is requested so that step 3 can tell remote note folders from plain files.
        FileList fileList = driveService.files().list()
                .setQ("'" + remoteParentFolderId + "' in parents and trashed = false")
                .setSpaces("appDataFolder")
                .setFields("files(id, name, size, modifiedTime, mimeType)")
                .execute();

        List<File> allRemoteFiles = fileList.getFiles();
        // Note folders and notebook files share one name map. The note loop and then the file loop
        // remove entries as they match, so only unmatched names reach step 3.
        HashMap remoteMap = indexByName(allRemoteFiles);

        // Local files
        ArrayList<Note> noteList = notebook.listSortedNotes(context);
        boolean isSynced = false;

        if (noteList != null && noteList.size() > 0) {
            long time_now = System.currentTimeMillis();
            for (Note note : noteList) {
                File existingRemoteFile = (File) remoteMap.get(note.getFolder().getName());
                listener.onStepDone();
                // No remote folder but an id marker means the note was synced before and removed
                // remotely. The reminder and notification are cancelled while the note still
                // exists, then the note is deleted.
                if (existingRemoteFile == null && FileUtils.readFileId(note.getFolder()) != null) {
                    ReminderAlarms.cancelReminder(context, note);
                    cancelNotification(context, note);
                    note.clearAndDelete();
                } else {
                    isSynced = false;
                    if (existingRemoteFile != null) {
                        // True when this note's remote folder changed after the last-sync cutoff,
                        // as reported by fetchRecentlyModified.
                        isSynced = indexed_parent_names.containsKey(existingRemoteFile.getId());
                    }
                    // A note that is neither flagged locally nor changed remotely is skipped, but
                    // it is still removed from remoteMap below so it is not downloaded as new.
                    if (note.isSyncRequired() || isSynced) {
                        if (existingRemoteFile == null) {
                            // The new remote folder takes the note's local modified time.
                            File remoteFile = new File()
                                    .setParents(Collections.singletonList(remoteParentFolderId))
                                    .setModifiedTime(new DateTime(note.getLastModified()))
                                    .setMimeType("application/vnd.google-apps.folder")
                                    .setName(note.getFolder().getName());
                            remoteFile = driveService.files().create(remoteFile)
                                    .execute();
                            String fileId = remoteFile.getId();
                            existingRemoteFile = remoteFile;

                        }
                        note.setSyncedKey(true);

                        listener.onItemStart();
                        syncNoteFolder(existingRemoteFile.getId(), note, context);
                        note.setSyncedKey(false);
                    }
                }
                remoteMap.remove(note.getFolder().getName()); // processed
            }
            // Reset so that the call below passes false.
            isSynced = false;

            // The flag is cleared only if the props file was not written after this pass began.
            // For example, with time_now at 5000 and props written at 5200, the flag stays set.
            if(new java.io.File(notebook.getDir(), Notebook.PROPS_FILE).lastModified() < time_now){
                notebook.setSyncRequired(isSynced);

            }
        } else if (remoteMap.size() == 0) {
            notebook.setSyncRequired(false);
        }
        // Same role as the note marker: syncAll deletes a local notebook that has a marker but no
        // remote folder.
        if(FileUtils.readFileId(notebook.getDir()) == null){
            // save file_id to know what it created
            new java.io.File(notebook.getDir(), remoteParentFolderId+FileUtils.FILE_ID_SUFFIX).createNewFile();
        }

        // Local files
        java.io.File localDir = notebook.getDir();
        // This second pass covers the files that FileUtils.NON_DIR_FILE_FILTER admits in the
        // notebook directory.
        java.io.File[] localFiles = localDir.listFiles(FileUtils.NON_DIR_FILE_FILTER);

        if(localFiles != null && localFiles.length > 0){
            // 2. Upload local files not in remote or outdated in remote
            long lastSyncTime = PreferenceHelper.getLong("KEY_GDRIVE_LASTSYNC_TIME", 0L, context);
            // remoteTime keeps the newest downloaded remote time and is later stamped on the
            // notebook directory.
            long lastNewTime = -1L, remoteTime = -1L;
            for (java.io.File localFile : localFiles) {
                File existingRemoteFile = (File) remoteMap.get(localFile.getName());
                if (existingRemoteFile == null) {
                    // Remote doesn't exist, create new

                    File remoteFile = new File()
                            .setParents(Collections.singletonList(remoteParentFolderId))
                            .setModifiedTime(new DateTime(localFile.lastModified()))
                            .setName(localFile.getName());
                    FileContent mediaContent = new FileContent(null, localFile);
                    remoteFile = driveService.files().create(remoteFile, mediaContent)
                            .setFields("id, parents, modifiedTime")
                            .execute();
                    String fileId = remoteFile.getId();

                } else if(existingRemoteFile.getModifiedTime().getValue() < localFile.lastModified() && lastSyncTime != 0L){
                    // Remote exists but is older, update it
                    lastNewTime = localFile.lastModified() > lastNewTime? localFile.lastModified() : lastNewTime;
                    File updatedRemote = new File();
                    updatedRemote.setModifiedTime(new DateTime(localFile.lastModified()));
                    FileContent mediaContent = new FileContent(null, localFile);
                    updatedRemote = driveService.files().update(existingRemoteFile.getId(), updatedRemote, mediaContent)
                            .execute();
                } else if(existingRemoteFile.getModifiedTime().getValue() > localFile.lastModified() || lastSyncTime == 0L){

                    // Remote is newer or this is the first sync, download it
                    remoteTime = existingRemoteFile.getModifiedTime().getValue() > remoteTime ? existingRemoteFile.getModifiedTime().getValue(): remoteTime;
                    java.io.File localFileTo = new java.io.File(notebook.getDir(), existingRemoteFile.getName());
                    try {
                        try (FileOutputStream out = new FileOutputStream(localFileTo)) {
                            driveService.files().get(existingRemoteFile.getId()).executeMediaAndDownloadTo(out);
                        }
                        localFileTo.setLastModified(existingRemoteFile.getModifiedTime().getValue());
                    }catch (Exception r){
                        r.printStackTrace();
                        // An incomplete copy is dated before the remote one so it is fetched again.
                        localFileTo.setLastModified(0L);
                    }
                    // Reloads the notebook when its props file was replaced, so its in-memory
                    // state matches the disk.
                    if(Notebook.PROPS_FILE.equals(existingRemoteFile.getName())){
                        notebook.reload();
                    }
                }
                remoteMap.remove(localFile.getName()); // processed
            }

            if(lastNewTime != -1L){
                File updatedRemote = new File();
                updatedRemote.setModifiedTime(new DateTime(lastNewTime));
                updatedRemote = driveService.files().update(remoteParentFolderId, updatedRemote)
                        .execute();
            }
            if(remoteTime != -1L) {
                notebook.getDir().setLastModified(remoteTime);
            }
            // isSynced is false on every path to this call, so the notebook flag is cleared.
            notebook.setSyncRequired(isSynced);

        }
        // 3. Download remote-only files (not found locally)
        if (remoteMap.size() > 0) {
            Iterator itr = remoteMap.entrySet().iterator();
            while (itr.hasNext()) {
                listener.onStepDone();
                Map.Entry entry = (Map.Entry) itr.next();
                itr.remove();
                File remoteFile = (File) entry.getValue();
                if (!isLocalName(remoteFile.getName())) {
                    continue;
                }

                // A remote-only folder is a note made elsewhere. A local note is created with the
                // remote name and time, and syncNoteFolder then downloads whatever files are
                // missing locally.
                if("application/vnd.google-apps.folder".equals(remoteFile.getMimeType())){
                    Note note = NotebookManager.instance.createNote(notebook, remoteFile.getName());
                    note.getFolder().setLastModified(remoteFile.getModifiedTime().getValue());
                    note.setSyncedKey(true);

                    listener.onItemStart();
                    syncNoteFolder(remoteFile.getId(), note, context);
                    note.setSyncedKey(false);

                    continue;
                }
                java.io.File localFileTo = new java.io.File(notebook.getDir(), remoteFile.getName());
                try {
                    try (FileOutputStream out = new FileOutputStream(localFileTo)) {
                        driveService.files().get(remoteFile.getId()).executeMediaAndDownloadTo(out);
                    }
                    localFileTo.setLastModified(remoteFile.getModifiedTime().getValue());
                    if(Notebook.PROPS_FILE.equals(remoteFile.getName())){
                        notebook.reload();
                    }
                }catch (Exception r){
                    r.printStackTrace();
                    // Deleting the partial file makes it remote-only again on the next run, so it
                    // is retried.
                    localFileTo.delete();
                }
                isSynced = false;

            }
            notebook.setSyncRequired(isSynced);
        }
        notebook.setOpened(false);


    }

    /**
     * Finds the root folder in appDataFolder and the notebooks folder inside it, creating
     * whichever is missing. Both ids are stored in the fields and in preferences. The first root
     * whose name matches, ignoring case, is used. The notebooks folder is searched only under a
     * found root, so a newly created root always gets a new notebooks folder. Ids already set by
     * an earlier call on this instance prevent a second creation.
     */
    public void ensureRootFolders(Context context) throws IOException {
        // Search for root folder in appDataFolder
        FileList result = driveService.files().list()
                .setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + rootFolderName + "' and 'appDataFolder' in parents and trashed = false")
                .setSpaces("appDataFolder")
                .execute();

        List<File> files = result.getFiles();
        if (!files.isEmpty()) {
            for(File file: files) {
                if (rootFolderName.equalsIgnoreCase(file.getName())) {
                    rootFolderId = file.getId();
                    PreferenceHelper.putString("KEY_GDRIVE_ROOTFOLDER_ID", rootFolderId, context);

                    // Only folders directly inside the root are listed, and the first one named
                    // notebooksFolderName, ignoring case, is taken.
                    FileList result2 = driveService.files().list()
                            .setQ("mimeType = 'application/vnd.google-apps.folder' and '" + rootFolderId + "' in parents and trashed = false")
                            .setSpaces("appDataFolder")
                            .execute();

                    List<File> subFiles = result2.getFiles();
                    for (File subFile : subFiles) {
                        if (notebooksFolderName.equalsIgnoreCase(subFile.getName())) {
                            notebooksFolderId = subFile.getId();
                            PreferenceHelper.putString("KEY_GDRIVE_NOTEBOOKSFOLDER_ID", notebooksFolderId, context);

                            break;
                        }
                    }
                    break;
                }
            }
        }

        if (rootFolderId == null) {
            // Not found, create folder
            File rootFolderMetadata = new File()
                    .setMimeType("application/vnd.google-apps.folder")
                    .setParents(Collections.singletonList("appDataFolder"))
                    .setName(rootFolderName);

            File folder = driveService.files().create(rootFolderMetadata)
                    .setFields("id")
                    .execute();
            rootFolderId = folder.getId();
            PreferenceHelper.putString("KEY_GDRIVE_ROOTFOLDER_ID", rootFolderId, context);

        }

        if(notebooksFolderId == null){
             // Create subfolder here
            File notebooksFolderMetaData = new File()
                    .setParents(Collections.singletonList(rootFolderId))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName(notebooksFolderName);
            File subFolder = driveService.files().create(notebooksFolderMetaData).execute();
            notebooksFolderId = subFolder.getId();
            PreferenceHelper.putString("KEY_GDRIVE_NOTEBOOKSFOLDER_ID", notebooksFolderId, context);

        }
        
    }
   

    /**
     * Layout: entry 0 is a file id to delete, entry 1 is a time in epoch milliseconds as decimal
     * text, and entries from 2 on are ids whose modifiedTime is set to that time. For example,
     * ["x","5000","y","z"] deletes x and dates y and z at 5000 ms. Errors from the delete reach
     * the caller, which drops the item on 404; errors from single updates are ignored.
     */
    public void applyPendingModifications(ArrayList<String> fids) throws IOException {
        if (fids != null && !fids.isEmpty()) {
            // 1. Delete first file
            String firstFileId = fids.get(0);
            driveService.files().delete(firstFileId).execute();

            // 2. If more file IDs exist, apply a new timestamp
                if (fids.size() > 1) {
                long newTimestamp = Long.parseLong(fids.get(1));
                for (int i = 2; i < fids.size(); i++) {
                    File updateBody = new File();
                    updateBody.setModifiedTime(new DateTime(newTimestamp));
    
                    String fileId = fids.get(i);
                    try {
                        driveService.files().update(fileId, updateBody).execute();
                    } catch (Exception r) {
                        // Failures on single files are ignored
                    }
                }
            }
        } 
    }

    public void deleteFilesNamed(String parentId, String name) throws IOException {
        if (parentId != null && !parentId.isEmpty()) {
            // Backslashes and single quotes are escaped for the query literal, so O'Neil is sent
            // as O\'Neil. A null name throws before any request is made.
            String query = "'" + parentId + "' in parents and trashed = false and name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "'";

            // Get matching files
            FileList fileList = driveService.files().list()
                    .setQ(query)
                    .setSpaces("appDataFolder") // Ensure filtering for app data files
                    .setFields("files(id, name, size, modifiedTime)")
                    .execute();

            // Delete each matching file
            for (File file : fileList.getFiles()) {
                driveService.files().delete(file.getId()).execute();
            }
        } 
    }

    
    /**
     * Formats as UTC to whole seconds with a literal Z, the form used in Drive modifiedTime
     * queries. Sub-second parts are dropped, so 1000 ms and 1999 ms give the same string.
     */
    public String formatTimestamp(long timestampMillis) {
        Calendar mydate = Calendar.getInstance();
        mydate.setTimeInMillis(timestampMillis); // Convert to Calendar object
        Date myDate = mydate.getTime(); // Get Date object from Calendar

        // RFC 3339 date format used by Drive queries
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        // Convert to UTC time
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(myDate); // Return formatted date string
    }

    /**
     * Sends metadata with only the name, so content and other fields stay as they are. A null or
     * empty id does nothing.
     */
    public void renameFile(String fileId, String newName) throws IOException {
        if (fileId != null && !fileId.isEmpty()) {
             // Renaming file
            File file = new File();
            file.setName(newName);
            file = driveService.files().update(fileId, file)
                    .execute();
        } 
    }

    public void syncAll(ArrayList<Notebook> notebooks, GoogleDriveManager.SyncProgressListener listener, Context context) throws IOException {


        // Read before any upload changes remote times, so the set reflects changes made since the
        // last sync.
        HashMap indexed_parent_names = fetchRecentlyModified(context);

        long time_now = System.currentTimeMillis();
        // The start time, not the end time, is stored as the next cutoff. Remote changes made
        // while this sync runs therefore still count as recent next time.
        long lastSyncTime = time_now;
        String lastSyncTimeStr = formatTimestamp(lastSyncTime);

        // List all notebook folders
        FileList result = driveService.files().list()
                .setQ("'" + notebooksFolderId + "' in parents and trashed = false")
                .setSpaces("appDataFolder")
                .setFields("files(id, name, size, modifiedTime)")
                .execute();
        List<File> rootFiles = result.getFiles();

        // Index Drive files by name
        HashMap objName = indexByName(rootFiles);

        // 1. Upload local notebooks not in Drive or outdated in Drive
        int progress = 0;
        if (notebooks != null && notebooks.size() > 0) {
            // Integer division spreads the first 40 progress units over the notebooks. With 3
            // notebooks the chunk is 13 and reports are 0, 13 and 26; with more than 40 notebooks
            // the chunk is 0.
            int chunk = 40 / notebooks.size();
            for (Notebook notebook : notebooks) {
                listener.onProgress(progress * chunk);
                progress ++;
                File foundFolder = (File) objName.get(notebook.getDir().getName());
                boolean hasSynced = false;
                // Same rule as for notes: a marker without a remote folder means the notebook was
                // removed remotely, so it is deleted locally.
                if(foundFolder == null && FileUtils.readFileId(notebook.getDir()) != null){
                    notebook.deleteNotebook();

                }else {

                    if (foundFolder != null) {
                        hasSynced = indexed_parent_names.containsKey(foundFolder.getId());
                    }
                    if (notebook.isSyncRequired() || hasSynced) {

                        if (foundFolder == null) {
                            File folderMetaData = new File()
                                    .setParents(Collections.singletonList(notebooksFolderId))
                                    .setModifiedTime(new DateTime(notebook.getDir().lastModified()))
                                    .setMimeType("application/vnd.google-apps.folder")
                                    .setName(notebook.getDir().getName());
                            foundFolder = driveService.files().create(folderMetaData)
                                    .execute();
                            String fileId = foundFolder.getId();

                        }
                        syncNotebook(foundFolder.getId(), notebook, indexed_parent_names, listener, context);

                    }
                    objName.remove(notebook.getDir().getName()); // processed
                }
            }
        }

        // Download remote-only folder not found locally
        if (objName.size() > 0) {
            Iterator itr = objName.entrySet().iterator();
            // progress already counts every local notebook. With 3 local and 2 remote-only, the
            // chunk is 40/5 = 8 and reports are 32 and 40.
            int chunk = 40 / (progress + objName.size());
            while (itr.hasNext()) {
                progress++;
                listener.onProgress(progress * chunk);
                Map.Entry entry = (Map.Entry) itr.next();
                itr.remove();
                File remoteFile = (File) entry.getValue();
                if (!isLocalName(remoteFile.getName())) {
                    continue;
                }
                    // The new notebook takes the remote time and is then synced in full, which
                    // creates its notes and files.
                    Notebook newNotebook = NotebookManager.instance.createNotebook(remoteFile.getName());
                    newNotebook.setModifiedTime(remoteFile.getModifiedTime().getValue());
                    syncNotebook(remoteFile.getId(), newNotebook, indexed_parent_names, listener, context);

            }
        }

        // Stored only after every notebook finished. An exception before this keeps the old
        // cutoff, so the next run looks back as far again.
        PreferenceHelper.putLong("KEY_GDRIVE_LASTSYNC_TIME", lastSyncTime, context);

        listener.onComplete();


    }

    public HashMap fetchRecentlyModified(Context context) throws IOException {
        // Cutoff is the last sync time, or 20 days ago if never synced
        long lastSyncTime = PreferenceHelper.getLong("KEY_GDRIVE_LASTSYNC_TIME", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(20) , context);
        String cutoffTime = formatTimestamp(lastSyncTime);

        // Searches the whole app-data space for folders, not only direct children, so both
        // notebook and note folders are returned.
        FileList result = driveService.files().list()
                .setQ("mimeType = 'application/vnd.google-apps.folder' and modifiedTime > '" + cutoffTime + "' and trashed = false")
                .setSpaces("appDataFolder")
                .setFields("files(id, name, size, parents, modifiedTime)")
                .execute();

        List<File> rootFiles = result.getFiles();

        HashMap index_id_names = indexParentNames(rootFiles);

        return index_id_names;

    }

}
