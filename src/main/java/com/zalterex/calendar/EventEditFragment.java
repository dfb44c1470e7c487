/*
 * Creates or edits one calendar event through the Android CalendarContract provider. bindViews
 * fills the form. For "EventCreation" it uses defaults rounded to the next quarter hour; for
 * "EventEdit" it calls loadEvent to read one instance and its reminder. Picker, account, color and
 * repeat dialogs report back through the listener methods, which update shared fields such as
 * startMillis, endMillis, rrule, eventColor and calendarId. saveEvent sends new or non-recurring
 * events to commitEvent; for a recurring event it opens a scope dialog, and onOptionChosen then
 * picks insertEvent, saveThisEventOnly or truncateRecurrence. Each save path writes reminders,
 * closes the screen and calls the static save listener when one is set.
 */
package com.zalterex.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.calendar.AccountDetails;
import app.calendar.AccountNotAvailableDialog;
import app.calendar.CalendarEvents;
import app.calendar.CalendarRepository;
import app.calendar.CalendarUtils;
import app.core.PreferenceHelper;
import app.core.ReminderAlarms;
import app.agenda.AppIndex;
import app.notebook.Note;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each dialog or picker opened from this screen is created with this fragment as its callback, so
 * its answer comes back through the matching interface method below. Those methods only update
 * fields and labels; nothing reaches the provider until one of the save paths runs.
 */
public class EventEditFragment extends Fragment implements ColorPickerDialogFragment.ColorSelectionCallback, CalendarAccountDialog.OnAccountSelectedListener, RepeatOptionDialog.OptionListener, CustomRecurrenceFragment.RecurrenceListener, TextDatePickerFragment.DateSetCallback, TimePickerDialogFragment.TimeSetListener, DeleteOptionDialog.OptionListener {
    TextView accountNameView, repeatTextView, startDateView, startTimeView, endDateView, endTimeView;
    EditText titleField, locationField, descriptionField, customRemTimeField;
    Switch allDaySwitch;
    /**
     * startMillis and endMillis are local epoch milliseconds for the times shown in the form, and
     * every save path reads them. eventId is the Events row being edited, or the id of the row
     * just inserted. curDate is the day passed in as "CurDate". originalEventId is copied from the
     * last projected column in loadEvent, which is the instance _id.
     */
    long startMillis, endMillis, eventId, curDate, originalEventId;
    /**
     * Begin of the loaded instance. saveEvent passes it to the scope dialog under the key "begin".
     */
    private long eventBegin;
    /**
     * eventColor is the value written to EVENT_COLOR. It starts from the "eventColor" preference
     * and is then replaced by the account color on creation, or by the row's color (or the account
     * color when the row has 0) on edit. holidayColor is only read from its preference here.
     */
    int eventColor, holidayColor;
    /**
     * Read from calendar_access_level in loadEvent. CAL_ACCESS_READ hides the save/edit menu
     * group. For a new event it stays 0, so the group stays visible.
     */
    int accessLevel;
    LinearLayout colorRow;
    ImageView cancelButton;
    Button saveButton;
    ImageView colorIcon;
    Spinner reminderSpinner, customReminderSpinner;
    private RelativeLayout headerLayout;
    /**
     * Holds the loaded instance's begin time, not an end. commitEvent and saveThisEventOnly
     * compare it with the new start to decide whether note tags must be renamed.
     */
    long originalEnd;
    /**
     * Built only by loadEvent, so it stays null for new events. notifyEventChanged returns early
     * when it is null, and the scope dialog receives it as "EventDetail".
     */
    CalendarEvent eventDetail;
    /**
     * rrule is the rule that will be saved, and an empty string means no repeat; originalRrule is
     * the rule as loaded. bAccountType receives the account name and bAccountScope the account
     * type. reminderOption and customReminderUnit hold the selected spinner labels, and callFor
     * holds the mode from the arguments.
     */
    String rrule = "", originalRrule = "", bAccountType, bAccountScope, originalTitle = "", reminderOption = "", calendarName = "", customReminderUnit = "", callFor = "";
    /**
     * Shared by every instance and used for the date labels in the default locale. All calls on it
     * shown here happen in UI callbacks.
     */
    static SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, dd MMM yy");
    /**
     * Static, so the most recent newInstance call decides which listener every open instance
     * notifies; onDestroy sets it back to null.
     */
    static EventSaveListener eventSaveListener;
    String logTag = EventEditFragment.class.getSimpleName();
    Menu optionsMenu;
    View rootView;
    /**
     * -1 means no account was chosen. commitEvent and insertEvent show AccountNotAvailableDialog
     * instead of saving while it is -1.
     */
    long calendarId = -1;
    String calendarDisplayName = "";
    private boolean userChanged; // track user modifications for back prompt
    private boolean initializing; // guard watchers during setup

