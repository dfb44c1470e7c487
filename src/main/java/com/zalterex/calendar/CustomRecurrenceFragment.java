/*
 * Builds an iCalendar-style recurrence rule (FREQ, INTERVAL, UNTIL or COUNT, BYDAY or BYMONTHDAY)
 * from a form and hands it to the static RecurrenceListener when the Done menu item is pressed,
 * then pops itself off the back stack. bindViews pre-fills the form from the "selDt" date and an
 * optional "selOption" rule string in the arguments, using the same keys the Done handler writes.
 * The until date is picked through UntilDatePickerFragment, which calls back into onDateSelected
 * with the new date and a week-start code. Spinner positions are matched by index to the
 * repeatOptionValue string array both when reading and when writing a rule.
 */
package com.zalterex.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalterex.notepad.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CustomRecurrenceFragment extends Fragment implements
        UntilDatePickerFragment.DateSelectionCallback {
    /**
     * Static, so it holds only the listener from the latest newInstance; onDestroy clears it
     * whatever it holds.
     */
    static RecurrenceListener recurrenceListener;
    View rootView;
    EditText repeatEveryInput;
    EditText countInput;
    CheckBox sundayBox, mondayBox, saturdayBox, thursdayBox, fridayBox, wednesdayBox, tuesdayBox;
    RadioButton untilRadio, countRadio;

    TextView untilDateText;

    Spinner repeatSpinner, monthlySpinner;
    /**
     * Anchor date for the rule: the monthly options and BYMONTHDAY/BYDAY values are all derived
     * from it, not from the until date.
     */
    long selectedMillis;
    LinearLayout daysLayout;
    /**
     * Updated from the date picker callback with a two-letter weekday code; the rule built in
     * onOptionsItemSelected does not read it.
     */
    String weekStart = "SU";
    String className = CustomRecurrenceFragment.class.getName();

    String rule = "";

    public static CustomRecurrenceFragment newInstance(RecurrenceListener listener) {
        // Fragment factory
        CustomRecurrenceFragment fragment = new CustomRecurrenceFragment();
        recurrenceListener = listener;
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recurrenceListener = null;
    }

    /**
     * Binds the widgets, then restores the form from the arguments, and only afterwards attaches
     * the listeners. Because of that order, the setChecked calls made while restoring do not go
     * through the radio listeners.
     */
    private void bindViews(final View view) {

        //bind all the widgets
        repeatEveryInput = view.findViewById(R.id.edtRepeatEvery);
        countInput = view.findViewById(R.id.edtAfter);

        sundayBox = view.findViewById(R.id.txtSun);
        mondayBox = view.findViewById(R.id.txtMon);
        thursdayBox = view.findViewById(R.id.txtThu);
        tuesdayBox = view.findViewById(R.id.txtTue);
        wednesdayBox = view.findViewById(R.id.txtWed);
        fridayBox = view.findViewById(R.id.txtFri);
        saturdayBox = view.findViewById(R.id.txtSat);

        untilDateText = view.findViewById(R.id.txtOnDate);

        repeatSpinner = view.findViewById(R.id.spnRepeatOptions);
        monthlySpinner = view.findViewById(R.id.spnMonthly);

        daysLayout = view.findViewById(R.id.rdgDays);

        LinearLayout repeatsOnWeekLayout = view.findViewById(R.id.llRepeatsOnWeeks);
        final LinearLayout monthlyLayout = view.findViewById(R.id.llMonthly);


        final RadioButton neverRadio = view.findViewById(R.id.rdbNever);
        untilRadio = view.findViewById(R.id.rdbOn);
        countRadio = view.findViewById(R.id.rdbAfter);

        //set the default selection to Weekly
        repeatSpinner.setSelection(1);

        Calendar calendar = Calendar.getInstance();
        // Falls back to now; if arguments exist but lack "selDt", getLong yields 0 and the anchor
        // becomes the epoch.
        selectedMillis = calendar.getTimeInMillis();

        if (getArguments() != null) {
            selectedMillis = getArguments().getLong("selDt");
            calendar.setTimeInMillis(selectedMillis);
            String repeatOptions[] = new String[2];
            // For an anchor on Tuesday the 14th, DAY_OF_WEEK_IN_MONTH is 2, so the options read
            // "Monthly On day 14" and "Monthly On second Tuesday". Position 0 means by day of
            // month and position 1 means by weekday, matching the Done handler.
            repeatOptions[0] = "Monthly On day " + calendar.get(Calendar.DAY_OF_MONTH);
            String day = "";

            //get the real name of the day of the week in month
            switch (calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH)) {
                case 1:
                    day = "first";
                    break;
                case 2:
                    day = "second";
                    break;
                case 3:
                    day = "third";
                    break;
                case 4:
                    day = "fourth";
                    break;
                case 5:
                    // A fifth occurrence is shown as "last"; the Done handler writes it as -1.
                    day = "last";
                    break;
                default:
                    break;
            }

            //set the value for Repeat on Monthly
            repeatOptions[1] = "Monthly On " + day + " " + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, repeatOptions);
            monthlySpinner.setAdapter(adapter);

            //set the value for Repeat On until date
            final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
            // The until text defaults to one month after the anchor. The calendar is then moved
            // back a month before the weekday defaults below read it.
            calendar.add(Calendar.MONTH, 1);
            untilDateText.setText(dateFormat.format(calendar.getTimeInMillis()));
            calendar.add(Calendar.MONTH, -1);

            String selOption = getArguments().getString("selOption");

            if (selOption != null && !selOption.equals("")) { //if the selOption string is passed from previous fragments
                // For example, "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;" gives FREQ→WEEKLY, INTERVAL→2
                // and BYDAY→"MO,WE". The trailing ";" the Done handler writes produces no empty
                // entry, because split drops trailing empty strings. Every entry must contain "=":
                // the limit -1 keeps "INTERVAL=" as an empty value, but an entry without "=" has
                // no index 1. A duplicate key keeps its last value.
                String options[] = selOption.split(";");
                HashMap<String, String> map = new HashMap<>();
                for (int i = 0; i < options.length; i++) {
                    map.put(options[i].split("=")[0], options[i].split("=", -1)[1]);
                }
                if (map.containsKey("UNTIL")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    try {
                        // If parsing fails, the radios keep their defaults.
                        Date untilDate = sdf.parse(map.get("UNTIL"));
                        untilRadio.setChecked(true);
                        countRadio.setChecked(false);
                        neverRadio.setChecked(false);
                        untilDateText.setText(dateFormat.format(untilDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Checked after UNTIL, so if both keys are present COUNT wins and the until radio
                // ends up unchecked.
                if (map.containsKey("COUNT")) {
                    countRadio.setChecked(true);
                    untilRadio.setChecked(false);
                    neverRadio.setChecked(false);
                    countInput.setText(map.get("COUNT"));
                }
                if (map.containsKey("INTERVAL") && !map.get("INTERVAL").isEmpty()) {
                    // The value must be numeric; an empty value is skipped by the check above.
                    int interval = Integer.parseInt(map.get("INTERVAL"));
                    repeatEveryInput.setText(String.valueOf(interval));
                }
                if (map.containsKey("FREQ")) {
                    String freq = map.get("FREQ");

                    List<String> repeatOptionValues = Arrays.asList(getResources().getStringArray(R.array.repeatOptionValue));
                    // The spinner position is taken as the value's index in repeatOptionValue; an
                    // unknown FREQ leaves the default position 1 in place.
                    if (repeatOptionValues.contains(freq)) {
                        int index = repeatOptionValues.indexOf(freq);
                        repeatSpinner.setSelection(index);
                    }
                    //set the monthly dropdown selection accordingly
                    if (freq.equalsIgnoreCase("MONTHLY")) {
                        // BYDAY takes precedence over BYMONTHDAY when both are present.
                        if (map.containsKey("BYDAY")) {
                            monthlySpinner.setSelection(1);
                        } else if (map.containsKey("BYMONTHDAY")) {
                            monthlySpinner.setSelection(0);
                        }

                    }
                }
                if (map.containsKey("BYDAY")) {
                    String byDay = map.get("BYDAY");
                    String byDayArray[];
                    if (byDay.contains(",")) {
                        byDayArray = byDay.split(",");
                    } else {
                        byDayArray = new String[]{byDay};
                    }
                    // Codes are matched case-insensitively. Tokens with an ordinal prefix, such as
                    // "2TU" from a monthly rule, match no code, so no box is checked. The weekday
                    // default in the else branch is also skipped in that case.
                    for (int i = 0; i < byDayArray.length; i++) {
                        CheckBox toSelect = null;
                        if (byDayArray[i].equalsIgnoreCase("SU")) {
                            toSelect = sundayBox;
                        } else if (byDayArray[i].equalsIgnoreCase("MO")) {
                            toSelect = mondayBox;
                        } else if (byDayArray[i].equalsIgnoreCase("TU")) {
                            toSelect = tuesdayBox;
                        } else if (byDayArray[i].equalsIgnoreCase("WE")) {
                            toSelect = wednesdayBox;
                        } else if (byDayArray[i].equalsIgnoreCase("TH")) {
                            toSelect = thursdayBox;
                        } else if (byDayArray[i].equalsIgnoreCase("FR")) {
                            toSelect = fridayBox;
                        } else if (byDayArray[i].equalsIgnoreCase("SA")) {
                            toSelect = saturdayBox;
                        }

                        if (toSelect != null) {
                            toSelect.setChecked(true);
                        }
                    }
                } else {
                    // Without BYDAY, the anchor's weekday is checked so a switch to Weekly starts
                    // with a sensible day.
                    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            sundayBox.setChecked(true);
                            break;
                        case Calendar.MONDAY:
                            mondayBox.setChecked(true);
                            break;
                        case Calendar.TUESDAY:
                            tuesdayBox.setChecked(true);
                            break;
                        case Calendar.WEDNESDAY:
                            wednesdayBox.setChecked(true);
                            break;
                        case Calendar.THURSDAY:
                            thursdayBox.setChecked(true);
                            break;
                        case Calendar.FRIDAY:
                            fridayBox.setChecked(true);
                            break;
                        case Calendar.SATURDAY:
                            saturdayBox.setChecked(true);
                            break;
                    }
                }

            } else {
                // Same weekday default as above, used when no previous rule was passed in.
                switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                        sundayBox.setChecked(true);
                        break;
                    case Calendar.MONDAY:
                        mondayBox.setChecked(true);
                        break;
                    case Calendar.TUESDAY:
                        tuesdayBox.setChecked(true);
                        break;
                    case Calendar.WEDNESDAY:
                        wednesdayBox.setChecked(true);
                        break;
                    case Calendar.THURSDAY:
                        thursdayBox.setChecked(true);
                        break;
                    case Calendar.FRIDAY:
                        fridayBox.setChecked(true);
                        break;
                    case Calendar.SATURDAY:
                        saturdayBox.setChecked(true);
                        break;
                }
            }
        }

        // These three listeners make the end options exclusive by hand. Checking one unchecks the
        // other two. Those setChecked(false) calls re-enter the other listeners with false, which
        // do nothing, so there is no loop.
        neverRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    neverRadio.setChecked(true);
                    countRadio.setChecked(false);
                    untilRadio.setChecked(false);
                }
            }
        });

        countRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    countRadio.setChecked(true);
                    neverRadio.setChecked(false);
                    untilRadio.setChecked(false);
                }
            }
        });

        //if the user selects the Until radio box, uncheck the other radio boxes
        untilRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    untilRadio.setChecked(true);
                    countRadio.setChecked(false);
                    neverRadio.setChecked(false);
                }
            }
        });

        //handle the on-click event of the until text view
        untilDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
                try {
                    UntilDatePickerFragment datePicker =
                            UntilDatePickerFragment.newInstance(CustomRecurrenceFragment.this);
                    Bundle args = new Bundle();
                    // The displayed "MMM dd, yyyy" text is parsed back to seed the picker, so it
                    // must stay in that format. If parsing fails, the picker is not shown.
                    long time = dateFormat.parse(untilDateText.getText().toString()).getTime();
                    args.putLong("selDate", time);
                    datePicker.setArguments(args);
                    datePicker.show(getFragmentManager(),
                            datePicker.getClass().getName());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });

        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {

                // The first and last spinner entries hide both the weekday row and the monthly
                // row. Position 1 shows the weekday row and position 2 shows the monthly choice.
                if (i == 0 || i == repeatSpinner.getAdapter().getCount() - 1) {
                    repeatsOnWeekLayout.setVisibility(View.GONE);
                    monthlyLayout.setVisibility(View.GONE);
                } else {
                    switch (i) {
                        case 1:
                            repeatsOnWeekLayout.setVisibility(View.VISIBLE);
                            monthlyLayout.setVisibility(View.GONE);
                            break;
                        case 2:
                            repeatsOnWeekLayout.setVisibility(View.GONE);
                            monthlyLayout.setVisibility(View.VISIBLE);
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The host's menu items are cleared so that only this fragment's items, including Done,
        // are shown.
        menu.clear();
        inflater.inflate(R.menu.custom_recurrence, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_custom_reccurence, container, false);

        getActivity().setTitle("Custom Recurrence");
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        //bind the widgets
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Returns true for every item, not only Done. For Done, it concatenates key=value parts, each
     * ending in ";", and the pre-fill in bindViews can read them back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        final int itemId = item.getItemId();

        //handle the option item selected event for this fragment
        if (itemId == R.id.action_done) {

            rule = "FREQ=";
            //add frequency
            String[] optionArray =
                    getResources().getStringArray(R.array.repeatOptionValue);
            int index = repeatSpinner.getSelectedItemPosition();
            // The FREQ value is looked up by spinner position, so the spinner entries and
            // repeatOptionValue must be in the same order.
            rule += optionArray[index] + ";";

            //add interval
            rule += "INTERVAL=" + repeatEveryInput.getText().toString().trim() + ";";

            //add the until or count
            if (untilRadio.isChecked()) {
                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
                // Locale.US keeps the digits ASCII. If the display text does not parse, UNTIL is
                // left out. If neither Until nor Count is checked, there is no end part and the
                // rule repeats forever.
                SimpleDateFormat rruleFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                try {
                    String date = rruleFormat.format(formatter.parse(untilDateText.getText().toString()));
                    rule += "UNTIL=" + date + ";";
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else if (countRadio.isChecked()) {
                rule += "COUNT=" + countInput.getText().toString().trim() + ";";
            }

            //if week selected, add the byday=
            if (repeatSpinner.getSelectedItemPosition() == 1) {
                // Days are appended from Sunday to Saturday using each checkbox's tag. For
                // example, tags MO and WE give BYDAY=MO,WE; and with no box checked the part is
                // BYDAY=; with an empty value.
                rule += "BYDAY=";
                String daysString = "";
                if (sundayBox.isChecked()) {
                    daysString += sundayBox.getTag();
                }
                if (mondayBox.isChecked()) {
                    daysString += (daysString.equalsIgnoreCase("") ? "" : ",") + mondayBox.getTag();
                }
                if (tuesdayBox.isChecked()) {
                    daysString += (daysString.equalsIgnoreCase("") ? "" : ",") + tuesdayBox.getTag();
                }
                if (wednesdayBox.isChecked()) {
                    daysString += (daysString.equalsIgnoreCase("") ? "" : ",") + wednesdayBox.getTag();
                }
                if (thursdayBox.isChecked()) {
                    daysString += (daysString.equalsIgnoreCase("") ? "" : ",") + thursdayBox.getTag();
                }
                if (fridayBox.isChecked()) {
                    daysString += (daysString.equalsIgnoreCase("") ? "" : ",") + fridayBox.getTag();
                }
                if (saturdayBox.isChecked()) {
                    daysString += (daysString.equalsIgnoreCase("") ? "" : ",") + saturdayBox.getTag();
                }
                rule += daysString + ";";
            } else if (repeatSpinner.getSelectedItemPosition() == 2) {  //Monthly selected
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(selectedMillis);
                if (monthlySpinner.getSelectedItemPosition() == 0) {  //selected By Day of the Month
                    rule += "BYMONTHDAY=" + calendar.get(Calendar.DAY_OF_MONTH) + ";";
                } else if (monthlySpinner.getSelectedItemPosition() == 1) { //selected by day of the week
                    int dayOfWeekInMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                    if (dayOfWeekInMonth > 4) {
                        // A fifth occurrence becomes 4 - 5 = -1, i.e. the last such weekday. For
                        // example, the fifth Friday yields BYDAY=-1FR and the second Tuesday
                        // yields BYDAY=2TU.
                        dayOfWeekInMonth = 4 - dayOfWeekInMonth;
                    }
                    // The first two letters of the US day name, uppercased: "Thursday" becomes TH
                    // and "Tuesday" becomes TU.
                    String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US).substring(0, 2).toUpperCase();
                    rule += "BYDAY=" + dayOfWeekInMonth + day + ";";
                }
            }

            if (recurrenceListener != null) {
                recurrenceListener.onRruleSelected(rule);
            }

            // The listener is called before the pop, while the fragment and its views are still
            // attached.
            getFragmentManager().popBackStackImmediate();


        }

        return true;
    }

    @Override
    public void onDateSelected(long millis, String weekStartsWith) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
        untilDateText.setText(formatter.format(millis));
        weekStart = weekStartsWith;
    }

    interface RecurrenceListener {
        void onRruleSelected(String rrule);
    }

}
