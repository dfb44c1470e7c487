/*
 * Binds one RecyclerView row, shown as a card, to a calendar event, to a note as a dated agenda
 * item, or to a note summary. It tints the card with the item's color and gives text and icons a
 * contrasting color. Rows are recycled, so each bind method resets the visibility, text size,
 * typeface and strike-through of the views it uses. The public flags selectionMode, completed and
 * showCheckbox are read during binding and steer which controls appear. Taps and long presses go
 * to a NoteActionListener with the row's adapter position: a tap on the row calls onItemClick, a
 * tap on a button calls onOptionsClick, and a long press calls onItemLongClick.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.calendar.CalendarEvent;
import com.zalterex.notepad.R;
import com.google.android.material.card.MaterialCardView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import app.agenda.AppIndex;
import app.agenda.LinkedItem;
import app.notebook.Note;
import app.notebook.Reminder;

public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private TextView titleView;
    private TextView dateTimeView;
    private TextView eventTimeView;
    private android.widget.ImageView syncStatusView;
    private android.widget.ImageView noteTypeIcon;
    private android.widget.ImageView unlinkButton;
    private android.widget.ImageView completeButton;
    private android.widget.ImageView checkboxIcon;
    private android.widget.ImageView closeButton;
    /**
     * Shown only for read-only calendar events; every other bind hides it.
     */
    public LinearLayout nowLineContainer;
    public LinearLayout eventDataContainer;
    public LinearLayout editOptionsContainer;
    /**
     * In bindNote, edit options show only on the row at selectedPosition; in bindNoteSummary they
     * show on every row while this is true.
     */
    public boolean selectionMode;
    /**
     * When true, the type icon becomes a check mark in place of the reminder or note-type icon.
     */
    public boolean completed;
    /**
     * Read only by bindNoteSummary; when false it hides the complete button and the checkbox icon.
     */
    public boolean showCheckbox;
    /**
     * True from start() on the sync drawable until a stop, and kept across rebinds of this holder,
     * so the animation is not restarted on each bind.
     */
    private boolean animating;

    NoteActionListener listener;

    /**
     * The row and four buttons share this holder as their click listener, and onClick tells them
     * apart by view identity.
     */
    public NoteViewHolder(@NonNull View itemView, NoteActionListener listener) {
        super(itemView);
        titleView = itemView.findViewById(R.id.noteTitle);
        dateTimeView = itemView.findViewById(R.id.noteDateTime);
        eventTimeView = itemView.findViewById(R.id.event_time);
        syncStatusView = itemView.findViewById(R.id.syncstatus);
        noteTypeIcon = itemView.findViewById(R.id.note_type);
        nowLineContainer = itemView.findViewById(R.id.lineForNow);
        eventDataContainer = itemView.findViewById(R.id.eventDataContainer);
        editOptionsContainer = itemView.findViewById(R.id.list_item_edit_options);
        unlinkButton = itemView.findViewById(R.id.unlink);
        unlinkButton.setOnClickListener(this);
        completeButton = itemView.findViewById(R.id.complete);
        completeButton.setOnClickListener(this);
        checkboxIcon = itemView.findViewById(R.id.img_checkbox);
        checkboxIcon.setOnClickListener(this);
        closeButton = itemView.findViewById(R.id.close_options);
        closeButton.setOnClickListener(this);
        itemView.setOnClickListener(this);
        this.listener = listener;
        itemView.setOnLongClickListener(this);

    }

    /**
     * Bolds the title and clears strike-through, since a recycled row may have shown a completed
     * note.
     */
    public void bindCalendarEvent(CalendarEvent calendarEvent) {
        eventTimeView.setVisibility(View.GONE);
        noteTypeIcon.setVisibility(View.VISIBLE);
        syncStatusView.setVisibility(View.INVISIBLE);
        checkboxIcon.setVisibility(View.GONE);
        titleView.setText(calendarEvent.getName());
        // Clears only the strike-through bit and keeps the other paint flags.
        titleView.setPaintFlags(titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        int color = calendarEvent.getColor();
        itemView.getBackground().setTint(color);
        int contrastColor = UiUtils.getContrastColor(color);
        titleView.setTextColor(contrastColor);
        dateTimeView.setTextColor(contrastColor);
        // A 12-hour clock in the default locale, e.g. 14:05 gives "02:05 PM"; the range reads
        // "02:05 PM - 03:00 PM".
        DateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        eventTimeView.setText("" + dateFormat.format(calendarEvent.getBegin()));
        String dateText = dateFormat.format(calendarEvent.getBegin()) + " - " + dateFormat.format(calendarEvent.getEnd());
        dateTimeView.setText(dateText);
        dateTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        noteTypeIcon.setImageDrawable(noteTypeIcon.getContext().getDrawable(R.drawable.ic_calendar));
        UiUtils.tintDrawable(noteTypeIcon.getDrawable(), contrastColor);
        editOptionsContainer.setVisibility(View.GONE);
        // Read-only events show the now-line area without a border; editable events show event
        // data with a 1-px stroke. Both casts need itemView to be a MaterialCardView.
        if (calendarEvent.isReadOnly()) {
            eventDataContainer.setVisibility(View.GONE);
            nowLineContainer.setVisibility(View.VISIBLE);
            ((MaterialCardView) itemView).setStrokeWidth(0);
        } else {
            eventDataContainer.setVisibility(View.VISIBLE);
            nowLineContainer.setVisibility(View.GONE);
            ((MaterialCardView) itemView).setStrokeWidth(1);
        }
    }

    /**
     * position and selectedPosition decide whether this row shows edit options while in selection
     * mode.
     */
    public void bindNote(LinkedItem linkedItem, int position, int selectedPosition) {
        Note note = linkedItem.note;
        eventDataContainer.setVisibility(View.VISIBLE);
        nowLineContainer.setVisibility(View.GONE);
        completeButton.setVisibility(View.VISIBLE);
        if (selectionMode && selectedPosition == position) {
            editOptionsContainer.setVisibility(View.VISIBLE);
        } else {
            editOptionsContainer.setVisibility(View.GONE);
        }
        titleView.setText(note.getTitle());
        eventTimeView.setVisibility(View.GONE);
        noteTypeIcon.setVisibility(View.VISIBLE);
        Reminder reminder = note.getReminderInfo();
        checkboxIcon.setVisibility(View.GONE);
        // Icon choice order: completed gives a check; otherwise a reminder hides the type icon and
        // shows the checkbox; otherwise the note type decides.
        if (completed) {
            Drawable drawable = noteTypeIcon.getContext().getDrawable(R.drawable.ic_check);
            noteTypeIcon.setImageDrawable(drawable);
        } else if (reminder != null) {
            noteTypeIcon.setVisibility(View.GONE);
            checkboxIcon.setVisibility(View.VISIBLE);
        } else {
            // note type 2 is a scanned note, 1 a checklist
            if (note.getNoteType() == 2) {
                Drawable drawable = noteTypeIcon.getContext().getDrawable(R.drawable.ic_scan);
                noteTypeIcon.setImageDrawable(drawable);
            } else if (note.getNoteType() != 1) {
                Drawable drawable = noteTypeIcon.getContext().getDrawable(R.drawable.ic_note);
                noteTypeIcon.setImageDrawable(drawable);
                checkboxIcon.setVisibility(View.GONE);
            } else {
                Drawable drawable = noteTypeIcon.getContext().getDrawable(R.drawable.ic_check_circle_outline);
                noteTypeIcon.setImageDrawable(drawable);
            }
        }
        String dateText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(note.getLastModified());

        dateTimeView.setText(dateTimeView.getResources().getString(R.string.modified) + " " + dateText);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        dateTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        Drawable drawable = null;
        // Completion is checked for this item's time, and it sets the checked images and the title
        // strike-through together.
        if (linkedItem.note.isCompletedOn(linkedItem.time)) {
            completeButton.setImageDrawable(completeButton.getContext().getDrawable(R.drawable.ic_checkbox_checkd));
            titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            drawable = checkboxIcon.getContext().getDrawable(R.drawable.ic_checkbox_checkd);
        } else {
            completeButton.setImageDrawable(completeButton.getContext().getDrawable(R.drawable.ic_checkbox_uncheckd));
            titleView.setPaintFlags(titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            drawable = checkboxIcon.getContext().getDrawable(R.drawable.ic_checkbox_uncheckd);
        }
        checkboxIcon.setImageDrawable(drawable);
        String colorValue = note.getColor();
        // A nine-character color keeps only its last six hex digits, e.g. "#FF336699" becomes
        // "#336699"; other lengths pass through unchanged.
        colorValue = (colorValue != null && colorValue.length() == 9) ? "#" + colorValue.substring(3) : colorValue;
        // Color.parseColor throws IllegalArgumentException on a malformed string.
        int color = Color.parseColor(colorValue);
        itemView.getBackground().setTint(color);
        int contrastColor = UiUtils.getContrastColor(color);
        titleView.setTextColor(contrastColor);
        dateTimeView.setTextColor(contrastColor);
        UiUtils.tintDrawable(noteTypeIcon.getDrawable(), contrastColor);
        UiUtils.tintDrawable(unlinkButton.getDrawable(), contrastColor);
        UiUtils.tintDrawable(completeButton.getDrawable(), contrastColor);
        UiUtils.tintDrawable(checkboxIcon.getDrawable(), contrastColor);
        UiUtils.tintDrawable(closeButton.getDrawable(), contrastColor);
        // The sync view's drawable must be an AnimatedVectorDrawable, or these casts throw.
        // start() runs only when the note is synced and animating was false. A note no longer
        // synced stops the drawable and clears the flag; a running animation keeps playing.
        if (note.isSyncRequired()) {
            syncStatusView.setVisibility(View.VISIBLE);
            AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) syncStatusView.getDrawable();
            if (note.isSynced() && !animating) {
                animating = true;
                animatedVectorDrawable.start();
            } else if (!note.isSynced()) {
                animating = false;
                animatedVectorDrawable.stop();
            }
        } else {
            AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) syncStatusView.getDrawable();
            animatedVectorDrawable.stop();
            animating = false;
            syncStatusView.setVisibility(View.INVISIBLE);
        }
        // A reminder shows its short time plus label, e.g. "9:30 AM, label", at 14sp; a due date
        // shows the same form at 12sp; any other type hides the complete button.
        if (linkedItem.type == AppIndex.TYPE_REMINDER) {
            String dateTimeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(linkedItem.time);
            if (reminder != null) {
                dateTimeText += ", " + reminder.getLabel();
            }
            dateTimeView.setText("" + dateTimeText);
            dateTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else if (linkedItem.type == AppIndex.TYPE_DUE_DATE) {
            // reminder now holds the due date, and nothing changes when the note has none.
            reminder = note.getDueDate();
            if (reminder != null) {
                String dateTimeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(linkedItem.time);
                dateTimeText += ", " + reminder.getLabel();

                dateTimeView.setText("" + dateTimeText);
                dateTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
        } else {
            completeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike bindNote, a reminder shows the alarm icon, and the checkbox icon is changed only when
     * showCheckbox is false.
     */
    public void bindNoteSummary(Note note) {
        completeButton.setVisibility(View.VISIBLE);
        if (selectionMode) {
            editOptionsContainer.setVisibility(View.VISIBLE);
        } else {
            editOptionsContainer.setVisibility(View.GONE);
        }
        titleView.setText(note.getTitle());
        eventTimeView.setVisibility(View.GONE);
        noteTypeIcon.setVisibility(View.VISIBLE);
        Reminder reminder = note.getReminderInfo();
        if (completed) {
            Drawable drawable = noteTypeIcon.getContext().getDrawable(R.drawable.ic_check);
            noteTypeIcon.setImageDrawable(drawable);
        } else if (reminder != null) {
            Drawable drawable = noteTypeIcon.getContext().getDrawable(R.drawable.ic_action_alarm);
            noteTypeIcon.setImageDrawable(drawable);
        } else {
            // note type 2 is a scanned note, 1 a checklist
            if (note.getNoteType() == 2) {
                Drawable drawable = noteTypeIcon.getContext().getDrawable(R.drawable.ic_scan);
                noteTypeIcon.setImageDrawable(drawable);
            } else if (note.getNoteType() == 1) {
                Drawable drawable = noteTypeIcon.getContext().getDrawable(R.drawable.ic_check_circle_outline);
                noteTypeIcon.setImageDrawable(drawable);
            } else {
                Drawable drawable = noteTypeIcon.getContext().getDrawable(R.drawable.ic_note);
                noteTypeIcon.setImageDrawable(drawable);
            }
        }
        String dateText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(note.getLastModified());
        dateTimeView.setText(dateTimeView.getResources().getString(R.string.modified) + " " + dateText);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        // Summaries never strike through the title, whatever their completion state.
        titleView.setPaintFlags(titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        dateTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        String colorValue = note.getColor();
        colorValue = (colorValue != null && colorValue.length() == 9) ? "#" + colorValue.substring(3) : colorValue;
        int color = Color.parseColor(colorValue);
        itemView.getBackground().setTint(color);
        int contrastColor = UiUtils.getContrastColor(color);
        titleView.setTextColor(contrastColor);
        dateTimeView.setTextColor(contrastColor);
        UiUtils.tintDrawable(noteTypeIcon.getDrawable(), contrastColor);
        UiUtils.tintDrawable(unlinkButton.getDrawable(), contrastColor);
        UiUtils.tintDrawable(completeButton.getDrawable(), contrastColor);
        UiUtils.tintDrawable(closeButton.getDrawable(), contrastColor);
        // Overrides the completeButton visibility set at the top of this method.
        if (showCheckbox) {
            completeButton.setVisibility(View.VISIBLE);
        } else {
            completeButton.setVisibility(View.GONE);
            checkboxIcon.setVisibility(View.GONE);
        }
        // Same sync-animation rules as in bindNote, sharing the animating flag.
        if (note.isSyncRequired()) {
            syncStatusView.setVisibility(View.VISIBLE);
            AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) syncStatusView.getDrawable();
            if (note.isSynced() && !animating) {
                animating = true;
                animatedVectorDrawable.start();
            } else if (!note.isSynced()) {
                animating = false;
                animatedVectorDrawable.stop();
            }
        } else {
            AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) syncStatusView.getDrawable();
            animatedVectorDrawable.stop();
            animating = false;
            syncStatusView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == itemView) {
            // getBindingAdapterPosition may be RecyclerView.NO_POSITION (-1) while an update is
            // pending, and the listener receives it as it is.
            listener.onItemClick(getBindingAdapterPosition());
        } else {
            listener.onOptionsClick(v, getBindingAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The absolute position counts across concatenated adapters, unlike the binding position
        // used for taps; returning true consumes the press so no tap follows.
        listener.onItemLongClick(getAbsoluteAdapterPosition());
        return true;
    }

    public interface NoteActionListener {
        void onItemLongClick(int index);

        void onItemClick(int index);

        void onOptionsClick(View view, int index);
    }
}
