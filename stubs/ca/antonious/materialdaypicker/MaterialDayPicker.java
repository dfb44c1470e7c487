/*
 * Keeps the chosen days in one list: each setter changes that state and rebuilds all seven buttons
 * from it, while each button's toggle listener adds or removes its own day, so getSelectedDays
 * also reports taps made since the last rebuild.
 */
package ca.antonious.materialdaypicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ca.antonious:materialdaypicker's weekday picker, which no Maven repository serves:
 * a row of seven toggle buttons, one a weekday, starting at the chosen first day of the week.
 * Each shows its day's letter: chosen days filled with the theme's primary colour and a light
 * letter, the others light and outlined with a dark letter.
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
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < 7; i++) {
            final Weekday day = Weekday.values()[(firstDayOfWeek.ordinal() + i) % 7];
            ToggleButton button = new ToggleButton(getContext());
            String label = LABELS[day.ordinal()];
            button.setText(label);
            button.setTextOn(label);
            button.setTextOff(label);
            button.setContentDescription(day.name());
            button.setPadding(0, 0, 0, 0);
            button.setBackground(dayBackground(density));
            button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{0xFFFFFFFF, 0xDE000000}));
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
            LayoutParams params = new LayoutParams(0, (int) (40 * density), 1f);
            params.setMargins((int) (2 * density), 0, (int) (2 * density), 0);
            addView(button, params);
        }
    }

    private Drawable dayBackground(float density) {
        TypedValue primary = new TypedValue();
        boolean themed = getContext().getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true);
        GradientDrawable chosen = new GradientDrawable();
        chosen.setCornerRadius(20 * density);
        chosen.setColor(themed ? primary.data : 0xFF3F51B5);
        GradientDrawable notChosen = new GradientDrawable();
        notChosen.setCornerRadius(20 * density);
        notChosen.setColor(0xFFF5F5F5);
        notChosen.setStroke((int) density, 0xFF9E9E9E);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_checked}, chosen);
        background.addState(new int[0], notChosen);
        return background;
    }
}
