/*
 * Represents one note as a folder inside a notebook directory, holding a content file chosen by
 * note type, a JSON props file and an optional completion log. Props are read lazily into memory
 * and changed through small setters that write the props file back and flag the note for sync,
 * which also marks its notebook. Reminders, due dates, calendar day notes and event tags live in
 * props and are mirrored into AppIndex under a key built from the notebook and folder names, so
 * moves must rename or rebuild those entries. Moving, deleting and removing files also queue
 * Google Drive changes when the folder has a stored file id.
 */
package app.notebook;

import android.os.Bundle;

import app.calendar.CalendarUtils;
import app.dialogs.NotepadIntents;
import app.drivesync.GoogleDriveManager;
import app.agenda.AppIndex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Note {
  private String TAG = Note.class.getSimpleName();
  public static String DEFAULT_COLOR = "#F6EAC2";
  private Notebook notebook;

  /**
   * Selects whether rescheduleAlarms reads and indexes the due date or the reminder.
   */
  public enum DateKind {
    REMINDER,
    DUEDATETIME
  }

  private long totalSize = 0;
  private JSONObject completionLogs;
  /**
   * Shared by every note: holds the sync key of at most one note at a time, set by setSyncedKey,
   * reset by clearSyncedKey and compared by isSynced.
   */
  private static volatile String syncedKey = "";
  private File folder;
  /**
   * Cached contents of note.props; null until loadProps runs and dropped only by reloadProps, so
   * changes made to the file elsewhere are not seen until then.
   */
  private JSONObject props;
  /**
   * Calendar arguments taken from a Bundle by saveState and held until save creates the folder,
   * when applyPendingArgs writes them.
   */
  private JSONObject pendingArgs;
  /**
   * Text written to the content file by save; it has to be set through setContent before save,
   * which writes it without a null check.
   */
  private String content;

  /**
   * Returns an empty string for a missing key, through optString.
   */
  private String readProp(String key) {
    loadProps();
    return props.optString(key);
  }

  private static boolean isDash(int code) {
    return code == 45;
  }

  /**
   * Reads the file only once; a missing or unreadable file or invalid JSON leaves an empty object,
   * so props is non-null after this call. The result is always true.
   */
  private boolean loadProps() {
    if (props == null) {
      try {
        String propsJson = FileUtils.readFileText(new File(folder, "note.props"));
        props = new JSONObject(propsJson);
      } catch (IOException | JSONException e) {
        props = new JSONObject();
      }
    }
    return true;
  }

  private void notifyDueDateChanged() {
    AppIndex.instance.clearDueDates(getSyncKey());
  }

  private void notifyReminderChanged() {
    AppIndex.instance.clearReminders(getSyncKey());
  }

  /**
   * Needs a folder because setCalDayNote and addCalendarEventTagLocal write props and build the
   * sync key from it. Each value is removed as it is applied and the object is dropped afterwards,
   * so the args apply once.
   */
  private void applyPendingArgs() {
    if (folder == null) return;
    if (pendingArgs != null) {
      long dayNoteTime = pendingArgs.optLong(NotepadIntents.calendarDayNoteTime);
      if (dayNoteTime > 0) {
        setCalDayNote(dayNoteTime);
        pendingArgs.remove(NotepadIntents.calendarDayNoteTime);
      }

      String eventTag = pendingArgs.optString(NotepadIntents.calendarEventTag);
      if (eventTag != null && !eventTag.isEmpty()) {
        addCalendarEventTagLocal(eventTag);
        pendingArgs.remove(NotepadIntents.calendarEventTag);
      }
      pendingArgs = null;
    }
  }

  /**
   * Writes the timestamp into props and saves at once; JSON errors are ignored.
   */
  private void setLastModified(long msec) {
    loadProps();
    try {
      props.putOpt("LastModified", msec);
      saveProps();
    } catch (JSONException e) {
    }
  }

  public static void clearSyncedKey() {
    syncedKey = "";
  }

  /**
   * Two random UUIDs of 36 characters each and a 13-digit millisecond clock joined by dashes give
   * 36+1+36+1+13 = 87 characters with 4+4+2 = 10 dashes, the shape getTitle checks for.
   */
  private String newFolderName() {
    return UUID.randomUUID().toString()
        + "-"
        + UUID.randomUUID().toString()
        + "-"
        + System.currentTimeMillis();
  }

  /**
   * Re-adds every stored day-note time to AppIndex; the list is kept as a JSON array string inside
   * props, so a malformed string skips all entries.
   */
  private void syncCalDayNotes() {
    loadProps();
    try {
      String calDayNotes = props.optString("CalDayNoteTime", "[]");
      JSONArray noteTimes = new JSONArray(calDayNotes);
      String key = getSyncKey();
      for (int i = 0; i < noteTimes.length(); i++) {
        long noteTime = noteTimes.optLong(i);
        AppIndex.instance.addCalDayNote(key, noteTime);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Re-adds every stored event tag to AppIndex from the JSON array string in props.
   */
  private void syncCalendarEventTags() {
    loadProps();
    try {
      String tags = props.optString("CalendarEventTags", "[]");
      JSONArray tagsArray = new JSONArray(tags);
      String key = getSyncKey();
      for (int i = 0; i < tagsArray.length(); i++) {
        String tag = tagsArray.optString(i);
        AppIndex.instance.addCalendarEventTag(key, tag);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the index entries for one kind: clears the key's entries, then adds occurrences from
   * the stored time. A start older than one year ago is first advanced to its next occurrence
   * after that point, so about two years of dates are walked at most.
   */
  private void rescheduleAlarms(DateKind dateKind) {
    Reminder reminder = null;
    if (dateKind == DateKind.DUEDATETIME) reminder = getDueDate();
    else if (dateKind == DateKind.REMINDER) reminder = getReminderInfo();
    if (reminder == null) return;
    long firstOcurrence = reminder.getTime();

    Calendar minTime = CalendarUtils.newCalendar();
    minTime.setTimeInMillis(System.currentTimeMillis());
    minTime.add(Calendar.YEAR, -1);
    if (firstOcurrence < minTime.getTimeInMillis()) {
      firstOcurrence = reminder.getNextOccurrence(minTime.getTimeInMillis()).getTimeInMillis();
    }
    Calendar maxTime = CalendarUtils.newCalendar();
    maxTime.setTimeInMillis(System.currentTimeMillis());
    maxTime.add(Calendar.YEAR, 1);
    String uniqueKey = getSyncKey();
    if (dateKind == DateKind.DUEDATETIME) AppIndex.instance.clearDueDates(uniqueKey);
    else if (dateKind == DateKind.REMINDER) AppIndex.instance.clearReminders(uniqueKey);
    long tmpMsec;
    long next = firstOcurrence;
    int loopCounter = 0;
    // Index occurrences up to one year ahead, at most 1000 of them
    while (true) {
      // The first occurrence is added before any bound check, so it is indexed even when it lies
      // beyond one year ahead.
      if (dateKind == DateKind.DUEDATETIME) AppIndex.instance.addDueDate(uniqueKey, next);
      else if (dateKind == DateKind.REMINDER) AppIndex.instance.addReminder(uniqueKey, next);
      tmpMsec = next;
      next = reminder.getNextOccurrence(next).getTimeInMillis();
      // A next occurrence equal to the previous one means the schedule does not advance, so such a
      // date is indexed once and the loop ends.
      if (tmpMsec == next) break;
      loopCounter++;
      if (next >= maxTime.getTimeInMillis() || loopCounter >= 1000) break;
    }
  }

  /**
   * Returns 0 when no id has been stored.
   */
  public int getPinNotificationId() {
    loadProps();
    try {
      return props.getInt("PinNotificaitonId");
    } catch (JSONException e) {
      return 0;
    }
  }

  /**
   * Backfills a missing NoteTitle with the folder name and marks the note for sync; an existing
   * title is left as it is.
   */
  void ensureNoteTitle() {
    loadProps();
    try {
      props.getString("NoteTitle");
    } catch (JSONException e) {
      e.printStackTrace();
      loadProps();
      try {
        String curTitle = folder.getName();
        if (curTitle == null) curTitle = "";
        props.putOpt("NoteTitle", curTitle);
        setSyncRequired(true);
        saveProps();
      } catch (JSONException e2) {
      }
    }
  }

  /**
   * Prefers the JSON form; otherwise builds a Reminder from the older separate fields. A zero or
   * missing ReminderTime means no reminder and returns null. Repeat codes 0, 2, 3 and 4 map to
   * ONCE, WEEKLY, MONTHLY and YEARLY; any other code, such as 1, becomes DAILY.
   */
  public Reminder getReminderInfo() {
    loadProps();
    JSONObject jsonObject = props.optJSONObject("ReminderInfoJson");
    if (jsonObject != null) return new Reminder(jsonObject);

    long time = props.optLong("ReminderTime");
    if (time == 0) return null;
    int repeat = props.optInt("ReminderRepeat");
    Reminder.RepeatType type;
    switch (repeat) {
      case 0:
        type = Reminder.RepeatType.ONCE;
        break;
      case 2:
        type = Reminder.RepeatType.WEEKLY;
        break;
      case 3:
        type = Reminder.RepeatType.MONTHLY;
        break;
      case 4:
        type = Reminder.RepeatType.YEARLY;
        break;
      default:
        type = Reminder.RepeatType.DAILY;
    }
    Reminder r = new Reminder(time, type);
    r.setWeeklyDays(props.optString("ReminderWeeklyDays"));
    return r;
  }

  /**
   * Sums the sizes of all files under the folder. The visitor adds into the field because an
   * anonymous class cannot reassign a local variable; any failure ends the walk and returns the
   * bytes counted so far.
   */
  public long getSizeBytes() {
    Path folderPath = folder.toPath();
    totalSize = 0;
    try {
      Files.walkFileTree(
          folderPath,
          new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                throws IOException {
              if (exc == null) {
                return FileVisitResult.CONTINUE;
              } else {
                throw exc;
              }
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException {
              totalSize += Files.size(file);
              return FileVisitResult.CONTINUE;
            }
          });
    } catch (Exception ignored) {
    }
    return totalSize;
  }

  public String getSizeText() {
    if (folder == null || !folder.exists()) {
      return "0";
    }

    long inBytes = getSizeBytes();
    if (inBytes <= 0) return "0";
    String[] sizes = new String[] {"B", "kB", "MB", "GB", "TB"};
    // The unit index is the base-1024 logarithm rounded down: for 1536 bytes,
    // log10(1536)/log10(1024) is about 1.06, so idx is 1 and the text is 1.5 kB.
    int idx = (int) (Math.log10(inBytes) / Math.log10(1024));

    DecimalFormat normalFormat = new DecimalFormat("#,##0.#");
    return normalFormat.format(inBytes / Math.pow(1024, idx)) + " " + sizes[idx];
  }

  /**
   * A missing NoteTitle falls back to the folder name, which is then stored and marked for sync.
   * An empty title is returned instead when there is no folder or props file, or when the name has
   * the generated shape from newFolderName.
   */
  public String getTitle() {
    loadProps();
    try {
      return props.getString("NoteTitle");
    } catch (JSONException e) {
      File propsFile = new File(folder, "note.props");
      if (folder == null || !propsFile.exists()) return "";
      String name = folder.getName();
      long dashCount = folder.getName().chars().filter(e2 -> isDash(e2)).count();
      // Generated folder names are not used as titles
      if (name.length() == 87 && dashCount == 10) return "";

      try {
        props.putOpt("NoteTitle", name);
        setSyncRequired(true);
        saveProps();
      } catch (JSONException ignored) {
      }
      return name;
    }
  }

  public int getNoteType() {
    loadProps();
    return props.optInt("NoteType");
  }

  /**
   * A note without the flag counts as needing cleanup.
   */
  public boolean isCleanupRequired() {
    loadProps();
    try {
      return props.getBoolean("CleanupRequired");
    } catch (JSONException e) {
      return true;
    }
  }

  public boolean isPinnedReminder() {
    loadProps();
    try {
      return props.optBoolean("SetPinnedReminder");
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * A missing flag reads as true, so props without the key make the note count as unsynced.
   */
  public boolean isSyncRequired() {
    loadProps();
    try {
      return props.getBoolean("SyncRequired");
    } catch (JSONException e) {
      return true;
    }
  }

  public boolean isSynced() {
    return getSyncKey().equals(syncedKey);
  }

  /**
   * Falls back to the folder's file-system time when props hold no LastModified.
   */
  public long getLastModified() {
    long now = System.currentTimeMillis();
    loadProps();
    long lastModified = props.optLong("LastModified");
    if (lastModified == 0) return folder.lastModified();
    return lastModified;
  }

  /**
   * Moves the note folder into nb under a new generated name and moves its index entries to the
   * new sync key. The old key is read first, since it changes once folder and notebook are
   * replaced.
   */
  public void moveTo(Notebook nb) throws IOException {
    String cacheKey = getSyncKey();
    String fileId = FileUtils.readFileId(folder);
    // With a Drive file id, queues a modification listing the id, the current time and the old and
    // new parent ids when known, then removes the local id markers so the moved folder no longer
    // carries the old id.
    if (fileId != null) {
      ArrayList<String> values = new ArrayList<>();
      values.add(fileId);
      values.add(System.currentTimeMillis() + "");
      String oldParentId = FileUtils.readFileId(notebook.getDir());
      if (oldParentId != null) values.add(oldParentId);
      String newParentId = FileUtils.readFileId(nb.getDir());
      if (newParentId != null) values.add(newParentId);
      GoogleDriveManager.instance.queueModification(values);
      FileUtils.deleteFileIdMarkers(folder);
    }
    String parentFileId = FileUtils.readFileId(folder);

    File dFile = new File(nb.getDir(), newFolderName());
    Path src = folder.toPath();
    Path dst = dFile.toPath();
    Files.walkFileTree(
        src,
        EnumSet.of(FileVisitOption.FOLLOW_LINKS),
        Integer.MAX_VALUE,
        new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
              throws IOException {
            // The first call is for the note folder itself: it is moved as a whole and TERMINATE
            // stops the walk there.
            Path target = dst.resolve(src.relativize(dir));
            if (!Files.exists(target)) {
              Files.move(dir, target);
            } else if (NotebookManager.instance.isTrash(nb)) {
              String datetime =
                  DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM)
                      .format(System.currentTimeMillis());
              File trashDir = new File(nb.getDir(), getTitle() + "__" + datetime);
              Files.move(dir, trashDir.toPath().resolve(src.relativize(dir)));
            } else {
              throw new FileAlreadyExistsException(target.getFileName() + " Already exists!");
            }
            return FileVisitResult.TERMINATE;
          }

          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
              throws IOException {
            if (!file.toFile().getName().endsWith(FileUtils.FILE_ID_SUFFIX)) {
              Files.move(file, dst.resolve(src.relativize(file)));
            }
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            if (exc == null) {
              Files.delete(dir);
              return FileVisitResult.CONTINUE;
            } else {
              throw exc;
            }
          }
        });
    // Both notebooks are marked for sync because the note leaves one and enters the other.
    if (notebook != null) notebook.setSyncRequired(true);
    nb.setSyncRequired(true);
    // The old key's reminder and due-date entries are cleared here, or notifyTitleChanged below
    // would move them onto the new key. clearReminder and clearDueDate clear the new key.
    folder = dFile;
    notebook = nb;
    AppIndex.instance.clearReminders(cacheKey);
    AppIndex.instance.clearDueDates(cacheKey);
    setSyncRequired(true);
    clearReminder();
    clearDueDate();

    // props is already cached, so this keeps the object read before the move.
    loadProps();
    String newKey = getSyncKey();
    // For the trash no rename happens, so the moved note has no index entries.
    if (!NotebookManager.instance.isTrash(nb)) notifyTitleChanged(cacheKey, newKey);
  }

  /**
   * Creates a note with no folder; save makes the folder on its first call.
   */
  Note(Notebook notebook) {
    this.notebook = notebook;
  }

  /**
   * Wraps an existing note folder.
   */
  Note(Notebook notebook, File folder) {
    this.notebook = notebook;
    this.folder = folder;
  }

  public void setPinNotificationId(int id) {
    loadProps();
    try {
      props.put("PinNotificaitonId", id);
      saveProps();
    } catch (JSONException e) {
    }
  }

  public void reloadProps() {
    props = null;
    loadProps();
  }

  /**
   * Clears only props; AppIndex entries for tags and day notes are not touched here.
   */
  public void clearCalendarProps() {
    removeProp("CalendarEventTags");
    removeProp("CalDayNoteTime");
  }

  public void removeProp(String propName) {
    loadProps();
    try {
      props.remove(propName);
      setSyncRequired(true);
      saveProps();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The Calendar round trip keeps the same millisecond value, so the string must match exactly
   * what setCalDayNote stored, such as the midnight time it stores for another day.
   */
  public void removeCalDayNote(long msec) {
    Calendar calDayInstance = CalendarUtils.newCalendar();
    calDayInstance.setTimeInMillis(msec);
    removeFromArray("CalDayNoteTime", String.valueOf(calDayInstance.getTimeInMillis()));
    AppIndex.instance.removeCalDayNote(getSyncKey(), calDayInstance.getTimeInMillis());
  }

  public void removeCalendarEventTag(String tag) {
    removeFromArray("CalendarEventTags", tag);
    AppIndex.instance.removeCalendarEventTag(getSyncKey(), tag);
  }

  public void notifyCleared() {
    AppIndex.instance.removeNote(getSyncKey());
  }

  /**
   * Removes the stored due date, stamps the modification time and clears the key's due-date index
   * entries; errors are ignored.
   */
  public void clearDueDate() {
    loadProps();
    try {
      props.remove("DueDateTimeInfoJson");
      saveProps();
      setLastModified(System.currentTimeMillis());
      notifyDueDateChanged();
    } catch (Exception e) {
    }
  }

  /**
   * Removes only the first element equal to item, compared as strings, and rewrites the array even
   * when nothing matched. Example: removing b from ["a","b","b"] leaves ["a","b"].
   */
  public void removeFromArray(String propName, String item) {
    loadProps();
    try {
      String arrayStr = props.optString(propName, "[]");
      JSONArray array = new JSONArray(arrayStr);
      int found = -1;
      for (int i = 0; i < array.length(); i++) {
        String eachItem = array.optString(i);
        if (eachItem.equals(item)) {
          found = i;
          break;
        }
      }
      if (found > -1) array.remove(found);
      props.putOpt(propName, array.toString());
      saveProps();
      setLastModified(System.currentTimeMillis());
      setSyncRequired(true);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void clearPinNotification() {
    loadProps();
    try {
      props.remove("PinNotificaitonId");
      saveProps();
    } catch (Exception e) {
    }
  }

  /**
   * When the JSON form was present only it is removed; the older separate fields are removed only
   * when it was absent.
   */
  public void clearReminder() {
    loadProps();
    try {
      Object removedObj = props.remove("ReminderInfoJson");
      if (removedObj == null) {
        props.remove("ReminderTime");
        props.remove("ReminderRepeat");
        props.remove("SetPinnedReminder");
        props.remove("ReminderWeeklyDays");
      }
      saveProps();
      setLastModified(System.currentTimeMillis());
      notifyReminderChanged();
      getDueDate();
    } catch (Exception e) {
    }
  }

  public void setCalDayNote(long msec) {
    // Reset the time of day if it is a day other than today
    Calendar calDayInstance = CalendarUtils.newCalendar();
    calDayInstance.setTimeInMillis(msec);
    Calendar now = CalendarUtils.newCalendar();
    now.setTimeInMillis(System.currentTimeMillis());
    // The day of the year and the year are both compared, so only today keeps its time.
    if (calDayInstance.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)
        || calDayInstance.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
      calDayInstance.set(Calendar.HOUR_OF_DAY, 0);
      calDayInstance.set(Calendar.MINUTE, 0);
      calDayInstance.set(Calendar.SECOND, 0);
      calDayInstance.set(Calendar.MILLISECOND, 0);
    }

    // Stored as a string in the CalDayNoteTime array; appendToArray does not check for duplicates,
    // so the same day can be added twice.
    appendToArray("CalDayNoteTime", String.valueOf(calDayInstance.getTimeInMillis()));
    AppIndex.instance.addCalDayNote(getSyncKey(), calDayInstance.getTimeInMillis());
  }

  /**
   * Writes content to the file chosen by note type, creating a generated folder on the first call,
   * then marks note and notebook for sync and writes props. Throws when no notebook is set. Props
   * set before the first call stay in memory, since saveProps does nothing while folder is null,
   * and reach disk here.
   */
  public boolean save() throws IOException {
    if (notebook == null) {
      throw new IOException("Notebook is required");
    }
    if (folder == null) {
      // insert
      String folderName = newFolderName();
      File f = new File(notebook.getDir(), folderName);
      f.mkdir();
      String fileName = "note.scan";
      // Type 0 and any unlisted type use note.html, type 1 note.checklist and type 2 note.scan,
      // matching readContent.
      if (getNoteType() == 0) {
        fileName = "note.html";
      } else if (getNoteType() == 1) {
        fileName = "note.checklist";
      } else if (getNoteType() != 2) {
        fileName = "note.html";
      }
      File content = new File(f, fileName);
      content.createNewFile();
      FileOutputStream fos = new FileOutputStream(content);
      fos.write(this.content.getBytes());
      fos.close();
      // folder must be set before applyPendingArgs, which needs it to write props and build the
      // sync key.
      folder = f;

      // Add initial props
      long createdTime = System.currentTimeMillis();
      try {
        // props is non-null here because getNoteType already ran loadProps.
        props.putOpt("CreatedTime", createdTime);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      applyPendingArgs();
    } else {
      // update
      String key = getSyncKey();
      String fileName = "note.scan";
      if (getNoteType() == 0) {
        fileName = "note.html";
      } else if (getNoteType() == 1) {
        fileName = "note.checklist";
      } else if (getNoteType() != 2) {
        fileName = "note.html";
      }
      File content = new File(folder, fileName);
      FileOutputStream fos = new FileOutputStream(content);
      fos.write(this.content.getBytes());
      fos.close();
      // Updates the folder's own timestamp, which getLastModified uses when props hold none.
      folder.setLastModified(System.currentTimeMillis());
    }
    notebook.setSyncRequired(true);
    try {
      loadProps();
      long lastModified = System.currentTimeMillis();
      // Written directly instead of through setSyncRequired, so the flag is stored even when it
      // already reads as true.
      props.putOpt("SyncRequired", true);
      props.putOpt("LastModified", lastModified);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    saveProps();
    return true;
  }

  public void addCalendarEventTagLocal(String calendarEventTag) {
    appendToArray("CalendarEventTags", calendarEventTag);
    AppIndex.instance.addCalendarEventTag(getSyncKey(), calendarEventTag);
  }

  /**
   * Null or empty items are ignored and duplicates are kept. The array lives in props as a JSON
   * string, not as a nested array.
   */
  public void appendToArray(String propName, String item) {
    if (item == null || item.isEmpty()) return;
    loadProps();
    try {
      String arrayStr = props.optString(propName, "[]");
      JSONArray array = new JSONArray(arrayStr);
      array.put(item);
      props.putOpt(propName, array.toString());
      setLastModified(System.currentTimeMillis());
      setSyncRequired(true);
      saveProps();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void setCleanupRequired(boolean yes) {
    loadProps();
    try {
      props.putOpt("CleanupRequired", yes);
      saveProps();
    } catch (JSONException e) {
    }
  }

  /**
   * Overwrites note.props with the whole cached object; does nothing without a folder or loaded
   * props. Write failures are printed and not reported to the caller.
   */
  public void saveProps() {
    if (folder == null) return;
    if (props != null) {
      File f = new File(folder, "note.props");
      try {
        if (!f.exists()) {
          f.createNewFile();
        }
        try (FileOutputStream fos = new FileOutputStream(f)) {
          fos.write(props.toString().getBytes());
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public void setColor(String color) {
    loadProps();
    try {
      props.putOpt("NoteColor", color);
      saveProps();
      setLastModified(System.currentTimeMillis());
    } catch (JSONException e) {
    }
  }

  /**
   * Moves the calendar day time and event tag from the Bundle into pendingArgs and resets them
   * there to 0 and an empty string, so a later call does not take them again. save applies them
   * once a folder exists.
   */
  public void saveState(Bundle outState) {
    if (outState == null) return;
    if (pendingArgs == null) pendingArgs = new JSONObject();

    long dayNoteTime = outState.getLong(NotepadIntents.calendarDayNoteTime);
    if (dayNoteTime > 0) {
      try {
        pendingArgs.putOpt(NotepadIntents.calendarDayNoteTime, dayNoteTime);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      outState.putLong(NotepadIntents.calendarDayNoteTime, 0);
    }
    String eventTag = outState.getString(NotepadIntents.calendarEventTag);
    if (eventTag != null && !eventTag.isEmpty()) {
      try {
        pendingArgs.putOpt(NotepadIntents.calendarEventTag, eventTag);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      outState.putString(NotepadIntents.calendarEventTag, "");
    }
  }

  public void setContent(String content) {
    this.content = content;
  }

  /**
   * Copy file from note folder to the cache directory and return the copy
   */
  public File copyFileToExport(String fileName) throws IOException {
    File src = new File(folder, fileName);
    File dst = new File(NotebookManager.instance.getCacheDirectory(), fileName);
    // A file of the same name already in the cache directory is overwritten.
    try (FileOutputStream out = new FileOutputStream(dst)) {
      Files.copy(src.toPath(), out);
    }
    return dst;
  }

  /**
   * Stores the reminder's JSON and rebuilds the due-date index entries; any failure, including a
   * null reminder, is swallowed.
   */
  public void setDueDate(Reminder reminder) {
    loadProps();
    try {
      JSONObject reminderJson = reminder.toJson();
      props.put("DueDateTimeInfoJson", reminderJson);
      saveProps();
      setLastModified(System.currentTimeMillis());
      rescheduleAlarms(DateKind.DUEDATETIME);
    } catch (Exception e) {
    }
  }

  /**
   * Copies the folder tree into nb under a new generated name, leaving out Drive file id markers.
   * The copy then drops reminder, due date, pinned notification and calendar props, so only the
   * original keeps them; failures in that cleanup are ignored.
   */
  public void copyInto(Notebook nb) throws IOException {
    File dFile = new File(nb.getDir(), newFolderName());
    Path src = folder.toPath();
    Path dst = dFile.toPath();
    Files.walkFileTree(
        src,
        EnumSet.of(FileVisitOption.FOLLOW_LINKS),
        Integer.MAX_VALUE,
        new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
              throws IOException {
            Path target = dst.resolve(src.relativize(dir));
            if (!Files.exists(target)) {
              Files.copy(dir, target);
            } else {
              // An existing target directory stops the copy with an exception.
              throw new FileAlreadyExistsException(target.getFileName() + " Already exists!");
            }
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
              throws IOException {
            // Don't copy fileId
            if (!file.toFile().getName().endsWith(FileUtils.FILE_ID_SUFFIX)) {
              Files.copy(file, dst.resolve(src.relativize(file)));
            }
            return FileVisitResult.CONTINUE;
          }
        });

    try {
      Note newNote = new Note(nb, dFile);
      newNote.setSyncRequired(true);
      newNote.clearReminder();
      newNote.clearDueDate();
      newNote.clearPinNotification();
      newNote.clearCalendarProps();
    } catch (Exception e) {
    }
  }

  public void clearAndDelete() throws IOException {
    notifyCleared();
    deleteFolder();
  }

  public void setPinnedReminder(boolean yes) {
    loadProps();
    try {
      if (yes) {
        props.put("SetPinnedReminder", yes);
      } else {
        props.remove("SetPinnedReminder");
      }
      saveProps();
    } catch (JSONException e) {
    }
  }

  public void deleteFolder() throws IOException {
    String fileId = FileUtils.readFileId(folder);
    // With a Drive file id, queues a modification listing the id, the current time and the parent
    // notebook's id when known, then removes the local id markers.
    if (fileId != null) {
      ArrayList<String> values = new ArrayList<>();
      values.add(fileId);
      values.add(System.currentTimeMillis() + "");
      String oldParentId = FileUtils.readFileId(notebook.getDir());
      if (oldParentId != null) values.add(oldParentId);
      GoogleDriveManager.instance.queueModification(values);
      FileUtils.deleteFileIdMarkers(folder);
    }
    String parentFileId = FileUtils.readFileId(folder);
    Files.walkFileTree(
        folder.toPath(),
        new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
              throws IOException {
            // Files are deleted as they are visited and each directory after its contents, so
            // every directory is empty when it is removed.
            Files.delete(file);
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            if (exc == null) {
              Files.delete(dir);
              return FileVisitResult.CONTINUE;
            } else {
              throw exc;
            }
          }
        });
    notebook.setSyncRequired(true);
  }

  public void setReminder(Reminder reminder) {
    loadProps();
    try {
      props.put("ReminderInfoJson", reminder.toJson());
      saveProps();
      setLastModified(System.currentTimeMillis());
      rescheduleAlarms(DateKind.REMINDER);
    } catch (Exception e) {
    }
  }

  public void deleteFile(String fileName) throws IOException {
    if (fileName.startsWith("dmafile://")) {
      fileName = fileName.split("://")[2];
    }
    File f = new File(folder, fileName);
    if (f.exists()) {
      String fileId = FileUtils.readFileId(folder);
      if (fileId != null) {
        GoogleDriveManager.instance.queueDeletion(fileId, f.getName());
      }
      f.delete();
    }
  }

  /**
   * Adds the note's own files and its id marker to the caller's list, then deletes every other
   * top-level entry in the folder, queuing a Drive deletion for each when the folder has an id.
   * Entries compare as "./" plus the name; File.delete removes a subdirectory only when it is
   * empty.
   */
  public void removeUnlistedFiles(ArrayList<String> filesToKeep) throws IOException {
    if (folder == null || !folder.exists()) {
      return;
    }
    File[] files = folder.listFiles();
    filesToKeep.add("./note.html");
    filesToKeep.add("./note.checklist");
    filesToKeep.add("./note.scan");
    filesToKeep.add("./note.props");
    filesToKeep.add("./completionLogs.json");
    String fileId = FileUtils.readFileId(folder);
    filesToKeep.add("./" + fileId + FileUtils.FILE_ID_SUFFIX);
    for (File file : files) {
      if (!filesToKeep.contains("./" + file.getName())) {
        if (fileId != null) {
          GoogleDriveManager.instance.queueDeletion(fileId, file.getName());
        }
        file.delete();
      }
    }
  }

  /**
   * Marks this note as the single synced note, or clears the shared key.
   */
  public void setSyncedKey(boolean yes) {
    syncedKey = yes ? getSyncKey() : "";
  }

  public boolean exists() {
    if (folder == null) return false;
    return folder.exists();
  }

  /**
   * Writes only when the value changes; since a missing flag reads as true, setting true on such
   * props writes nothing. Any change marks the notebook for sync, including a change to false.
   */
  public void setSyncRequired(boolean yes) {
    loadProps();
    try {
      if (yes != isSyncRequired()) {
        props.putOpt("SyncRequired", yes);
        saveProps();
        notebook.setSyncRequired(true);
      } else {
        return;
      }
    } catch (JSONException e) {
    }
  }

  public String getColor() {
    String ret = readProp("NoteColor");
    if (ret == null || ret.isEmpty()) ret = DEFAULT_COLOR;
    // migrate #AARRGGBB to #RRGGBB
    try {
      // Example: #FFF6EAC2 has 9 characters and becomes #F6EAC2 by dropping the two alpha digits;
      // the result is saved so the migration runs once.
      if (ret != null && ret.length() == 9) {
        ret = "#" + ret.substring(3);
        props.putOpt("NoteColor", ret);
        saveProps();
      }
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * A null title is stored as an empty string; the note is marked for sync and stamped as
   * modified.
   */
  public void setTitle(String title) {
    loadProps();
    if (title == null) title = "";
    try {
      props.putOpt("NoteTitle", title);
      setSyncRequired(true);
      setLastModified(System.currentTimeMillis());
      saveProps();
    } catch (JSONException e) {
    }
  }

  public boolean isRootTaskCompleted() {
    loadProps();
    try {
      return props.optBoolean("RootTaskCompletionStatus");
    } catch (Exception e) {
      return false;
    }
  }

  public void setNoteType(int newType) {
    loadProps();
    try {
      props.putOpt("NoteType", newType);
      saveProps();
    } catch (JSONException e) {
    }
  }

  /**
   * A completed root task counts as complete on every date. Otherwise the log is reread on each
   * call and keyed by the decimal string of dateKey; an unreadable or invalid log counts as empty.
   */
  public boolean isCompletedOn(long dateKey) {
    if (isRootTaskCompleted()) return true;
    File logFile = new File(folder, "completionLogs.json");
    if (logFile.exists()) {
      try {
        String logJson = FileUtils.readFileText(logFile);
        completionLogs = new JSONObject(logJson);
      } catch (IOException | JSONException e) {
        completionLogs = new JSONObject();
      }
    } else {
      completionLogs = new JSONObject();
    }
    String key = String.valueOf(dateKey);
    if (completionLogs.has(key)) return completionLogs.optBoolean(key);
    else return false;
  }

  /**
   * Rereads props from disk, flags cleanup, clears the sync flag and rebuilds this note's index
   * entries.
   */
  public void resetNote() {
    reloadProps();

    setCleanupRequired(true);
    setSyncRequired(false);
    refreshCalendar();
  }

  /**
   * Fallback order: stored CreatedTime, then getLastModified, which is saved as CreatedTime, then
   * the file system's creation time. getLastModified itself falls back to the folder time, so the
   * last branch runs only when that is 0 too.
   */
  public long getCreatedTime() {
    long ret = System.currentTimeMillis();
    loadProps();

    long createdTime = props.optLong("CreatedTime");
    if (createdTime == 0) {
      long lastModified = getLastModified();
      if (lastModified != 0) {
        createdTime = lastModified;

        try {
          props.putOpt("CreatedTime", createdTime);
          saveProps();
        } catch (JSONException e) {
        }
      } else {
        try {
          java.nio.file.attribute.BasicFileAttributes attrs =
              Files.readAttributes(
                  folder.toPath(), java.nio.file.attribute.BasicFileAttributes.class);
          java.nio.file.attribute.FileTime time = attrs.creationTime();
          createdTime = time.toMillis();
        } catch (Exception e) {
          // Fallback to lastModified if we can't determine creation time
          createdTime = folder.lastModified();
        }
      }
    }
    return createdTime;
  }

  public void toggleRootTaskCompletion() {
    loadProps();
    try {
      if (props.optBoolean("RootTaskCompletionStatus")) props.put("RootTaskCompletionStatus", false);
      else props.put("RootTaskCompletionStatus", true);
      saveProps();
    } catch (JSONException e) {
    }
  }

  /**
   * Picks the content file by note type the same way save does and returns its text.
   */
  public String readContent() throws IOException {
    String fileName = "note.html";
    switch (getNoteType()) {
      case 2:
        fileName = "note.scan";
        break;
      case 1:
        fileName = "note.checklist";
        break;
    }
    File contentFile = new File(folder, fileName);
    return FileUtils.readFileText(contentFile);
  }

  /**
   * When the root task is complete, the call only un-completes it and deletes the log, so per-date
   * state starts empty. Otherwise the date key is flipped: a present key is removed, an absent one
   * set to true, and an emptied log file is deleted instead of written.
   */
  public void toggleCompletion(long dateKey) {
    if (isRootTaskCompleted()) {
      toggleRootTaskCompletion();
      new File(folder, "completionLogs.json").delete();
      return;
    }
    File logFile = new File(folder, "completionLogs.json");
    try {

      if (logFile.exists()) {
        String logJson = FileUtils.readFileText(logFile);
        if (logJson.isEmpty()) logJson = "{}";
        completionLogs = new JSONObject(logJson);
      } else {
        logFile.createNewFile();
        completionLogs = new JSONObject();
      }

      String key = String.valueOf(dateKey);
      if (completionLogs.has(key)) {
        completionLogs.remove(key);
        if (completionLogs.length() == 0) logFile.delete();
      } else {
        completionLogs.putOpt(key, true);
      }
      if (completionLogs.length() > 0) {
        String json = completionLogs.toString();
        FileOutputStream fos = new FileOutputStream(logFile);
        fos.write(json.getBytes());
        fos.close();
      }
      setSyncRequired(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Null when no due date is stored; unlike reminders there is no older field form.
   */
  public Reminder getDueDate() {
    loadProps();
    JSONObject jsonObject = props.optJSONObject("DueDateTimeInfoJson");
    if (jsonObject != null) return new Reminder(jsonObject);
    return null;
  }

  /**
   * Clears schedules, index entries and calendar props before moving to the trash notebook, where
   * moveTo does not rename index entries.
   */
  public void relocate() throws IOException {
    clearReminder();
    clearDueDate();
    notifyCleared();
    clearCalendarProps();
    moveTo(NotebookManager.instance.getTrashNotebook());
  }

  public File getFolder() {
    return folder;
  }

  /**
   * Changes props only; AppIndex tags for this note are left as they are here.
   */
  public void replaceCalendarEventTag(String oldTag, String newTag) {
    removeFromArray("CalendarEventTags", oldTag);
    appendToArray("CalendarEventTags", newTag);
  }

  /**
   * Removes every index entry for the key, then, outside the trash, re-adds event tags, day notes,
   * reminders and due dates from props.
   */
  public void refreshCalendar() {
    notifyCleared();
    if (NotebookManager.instance.isTrash(notebook)) return;
    syncCalendarEventTags();
    syncCalDayNotes();
    rescheduleAlarms(DateKind.REMINDER);
    rescheduleAlarms(DateKind.DUEDATETIME);
  }

  public String getFileSizeText(String fileName) {
    if (fileName.startsWith("dmafile://")) {
      fileName = fileName.split("://")[2];
    }
    File f = new File(folder, fileName);
    try {
      long f_size = Files.size(f.toPath());
      if (f_size <= 0) return "0";
      String[] sizes = new String[] {"B", "kB", "MB", "GB", "TB"};
      int idx = (int) (Math.log10(f_size) / Math.log10(1024));
      DecimalFormat normalFormat = new DecimalFormat("#,##0.#");
      return normalFormat.format(f_size / Math.pow(1024, idx)) + " " + sizes[idx];
    } catch (IOException e) {
      e.printStackTrace();
    }
    return "NA KB";
  }

  /**
   * Returns null when no file matches or the folder cannot be listed; which file comes first
   * depends on listFiles order, which is unspecified.
   */
  public File findFirstFile() {
    File[] files = folder.listFiles(FileUtils.IMAGE_FILE_FILTER);
    File ret = null;
    if (files != null && files.length > 0) ret = files[0];
    return ret;
  }

  /**
   * Example: notebook directory Work and folder abc give Work/abc. The key changes whenever the
   * note moves, so AppIndex entries under it must be renamed or rebuilt.
   */
  public String getSyncKey() {
    return getNotebook().getDir().getName() + "/" + folder.getName();
  }

  public Notebook getNotebook() {
    return notebook;
  }

  /**
   * Moves AppIndex entries from the old key to the new one.
   */
  public void notifyTitleChanged(String curKey, String newKey) {
    AppIndex.instance.renameKey(curKey, newKey);
  }
}
