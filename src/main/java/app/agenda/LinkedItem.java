package app.agenda;

import app.notebook.Note;

/**
 * A note shown on a calendar day: linked to that day, or with a reminder or due date then
 * (type is one of the AppIndex TYPE_ values).
 */
public class LinkedItem {
    public final Note note;
    public final long timeMillis;
    /**
     * The same instant as timeMillis; the note rows read it under this name.
     */
    public final long time;
    public final int type;

    LinkedItem(Note note, long timeMillis, int type) {
        this.note = note;
        this.timeMillis = timeMillis;
        this.time = timeMillis;
        this.type = type;
    }

    /**
     * Unlinking a day only drops the link; clearing a reminder or due date removes it from the
     * note, so that is confirmed first.
     */
    public boolean needsConfirmation() {
        return type != AppIndex.TYPE_CAL_DAY_NOTE;
    }

    public void clearLink() {
        if (type == AppIndex.TYPE_REMINDER) {
            note.clearReminder();
        } else if (type == AppIndex.TYPE_DUE_DATE) {
            note.clearDueDate();
        } else {
            note.removeCalDayNote(timeMillis);
        }
    }
}
