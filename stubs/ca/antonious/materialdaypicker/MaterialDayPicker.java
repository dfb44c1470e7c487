package ca.antonious.materialdaypicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ca.antonious:materialdaypicker's weekday picker, which no Maven repository serves:
 * a row of seven toggle buttons, one a weekday, starting at the chosen first day of the week.
 * Only the members ReminderDialogFragment calls are here.
 */
public class MaterialDayPicker extends LinearLayout {

    public enum Weekday {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
    }

    private static final String[] LABELS = {"S", "M", "T", "W", "T", "F", "S"};

    private final List<Weekday> selectedDays = new ArrayList<>();
    private Weekday firstDayOfWeek = Weekday.SUNDAY;

    public MaterialDayPicker(Context context) {
        this(context, null);
    }

    public MaterialDayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        buildButtons();
    }

    public void setFirstDayOfWeek(Weekday firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        buildButtons();
    }

    /** The selected days, in week order from Sunday. */
    public List<Weekday> getSelectedDays() {
        List<Weekday> days = new ArrayList<>();
        for (Weekday day : Weekday.values()) {
            if (selectedDays.contains(day)) {
                days.add(day);
            }
        }
        return days;
    }

    public void setSelectedDays(List<Weekday> days) {
        selectedDays.clear();
        selectedDays.addAll(days);
        buildButtons();
    }

    private void buildButtons() {
        removeAllViews();
        for (int i = 0; i < 7; i++) {
            final Weekday day = Weekday.values()[(firstDayOfWeek.ordinal() + i) % 7];
            ToggleButton button = new ToggleButton(getContext());
            String label = LABELS[day.ordinal()];
            button.setText(label);
            button.setTextOn(label);
            button.setTextOff(label);
            button.setContentDescription(day.name());
            button.setChecked(selectedDays.contains(day));
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!selectedDays.contains(day)) selectedDays.add(day);
                    } else {
                        selectedDays.remove(day);
                    }
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
