/*
 * Lets the user set or remove either a note's reminder or its due date, choosing a repeat type, a
 * date, a time and, for weekly repeats, the weekdays. A factory fixes the note and the mode, and
 * seeds a working Reminder from the note or from the current time. onCreateView wires the pickers
 * around one shared Calendar that the date and time pickers update and the Set button reads. The
 * repeat spinner decides which picker is visible, and the time button steps between the date or
 * weekday picker and the time picker. Set writes the Reminder back to the note, scheduling an
 * alarm in reminder mode, and flags the note for sync.
 */
package app.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import ca.antonious.materialdaypicker.MaterialDayPicker;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import app.core.ReminderAlarms;
import app.notebook.Note;
import app.notebook.NotebookManager;
import app.notebook.Reminder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReminderDialogFragment extends DialogFragment {

    private MaterialDayPicker weekdayPicker;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Button timeButton;
    private Spinner repeatSpinner;
    private Reminder reminder;

    private Button setButton;
    private CheckBox pinCheckBox;
    private Note task;
    /**
     * Picks whether the dialog edits the due date or the reminder, and steers the title, the Set
     * and Remove actions and which stored value is loaded.
     */
    Note.DateKind mode = Note.DateKind.REMINDER;

    /**
     * Turns the reminder's weekday bits into picker days, from index 0 for Sunday through index 6
     * for Saturday. For example, bits 0100010 give Monday and Friday. An empty bit array yields an
     * empty list, so no day starts selected.
     */
    private List selectedWeekdays() {
        List<MaterialDayPicker.Weekday> weekdays = new ArrayList();
        char[] bits = reminder.getWeekdayBits();
        if (bits.length == 0) return weekdays;
        if (bits[0] == '1') weekdays.add(MaterialDayPicker.Weekday.SUNDAY);
        if (bits[1] == '1') weekdays.add(MaterialDayPicker.Weekday.MONDAY);
        if (bits[2] == '1') weekdays.add(MaterialDayPicker.Weekday.TUESDAY);
        if (bits[3] == '1') weekdays.add(MaterialDayPicker.Weekday.WEDNESDAY);
        if (bits[4] == '1') weekdays.add(MaterialDayPicker.Weekday.THURSDAY);
        if (bits[5] == '1') weekdays.add(MaterialDayPicker.Weekday.FRIDAY);
        if (bits[6] == '1') weekdays.add(MaterialDayPicker.Weekday.SATURDAY);

        return weekdays;
    }

    public static ReminderDialogFragment createForTask(Note task) {
        return createForMode(task, Note.DateKind.REMINDER);
    }

    /**
     * Loads the note's existing due date or reminder, depending on the mode. If the note has none,
     * the dialog starts from a daily Reminder at the current time.
     */
    public static ReminderDialogFragment createForMode(Note task, Note.DateKind mode) {
        ReminderDialogFragment fragment = new ReminderDialogFragment();
        fragment.task = task;
        fragment.mode = mode;

        fragment.reminder = null;
        if (mode == Note.DateKind.DUEDATETIME) {
            fragment.reminder = task.getDueDate();
        } else if (mode == Note.DateKind.REMINDER) {
            fragment.reminder = task.getReminderInfo();
        }
        if (fragment.reminder == null) {
            fragment.reminder = new Reminder(System.currentTimeMillis(), Reminder.RepeatType.DAILY);
        }

        // The note's key and the mode name are saved in the arguments because task, mode and
        // reminder are plain fields. When the system recreates the fragment those fields come back
        // empty, and onCreateView refills them from these two strings.
        Bundle args = new Bundle();
        args.putString("notePath", task.getSyncKey());
        args.putString("mode", mode.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks the user to confirm pinning. OK keeps the box checked, while Cancel unchecks it, which
     * undoes the pin choice before Set reads it.
     */
    public void showPinDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();

        dialog.setTitle("");
        dialog.setMessage(getActivity().getResources().getString(R.string.reminder_set_pin_confirm_msg));
        dialog.setPositiveButton(getActivity().getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setCancelButton(getActivity().getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinCheckBox != null) {
                    pinCheckBox.setChecked(false);
                }
                dialog.dismiss();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (task == null) {
            // Rebuilt by the system: the note and the mode come back from the arguments.
            ReminderDialogFragment rebuilt = createForMode(NotebookManager.instance.getNoteFromPath(
                    getArguments().getString("notePath")), Note.DateKind.valueOf(getArguments().getString("mode")));
            // Only the three fields are copied from the throwaway fragment the factory builds; its
            // own arguments are not used.
            task = rebuilt.task;
            mode = rebuilt.mode;
            reminder = rebuilt.reminder;
        }
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_reminder, container, false);

        // One Calendar is shared by the date and time listeners and the Set button. The value
        // saved is whatever the pickers last wrote into it, starting from the reminder's stored
        // time.
        Calendar calendar = Calendar.getInstance();
        // This label is captured once from the starting reminder time. The time button falls back
        // to it whenever the repeat type changes or the user steps back from the time picker.
        final String timeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(reminder.getTime());
        TextView titleText = rootView.findViewById(R.id.dialogTitle);
        if (this.mode == Note.DateKind.DUEDATETIME) {
            titleText.setText("Set due date and time");
        } else if (this.mode == Note.DateKind.REMINDER) {
            titleText.setText("Set reminder");
        }

        this.repeatSpinner = rootView.findViewById(R.id.reminder_repeat);
        Resources res = getResources();
        ArrayAdapter<String> spinnerAdapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                        res.getStringArray(R.array.reminder_repeat));
        this.repeatSpinner.setAdapter(spinnerAdapter);
        // Spinner positions are taken to match RepeatType ordinals, because the start position
        // uses ordinal() and reads go through Reminder.fromIndex. The reminder_repeat array
        // therefore has to stay in enum order.
        this.repeatSpinner.setSelection(reminder.getRepeatType().ordinal());
        this.repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                // Each change of repeat type resets the label and shows the first picker for that
                // type. Date-based repeats start on the date picker, daily shows only the time
                // picker with no step button, and weekly starts on the weekday picker.
                timeButton.setText(timeText);
                Reminder.RepeatType type = Reminder.fromIndex(index);
                switch (type) {
                    case ONCE:
                    case YEARLY:
                    case MONTHLY:
                        datePicker.setVisibility(View.VISIBLE);
                        timePicker.setVisibility(View.GONE);
                        weekdayPicker.setVisibility(View.GONE);
                        timeButton.setVisibility(View.VISIBLE);
                        break;
                    case DAILY:
                        timePicker.setVisibility(View.VISIBLE);
                        datePicker.setVisibility(View.GONE);
                        weekdayPicker.setVisibility(View.GONE);
                        timeButton.setVisibility(View.GONE);
                        break;
                    case WEEKLY:
                        datePicker.setVisibility(View.GONE);
                        timePicker.setVisibility(View.GONE);
                        weekdayPicker.setVisibility(View.VISIBLE);
                        timeButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        timeButton = rootView.findViewById(R.id.selected_time);
        timeButton.setText(timeText);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works as a step button. From the date picker it moves on to the time picker.
                // From the weekday picker it moves on only when at least one day is picked, and
                // shows the chosen days as its label. From the time picker it goes back to the
                // weekday or date picker, chosen by the spinner position.
                if (datePicker.getVisibility() == View.VISIBLE) {
                    datePicker.setVisibility(View.GONE);
                    timePicker.setVisibility(View.VISIBLE);
                } else if (weekdayPicker.getVisibility() == View.VISIBLE) {
                    List<MaterialDayPicker.Weekday> weekdays = weekdayPicker.getSelectedDays();
                    if (weekdays.isEmpty()) {
                        UiUtils.showToast(getActivity(), "Please select week day");
                        return;
                    }
                    weekdayPicker.setVisibility(View.GONE);
                    timePicker.setVisibility(View.VISIBLE);
                    timeButton.setText(weekdays.toString());
                } else {
                    boolean isWeekly = (repeatSpinner.getSelectedItemPosition() == Reminder.RepeatType.WEEKLY.ordinal());
                    (isWeekly ? weekdayPicker : datePicker).setVisibility(View.VISIBLE);
                    timePicker.setVisibility(View.GONE);
                    timeButton.setText(timeText);
                }
            }
        });

        calendar.setTimeInMillis(reminder.getTime());
        datePicker = rootView.findViewById(R.id.date_picker);
        // Calendar.MONTH is zero-based, which is the same form DatePicker.updateDate expects.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int i, int i1, int i2) {
                // The date fields go into the shared calendar while its hour and minute stay
                // untouched. Picking a date then shows the medium-format date as the label and
                // moves straight on to the time picker.
                calendar.set(Calendar.DAY_OF_MONTH, i2);
                calendar.set(Calendar.MONTH, i1);
                calendar.set(Calendar.YEAR, i);
                String dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTimeInMillis());
                timeButton.setText(dateStr);
                ReminderDialogFragment.this.datePicker.setVisibility(View.GONE);
                ReminderDialogFragment.this.timePicker.setVisibility(View.VISIBLE);
            }
        });

        timePicker = rootView.findViewById(R.id.time_picker);
        // The hour is taken in 24-hour form from HOUR_OF_DAY. The listener writes hour and minute
        // back and zeroes the seconds, so picking 14:30 leaves HOUR_OF_DAY 14, MINUTE 30 and
        // SECOND 0 in the calendar.
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 00);
                DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(calendar.getTimeInMillis());
            }
        });

        weekdayPicker = rootView.findViewById(R.id.weekday_picker);
        weekdayPicker.setFirstDayOfWeek(MaterialDayPicker.Weekday.SUNDAY);
        // The week starts on Sunday, in line with the bit order read by selectedWeekdays.
        weekdayPicker.setSelectedDays(selectedWeekdays());

        setButton = rootView.findViewById(R.id.set_reminder);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Time and repeat type are written into the reminder before the permission checks.
                // An early return below therefore keeps the dialog open for another try.
                long selected = calendar.getTimeInMillis();
                DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(selected);
                reminder.setTime(selected);
                Reminder.RepeatType repeat = Reminder.fromIndex(repeatSpinner.getSelectedItemPosition());
                reminder.setRepeatType(repeat);
                // Weekday bits change only for weekly repeats, passed in Sunday-to-Saturday order
                // like the bits read by selectedWeekdays. Other repeat types leave the stored bits
                // as they were.
                if (repeat == Reminder.RepeatType.WEEKLY) {
                    List<MaterialDayPicker.Weekday> weekdays = weekdayPicker.getSelectedDays();
                    reminder.setWeekdays(
                            weekdays.contains(MaterialDayPicker.Weekday.SUNDAY),
                            weekdays.contains(MaterialDayPicker.Weekday.MONDAY),
                            weekdays.contains(MaterialDayPicker.Weekday.TUESDAY),
                            weekdays.contains(MaterialDayPicker.Weekday.WEDNESDAY),
                            weekdays.contains(MaterialDayPicker.Weekday.THURSDAY),
                            weekdays.contains(MaterialDayPicker.Weekday.FRIDAY),
                            weekdays.contains(MaterialDayPicker.Weekday.SATURDAY));
                }
                // The pin flag is saved on the note in both modes, even when a later permission
                // check stops the save.
                if (pinCheckBox.isChecked()) {
                    task.setPinnedReminder(true);
                } else {
                    task.setPinnedReminder(false);
                }
                if (mode == Note.DateKind.DUEDATETIME) {
                    task.setDueDate(reminder);
                    UiUtils.showToast(getActivity(), "Due date set");
                } else if (mode == Note.DateKind.REMINDER) {
                    // Reminder mode needs exact-alarm scheduling and notification permission. If
                    // either is missing, a toast explains why and the dialog stays open without
                    // storing or scheduling the reminder.
                    if (ReminderAlarms.canScheduleAlarms(getContext()) == false) {
                        UiUtils.showToast(getActivity(), "Reminder not set! Schedule Alarm permision required");
                        MainActivity activity = (MainActivity) getActivity();
                        activity.showExactAlarmPermissionIfNeeded();
                        return;
                    }
                    if(((MainActivity) getActivity()).requestNotificationPermission() == false) {
                        UiUtils.showToast(getActivity(), "Reminder not set! Notification permission required");
                        return;
                    }
                    // The reminder is stored on the note before the note is handed to
                    // scheduleReminder.
                    task.setReminder(reminder);
                    ReminderAlarms.scheduleReminder(getActivity(), task);
                    UiUtils.showToast(getActivity(), "Reminder set");
                } else {
                    // Any other kind saves nothing and leaves the dialog open.
                    return;
                }
                // This is reached only after a due date or reminder was saved, so the sync flag
                // and the dismissal follow a real change.
                task.setSyncRequired(true);
                ReminderDialogFragment.this.dismiss();
            }
        });
        Button removeButton = rootView.findViewById(R.id.remove_reminder);
        // Remove is shown only when the note already holds a value of the kind being edited.
        boolean isSet = ((mode == Note.DateKind.DUEDATETIME && task.getDueDate() != null) || (mode == Note.DateKind.REMINDER && task.getReminderInfo() != null));
        if (isSet) {
            removeButton.setVisibility(View.VISIBLE);
        } else {
            removeButton.setVisibility(View.GONE);
        }
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == Note.DateKind.DUEDATETIME) {
                    task.clearDueDate();
                    UiUtils.showToast(getActivity(), "Due date removed");
                } else if (mode == Note.DateKind.REMINDER) {
                    // The alarm is cancelled while the note still holds its reminder, and only
                    // then is the reminder cleared.
                    ReminderAlarms.cancelReminder(getContext(), task);
                    task.clearReminder();
                    UiUtils.showToast(getActivity(), "Reminder removed");
                }
                // Unlike Set, removal flags the note for sync and dismisses whatever the mode.
                task.setSyncRequired(true);
                ReminderDialogFragment.this.dismiss();

            }
        });
        pinCheckBox = rootView.findViewById(R.id.set_rem_pin);
        // The stored pin state is applied before the listener is attached, so opening the dialog
        // never triggers the pin confirmation.
        if (task.isPinnedReminder()) {
            pinCheckBox.setChecked(true);
        } else {
            pinCheckBox.setChecked(false);
        }
        pinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking the box asks for confirmation. Unchecking is applied without a
                // prompt when Set is pressed.
                if (isChecked) {
                    showPinDialog();
                }
            }
        });
        return rootView;
    }
}