    /**
     * Created enabled. onCreateView and onResume register it with the activity's dispatcher, while
     * onPause and closeScreen disable and remove it, so back presses reach it only while the
     * screen is in front.
     */
    OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // A prompt appears only when something changed and a title exists. With an empty title
            // commitEvent would refuse to save anyway, so the screen just closes.
            if (userChanged && !titleField.getText().toString().isEmpty()) {
                showDiscardDialog();
            } else {
                // Close the screen ensuring fragment is still attached
                if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                    closeScreen();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clears whatever the activity put in the menu before inflating this screen's menu, so only
     * these items show. The delete item is made visible only in edit mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.event_detail, menu);
        optionsMenu = menu;
        // Show and enable the delete item
        if (callFor.equalsIgnoreCase("EventEdit")) {
            MenuItem item = menu.findItem(R.id.action_delete);
            item.setVisible(true);
        }
        // Hide save/edit actions if this is a read-only calendar
        if (accessLevel == CalendarContract.Calendars.CAL_ACCESS_READ) {
            menu.setGroupVisible(R.id.eventMenu, false);
        } else {
            menu.setGroupVisible(R.id.eventMenu, true);
        }
    }

    /**
     * Keeps the inflated rootView in a field, so view binding, listeners and loaded data survive
     * view recreation and bindViews runs once per instance. onDestroyView detaches the view so it
     * can be handed back here later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Computed before inflating, so the delayed reset below is scheduled only for the first
        // inflate and not when a kept view is reused.
        boolean freshView = rootView == null;
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.fragment_event_edit, container, false);
            setHasOptionsMenu(true);
            bindViews(rootView);
        }
        // The callback is registered again here and in onResume; onPause removes it.
        getActivity().getOnBackPressedDispatcher().addCallback(backPressedCallback);
        // One second after the first inflate the change flag is cleared again. Listener callbacks
        // that Android fires during the first layout, such as the spinners reporting their initial
        // selection, run after initializing is already false and would otherwise count as user
        // edits.
        if (freshView) rootView.postDelayed(new Runnable() {

            @Override
            public void run() {
                userChanged = false;
            }
        }, 1000L);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A view that still has a parent cannot be added to another container, so the kept
        // rootView is detached here before onCreateView returns it again.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }

    /**
     * Save hides the keyboard first, using rootView's window token. Cancel closes the screen
     * without asking, even when there are unsaved edits.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm2.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            // Like the save button, the menu save goes through saveEvent, which asks about
            // recurring scope.
            saveEvent();
        } else if (item.getItemId() == R.id.action_cancel) {
            // With an empty back stack popBackStack has nothing to pop, so the host activity is
            // finished; closeScreen still runs afterwards.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                ((MainActivity) getActivity()).finish();
            }
            closeScreen();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attached only through the delayed post at the end of bindViews, so the setText calls that
     * loadEvent makes during setup never mark the form as changed.
     */
    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit counts as a change, also replacing text with the same number of characters.
            if (before != 0 || count != 0) markChanged(true);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Binds every view, picks the default account, sets default times, loads the event in edit
     * mode and installs all listeners. initializing is true for the whole method, so a markChanged
     * call made synchronously during setup is ignored. Listeners are attached after loadEvent has
     * run, so the values it sets do not fire them.
     */
    private void bindViews(View rootView) {
        initializing = true;
        titleField = rootView.findViewById(R.id.title);
        locationField = rootView.findViewById(R.id.location);
        descriptionField = rootView.findViewById(R.id.desc);
        startDateView = rootView.findViewById(R.id.eventStartDate);
        startTimeView = rootView.findViewById(R.id.eventStartTime);
        endDateView = rootView.findViewById(R.id.eventEndDate);
        endTimeView = rootView.findViewById(R.id.eventEndTime);
        allDaySwitch = rootView.findViewById(R.id.allDay);
        cancelButton = rootView.findViewById(R.id.cancel);
        colorIcon = rootView.findViewById(R.id.eventColor);
        saveButton = rootView.findViewById(R.id.save);
        headerLayout = rootView.findViewById(R.id.rlHeader);
        reminderSpinner = rootView.findViewById(R.id.reminderOptions);
        customReminderSpinner = rootView.findViewById(R.id.customReminder);
        LinearLayout customReminderLayout = rootView.findViewById(R.id.llCustomRem);
        customRemTimeField = rootView.findViewById(R.id.customRemTime);
        accountNameView = rootView.findViewById(R.id.accountName);
        colorRow = rootView.findViewById(R.id.llEventColor);
        LinearLayout accountNameRow = rootView.findViewById(R.id.llAccountName);
        // Hidden by default; it is shown only when the chosen account's type is "LOCAL", here, in
        // onAccountSelected or in loadEvent.
        colorRow.setVisibility(View.GONE);

        LinearLayout accountName = rootView.findViewById(R.id.llAccount);
        final View accountNameLay = rootView.findViewById(R.id.accntNameView);

        repeatTextView = rootView.findViewById(R.id.txtRept);
        // Index 0 of customRepeat is the option that onOptionSelected treats as "no repeat", so a
        // new event starts with an empty rrule.
        repeatTextView.setText(getResources().getStringArray(R.array.customRepeat)[0]);
        // The theme's font color is resolved once and reused by both spinner listeners to color
        // their selected text.
        final TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.themeFontColor, typedValue, true);
        reminderSpinner.setAdapter(new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.reminder)));
        customReminderSpinner.setAdapter(new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.customRem)));
        // Index 1 of the reminder array is the option addReminder stores as 0 minutes, at the time
        // of the event.
        reminderSpinner.setSelection(1);
        // getSelectedView can be null before the spinner has been laid out, so the color is
        // applied only when a view exists.
        if (reminderSpinner.getSelectedView() != null) {
            ((TextView) reminderSpinner.getSelectedView()).setTextColor(typedValue.data);
        }
        if (customReminderSpinner.getSelectedView() != null) {
            ((TextView) customReminderSpinner.getSelectedView()).setTextColor(typedValue.data);
        }
        // Pick the calendar account the event is saved into
        List<AccountDetails> accountDetailsList = CalendarRepository.instance.getAccountsWithSelection();
        // When signed in, only the account whose display name equals the activity's sync account
        // name is accepted, and only if that name contains "@". Otherwise the first selected
        // account with "@" in its name wins, and failing that the first account with "@", which is
        // also marked selected in the repository. If nothing matches, calendarId stays -1.
        if (accountDetailsList.size() > 0) {
            String preferred = ((MainActivity) getActivity()).getSyncAccountName();
            // A null preference becomes "" so the equals calls below do not throw; an empty string
            // never matches, because accepted names must be non-empty.
            if (preferred == null) preferred = "";
            AccountDetails selected = null;
            if (((MainActivity) getActivity()).isSignedIn()) {
                // If a Google account is signed in, prefer it explicitly
                for (AccountDetails acc : accountDetailsList) {
                    if (preferred.equals(acc.getDisplayName())) {
                        String name = acc.getDisplayName();
                        if (name != null && !name.isEmpty() && name.contains("@")) {
                            selected = acc;
                            break;
                        }
                    }
                }
            } else {
                // Otherwise, prefer user-selected account filter
                for (AccountDetails acc : accountDetailsList) {
                    String name = acc.getDisplayName();
                    if (name != null && !name.isEmpty() && name.contains("@") && acc.isSelected()) {
                        selected = acc;
                        break;
                    }
                }
                if (selected == null) {
                    for (AccountDetails acc : accountDetailsList) {
                        String name = acc.getDisplayName();
                        if (name != null && !name.isEmpty() && name.contains("@")) {
                            // Also select it for subsequent queries
                            CalendarRepository.instance.selectAccountGroup(acc);
                            selected = acc;
                            break;
                        }
                    }
                }
            }

            if (selected != null) {
                accountNameView.setText(selected.getDisplayName());
                calendarId = selected.getId();
                // bAccountType receives the account name and bAccountScope the account type,
                // matching the getters used on these two lines.
                bAccountType = selected.getAccountName();
                bAccountScope = selected.getAccountType();
                if (selected.getAccountType().equalsIgnoreCase("LOCAL")) {
                    colorRow.setVisibility(View.VISIBLE);
                } else {
                    colorRow.setVisibility(View.GONE);
                }
            }
        }

        // Until arguments say otherwise, the time labels show now and now plus 1800000 ms (30
        // minutes).
        final Calendar cal = Calendar.getInstance();
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        startTimeView.setText(timeFormat.format(cal.getTimeInMillis()));
        endTimeView.setText(timeFormat.format(cal.getTimeInMillis() + 1800000L));
        // Colors are stored as decimal strings of the int value. The default is the hex literal
        // decoded by Integer.decode and turned back into a decimal string, so parseInt reads both
        // forms the same way.
        eventColor = Integer.parseInt(PreferenceHelper.getString("eventColor", String.valueOf(Integer.decode("#008080")), getContext()));
        holidayColor = Integer.parseInt(PreferenceHelper.getString("holidayColor", String.valueOf(Integer.decode("#A0522D")), getContext()));
        if (getArguments() != null) {
            // Without arguments callFor stays "", neither branch runs, and startMillis and
            // endMillis stay 0.
            callFor = getArguments().getString("callFor");
            if (callFor.equalsIgnoreCase("EventCreation")) {
                // A missing "CurDate" falls back to the current moment.
                curDate = getArguments().getLong("CurDate", System.currentTimeMillis());
                cal.setTimeInMillis(curDate);
                dayFormat.format(cal.getTime());

                // The date comes from curDate and the time from now, moved forward to the next
                // quarter hour. At 10:07, 7 % 15 = 7 and 15 - 7 = 8, so the start is 10:15. At
                // 10:15, 15 - 0 = 15 gives 10:30, so a time already on a quarter hour still moves
                // a full 15 minutes.
                int minutesRemainder = 15;
                Calendar presentCal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, presentCal.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, presentCal.get(Calendar.MINUTE));
                minutesRemainder = (minutesRemainder - (presentCal.get(Calendar.MINUTE) % 15));
                cal.add(Calendar.MINUTE, minutesRemainder);

                startTimeView.setText(timeFormat.format(cal.getTimeInMillis()));
                startMillis = cal.getTimeInMillis();
                endTimeView.setText(timeFormat.format(cal.getTimeInMillis() + 1800000L));
                // The end is 30 minutes after the rounded start. Near midnight this can put it on
                // the next day, which is why both date labels are set from the millis values.
                cal.setTimeInMillis(cal.getTimeInMillis() + 1800000L);
                endMillis = cal.getTimeInMillis();

                startDateView.setText(dayFormat.format(startMillis));
                endDateView.setText(dayFormat.format(endMillis));

                eventColor = CalendarRepository.instance.getAccountColor((int) calendarId);
                // Masking with 0xFFFFFF drops the alpha byte, so parseColor receives an opaque
                // "#RRGGBB". For 0x80FF0000 the string is "#FF0000".
                String hexColor = String.format("#%06X", (0xFFFFFF & eventColor));
                headerLayout.setBackgroundColor(Color.parseColor(hexColor));
                Window window = getActivity().getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The status bar and save button get the event color passed through
                // CalendarUtils.shadeColor with factors 0.8 and 1.25. The same three steps are
                // repeated in loadEvent, onAccountSelected and onColorSelected.
                window.setStatusBarColor(CalendarUtils.shadeColor(eventColor, .8f));

                GradientDrawable drawable = (GradientDrawable) colorIcon.getBackground();
                drawable.setColor(Color.parseColor(hexColor));
                ((ColorDrawable) saveButton.getBackground()).setColor(CalendarUtils.shadeColor(eventColor, 1.25f));
                // The account chooser is shown only when creating; the edit branch hides it, so an
                // existing event keeps its calendar.
                accountName.setVisibility(View.VISIBLE);
                accountNameLay.setVisibility(View.VISIBLE);

            } else if (callFor.equalsIgnoreCase("EventEdit")) {
                curDate = getArguments().getLong("CurDate");
                cal.setTimeInMillis(curDate);
                eventId = getArguments().getLong("EventId");
                // loadEvent also overwrites calendarId, eventColor, the times and the reminder
                // choice that were set above for the default account.
                loadEvent(cal.getTime(), eventId);
                accountName.setVisibility(View.GONE);
                accountNameLay.setVisibility(View.GONE);
            }
            // This local format shadows the static dayFormat, has no space after the comma, and is
            // used only for the activity title.
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE,dd MMM yy");
            getActivity().setTitle(dayFormat.format(curDate));
        }
        accountNameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set as soon as the row is tapped, so opening the chooser counts as a
                // change even if nothing is picked. An empty account list opens
                // AccountNotAvailableDialog instead; a null list falls through to the chooser.
                markChanged(true);
                List<AccountDetails> accounts = CalendarRepository.instance.getAccounts();
                if (accounts != null) {
                    if (accounts.size() == 0) {
                        Bundle bundle = new Bundle();
                        Fragment dialogFragment = new AccountNotAvailableDialog();
                        bundle.putString("CallFor", "NoGoogleAccount");
                        dialogFragment.setArguments(bundle);
                        ((AccountNotAvailableDialog) dialogFragment).show(getFragmentManager(), "NoCalAcc");
                        return;
                    }
                }

                CalendarAccountDialog.newInstance(EventEditFragment.this).show(getFragmentManager(), "Account List");
            }
        });

        // Index 2 of the reminder array is the custom option. Only then is the layout with the
        // number field and unit spinner shown, and addReminder reads those two fields only in that
        // case.
        reminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) {
                if (reminderSpinner == null) return;
                markChanged(true);
                if (reminderSpinner.getSelectedView() != null) {
                    ((TextView) reminderSpinner.getSelectedView()).setTextColor(typedValue.data);
                }
                // reminderOption is set only from this callback, so addReminder compares against
                // the label Android last reported as selected.
                reminderOption = reminderSpinner.getSelectedItem().toString();
                if (reminderOption.equals(getResources().getStringArray(R.array.reminder)[2])) {  //custom
                    customReminderLayout.setVisibility(View.VISIBLE);
                } else {
                    customReminderLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        customReminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (customReminderSpinner == null) return;
                markChanged(true);
                if (customReminderSpinner.getSelectedView() != null) {
                    ((TextView) customReminderSpinner.getSelectedView()).setTextColor(typedValue.data);
                }
                // customReminderUnit holds a label from customRem. addReminder maps index 0, 1 and
                // 2 of that array to minutes, hours and days.
                customReminderUnit = customReminderSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        rootView.findViewById(R.id.llRept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current repeat label is passed as "selOption" so the dialog can show the
                // present choice; the answer returns through onOptionSelected.
                RepeatOptionDialog repeatOptionDialog = RepeatOptionDialog.create(EventEditFragment.this);
                Bundle bundle = new Bundle();
                bundle.putString("selOption", repeatTextView.getText().toString());
                repeatOptionDialog.setArguments(bundle);
                repeatOptionDialog.show(getFragmentManager(), RepeatOptionDialog.class.getName());
            }
        });

        allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // All-day only hides the time labels. The hours in startMillis and endMillis are
                // kept, and the save paths round the start to UTC midnight instead.
                markChanged(true);
                startTimeView.setVisibility(b ? View.GONE : View.VISIBLE);
                endTimeView.setVisibility(b ? View.GONE : View.VISIBLE);
            }
        });
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "startDt" and "endDt" keys passed to the pickers come back as the first
                // argument of onTextDateSet and onTimeSelected and decide which end is changed.
                TextDatePickerFragment textDatePickerFragment = TextDatePickerFragment.newInstance(EventEditFragment.this);
                Bundle bundle = new Bundle();
                bundle.putLong("selDate", startMillis);
                bundle.putString("textView", "startDt");
                textDatePickerFragment.setArguments(bundle);
                textDatePickerFragment.show(getFragmentManager(), TextDatePickerFragment.class.getName());
            }
        });
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialogFragment timePickerFragment = TimePickerDialogFragment.create(EventEditFragment.this);
                Bundle bundle = new Bundle();
                // The time picker receives the current label text in "hh:mm a" form and answers
                // through onTimeSelected.
                bundle.putString("Time", startTimeView.getText().toString());
                bundle.putString("textView", "startDt");
                timePickerFragment.setArguments(bundle);
                timePickerFragment.show(EventEditFragment.this.getFragmentManager(), TimePickerDialogFragment.class.getName());
            }
        });
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextDatePickerFragment textDatePickerFragment = TextDatePickerFragment.newInstance(EventEditFragment.this);
                Bundle bundle = new Bundle();
                bundle.putLong("selDate", endMillis);
                bundle.putString("textView", "endDt");
                textDatePickerFragment.setArguments(bundle);
                textDatePickerFragment.show(getFragmentManager(), TextDatePickerFragment.class.getName());
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialogFragment timePickerFragment = TimePickerDialogFragment.create(EventEditFragment.this);
                Bundle bundle = new Bundle();
                bundle.putString("Time", endTimeView.getText().toString());
                bundle.putString("textView", "endDt");
                timePickerFragment.setArguments(bundle);
                timePickerFragment.show(getFragmentManager(), TimePickerDialogFragment.class.getName());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Behaves like the menu's cancel action: the activity is finished only when there
                // is no back stack entry, then closeScreen pops.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    ((MainActivity) getActivity()).finish();
                }
                closeScreen();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEvent();
            }
        });

        colorRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialogFragment newFragment = ColorPickerDialogFragment.newInstance(EventEditFragment.this);
                // The picker gets this fragment both through newInstance and through its palette
                // field; the selected color comes back in onColorSelected.
                newFragment.palette = EventEditFragment.this;
                Bundle bundle = new Bundle();
                bundle.putInt("EventColor", eventColor);
                newFragment.setArguments(bundle);
                newFragment.show(getFragmentManager(), newFragment.getClass().getName());
            }
        });

        // Enable title watcher after initial view setup to avoid false positive
        titleField.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 100 ms, setText calls made during setup, including those from loadEvent,
                // have already run, so only later typing reaches the watcher. Requesting focus
                // here puts the cursor in the title once the screen is shown.
                titleField.addTextChangedListener(titleWatcher);
                titleField.requestFocus();
            }
        }, 100);
        // Cleared before the delayed runnables run, so the watcher and any listener callbacks
        // after this point mark changes.
        initializing = false;
    }


    /**
     * Queries Instances over a one-day window for rows of this event_id, fills the form and the
     * state fields from them, then reads the reminder minutes. For a local calendar the loop stops
     * at the first row; otherwise every row is visited and fields such as startMillis, rrule and
     * eventDetail end up holding the last row's values.
     */
    private void loadEvent(Date date, long eventId) {
        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI
                .buildUpon();
        Calendar requestedDate = CalendarUtils.newCalendar();
        requestedDate.setTimeInMillis(date.getTime());

        // Only hour and minute are cleared, so the window starts at the seconds and millis of date
        // and spans 24 hours (86400000 ms) from there.
        requestedDate.set(Calendar.HOUR_OF_DAY, 0);
        requestedDate.set(Calendar.MINUTE, 0);

        // The Instances URI takes the range begin and end as two appended path segments.
        ContentUris.appendId(eventsUriBuilder, requestedDate.getTimeInMillis());
        ContentUris.appendId(eventsUriBuilder,
                requestedDate.getTimeInMillis() + 1000 * 60 * 60 * 24);
        boolean isReminder = false;
        // Without READ_CALENDAR the method returns before querying, and the form keeps the
        // defaults set in bindViews.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Index map: 0 is the instance _id, 2 and 3 are begin and end, 8 is event_id, 10 is rrule,
        // 11 is dtstart, 13 is the access level, 14 is the display name, 15 is calendar_id, and 19
        // repeats _id.
        Cursor cursor = getActivity().getContentResolver().query(
                eventsUriBuilder.build(),
                new String[]{"_id", "title", "begin", "end", "allDay", "eventColor", "description", "eventLocation", "event_id", "hasAlarm", "rrule", "dtstart", "duration", "calendar_access_level", "calendar_displayName", "calendar_id", "_sync_id","original_sync_id","original_id","_id"},
                "event_id=" + eventId, null,
                "startDay ASC, startMinute ASC");
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    long eventId1 = cursor.getInt(0);
                    String title = cursor.getString(1);
                    long eventBegin = cursor.getLong(2);

                    this.eventBegin = eventBegin;
                    this.originalEventId = cursor.getLong(19);
                    Date begin;
                    Date end;
                    end = new Date(cursor.getLong(3));
                    // The provider returns allDay and hasAlarm as "0" or "1", so anything other
                    // than "0" counts as true.
                    Boolean allDay = !cursor.getString(4).equals("0");
                    eventColor = cursor.getInt(5);
                    String desc = cursor.getString(6);
                    String location = cursor.getString(7);
                    // This assigns the method parameter, not the field. The field already holds
                    // the same id from the "EventId" argument, and the reminder query below uses
                    // this parameter.
                    eventId = cursor.getLong(8);
                    isReminder = !cursor.getString(9).equals("0");
                    calendarId = cursor.getLong(15);
                    calendarDisplayName = cursor.getString(14);

                    // A stored color of 0 means the event has none, so the calendar account's
                    // color is used.
                    if (eventColor == 0) eventColor = CalendarRepository.instance.getAccountColor((int) calendarId);
                    String hexColor = String.format("#%06X", (0xFFFFFF & eventColor));
                    headerLayout.setBackgroundColor(Color.parseColor(hexColor));
                    Window window = getActivity().getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(CalendarUtils.shadeColor(eventColor, .8f));

                    GradientDrawable drawable = (GradientDrawable) colorIcon.getBackground();
                    drawable.setColor(Color.parseColor(hexColor));
                    ((ColorDrawable) saveButton.getBackground()).setColor(CalendarUtils.shadeColor(eventColor, 1.25f));
                    SimpleDateFormat sdf = new SimpleDateFormat("dd");
                    // All-day instances begin at UTC midnight. utcToLocal moves that value so the
                    // local date label shows the same day rather than the day before in timezones
                    // west of UTC.
                    begin = allDay ? new Date(CalendarUtils.utcToLocal(eventBegin)) : new Date(eventBegin);
                    // Only the day of month ("dd") of the instance begin and of the requested date
                    // are compared. The text fields, labels and all-day switch are filled only for
                    // a matching row, while the millis and rule below are taken from every row.
                    int checkbegin = Integer.parseInt(sdf.format(begin));
                    int checkdate = Integer.parseInt(sdf.format(date.getTime()));

                    if (checkdate == checkbegin) {
                        titleField.setText("" + title);
                        descriptionField.setText("" + desc);
                        locationField.setText("" + location);
                        startDateView.setText(dayFormat.format(begin));
                        endDateView.setText(dayFormat.format(end));
                        SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
                        startTimeView.setText(format.format(begin));
                        endTimeView.setText(format.format(end));
                        allDaySwitch.setChecked(allDay);
                    }
                    startTimeView.setVisibility(allDay ? View.GONE : View.VISIBLE);
                    endTimeView.setVisibility(allDay ? View.GONE : View.VISIBLE);
                    startMillis = begin.getTime();
                    endMillis = end.getTime();
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MM yyyy hh:mm a");
                    String stime;
                    rrule = cursor.getString(10);
                    originalRrule = rrule;
                    // True for any non-null, non-empty rule; the two emptiness tests are
                    // equivalent.
                    if (rrule != null && (!rrule.equalsIgnoreCase("") || !rrule.isEmpty())) {
                        try {
                            // describeRecurrence throws on parts it cannot split or numbers it
                            // cannot parse, and then the raw rule text is shown instead.
                            stime = describeRecurrence(rrule);
                            repeatTextView.setText(stime);
                        } catch (Exception e){ repeatTextView.setText(rrule); }
                    }

                    accessLevel = cursor.getInt(13);
                    colorRow.setVisibility(View.GONE);

                    // The instance begin is passed twice, and startMillis is then set to the
                    // series dtstart. That dtstart is what saveThisEventOnly keeps as the date,
                    // and the rule stored as the location is what truncateRecurrence later edits.
                    eventDetail = new CalendarEvent(eventId1, title, begin, end, allDay, eventColor, accessLevel, begin);
                    eventDetail.setStartMillis(cursor.getLong(11));
                    eventDetail.setLocation(originalRrule);
                    eventDetail.setTitle(title);
                    originalTitle = eventDetail.name;
                    // originalTitle and originalEnd keep the values as loaded, so after a save
                    // notifyEventChanged can rebuild the old note tag.
                    originalEnd = eventDetail.begin.getTime();
                    // For a local calendar the loop stops at the first row.
                    if (CalendarRepository.instance.isLocalAccount((int) calendarId)) {
                        colorRow.setVisibility(View.VISIBLE);
                        break;
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        // Each reminder row overwrites the previous selection, so the last row decides. 0 minutes
        // selects index 1 (at time of event). Other values select custom and pick the largest
        // whole unit: 45 gives 45 minutes, 90 gives 1 hour through integer division, and 2880
        // gives 2 days.
        if (isReminder) {
            Cursor reminderCursor = getActivity().getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, new String[]{"minutes"}, "event_id=" + eventId, null, null);
            if (reminderCursor.getCount() > 0) {
                if (reminderCursor.moveToFirst()) {
                    do {
                        long remMins = reminderCursor.getLong(0);
                        if (remMins == 0) reminderSpinner.setSelection(1);
                        else {
                            reminderSpinner.setSelection(2);
                            if (remMins < 60) {
                                customRemTimeField.setText("" + remMins);
                                customReminderSpinner.setSelection(0);
                            } else if (remMins >= 60 && remMins < 1440) {
                                customRemTimeField.setText("" + (remMins / 60));
                                customReminderSpinner.setSelection(1);
                            } else if (remMins >= 1440) {
                                customRemTimeField.setText("" + (remMins / (1440)));
                                customReminderSpinner.setSelection(2);
                            }
                        }

                    } while (reminderCursor.moveToNext());
                }
            }
            reminderCursor.close();
        } else reminderSpinner.setSelection(0);
    }


    /**
     * Stores the listener in the static field before creating the fragment, so the listener
     * applies to every instance until onDestroy clears it.
     */
    public static EventEditFragment newInstance(EventSaveListener eventSaveListener) {
        EventEditFragment.eventSaveListener = eventSaveListener;
        return new EventEditFragment();
    }

    @Override
    public void onDestroy() {
        // Clearing the static listener here means a save finishing after destruction does not call
        // back into a screen that is gone.
        super.onDestroy();
        eventSaveListener = null;
    }

    @Override
    public void onPause() {
        // The callback is disabled and removed while paused and added again in onResume, so a
        // background instance never handles back presses. Toolbar and FAB state are handed back to
        // MainActivity.
        backPressedCallback.setEnabled(false);
        backPressedCallback.remove();
        super.onPause();
        ((MainActivity) getActivity()).restoreToolbarState();
        ((MainActivity) getActivity()).restoreFabVisibility();
    }

    /**
     * Re-enables and re-registers the back callback and asks MainActivity to adjust the toolbar
     * and FAB for this screen; onPause undoes both steps.
     */
    @Override
    public void onResume() {
        super.onResume();
        backPressedCallback.setEnabled(true);
        getActivity().getOnBackPressedDispatcher().addCallback(backPressedCallback);
        ((MainActivity) getActivity()).updateToolbarState();
        ((MainActivity) getActivity()).updateFabVisibility();
    }

    /**
     * Removes the back callback before popping, so back presses after this point go to the
     * activity and not to this screen's discard prompt.
     */
    private void closeScreen() {
        // Disable our custom back handler and delegate to system/manager
        backPressedCallback.setEnabled(false);
        backPressedCallback.remove();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Entry point for the save button, the menu save and the discard dialog. Creation and edits of
     * non-recurring events save at once. Recurring edits open DeleteOptionDialog with option
     * "edit", and its choice arrives in onOptionChosen.
     */
    private void saveEvent() {
        // Dismiss IME if open (safe)
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception ignored) {}
        // Only edits check here that the custom reminder count is an integer; a non-numeric value
        // stops the save and marks the field.
        if (callFor.equalsIgnoreCase("EventEdit") && reminderOption.equalsIgnoreCase(getResources().getStringArray(R.array.reminder)[2])) {
            try {
                Integer.parseInt(customRemTimeField.getText().toString());
            } catch (NumberFormatException e) {
                customRemTimeField.setError("Enter a number");
                return;
            }
        }
        if (callFor.equalsIgnoreCase("EventCreation")) {
            commitEvent(getContext(), "EventCreation");
        } else if (callFor.equalsIgnoreCase("EventEdit") && (originalRrule == null || originalRrule.equalsIgnoreCase(""))) {
            commitEvent(getContext(), "EventEdit");
        } else {
            DeleteOptionDialog deleteOptionDialog = DeleteOptionDialog.newInstance(EventEditFragment.this);
            Bundle bundle = new Bundle();
            bundle.putLong("EventId", eventId);
            bundle.putLong("begin", eventBegin);
            bundle.putString("option", "edit");
            bundle.putSerializable("EventDetail", eventDetail);
            // Tells the dialog whether the rule was changed in this session. The comparison
            // ignores case, so "freq=daily;" and "FREQ=DAILY;" count as unchanged.
            bundle.putBoolean("IsRRuleChange", (originalRrule.equalsIgnoreCase(rrule)) ? false : true);
            deleteOptionDialog.setArguments(bundle);
            deleteOptionDialog.show(getFragmentManager(), DeleteOptionDialog.class.getName());

        }
    }

    /**
     * Checks the title, WRITE_CALENDAR and the account, then builds one ContentValues row. It
     * inserts when callFrom is "EventCreation" and otherwise updates eventId. Afterwards it writes
     * reminders, closes the screen, calls the listener and renames note tags. Any exception is
     * printed and the screen stays open.
     */
    private void commitEvent(Context context, String callFrom) {
        try {
            if (titleField.getText().toString().isEmpty()) {
                titleField.setError(getString(R.string.evntTitleError));
                return;
            }
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, getString(R.string.checkPermission), Toast.LENGTH_LONG).show();
                return;
            }
            if (calendarId == -1) {
                Bundle bundle = new Bundle();
                AccountNotAvailableDialog dialogFragment = new AccountNotAvailableDialog();
                bundle.putString("CallFor", "NoGoogleAccountFoundForSave");
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getFragmentManager(), "NoCalAcc");
                return;
            }

            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();

            Long start;
            // All-day starts are stored as UTC midnight of the start date after localToUtc,
            // matching the "UTC" timezone written below. Timed events keep startMillis as is.
            if (allDaySwitch.isChecked()) {
                Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utcCal.setTimeInMillis(CalendarUtils.localToUtc(startMillis));
                utcCal.set(Calendar.HOUR_OF_DAY, 0);
                utcCal.set(Calendar.MINUTE, 0);
                utcCal.set(Calendar.SECOND, 0);
                utcCal.set(Calendar.MILLISECOND, 0);
                start = utcCal.getTimeInMillis();
            } else {
                start = startMillis;
            }
            values.put(CalendarContract.Events.DTSTART, start);

            // Timed events need at least 2 ms between start and end; equal times give 0 and stop
            // the save with a toast. All-day events skip this check.
            long duration = (endMillis - startMillis);
            if (duration <= 1 && (!allDaySwitch.isChecked())) {
                Toast.makeText(getContext(), "Event end time should be greater than start time", Toast.LENGTH_LONG).show();
                return;
            }
            // The duration is written in whole seconds as "P<seconds>S", so 30 minutes gives
            // "P1800S". All-day events always get "P86400S", one day.
            int seconds = (int) (duration / 1000);
            String durationStr = "P" + seconds + "S";
            if (allDaySwitch.isChecked()) {
                durationStr = "P" + seconds + "S";
                seconds = 86400;
                durationStr = "P" + seconds + "S";
            }
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);

            String title = titleField.getText().toString();
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.ALL_DAY, allDaySwitch.isChecked() ? true : false);
            values.put(CalendarContract.Events.EVENT_LOCATION, locationField.getText().toString());
            String desc = descriptionField.getText().toString();
            values.put(CalendarContract.Events.DESCRIPTION, desc);
            values.put(CalendarContract.Events.EVENT_COLOR, eventColor);


            values.put(CalendarContract.Events.EVENT_TIMEZONE, (allDaySwitch.isChecked()) ? "UTC" : Calendar.getInstance().getTimeZone().getID());

            // A recurring event stores DURATION with DTEND cleared, and a single event stores
            // DTEND with DURATION cleared, as CalendarContract expects for the two kinds.
            if (rrule != null && !rrule.equalsIgnoreCase("")) {
                values.put(CalendarContract.Events.DTEND, (byte[]) null);
                values.put(CalendarContract.Events.DURATION, durationStr);
                values.put(CalendarContract.Events.RRULE, rrule);
            } else {
                values.put(CalendarContract.Events.DTEND, endMillis);
                values.put(CalendarContract.Events.DURATION, (byte[]) null);
            }

            long calID = 0;//just a default value

            if (callFrom.equalsIgnoreCase("EventCreation")) {
                // insert returns the new row's URI, and its last path segment is the numeric id,
                // which becomes both calID and the eventId field.
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                calID = Long.parseLong(uri.getLastPathSegment());
                eventId = calID;
                // Despite its name, this only marks the chosen calendar's account as selected in
                // CalendarRepository.
                deleteEventReminders(calendarId);

            } else {
                cr.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values, null, null);
                // The update is followed by a lookup of the row. If the row is gone, calID becomes
                // 0 and addReminder works with id 0.
                Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
                        CalendarContract.Events._ID + "=" + eventId, null, null);
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    calID = eventId;
                } else {
                    calID = 0;
                }
                cursor.close();
            }
            addReminder(cr, calID, startMillis, rrule);
            Toast.makeText(context, getString(R.string.eventSave), Toast.LENGTH_LONG).show();
            // The order matters: the activity may be finished first, observers are told the
            // calendar changed, the screen is popped, and then the listener receives startMillis
            // and eventId.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                ((MainActivity) getActivity()).finish();
            }
            CalendarUtils.notifyCalendarChanged(context);
            closeScreen();
            if (eventSaveListener != null) {
                eventSaveListener.onEventSaved(startMillis, eventId);
            }

            String newTitle = titleField.getText().toString();
            long newBegin = startMillis;
            // Tags are rebuilt only when the title or the start moved. For new events
            // originalTitle is "" and eventDetail is null, so notifyEventChanged returns at once.
            if (!originalTitle.equals(newTitle) || originalEnd != newBegin) {
                notifyEventChanged(originalTitle, originalEnd, newTitle, newBegin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved event back through CalendarEvents using eventId and startMillis, and hands
     * it to ReminderAlarms to schedule the alarm. It is called only after addReminder has inserted
     * a reminder.
     */
    private void scheduleEventAlarm() {
        // Fetch full CalendarEvent by id and start millis then schedule alarm
        CalendarEvent event = CalendarEvents.getEventById(getContext(), new Date(startMillis), eventId);
        ReminderAlarms.scheduleCalendarEvent(getContext(), event);
    }

    /**
     * Notes refer to events by a tag built as "<calendar display name>_<title>_<suffix>".
     * Recurring events use local midnight of the day in millis as the suffix. Events where
     * hasLocation is true use unpadded "hour:minute", so 9:05 gives "Work_Standup_9:5". All others
     * use the exact millis. The old and new tags follow the same rule, so every note carrying the
     * old tag gets the new one, and the index is updated too.
     */
    private void notifyEventChanged(String oldTitle, long oldBegin, String newTitle, long newBegin) {
        // Nothing is renamed when eventDetail was never built, as happens for new events.
        if (eventDetail == null) return;

        // Construct new EVENT_TAG
        long tagDate = newBegin;
        Calendar tagCal = CalendarUtils.calendarFor(tagDate);
        String newTag;
        if (eventDetail.isRecurring()) {
            tagCal.set(Calendar.HOUR_OF_DAY, 0);
            tagCal.set(Calendar.MINUTE, 0);
            tagCal.set(Calendar.SECOND, 0);
            tagCal.set(Calendar.MILLISECOND, 0);
            newTag = calendarDisplayName + "_" + newTitle + "_" + tagCal.getTimeInMillis();
        } else if (eventDetail.hasLocation()) {
            int hour = tagCal.get(Calendar.HOUR_OF_DAY);
            int minute = tagCal.get(Calendar.MINUTE);
            tagCal.get(Calendar.SECOND);
            tagCal.get(Calendar.MILLISECOND);
            newTag = calendarDisplayName + "_" + newTitle + "_" + hour + ":" + minute;
        } else {
            newTag = calendarDisplayName + "_" + newTitle + "_" + tagCal.getTimeInMillis();
        }

        // Construct old EVENT_TAG
        long oldTagDate = oldBegin;
        Calendar oldTagCal = CalendarUtils.calendarFor(oldTagDate);
        String oldTag;
        if (eventDetail.isRecurring()) {
            oldTagCal.set(Calendar.HOUR_OF_DAY, 0);
            oldTagCal.set(Calendar.MINUTE, 0);
            oldTagCal.set(Calendar.SECOND, 0);
            oldTagCal.set(Calendar.MILLISECOND, 0);
            oldTag = calendarDisplayName + "_" + oldTitle + "_" + oldTagCal.getTimeInMillis();
        } else if (eventDetail.hasLocation()) {
            int hour = oldTagCal.get(Calendar.HOUR_OF_DAY);
            int minute = oldTagCal.get(Calendar.MINUTE);
            oldTagCal.get(Calendar.SECOND);
            oldTagCal.get(Calendar.MILLISECOND);
            oldTag = calendarDisplayName + "_" + oldTitle + "_" + hour + ":" + minute;
        } else {
            oldTag = calendarDisplayName + "_" + oldTitle + "_" + oldTagCal.getTimeInMillis();
        }

        // Update notes
        ArrayList<Note> allNotes = AppIndex.instance.getNotesWithTag(oldTag);
        // Each note replaces its own copy of the tag first, and then AppIndex replaces the tag in
        // its index, so notes and index end up with the same value.
        for (Note note : allNotes) {
            note.replaceCalendarEventTag(oldTag, newTag);
        }
        AppIndex.instance.replaceTag(oldTag, newTag);
    }

    /**
     * Every listener goes through this method, so change tracking can be turned off while
     * initializing is true and back on afterwards.
     */
    private void markChanged(boolean changed) {
        if (initializing) return; // ignore during UI setup
        userChanged = changed;
    }

    @Override
    public void onOptionSelected(String option, int parentPosition) {
        // Any choice counts as a change, including choosing the option that is already selected.
        markChanged(true);
        // In customRepeat, index 0 clears the rule and index 5 opens the custom recurrence editor.
        // Any other option becomes "FREQ=<value>;", where the value is repeatOptionValue[i - 1]
        // for the option's index i in customRepeat (the dialog's row position is shifted when it
        // lists the current custom label first).
        if (Arrays.asList(getResources().getStringArray(R.array.customRepeat)).contains(option)) {
            if (option.equals(getResources().getStringArray(R.array.customRepeat)[0])) {
                rrule = "";
            } else if (option.equals(getResources().getStringArray(R.array.customRepeat)[5])) {
                // The custom editor opens as a full fragment seeded with the current start and
                // rule, and its result returns through onRruleSelected.
                Fragment fragment = CustomRecurrenceFragment.newInstance(this);
                Bundle bundle = new Bundle();
                bundle.putLong("selDt", startMillis);
                bundle.putString("selOption", rrule);
                fragment.setArguments(bundle);
                ((MainActivity) getActivity()).showFragment(fragment, true, "CustomEventRecurrenceFragment");
            } else {
                repeatTextView.setText(option);
                // The label's index in customRepeat, minus 1, selects the matching entry in
                // repeatOptionValue, and the rule ends in ";" so later parts can be appended.
                rrule = "FREQ=" + getResources().getStringArray(R.array.repeatOptionValue)[Arrays.asList(getResources().getStringArray(R.array.customRepeat)).indexOf(option) - 1] + ";";
            }
        }
    }

    /**
     * Splits the rule on ";" and "=" into a map, so each part must contain "="; otherwise an
     * ArrayIndexOutOfBoundsException reaches the caller. A rule with exactly FREQ and WKST maps to
     * one of the fixed labels customRepeat[1] to [4]. Anything else becomes a built phrase, for
     * example "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" gives " every 2 weeks on Monday , Wednesday ;".
     */
    String describeRecurrence(String reccurrence) {

        String newString = "";
        String days[] = reccurrence.split(";");
        String frequency = "";
        HashMap<String, String> recurrenceMap = new HashMap<>();

        for (int i = 0; i < days.length; i++) {
            String daysSplits[] = days[i].split("=");
            recurrenceMap.put(daysSplits[0], daysSplits[1]);
        }
        // split drops trailing empty strings, so "FREQ=WEEKLY;WKST=SU;" still has two parts and
        // takes this short path. A FREQ outside the four values returns "".
        if(days.length == 2 && reccurrence.contains("FREQ") && reccurrence.contains("WKST")) {
            if (recurrenceMap.containsKey("FREQ")) {
                frequency = recurrenceMap.get("FREQ");
                if (frequency.equalsIgnoreCase("DAILY"))
                    newString = getResources().getStringArray(R.array.customRepeat)[1];
                else if (frequency.equalsIgnoreCase("WEEKLY"))
                    newString = getResources().getStringArray(R.array.customRepeat)[2];
                else if (frequency.equalsIgnoreCase("MONTHLY"))
                    newString = getResources().getStringArray(R.array.customRepeat)[3];
                else if (frequency.equalsIgnoreCase("YEARLY"))
                    newString = getResources().getStringArray(R.array.customRepeat)[4];
            }
            return newString;
        }
        newString = getString(R.string.repeat);
        int freqValue = 1;
        // An INTERVAL replaces the leading "repeat" text entirely; a value of 1 leaves just " ".
        if (recurrenceMap.containsKey("INTERVAL")) {

            freqValue = Integer.parseInt(recurrenceMap.get("INTERVAL"));
            if (freqValue > 1)
                newString = " every " + freqValue + " ";
            else
                newString = " ";
        }

        if (recurrenceMap.containsKey("FREQ")) {
            frequency = recurrenceMap.get("FREQ");
            // Plural unit names are used only when the interval is above 1. Otherwise the raw FREQ
            // value is added, so "FREQ=DAILY;COUNT=5" gives the repeat string, then " DAILY ",
            // then "for 5 times ".
            if (freqValue > 1)
                newString += ((frequency.equalsIgnoreCase("daily") ? "days" : (frequency.equalsIgnoreCase("weekly") ? "weeks" : (frequency.equalsIgnoreCase("monthly") ? "months" : (frequency.equalsIgnoreCase("yearly") ? "years" : "")))) + " ");
            else
                newString += " " + recurrenceMap.get("FREQ") + " ";
        }

        String[] byDays = new String[]{};
        String weekDays = "";
        if (frequency.equalsIgnoreCase("weekly") && recurrenceMap.containsKey("BYDAY")) {
            weekDays = recurrenceMap.get("BYDAY");
            if (weekDays.contains(","))
                byDays = weekDays.split(",");
            else
                byDays = new String[]{weekDays};

            String daysString = "";
            for (int i = 0; i < byDays.length; i++) {
                if (byDays[i].equalsIgnoreCase("SU"))
                    daysString += (daysString.equalsIgnoreCase("") ? "on Sunday " : ", Sunday ");
                else if (byDays[i].equalsIgnoreCase("MO"))
                    daysString += (daysString.equalsIgnoreCase("") ? "on Monday " : ", Monday ");
                else if (byDays[i].equalsIgnoreCase("TU"))
                    daysString += (daysString.equalsIgnoreCase("") ? "on Tuesday " : ", Tuesday ");
                else if (byDays[i].equalsIgnoreCase("WE"))
                    daysString += (daysString.equalsIgnoreCase("") ? "on Wednesday " : ", Wednesday ");
                else if (byDays[i].equalsIgnoreCase("TH"))
                    daysString += (daysString.equalsIgnoreCase("") ? "on Thursday " : ", Thursday ");
                else if (byDays[i].equalsIgnoreCase("FR"))
                    daysString += (daysString.equalsIgnoreCase("") ? "on Friday " : ", Friday ");
                else if (byDays[i].equalsIgnoreCase("SA"))
                    daysString += (daysString.equalsIgnoreCase("") ? "on Saturday " : ", Saturday ");
            }
            newString += (daysString + ";");
        }

        // Monthly BYDAY takes the form "<n><two-letter day>": "2TU" gives " second Tuesday" and
        // "-1FR" gives "last Friday". Ordinals above 4 add no word. A BYDAY without a number makes
        // parseInt throw.
        if (frequency.equalsIgnoreCase("monthly") && recurrenceMap.containsKey("BYDAY")) {
            weekDays = recurrenceMap.get("BYDAY");
            newString += "(on every ";
            int occurTime = Integer.parseInt(weekDays.substring(0, weekDays.length() - 2));
            String dayNumber = weekDays.substring((weekDays.length() - 2), weekDays.length());

            if (occurTime < 0)
                newString += "last ";
            else if (occurTime == 1)
                newString += " first ";
            else if (occurTime == 2)
                newString += " second ";
            else if (occurTime == 3)
                newString += " third ";
            else if (occurTime == 4)
                newString += " fourth ";

            if (dayNumber.equalsIgnoreCase("SU"))
                newString += "Sunday); ";
            else if (dayNumber.equalsIgnoreCase("MO"))
                newString += "Monday); ";
            else if (dayNumber.equalsIgnoreCase("TU"))
                newString += "Tuesday); ";
            else if (dayNumber.equalsIgnoreCase("WE"))
                newString += "Wednesday); ";
            else if (dayNumber.equalsIgnoreCase("TH"))
                newString += "Thursday); ";
            else if (dayNumber.equalsIgnoreCase("FR"))
                newString += "Friday); ";
            else if (dayNumber.equalsIgnoreCase("SA"))
                newString += "Saturday); ";
        }

        // Only the leading "yyyyMMdd" part of UNTIL is parsed, so a value with a "T...Z" time
        // still reads; it is shown as "MM/dd/yyyy". A parse failure only drops this part of the
        // text.
        if (recurrenceMap.containsKey("UNTIL")) {
            String validUntil = recurrenceMap.get("UNTIL");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy");
            try {
                newString += "Until " + sdf1.format(sdf.parse(validUntil));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (recurrenceMap.containsKey("COUNT")) {
            String occurTime = recurrenceMap.get("COUNT");
            newString += "for " + occurTime + " times ";
        }

        return newString;
    }

    /**
     * Stores the rule from the custom editor even when describing it fails; the label then keeps
     * its previous text.
     */
    @Override
    public void onRruleSelected(String rrule) {
        markChanged(true);
        this.rrule = rrule;
        if (rrule != null && (!rrule.equalsIgnoreCase("") || !rrule.isEmpty())) {
            try {
                String stime = describeRecurrence(rrule);
                repeatTextView.setText(stime);
            } catch (Exception e){
            }
        }
    }

    /**
     * Called by CalendarAccountDialog. Switching account replaces any color picked earlier with
     * the new account's color and re-tints the header, status bar, color dot and save button.
     */
    @Override
    public void onAccountSelected(int id, String accountName, String accountType) {
        markChanged(true);
        accountNameView.setText(accountName);
        calendarId = id;
        if (accountType.equalsIgnoreCase("LOCAL")) {
            colorRow.setVisibility(View.VISIBLE);
        } else {
            colorRow.setVisibility(View.GONE);
        }
        eventColor = CalendarRepository.instance.getAccountColor((int) calendarId);
        String hexColor = String.format("#%06X", (0xFFFFFF & eventColor));
        headerLayout.setBackgroundColor(Color.parseColor(hexColor));
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(CalendarUtils.shadeColor(eventColor, .8f));

        GradientDrawable drawable = (GradientDrawable) colorIcon.getBackground();
        drawable.setColor(Color.parseColor(hexColor));
        ((ColorDrawable) saveButton.getBackground()).setColor(CalendarUtils.shadeColor(eventColor, 1.25f));
    }

    /**
     * In edit mode every existing reminder of eventId is deleted first, so at most one reminder
     * remains. The "none" option stops after that delete. Other options insert one alert with a
     * minute offset, and then the alarm is scheduled. Any failure, including a non-numeric custom
     * count, is printed, and the event stays saved without a new reminder.
     */
    public void addReminder(ContentResolver cr, long eventId, long begin, String rrule) {
        try {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ContentValues values = new ContentValues();
            if (callFor.equalsIgnoreCase("EventEdit")) {
                cr.delete(CalendarContract.Reminders.CONTENT_URI, "event_id =" + eventId, null);
            }
            if (reminderOption.equalsIgnoreCase(getResources().getStringArray(R.array.reminder)[0])) {
                return;
            }
            long mins = 0;
            String number;
            if (reminderOption.equalsIgnoreCase(getResources().getStringArray(R.array.reminder)[1])) {  //At Time of event
                mins = 0;
            } else if (reminderOption.equalsIgnoreCase(getResources().getStringArray(R.array.reminder)[2])) {
                number = customRemTimeField.getText().toString();
                int count = Integer.parseInt(number);
                // The count is scaled by the chosen unit: 45 minutes stays 45, 2 hours gives 120,
                // and 3 days gives 4320.
                if (customReminderUnit.equalsIgnoreCase(getResources().getStringArray(R.array.customRem)[0])) {  //minutes
                    mins = count;
                } else if (customReminderUnit.equalsIgnoreCase(getResources().getStringArray(R.array.customRem)[1])) { //hours
                    mins = count * 60;
                } else if (customReminderUnit.equalsIgnoreCase(getResources().getStringArray(R.array.customRem)[2])) { //days
                    mins = count * 1440;
                }
            }

            values.put(CalendarContract.Reminders.EVENT_ID, eventId);
            values.put(CalendarContract.Reminders.MINUTES, mins);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            cr.insert(CalendarContract.Reminders.CONTENT_URI, values);

            scheduleEventAlarm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds "H:M", parses it as "HH:mm" and formats it as "hh:mm a", so 14 and 5 display as
     * "02:05 PM". Only date, hour and minute are set on a Calendar made from now, so seconds and
     * millis come from the current time.
     */
    @Override
    public void onTimeSelected(String chosenTime, int hour, int minute) {
        markChanged(true);
        String time = hour + ":" + minute;
        String dateString;
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            final Date dateObj = sdf.parse(time);
            dateString = new SimpleDateFormat("hh:mm a").format(dateObj);

            Calendar calendar = Calendar.getInstance();
            if (chosenTime.equalsIgnoreCase("startDt")) {
                Date date = new Date(startMillis);
                calendar.set(Calendar.DATE, date.getDate());
                calendar.set(Calendar.MONTH, date.getMonth());
                // Date.getYear counts from 1900, so 1900 is added back before it is used as a
                // Calendar year.
                calendar.set(Calendar.YEAR, date.getYear() + 1900);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                startMillis = calendar.getTimeInMillis();
                // Changing the start always moves the end to 30 minutes later, even if the end was
                // later than that.
                endMillis = calendar.getTimeInMillis() + 1800000L;
                endDateView.setText(dayFormat.format(endMillis));
                endTimeView.setText(new SimpleDateFormat("hh:mm a").format(endMillis));

                startDateView.setText(dayFormat.format(startMillis));
                startTimeView.setText(dateString);
            } else {
                Date date = new Date(endMillis);
                calendar.set(Calendar.DATE, date.getDate());
                calendar.set(Calendar.MONTH, date.getMonth());
                calendar.set(Calendar.YEAR, date.getYear() + 1900);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                long newEnd = calendar.getTimeInMillis();

                // An end before the start is rejected with a toast. An end equal to the start is
                // accepted here but rejected later by the duration check in the save paths.
                if (startMillis <= newEnd) {
                    endMillis = newEnd;
                    endTimeView.setText(dateString);
                } else
                    Toast.makeText(getActivity(), getString(R.string.endTimesetError), Toast.LENGTH_LONG).show();
            }
        } catch (final ParseException e) {
            e.printStackTrace();
        }

    }


    /**
     * Changing the start date keeps its time of day and moves the end only if the end would now be
     * earlier. For a start of 10:00 and an end of 11:00 on day 5, picking day 8 as the start gives
     * day 8 at 10:00, and since day 5 at 11:00 is earlier the end becomes day 8 at 11:00.
     */
    @Override
    public void onTextDateSet(String editText, long date) {
        markChanged(true);
        Calendar eCal = Calendar.getInstance();
        eCal.setTimeInMillis(date);
        String selectedDate = dayFormat.format(date);
        Date d;
        if (editText.equalsIgnoreCase("startDt")) {
            d = new Date(startMillis);
            startDateView.setText(selectedDate);
            int hours = d.getHours();
            int minutes = d.getMinutes();
            eCal.set(Calendar.HOUR_OF_DAY, hours);
            eCal.set(Calendar.MINUTE, minutes);
            startMillis = eCal.getTimeInMillis();
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE,dd MMM yy");
            getActivity().setTitle(dayFormat.format(eCal.getTime()));
            if (endMillis < startMillis) {
                // When the end still falls after the new start, the method returns here and the
                // end label and millis stay as they were.
                d = new Date(endMillis);
            } else return;
        } else {
            d = new Date(endMillis);
        }
        int hours = d.getHours();
        int minutes = d.getMinutes();
        eCal.set(Calendar.HOUR_OF_DAY, hours);
        eCal.set(Calendar.MINUTE, minutes);
        endMillis = eCal.getTimeInMillis();
        endDateView.setText(selectedDate);
    }

    @Override
    public void onColorSelected(int color) {
        // Marks the change before the attachment and view checks, so a color reported after
        // detaching still flags the form, though nothing else changes.
        markChanged(true);
        if (getActivity() == null || isDetached()) return;
        this.eventColor = color;
        if (colorIcon == null || headerLayout == null) return;
        GradientDrawable drawable = (GradientDrawable) colorIcon.getBackground();
        if (drawable == null) return;
        String hexColor = String.format("#%06X", (0xFFFFFF & color));
        drawable.setColor(Color.parseColor(hexColor));
        headerLayout.setBackgroundColor(Color.parseColor(hexColor));
        Activity act = getActivity();
        if (act != null) {
            Window window = act.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(CalendarUtils.shadeColor(color, .8f));
            }
        }
        ((ColorDrawable) saveButton.getBackground()).setColor(CalendarUtils.shadeColor(color, 1.25f));
    }

    /**
     * Receives the scope picked in DeleteOptionDialog, compared against the three deleteOption
     * strings. The first cancels only the original instance and saves the edit as a separate
     * event. The second rewrites the series row. The third ends the series before this instance
     * and starts a new one.
     */
    @Override
    public void onOptionChosen(CalendarEvent eventDetail, long startInstance, long originalInstance, String option) {
        if (option.equals(getString(R.string.deleteOption1))) {
            // Inserting into CONTENT_EXCEPTION_URI with ORIGINAL_INSTANCE_TIME and STATUS_CANCELED
            // adds an exception that hides that one occurrence of the series. The rule is then
            // cleared so insertEvent saves the edit as a single event.
            Uri exceptionUri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_EXCEPTION_URI, String.valueOf(eventId));
            ContentValues exceptionValues = new ContentValues();
            exceptionValues.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, originalInstance);
            exceptionValues.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
            getContext().getContentResolver().insert(exceptionUri, exceptionValues);
            rrule = "";
            insertEvent(getActivity());
        } else if (option.equals(getString(R.string.deleteOption2))) {
            saveThisEventOnly(originalInstance, eventDetail, getActivity());
        } else if (option.equals(getString(R.string.deleteOption3))) {
            truncateRecurrence(originalInstance, eventDetail, getActivity());
        }
    }


    /**
     * Only marks the calendar's account as selected in CalendarRepository; it does not touch the
     * Reminders table.
     */
    void deleteEventReminders(long bCalId) {
        CalendarRepository.instance.markAccountSelected(bCalId);
    }

    /**
     * Updates the whole series row eventId and keeps its DTSTART date (eventDetail.startMillis is
     * the series dtstart) while taking hour and minute from the editor. With a series starting at
     * 09:00 and an editor start of 14:30, DTSTART becomes 14:30 on the series' first day. DURATION
     * and the current rrule are always written.
     */
    void saveThisEventOnly (long startinstance, CalendarEvent eventDetail, Activity context) {
        ContentValues values = new ContentValues();
        Calendar calendar = null;
        if(allDaySwitch.isChecked()) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(CalendarUtils.localToUtc(eventDetail.startMillis));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }else{
            // Keep the instance's date, take the time chosen in the editor
            calendar = Calendar.getInstance();
            Calendar calendar1 = Calendar.getInstance();
            calendar.setTimeInMillis(eventDetail.startMillis);
            calendar1.setTimeInMillis(startMillis);
            calendar.set(Calendar.HOUR_OF_DAY,calendar1.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE,calendar1.get(Calendar.MINUTE));

        }
        Long start=calendar.getTimeInMillis();
        values.put(CalendarContract.Events.DTSTART, start);

        long duration = (endMillis - startMillis);
        if (duration<=1 && (!allDaySwitch.isChecked())) {
            Toast.makeText(getContext(), "Event end time should be greater than start time", Toast.LENGTH_LONG).show();
            return;
        }
        int seconds = (int) (duration / 1000);
        String durationStr = "P" + seconds + "S";
        if( allDaySwitch.isChecked()){
            durationStr = "P" + seconds + "S";
            seconds = 86400;
            durationStr = "P" + seconds + "S";
        }

        values.put(CalendarContract.Events.TITLE, titleField.getText().toString());
        values.put(CalendarContract.Events.ALL_DAY, allDaySwitch.isChecked() ? true : false);
        values.put(CalendarContract.Events.EVENT_LOCATION, locationField.getText().toString());
        values.put(CalendarContract.Events.DESCRIPTION, descriptionField.getText().toString());
        values.put(CalendarContract.Events.EVENT_COLOR, eventColor);
        if( allDaySwitch.isChecked()){
            values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        }else{
            values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
        }
        values.put(CalendarContract.Events.DURATION, durationStr);
        values.put(CalendarContract.Events.RRULE, rrule);
        ContentResolver cr= getActivity().getContentResolver();
        // The permission check comes after the values are built; without WRITE_CALENDAR the method
        // returns without a toast and the screen stays open.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        cr.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values,
                null, null);
        addReminder(cr, eventId, startMillis, rrule);
        Toast.makeText(context, getString(R.string.eventSave), Toast.LENGTH_LONG).show();
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            ((MainActivity) getActivity()).finish();
        }
        CalendarUtils.notifyCalendarChanged(context);
        closeScreen();
        if (eventSaveListener != null) {
            eventSaveListener.onEventSaved(startMillis, eventId);
        }

        String newTitle = titleField.getText().toString();
        long newBegin = startMillis;
        // The same tag-rename check as commitEvent; here eventDetail is set, so notes are retagged
        // when the title or start changed.
        if (!originalTitle.equals(newTitle) || originalEnd != newBegin) {
            notifyEventChanged(originalTitle, originalEnd, newTitle, newBegin);
        }
    }

