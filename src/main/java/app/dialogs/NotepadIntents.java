/*
 * Holds shared constants for intent action strings, extra keys, a notification tag and an alarm
 * request code, so the components that send and receive them use the same values.
 */
package app.dialogs;

public abstract class NotepadIntents
{
    public static String actionNewTextNote = "com.zalterex.notepad.NEW_TEXT_NOTE";
    public static String actionNewTasks = "com.zalterex.notepad.NEW_TASKS";
    public static String actionNewCalEvent = "com.zalterex.notepad.NEW_CALEVENT";
    public static String actionNewScan = "com.zalterex.notepad.NEW_SCAN";
    public static String actionNewDrawing = "com.zalterex.notepad.NEW_DRAWING";
    public static String actionNewAudioRecord = "com.zalterex.notepad.NEW_AUDIO_RECORD";
    public static String actionNewCamImage = "com.zalterex.notepad.NEW_CAMIMAGE";
    public static String actionNewVideo = "com.zalterex.notepad.NEW_VIDEO";
    public static String actionNewAttachFile = "com.zalterex.notepad.NEW_ATTACHFILE";
    // The new-note actions under the names that NewNoteOptionsSheet and the editor use.
    public static String ACTION_DRAW = actionNewDrawing;
    public static String ACTION_AUDIO_RECORD = actionNewAudioRecord;
    public static String ACTION_CAMERA_IMAGE = actionNewCamImage;
    public static String ACTION_ATTACHMENT = actionNewAttachFile;

    /**
     * alarmRequestCode must be the same when a matching PendingIntent is created and when it is
     * later looked up or cancelled.
     */
    public static String calendarEventTag = "CalendarEventTag";
    public static String calendarDayNoteTime = "CalendarDayNoteTime";
    public static int alarmRequestCode=10001;
    public static String notificationToolbarTag = "NOTIFIATION_TOOLBAR_TAG";
    public static String alarmAction = "com.zalterex.notepad.AlarmAction";

}