/**
 * Ends the series before the chosen occurrence by setting UNTIL, as a UTC date and time, to one
 * minute before it. For an occurrence at 10:00 on the 15th, UNTIL is 09:59 on the 15th. The edited
 * event is then inserted as a new event by commitEvent.
 */
void truncateRecurrence(long startinstance,CalendarEvent eventDetail,Activity context) {

    ContentValues values=new ContentValues();
    // The occurrence time is moved back one minute and then formatted in UTC, so UNTIL falls
    // before the edited occurrence in every timezone.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(startinstance);

    cal.add(Calendar.MINUTE,-1);
    String tempRRULE;
    SimpleDateFormat untilFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
    untilFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    String str = untilFormat.format(cal.getTime());
    // loadEvent keeps the series RRULE in eventDetail's location field.
    if(eventDetail.location.contains("UNTIL")){
        // The existing UNTIL value is replaced and the rule rebuilt from a HashMap, so the parts
        // come out in the map's iteration order, each followed by ";".
        StringBuilder sb2 = new StringBuilder();
        String days[] = eventDetail.location.split(";");
        HashMap<String,String> recuranceMap = new HashMap<>();

        for(int i=0;i<days.length;i++){
            String daysSplits[] = days[i].split("=");
            recuranceMap.put(daysSplits[0],daysSplits[1]);
        }

        if(recuranceMap.containsKey("UNTIL")) {
            String key = "UNTIL";
            recuranceMap.put(key, str);
        }


        for (Map.Entry<String,String> mapElement : recuranceMap.entrySet()) {
            tempRRULE = mapElement.getKey()+"="+mapElement.getValue()+";";
            sb2.append(tempRRULE);
        }
        tempRRULE = sb2.toString();
    }else {
        // With no UNTIL present, "UNTIL=<yyyyMMddTHHmmssZ>" is appended to the existing rule, after a ";"
        // unless the rule already ends in one.
        tempRRULE = eventDetail.location.replaceAll("COUNT=[^;]*;?", "");
        tempRRULE = tempRRULE + (tempRRULE.endsWith(";") ? "" : ";") + "UNTIL";
        tempRRULE = tempRRULE+"="+str;
    }
    values.put(CalendarContract.Events.RRULE,tempRRULE);

    ContentResolver cr= getActivity().getContentResolver();
    if (ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.WRITE_CALENDAR)
            != PackageManager.PERMISSION_GRANTED) {
        return;
    }
    // Only the RRULE column of the existing series row changes; its other fields are left as
    // stored.
    cr.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values, null, null);

    Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
            CalendarContract.Events._ID + "=" + eventId, null, null);
    if (cursor.getCount() > 0) {
        cursor.moveToFirst();
    }
    cursor.close();
    // The original series gets the reminder chosen in the form. Because callFor is "EventEdit",
    // addReminder first deletes that row's existing reminders.
    addReminder(cr,eventId,startMillis,rrule);


    // commitEvent's insert path writes the current rrule, so when a rule is set the new row starts
    // a new series at startMillis.
    commitEvent(getActivity(),"EventCreation");
}


    /**
     * Save runs saveEvent and, when that save reached closeScreen (which disables the callback),
     * removes the callback again. If validation failed or the scope dialog opened instead, the
     * callback stays enabled and the screen stays open. Discard closes without saving, and Cancel
     * only dismisses the dialog.
     */
    public void showDiscardDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setMessage("Save or Discard changes?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveEvent();
                dialog.dismiss();
                if (!backPressedCallback.isEnabled()) backPressedCallback.remove();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Discard", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    ((MainActivity) getActivity()).finish();
                }
                closeScreen();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Like commitEvent, but it always inserts and writes DTEND with no DURATION or RRULE, so the
     * row is a single event. It also does not rename note tags. onOptionChosen calls it after
     * clearing rrule.
     */
    public void insertEvent(Context context) {
        try {
            if (titleField.getText().toString().isEmpty()) {
                titleField.setError(getString(R.string.evntTitleError));
                return;
            }
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, getString(R.string.checkPermission), Toast.LENGTH_LONG).show();
                return;
            }
            if (calendarId == -1) {
                Bundle bundle = new Bundle();
                AccountNotAvailableDialog dialogFragment = new AccountNotAvailableDialog();
                bundle.putString("CallFor", "NoGoogleAccountFoundForSave");
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getFragmentManager(), "NoCalAcc");
                return;
            }
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();

            Long start;
            if (allDaySwitch.isChecked()) {
                Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utcCal.setTimeInMillis(CalendarUtils.localToUtc(startMillis));
                utcCal.set(Calendar.HOUR_OF_DAY, 0);
                utcCal.set(Calendar.MINUTE, 0);
                utcCal.set(Calendar.SECOND, 0);
                utcCal.set(Calendar.MILLISECOND, 0);
                start = utcCal.getTimeInMillis();
            } else {
                start = startMillis;
            }
            values.put(CalendarContract.Events.DTSTART, start);

            long duration = (endMillis - startMillis);
            if (duration <= 1 && (!allDaySwitch.isChecked())) {
                Toast.makeText(getContext(), "Event end time should be greater than start time", Toast.LENGTH_LONG).show();
                return;
            }
            int seconds = (int) (duration / 1000);
            if (allDaySwitch.isChecked()) {
                seconds = 86400;
            }
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);

            String title = titleField.getText().toString();
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.ALL_DAY, allDaySwitch.isChecked() ? true : false);
            values.put(CalendarContract.Events.EVENT_LOCATION, locationField.getText().toString());
            String desc = descriptionField.getText().toString();
            values.put(CalendarContract.Events.DESCRIPTION, desc);
            values.put(CalendarContract.Events.EVENT_COLOR, eventColor);


            values.put(CalendarContract.Events.EVENT_TIMEZONE, (allDaySwitch.isChecked()) ? "UTC" : Calendar.getInstance().getTimeZone().getID());

            long calID = 0;//just a default value

            values.put(CalendarContract.Events.DTEND, endMillis);
            values.put(CalendarContract.Events.DURATION, (byte[]) null);

            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            calID = Long.parseLong(uri.getLastPathSegment());
            eventId = calID;

            // The reminder follows the current spinner choice. Since callFor is still "EventEdit"
            // on this path, addReminder first deletes any reminders under the new id.
            addReminderDefault(cr, calID, startMillis);
            Toast.makeText(context, getString(R.string.eventSave), Toast.LENGTH_LONG).show();
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                ((MainActivity) getActivity()).finish();
            }
            CalendarUtils.notifyCalendarChanged(context);
            closeScreen();
            if (eventSaveListener != null) {
                eventSaveListener.onEventSaved(startMillis, eventId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes an empty rule on to addReminder; begin and the rule do not change which reminder is
     * written.
     */
    public void addReminderDefault(ContentResolver cr,long eventId,long begin) {

        addReminder(cr,eventId,begin,"");

    }

    /**
     * Called after a successful save with the local start millis and the saved event id, so the
     * caller can refresh or jump to that event.
     */
    interface EventSaveListener {
        void onEventSaved(long eventDate,long eventId);
    }

}
