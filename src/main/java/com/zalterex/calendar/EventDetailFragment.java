/*
 * Shows one occurrence of a calendar event read from the Android calendar provider, and lets the
 * user edit it, delete it and link notes to it. When the view is created, bindViews reads a date
 * and an event id from the arguments. loadEvents then queries that day's instances to fill the
 * views and build eventDetail, and setupNotebookList combines eventDetail with the shown calendar
 * name into the key under which notes are linked. Deletion goes through confirmDelete: it either
 * confirms and removes the whole event itself, or opens DeleteOptionDialog, whose choice comes
 * back through onOptionChosen. buildEventKey, createBundle and every delete path rely on
 * eventDetail having been set by a successful loadEvents.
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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import app.calendar.AccountDetails;
import app.calendar.BaseCalendarFragment;
import app.calendar.CalendarRepository;
import app.calendar.CalendarUtils;
import app.dialogs.NotepadIntents;
import app.agenda.AppIndex;
import app.notebook.Note;
import app.notebook.NoteOpener;
import app.ui.NewNoteOptionsSheet;
import app.ui.NoteSelectDialogFragment;
import app.ui.NoteSelectionListener;
import app.ui.NotebookAdapter;
import app.ui.UiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Acts as the save listener for the edit screen it opens and as the option listener for the delete
 * dialog it shows, so both report back into this fragment. Most fields are view references filled
 * by bindViews, plus the event state that loadEvents writes and the edit and delete actions read.
 */
public class EventDetailFragment extends BaseCalendarFragment implements EventEditFragment.EventSaveListener, DeleteOptionDialog.OptionListener {
    // instance id of the displayed event occurrence
    long instanceId;
    /**
     * Holds the class's simple name; the tag locals in buildEventKey, setupNotebookList and the
     * delete paths shadow it inside those methods.
     */
    String tag = EventDetailFragment.class.getSimpleName();
    TextView titleView;
    TextView locationView;
    // container layouts holding the event location and description,
    // needed to toggle their visibility
    LinearLayout locationContainer;
    LinearLayout descriptionContainer;
    TextView descriptionView;
    // Label shown when there are no notes linked to this event
    TextView noNotesLabel;
    TextView timeView;
    TextView calendarNameView;
    TextView repeatView;
    /**
     * Begin and end millis of the last instance row loadEvents read; inside loadEvents a local
     * Calendar of the same name hides the first field only within the labelled block.
     */
    long beginTime, endTime;
    ImageView editButton, deleteButton;
    /**
     * Event id from the arguments; zero means none was given, and the delete actions do nothing in
     * that case.
     */
    long eventId;
    /**
     * Starts as the CurDate argument, then loadEvents overwrites it with the instance's begin
     * millis, so edit and delete work from the occurrence's real start rather than the passed
     * date.
     */
    long curDate;
    private TextView reminderView;
    private LinearLayout reminderLayout;
    // Edit, header and delete layouts
    RelativeLayout editLayout, headerLayout, deleteLayout;
    // bar showing the event's color
    LinearLayout colorBar;
    /**
     * Starts true and is set false only when loadEvents finds an access level of 200; launchEditor
     * checks it before opening the editor.
     */
    private boolean editable = true;
    // inner instance of Event Object to store detail of the event
    CalendarEvent eventDetail = null;

    /**
     * Builds a provider URI that acts as a sync adapter for the named account. The account type
     * comes from the first entry in CalendarRepository's list whose name equals whichCal; if no
     * name matches, or the list is empty, the type stays "LOCAL". The activity parameter is not
     * read.
     */
    static Uri buildAccountUri(Uri uri, String whichCal, Activity activity) {
        String accType = "LOCAL";
        List<AccountDetails> accList = CalendarRepository.instance.getAccounts();
        for (int i = 0; i < accList.size(); i++) {
            AccountDetails bean = accList.get(i);
            if (bean.getAccountName().equals(whichCal)) {
                accType = bean.getAccountType();
                break;
            }
        }
        // All three query parameters are appended together, because a sync-adapter call is matched
        // by account name and type as well as by the flag.
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, whichCal).appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, accType).build();
    }

    /**
     * Refuses with a toast when the event is read-only. Otherwise it opens EventEditFragment with
     * this fragment as its save listener, passing the current occurrence date and event id, so a
     * later save lands in onEventSaved.
     */
    private void launchEditor() {
        if (!editable) {
            UiUtils.showToast(getActivity(), "This event can not be edited");
            return;
        }
        // Open the edit screen for this event
        Fragment editFragment = EventEditFragment.newInstance(this);
        Bundle bundle = new Bundle();
        // These keys match the ones bindViews reads, so the editor receives the same date and id
        // this screen was built from.
        bundle.putLong("CurDate", curDate);
        bundle.putLong("EventId", eventId);
        bundle.putString("callFor", "EventEdit");
        editFragment.setArguments(bundle);
        ((MainActivity) getActivity()).showFragment(editFragment, true, editFragment.getTag());
    }

    /**
     * Fills every detail view from the instances of eventID that fall in the local day containing
     * start. It also builds eventDetail and then loads the reminder text. If several instance rows
     * come back, each pass of the loop overwrites the views and fields, so the last row wins. An
     * exception from parsing propagates to the caller after the cursor is closed.
     */
    private void loadEvents(Date start, long eventID) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        long millis = start.getTime();
        // The labelled block keeps the local Calendar, named like the beginTime field, limited to
        // computing the day bounds; after it, beginTime means the long field again.
        build:
        {
            final Calendar beginTime = CalendarUtils.newCalendar();
            beginTime.setTimeInMillis(millis);
            beginTime.set(Calendar.HOUR_OF_DAY, 0);
            beginTime.set(Calendar.MINUTE, 0);
            beginTime.set(Calendar.SECOND, 0);
            beginTime.set(Calendar.MILLISECOND, 0);
            // Instances URIs take a begin and an end path segment. Midnight and midnight plus one
            // day select a single local day. For example, a start in the afternoon gives the range
            // from that day's 00:00 to the next day's 00:00.
            ContentUris.appendId(builder, beginTime.getTimeInMillis());
            ContentUris.appendId(builder, beginTime.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
        }
        // Without READ_CALENDAR the method returns silently, leaving the views blank and
        // eventDetail null; setupNotebookList then shows the empty-notes label.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
        return;
    }
        String arr[] = new String[1];
        arr[0] = "" + eventID;
        // The projection has 20 columns, and later reads depend on their positions: 0 _ID, 2
        // BEGIN, 3 END, 4 ALL_DAY, 5 EVENT_COLOR, 6 DESCRIPTION, 7 EVENT_LOCATION, 8 EVENT_ID, 9
        // HAS_ALARM, 10 RRULE, 13 CALENDAR_ACCESS_LEVEL, 14 CALENDAR_DISPLAY_NAME, 17 DTSTART, 18
        // DTEND and 19 CALENDAR_ID. Inserting a column shifts every later index.
        Cursor cursor = getActivity().getContentResolver().query(builder.build(), new String[]{CalendarContract.Instances._ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_COLOR, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.HAS_ALARM, CalendarContract.Instances.RRULE, CalendarContract.Instances.DTEND, CalendarContract.Instances.DURATION, CalendarContract.Instances.CALENDAR_ACCESS_LEVEL, CalendarContract.Instances.CALENDAR_DISPLAY_NAME, CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.EXRULE, CalendarContract.Instances.DTSTART, CalendarContract.Instances.DTEND, CalendarContract.Instances.CALENDAR_ID}, "event_id = ?", arr, null);
        boolean allDay = false;
        boolean hasReminder = false;
        // Keeps the EVENT_ID of the last row read; the reminder query after the loop uses it, so
        // it stays 0 when no row was found.
        long event_id_ = 0;
        try {
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    instanceId = cursor.getInt(0);
                    String title = cursor.getString(1);
                    beginTime = (cursor.getLong(2));
                    endTime = (cursor.getLong(3));
                    Date datetime;
                    Date dateend;
                    dateend = new Date(cursor.getLong(3));
                    // ALL_DAY and HAS_ALARM are read as strings and treated as true for anything
                    // other than "0".
                    allDay = !cursor.getString(4).equals("0");
                    int eventColor = cursor.getInt(5);
                    String desc = cursor.getString(6);
                    String location = cursor.getString(7);
                    event_id_ = cursor.getLong(8);
                    hasReminder = !cursor.getString(9).equals("0");
                    int access_level = cursor.getInt(13);
                    SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd");
                    if (allDay) {
                        // All-day instances have their begin passed through
                        // CalendarUtils.allDayToLocalMillis before display; timed instances use
                        // BEGIN as it is.
                        datetime = new Date(CalendarUtils.allDayToLocalMillis(beginTime));
                    } else {
                        datetime = new Date(beginTime);
                    }
                    int date = Integer.parseInt(simpleDateformat.format(datetime));
                    int curdate = Integer.parseInt(simpleDateformat.format(millis));
                    // From here on, edit and delete use this instance's begin rather than the date
                    // from the arguments.
                    curDate = beginTime;
                    titleView.setText("" + title);


                    // Empty and null text both hide the whole container, so no blank label row is
                    // left behind.
                    if (location != null && !location.isEmpty()) {
                        locationContainer.setVisibility(View.VISIBLE);
                        locationView.setText(location);
                    } else {
                        locationContainer.setVisibility(View.GONE);
                    }

                    if (desc != null && !desc.isEmpty()) {
                        descriptionContainer.setVisibility(View.VISIBLE);
                        descriptionView.setText(desc);
                    } else {
                        descriptionContainer.setVisibility(View.GONE);
                    }

                    // For every access level except 200, the text shows the start date, plus times
                    // when the event is timed. The 200 case shows the date with "All Day" here,
                    // and the later block for the same level replaces the text again.
                    if (access_level != 200) {
                        int st_date, ed_date, st_month, st_year, ed_month, ed_year;
                        st_date = datetime.getDate();
                        st_month = datetime.getMonth();
                        st_year = datetime.getYear();
                        ed_date = dateend.getDate();
                        ed_month = dateend.getMonth();
                        ed_year = dateend.getYear();

                        Date current_date = new Date();
                        String date_text = "";
                        String st_time = "", ed_time = "";
                        // The year is shown only when the start falls outside the current year,
                        // for example "EEEE, MMM  dd" for an event later this year.
                        if (st_year != current_date.getYear()) {
                            SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM  dd, yyyy");
                            date_text = df.format(datetime);
                        } else {
                            SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM  dd");
                            date_text = df.format(datetime);
                        }
                        SimpleDateFormat time_df = new SimpleDateFormat("hh:mm a");
                        st_time = time_df.format(datetime);
                        // Start and end on the same local day give two lines: the date, then
                        // "start - end". Otherwise the first line carries the start time and the
                        // second line the end date and time.
                        if (st_date == ed_date && st_month == ed_month && st_year == ed_year) {
                            SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                            ed_time = df.format(dateend);
                            if (!allDay)
                                timeView.setText(date_text + "\n" + st_time + " - " + ed_time);
                            else
                                timeView.setText(date_text + "\n" + "All Day");
                        } else {
                            String st = "", ed = "";
                            // The end-date text uses the same year test as the start, based on the
                            // start's year.
                            if (st_year != current_date.getYear()) {
                                SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM  dd, yyyy");
                                st = df.format(dateend);
                            } else {
                                SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM  dd");
                                st = df.format(dateend);
                            }
                            SimpleDateFormat time2_df = new SimpleDateFormat("hh:mm a");
                            ed_time = time2_df.format(dateend);
                            if (!allDay)
                                timeView.setText(date_text + ", " + st_time + " - " + "\n" + st + ", " + ed_time);
                            else
                                timeView.setText(date_text + "\n" + "All Day");
                        }
                    } else {
                        Date current_date = new Date();
                        String date_text = "";
                        if (datetime.getYear() != current_date.getYear()) {
                            SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM  dd, yyyy");
                            date_text = df.format(datetime);
                        } else {
                            SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM  dd");
                            date_text = df.format(datetime);
                        }
                        timeView.setText(date_text + "\n" + "All Day");
                    }
                    String duration = "";
                    String rules = cursor.getString(10);
                    // A null RRULE hides the repeat row in the else branch; any non-empty rule
                    // shows it.
                    if (rules != null) {
                        if (!rules.equalsIgnoreCase("") || !rules.isEmpty()) {
                            repeatView.setVisibility(View.VISIBLE);
                            // Each ";" part is split at "=" into key and value, so a rule such as
                            // "FREQ=WEEKLY;BYDAY=MO" becomes a map with FREQ and BYDAY. A repeated
                            // key keeps its last value.
                            String[] parts = rules.split(";");
                            int count = parts.length;
                            String freq = "";
                            HashMap<String, String> rrule = new HashMap<>();
                            for (int i = 0; i < parts.length; i++) {
                                String rule = parts[i];
                                rrule.put(rule.split("=")[0], rule.split("=")[1]);
                            }
                            // A rule of exactly two parts holding FREQ and WKST, such as
                            // "FREQ=WEEKLY;WKST=SU", maps to preset labels: customRepeat items 1
                            // to 4 for daily, weekly, monthly and yearly. Any other FREQ leaves
                            // the text empty while the row stays visible.
                            if (count == 2 && rules.contains("FREQ") && rules.contains("WKST")) {
                                if (rrule.containsKey("FREQ")) {
                                    freq = rrule.get("FREQ");
                                    if (freq.equalsIgnoreCase("DAILY")) {
                                        duration = getResources().getStringArray(R.array.customRepeat)[1];
                                    } else if (freq.equalsIgnoreCase("WEEKLY")) {
                                        duration = getResources().getStringArray(R.array.customRepeat)[2];
                                    } else if (freq.equalsIgnoreCase("MONTHLY")) {
                                        duration = getResources().getStringArray(R.array.customRepeat)[3];
                                    } else if (freq.equalsIgnoreCase("YEARLY")) {
                                        duration = getResources().getStringArray(R.array.customRepeat)[4];
                                    }
                                }
                            } else {
                                // Every other rule is spelled out piece by piece after the repeat
                                // label. For example, "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" gives
                                // the label followed by " every 2 weeks on Monday , Wednesday ;".
                                duration = getString(R.string.repeat);
                                int interval = 1;
                                if (rrule.containsKey("INTERVAL")) {
                                    interval = Integer.parseInt(rrule.get("INTERVAL"));
                                    // INTERVAL=1 adds only the trailing space, and a missing
                                    // INTERVAL keeps interval at 1, so the FREQ value is then
                                    // appended as it is.
                                    duration += interval > 1 ? " every " + interval : "";
                                    duration += " ";
                                }
                                if (rrule.containsKey("FREQ")) {
                                    freq = rrule.get("FREQ");
                                    if (interval > 1) {
                                        if (freq.equalsIgnoreCase("daily"))
                                            duration += "days";
                                        else if (freq.equalsIgnoreCase("weekly"))
                                            duration += "weeks";
                                        else if (freq.equalsIgnoreCase("monthly"))
                                            duration += "months";
                                        else if (freq.equalsIgnoreCase("yearly"))
                                            duration += "years";
                                    } else {
                                        // With an interval of 1, the raw FREQ value is used, so
                                        // "FREQ=DAILY" yields the label followed by " DAILY ".
                                        duration += " " + rrule.get("FREQ");
                                    }
                                    duration += " ";
                                }
                                // Weekly BYDAY codes become day names in rule order. The first one
                                // is prefixed with "on" and the rest with ", ", and unknown codes
                                // are skipped.
                                if (freq.equalsIgnoreCase("weekly") && rrule.containsKey("BYDAY")) {
                                    String byday = rrule.get("BYDAY");
                                    String weekDay[] = null;
                                    if (byday.contains(",")) {
                                        weekDay = byday.split(",");
                                    } else {
                                        weekDay = new String[]{byday};
                                    }
                                    String str = "";
                                    for (int p = 0; p < weekDay.length; p++) {
                                        if (weekDay[p].equalsIgnoreCase("SU")) {
                                            if (str.equalsIgnoreCase("")) {
                                                str += "on Sunday ";
                                            } else
                                                str += ", Sunday ";
                                        } else if (weekDay[p].equalsIgnoreCase("MO")) {
                                            if (str.equalsIgnoreCase("")) {
                                                str += "on Monday ";
                                            } else
                                                str += ", Monday ";
                                        } else if (weekDay[p].equalsIgnoreCase("TU")) {
                                            if (str.equalsIgnoreCase("")) {
                                                str += "on Tuesday ";
                                            } else
                                                str += ", Tuesday ";
                                        } else if (weekDay[p].equalsIgnoreCase("WE")) {
                                            if (str.equalsIgnoreCase("")) {
                                                str += "on Wednesday ";
                                            } else
                                                str += ", Wednesday ";
                                        } else if (weekDay[p].equalsIgnoreCase("TH")) {
                                            if (str.equalsIgnoreCase("")) {
                                                str += "on Thursday ";
                                            } else
                                                str += ", Thursday ";
                                        } else if (weekDay[p].equalsIgnoreCase("FR")) {
                                            if (str.equalsIgnoreCase("")) {
                                                str += "on Friday ";
                                            } else
                                                str += ", Friday ";
                                        } else if (weekDay[p].equalsIgnoreCase("SA")) {
                                            if (str.equalsIgnoreCase("")) {
                                                str += "on Saturday ";
                                            } else
                                                str += ", Saturday ";
                                        }
                                    }
                                    duration += str + ";";
                                }
                                // For example, "FREQ=MONTHLY;BYDAY=2TU" ends as " MONTHLY (on
                                // every  second Tuesday); ". Ordinals of 0 or above 4 add no word
                                // before the day name.
                                if (freq.equalsIgnoreCase("monthly") && rrule.containsKey("BYDAY")) {
                                    String[] bydayList = rrule.get("BYDAY").split(",");
                                    duration += "(on every ";
                                    for (int q = 0; q < bydayList.length; q++) {
                                    String byday = bydayList[q];
                                    if (q > 0) duration += ", ";
                                    String plus_days = "";
                                    String days = "";
                                    // The ordinal is read when a BYDAY item is longer than its
                                    // two-letter day code. Example: "-1SU" gives "last Sunday"
                                    // and "+2TU" gives " second Tuesday". Plain day codes are
                                    // matched whole against the day codes.
                                    if (byday.length() > 2) {
                                        plus_days = byday.substring(0, byday.length() - 2);
                                        int no_plus = Integer.parseInt(plus_days);
                                        days = byday.substring(byday.length() - 2, byday.length());
                                        if (no_plus < 0) {
                                            duration += "last ";
                                        } else if (no_plus == 1) {
                                            duration += " first ";
                                        } else if (no_plus == 2) {
                                            duration += " second ";
                                        } else if (no_plus == 3) {
                                            duration += " third ";
                                        } else if (no_plus == 4) {
                                            duration += " fourth ";
                                        }
                                    } else {
                                        days = byday;
                                    }
                                    if (days.equalsIgnoreCase("SU")) {
                                        duration += "Sunday";
                                    } else if (days.equalsIgnoreCase("MO")) {
                                        duration += "Monday";
                                    } else if (days.equalsIgnoreCase("TU")) {
                                        duration += "Tuesday";
                                    } else if (days.equalsIgnoreCase("WE")) {
                                        duration += "Wednesday";
                                    } else if (days.equalsIgnoreCase("TH")) {
                                        duration += "Thursday";
                                    } else if (days.equalsIgnoreCase("FR")) {
                                        duration += "Friday";
                                    } else if (days.equalsIgnoreCase("SA")) {
                                        duration += "Saturday";
                                    }
                                    }
                                    duration += "); ";
                                }
                                // Only the leading yyyyMMdd digits of UNTIL are read, because
                                // DateFormat.parse(String) stops after the pattern and ignores
                                // trailing text such as a "T...Z" time part. A value that fails to
                                // parse is logged, and no Until text is added.
                                if (rrule.containsKey("UNTIL")) {
                                    String until = rrule.get("UNTIL");
                                    SimpleDateFormat sdf_in = new SimpleDateFormat("yyyyMMdd");
                                    SimpleDateFormat sdf_out = new SimpleDateFormat("MM/dd/yyyy");
                                    try {
                                        Date date2 = sdf_in.parse(until);
                                        duration += "Until ";
                                        duration += sdf_out.format(date2);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // COUNT is copied as it is, so "COUNT=5" adds "for 5 times ".
                                if (rrule.containsKey("COUNT")) {
                                    duration += "for " + rrule.get("COUNT") + " times ";
                                }


                            }
                            repeatView.setText(duration);
                        }
                    } else {
                        repeatView.setVisibility(View.GONE);

                    }
                    // The event id passed in is the method's eventID argument, and the begin Date
                    // appears both as the start and as the last constructor argument.
                    eventDetail = new CalendarEvent(eventID, title, datetime, dateend, allDay, eventColor, access_level, datetime);
                    // The setters store values under the names the code passes them to: the RRULE
                    // through setLocation, the description through setRecurrenceRule, the location
                    // through setDescription, the alarm flag through setAllDay, DTSTART through
                    // setStartMillis, DTEND through setSyncId and CALENDAR_ID through setPriority.
                    // updateRecurrenceUntil reads the rule from location, and onOptionChosen
                    // compares startMillis, so these pairings must stay in step with those
                    // readers.
                    eventDetail.setLocation(rules);
                    eventDetail.setRecurrenceRule(desc);
                    eventDetail.setDescription(location);
                    eventDetail.setAllDay(hasReminder);
                    eventDetail.setStartMillis(cursor.getLong(17));
                    eventDetail.setSyncId(cursor.getLong(18));
                    eventDetail.setPriority(cursor.getInt(19));
                    eventDetail.setBegin(datetime);
                    // An event color of 0 falls back to the color of its calendar, looked up with
                    // the CALENDAR_ID value that setPriority just received.
                    int eventColorToDisplay = eventColor != 0 ? eventColor : CalendarRepository.instance.getAccountColor(eventDetail.getPriority());
                    GradientDrawable editDrawable, delDrawable;
                    editDrawable = (GradientDrawable) editLayout.getBackground();
                    delDrawable = (GradientDrawable) deleteLayout.getBackground();
                    // Masking with 0xFFFFFF drops the alpha byte, so 0xFF3366CC becomes "#3366CC",
                    // and Color.parseColor turns that back into an opaque color.
                    String colorCode = String.format("#%06X", 0xFFFFFF & eventColorToDisplay);
                    // An access level of 200 makes the screen read-only. The repeat row is hidden,
                    // the time shows only the date, the edit and delete layouts are hidden, and
                    // editable is cleared so that launchEditor refuses as well.
                    if (access_level == 200) {
                        repeatView.setVisibility(View.GONE);
                        timeView.setText("");
                        Date current_date = new Date();
                        String date_text = "";
                        if (datetime.getYear() != current_date.getYear()) {
                            SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM  dd, yyyy");
                            date_text = df.format(datetime);
                        } else {
                            SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM  dd");
                            date_text = df.format(datetime);
                        }
                        timeView.setText(date_text);
                        deleteLayout.setVisibility(View.GONE);
                        editLayout.setVisibility(View.GONE);
                        editable = false;
                        calendarNameView.setText("" + cursor.getString(14));
                    } else {
                        String calendarName = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_DISPLAY_NAME));
                        calendarNameView.setText(calendarName);
                    }
                    // The header and the color bar both take the same opaque color derived above.
                    headerLayout.setBackgroundColor(Color.parseColor(colorCode));
                    Drawable d = colorBar.getBackground();
                    d.setTint(Color.parseColor(colorCode));
                } while (cursor.moveToNext());
            }
        }
        } finally {
            // The cursor is closed even when a parse in the loop throws; the exception then
            // reaches bindViews, which logs it.
            cursor.close();
        }
        // The reminder query runs only when HAS_ALARM was set, and it uses the EVENT_ID of the
        // last instance row read.
        if (hasReminder) {
            reminderLayout.setVisibility(View.VISIBLE);
            // The event id is concatenated into the selection as a number rather than bound as an
            // argument.
            Cursor cursor_reminder = getActivity().getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, new String[]{CalendarContract.Reminders.MINUTES}, CalendarContract.Reminders.EVENT_ID + "=" + event_id_, null, null);
            if (cursor_reminder.getCount() > 0) {
                if (cursor_reminder.moveToFirst()) {
                    do {
                        Calendar cal;
                        // loop through all associated reminders
                        long id = cursor_reminder.getLong(0);
                        // Each reminder row overwrites both this value and the reminder text, so
                        // the last row is what stays shown and stored.
                        eventDetail.setEndMillis(id);
                        // Zero minutes means at the event's start, with a separate message for
                        // all-day events.
                        if (id == 0) {
                            if (allDay)
                                reminderView.setText(getResources().getString(R.string.msgAllDayRemAtEventTime));
                            else
                                reminderView.setText(getResources().getStringArray(R.array.reminder)[1]);
                        } else if (allDay) {
                            // All-day reminders of a day or more count days before, plus one. For
                            // example, 1440 minutes shows "2" followed by the day-before message.
                            if (id >= 24 * 60) {
                                reminderView.setText((1 + id / (24 * 60)) + " " + getString(R.string.msgAllDayRemAtEventTimeDayBefore));
                            } else {
                                // Shorter all-day reminders are shown as a clock time: midnight
                                // ending today, made by setting hour 24 on a lenient Calendar,
                                // minus the minutes. For example, 540 minutes gives "03:00 PM".
                                cal = Calendar.getInstance();
                                cal.set(Calendar.HOUR_OF_DAY, 24);
                                cal.set(Calendar.MINUTE, 0);
                                id = -id;
                                cal.add(Calendar.MINUTE, (int) id);
                                SimpleDateFormat simpleFormat = new SimpleDateFormat("hh:mm a");
                                reminderView.setText(getString(R.string.msgAllDayRemAtEventTimeMintBefore) + " " + simpleFormat.format(new Date(cal.getTimeInMillis())));
                            }
                        } else {
                            // Timed reminders use whole units with integer division: 45 shows 45
                            // minutes, 90 shows 1 hour and 2880 shows 2 days. Each unit name comes
                            // from customRem items 0 to 2.
                            if (id < 60) {
                                reminderView.setText("" + id + " " + getResources().getStringArray(R.array.customRem)[0] + " " + getString(R.string.before));
                            } else if (id >= 60 && id < 24 * 60) {
                                reminderView.setText("" + (id / 60) + " " + getResources().getStringArray(R.array.customRem)[1] + " " + getString(R.string.before));
                            } else if (id >= 24 * 60) {
                                reminderView.setText("" + (id / (24 * 60)) + " " + getResources().getStringArray(R.array.customRem)[2] + " " + getString(R.string.before));
                            }
                        }
                    } while (cursor_reminder.moveToNext());
                }
            }
            cursor_reminder.close();
        } else {
            reminderLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the key that links notes to this event: the shown calendar name, the event name and a
     * time tag, joined by "_". It dereferences eventDetail, so it throws when loadEvents never
     * found the event, and it depends on calendarNameView already holding the name.
     */
    private String buildEventKey() {
        String tag = "";
        String calendarName = calendarNameView.getText().toString();
        String eventName = eventDetail.name;
        long id = eventDetail.eventId;
        // Recurring events use the local midnight of this occurrence's begin, so each occurrence
        // day gets its own key.
        Calendar calendar = CalendarUtils.calendarAt(eventDetail.begin.getTime());
        if (eventDetail.isRecurring()) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            tag = "" + calendar.getTimeInMillis();
        } else {
            // When hasLocation() is true, a non-recurring event uses hour and minute without
            // padding, so 09:05 gives "9:5". Otherwise it uses the full begin millis.
            if (eventDetail.hasLocation()) {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minutes = calendar.get(Calendar.MINUTE);
                int sec = calendar.get(Calendar.SECOND);
                int millisc = calendar.get(Calendar.MILLISECOND);
                tag = hour + ":" + minutes;
            } else {
                tag = "" + calendar.getTimeInMillis();
            }
        }
        // For example, calendar "Work", event "Standup" and a tag "9:5" give "Work_Standup_9:5".
        // Changing this format would orphan the notes already linked under the old keys.
        return calendarName + "_" + eventName + "_" + tag;
    }

    /**
     * Ends a recurring event just before the chosen occurrence by rewriting its RRULE UNTIL. It
     * needs WRITE_CALENDAR; without it only a toast is shown. Any failure during the update is
     * caught, printed and reported in a toast.
     */
    private void updateRecurrenceUntil(Context context, CalendarEvent evt) {
        try {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, getString(R.string.checkPermission), Toast.LENGTH_LONG).show();
                return;
            }
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            String str = "";
            // The rule is read from evt.location, which is where loadEvents placed the RRULE
            // through setLocation.
            String currentRrule = evt.location;
            // The Calendar works in the device zone, and the formatter below writes the result in
            // UTC. A begin of 10:00:00 UTC therefore yields a time part of T095900Z.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(evt.getBegin().getTime());
            // UNTIL is set to one minute before the chosen occurrence, as a UTC date and time.
            calendar.add(Calendar.MINUTE, -1);
            SimpleDateFormat sdf_out = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            sdf_out.setTimeZone(TimeZone.getTimeZone("UTC"));
            // An existing UNTIL is replaced in a rebuilt rule. HashMap order is unspecified, so
            // the parts may come back in a different order, each followed by ";".
            if (currentRrule.contains("UNTIL")) {
                String[] parts = currentRrule.split(";");
                HashMap<String, String> rrule = new HashMap<>();
                for (int i = 0; i < parts.length; i++) {
                    String rule = parts[i];
                    rrule.put(rule.split("=")[0], rule.split("=")[1]);
                }
                if (rrule.containsKey("UNTIL")) {
                    rrule.put("UNTIL", sdf_out.format(calendar.getTimeInMillis()));
                }
                for (Map.Entry<String, String> entry : rrule.entrySet()) {
                    str += entry.getKey() + "=" + entry.getValue() + ";";
                }
            } else {
                // A rule without UNTIL gets one appended, after a ";" unless the rule already
                // ends in one.
                String base = currentRrule.replaceAll("COUNT=[^;]*;?", "");
                // Any COUNT part is removed first. For example, "FREQ=DAILY;COUNT=10" becomes
                // "FREQ=DAILY;" and then "FREQ=DAILY;UNTIL=..." with no extra separator.
                str = base + (base.endsWith(";") ? "" : ";") + "UNTIL=" + sdf_out.format(calendar.getTimeInMillis());
            }
            // Only the RRULE column is written; every other column of the event row is left as it
            // is.
            values.put(CalendarContract.Events.RRULE, str);
            long eventID = evt.eventId;
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
            // The write goes through the plain event URI, so the provider marks the change for
            // sync.
            cr.update(
                    uri,
                    values, null, null);
        } catch (Exception e) {
            // Failures such as a rule part without "=" end up here rather than crashing the delete
            // flow.
            e.printStackTrace();
            UiUtils.showToast(getActivity(), "This event could not be updated");
        }
    }

    /**
     * Wires up the views, loads the event and installs the click handlers, in that order.
     * setupNotebookList runs last because it needs the eventDetail and calendar name that
     * loadEvents fills in.
     */
    private void bindViews(final View view) {
        //Layouts
        titleView = view.findViewById(R.id.eventTitle);
        locationView = view.findViewById(R.id.eventLocation);
        locationContainer = view.findViewById(R.id.eventLocationContainer);
        descriptionView = view.findViewById(R.id.eventDescription);
        descriptionContainer = view.findViewById(R.id.eventDescriptionContainer);
        noNotesLabel = view.findViewById(R.id.noNotesLinkedLabel);
        colorBar = view.findViewById(R.id.event_color);
        timeView = view.findViewById(R.id.eventTime);
        calendarNameView = view.findViewById(R.id.eventCalendarName);
        repeatView = view.findViewById(R.id.eventRepeatDetail);
        reminderView = view.findViewById(R.id.eventReminder);
        editButton = view.findViewById(R.id.eventEdit);
        deleteButton = view.findViewById(R.id.eventDelete);
        ImageView cancelButton = view.findViewById(R.id.cancel);
        editLayout = view.findViewById(R.id.rlEdit);
        headerLayout = view.findViewById(R.id.rlHeader);
        deleteLayout = view.findViewById(R.id.rlDelete);
        reminderLayout = view.findViewById(R.id.llReminder);
        // getArguments() must be non-null here, so the fragment has to be created with CurDate and
        // EventId arguments; onEventSaved replaces them after an edit.
        curDate = getArguments().getLong("CurDate");
        Date receivedDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(curDate);
        receivedDate = cal.getTime();
        eventId = getArguments().getLong("EventId");
        // A failure while loading is only logged, and the screen stays with whatever views were
        // already filled.
        try {
            loadEvents(receivedDate, eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With an empty back stack, this screen is the activity's root, so the activity is
                // finished; the pop that follows then has nothing to remove.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    ((MainActivity) getActivity()).finish();
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                launchEditor();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The delete button does nothing without an event id; the delete menu action
                // applies the same guard.
                if (eventId != 0)
                    confirmDelete(new Date(curDate), eventId);
            }
        });
        setupNotebookList(view);
    }

    /**
     * Lists the notes tagged with this event's key and wires the controls that edit the list, link
     * an existing note or create a new note carrying the key. Every handler captures eventTag
     * once, so the key stays the one computed when the view was built.
     */
    private void setupNotebookList(View view) {
        String tag = "";
        // If eventDetail was never loaded, buildEventKey throws, and no notes are listed or
        // linked.
        try {
            tag = buildEventKey();
        } catch (Exception e) {
            e.printStackTrace();
            noNotesLabel.setVisibility(View.VISIBLE);
            return;
        }
        final String eventTag = tag;
        // Nested scrolling is turned off so the list scrolls together with the surrounding layout.
        RecyclerView notebookList = view.findViewById(R.id.expandable_notebooks);
        notebookList.setNestedScrollingEnabled(false);
        notebookList.setLayoutManager(new LinearLayoutManager(getContext()));

        NoteSelectionListener selectList = new NoteSelectionListener() {
            @Override
            public void onNoteHighlighted(Note note) {
                // The unlink option of a note in this list removes this event's key from it and
                // reloads the list and the empty label.
                note.removeCalendarEventTag(eventTag);
                ArrayList<Note> noteList = AppIndex.instance.getNotesByEventTag(eventTag);
                noNotesLabel.setVisibility(noteList.size() == 0 ? View.VISIBLE : View.GONE);
                ((NotebookAdapter) notebookList.getAdapter()).setItems(noteList);
            }

            @Override
            public void onNoteChosen(Note note) {
                // Tapping a note opens it through the hosting MainActivity.
                NoteOpener.openNote(note, (MainActivity) getActivity());
            }
        };
        // The first fill uses the same lookup as the listeners below, so the empty label and the
        // list agree from the start.
        ArrayList<Note> noteList = AppIndex.instance.getNotesByEventTag(tag);
        if (noteList.size() == 0) {
            noNotesLabel.setVisibility(View.VISIBLE);
        } else {
            noNotesLabel.setVisibility(View.GONE);
        }
        notebookList.setAdapter(new NotebookAdapter(getContext(), noteList, selectList));

        view.findViewById(R.id.edit_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The suppress-selection flag is static on NotebookAdapter, so toggling it affects
                // every adapter instance; notifying this one redraws its rows in the new mode.
                NotebookAdapter.setSuppressSelection(!NotebookAdapter.isSuppressSelection());
                notebookList.getAdapter().notifyDataSetChanged();
            }
        });
        view.findViewById(R.id.link_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                // Linking and creating notes both need a signed-in user; without one, only a toast
                // appears.
                if (!activity.isSignedIn()) {
                    UiUtils.showToast(getActivity(), getString(R.string.login_required_msg));
                    return;
                }
                // Selection mode is switched back on before the picker opens, so the list returns
                // to normal rows.
                NotebookAdapter.setSuppressSelection(false);
                notebookList.getAdapter().notifyDataSetChanged();
                NoteSelectionListener selectList = new NoteSelectionListener() {
                    @Override
                    public void onNoteHighlighted(Note note) {
                    }

                    @Override
                    public void onNoteChosen(Note note) {
                        // Notes picked from the dialog are tagged through
                        // addCalendarEventTagLocal.
                        note.addCalendarEventTagLocal(eventTag);
                        ArrayList<Note> noteList = AppIndex.instance.getNotesByEventTag(eventTag);
                        noNotesLabel.setVisibility(noteList.size() == 0 ? View.VISIBLE : View.GONE);
                        ((NotebookAdapter) notebookList.getAdapter()).setItems(noteList);
                    }
                };
                // After each note is chosen, the list and the empty label are refreshed from the
                // index, not from the adapter.
                NoteSelectDialogFragment.create(selectList).show(getFragmentManager(), "ReminderDialogFragment");
            }
        });
        view.findViewById(R.id.add_new_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if (!activity.isSignedIn()) {
                    UiUtils.showToast(getActivity(), getString(R.string.login_required_msg));
                    return;
                }
                NotebookAdapter.setSuppressSelection(false);
                notebookList.getAdapter().notifyDataSetChanged();
                Bundle bundle = new Bundle();
                // The new note receives the event key under the same argument name that
                // createBundle uses.
                bundle.putString(NotepadIntents.calendarEventTag, eventTag);
                NewNoteOptionsSheet sheet = NewNoteOptionsSheet.newInstanceWithArgs(null, bundle);
                sheet.show(getActivity().getSupportFragmentManager(), sheet.getTag());
            }
        });
    }

    /**
     * Supplies the event key to the base fragment under NotepadIntents.calendarEventTag. Like
     * buildEventKey, it throws when eventDetail was never loaded.
     */
    @Override
    public Bundle createBundle() {
        Bundle args = new Bundle();
        String tag = buildEventKey();
        args.putString(NotepadIntents.calendarEventTag, tag);
        return args;
    }

    /**
     * Chooses how to confirm a delete. It looks up this event's instances on the given local day;
     * a non-null RRULE leads to DeleteOptionDialog, and a null one leads to a plain yes/no dialog
     * that deletes the whole event. The query filters by the eventId field, and the eventID
     * parameter is not read.
     */
    void confirmDelete(Date date, long eventID) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Same one-day Instances range as in loadEvents: from local midnight to midnight plus one
        // day.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        long millis = date.getTime();

        build:
        {
            final Calendar beginTime = CalendarUtils.newCalendar();
            beginTime.setTimeInMillis(millis);
            beginTime.set(Calendar.HOUR_OF_DAY, 0);
            beginTime.set(Calendar.MINUTE, 0);
            beginTime.set(Calendar.SECOND, 0);
            beginTime.set(Calendar.MILLISECOND, 0);

            ContentUris.appendId(builder, beginTime.getTimeInMillis());
            ContentUris.appendId(builder, beginTime.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String arr[] = new String[1];
        arr[0] = "" + eventId;
        // This projection has 16 columns. Only index 2 (BEGIN) and index 10 (RRULE) are used, each
        // taken from the last row.
        Cursor cursor = getActivity().getContentResolver()
                .query(builder.build(), new String[]{CalendarContract.Instances._ID,
                                CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                                CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_COLOR,
                                CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.EVENT_LOCATION,
                                CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.HAS_ALARM,
                                CalendarContract.Instances.RRULE, CalendarContract.Instances.DTEND,
                                CalendarContract.Instances.DURATION,
                                CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
                                CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
                                CalendarContract.Instances.CALENDAR_ID}, "event_id = ?", arr,
                        null);
        long sd = 0;
        // The initial value is non-null, so when no instance row is found the option dialog is
        // still shown rather than the plain confirm.
        String rules = "";
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    sd = (cursor.getLong(2));
                    cursor.getLong(0);
                    rules = cursor.getString(10);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        if (rules != null) {
            final DeleteOptionDialog deleteDialog = DeleteOptionDialog.newInstance(this);
            Bundle args = new Bundle();
            args.putLong("EventId", eventId);
            // The occurrence's begin is passed as "begin"; onOptionChosen later receives a date to
            // use as the cancelled instance time.
            args.putLong("begin", sd);
            args.putString("option", "delete");
            // The loaded eventDetail goes along in the dialog arguments, and "option" tells the
            // dialog this is a delete rather than an edit.
            args.putSerializable("EventDetail", eventDetail);
            args.putBoolean("IsRRuleChange", false);
            deleteDialog.setArguments(args);
            deleteDialog.show(getFragmentManager(), DeleteOptionDialog.class.getName());
        } else {
            final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
            alert.setMessage(getResources().getString(R.string.delete_event_msg) + " " + "'" + titleView.getText().toString() + "'?");
            // requestFeature must run before the dialog's content is set, which happens on show,
            // so the call comes before show().
            alert.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    long eventID = Long.parseLong(String.valueOf(eventId));
                    if (getActivity() != null) {
                        // Deleting by _ID through the events URI removes the event together with
                        // all of its occurrences.
                        getActivity().getContentResolver().delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID + "=" + eventID, null);
                        CalendarUtils.refreshCalendarData(getActivity());
                        // The key is built from the in-memory eventDetail and the shown calendar
                        // name, so it can still be formed after the provider row is gone, and the
                        // matching notes lose their tag.
                        String tag = buildEventKey();
                        ArrayList<Note> noteList = AppIndex.instance.getNotesByEventTag(tag);
                        for (Note note : noteList) {
                            note.removeCalendarEventTag(tag);
                        }
                    }
                    dialog.dismiss();
                    // Closes the detail screen after the deletion.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            alert.show();
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared first so only this screen's edit and delete items remain, whatever
        // the activity or other fragments added.
        menu.clear();
        inflater.inflate(R.menu.event_detail_options, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity) getActivity()).showToolbar();
        // The options menu is enabled before the view is built, so onCreateOptionsMenu installs
        // this screen's items.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_event_detail, container, false);
        // All loading happens here, synchronously, while the view is created.
        bindViews(view);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // The menu actions reuse the same code as the edit and delete buttons, including the
        // zero-id guard for delete.
        switch (id) {
            case R.id.action_edit:
                launchEditor();
                break;
            case R.id.action_delete:
                if (eventId != 0)
                    confirmDelete(new Date(curDate), eventId);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).updateStatusBarColor();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).updateFabVisibility();
    }

    @Override
    public void onEventSaved(long mCurDate, long evId) {
        // The return happens only when the fragment is both not added and detached; otherwise the
        // arguments are replaced.
        if (!isAdded() && isDetached()) return;
        // The new date and id take effect only the next time bindViews reads the arguments, for
        // example when this view is created again after the editor is popped.
        Bundle bundle = new Bundle();
        bundle.putLong("CurDate", mCurDate);
        bundle.putLong("EventId", evId);
        setArguments(bundle);
    }

    /**
     * Applies the delete choice made in DeleteOptionDialog, then refreshes calendar data and
     * closes this screen. A null event only closes the screen.
     */
    @Override
    public void onOptionChosen(CalendarEvent evt, long evId, long date, String option) {
        if (evt == null) {
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        if (option.equals(getString(R.string.deleteOption1))) {
            // Option one cancels a single occurrence. It inserts an exception row for the eventId
            // field with ORIGINAL_INSTANCE_TIME set to the given date and a cancelled status, and
            // the series itself stays in place.
            Uri exceptionsUri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_EXCEPTION_URI, String.valueOf(eventId));
            ContentValues cv = new ContentValues();
            cv.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, date);
            cv.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
            getContext().getContentResolver().insert(exceptionsUri, cv);
        } else if (option.equals(getString(R.string.deleteOption2))) {
            if (getActivity() != null) {
                // Option two deletes the whole series by _ID, and the notes tagged with this
                // event's key are untagged afterwards.
                getActivity().getContentResolver().delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID + "=" + evId, null);
            }
            String tag = buildEventKey();
            ArrayList<Note> noteList = AppIndex.instance.getNotesByEventTag(tag);
            for (Note note : noteList) {
                note.removeCalendarEventTag(tag);
            }

        } else if (option.equals(getString(R.string.deleteOption3))) {
            // Option three ends the series before this occurrence. The cutoff is one minute before
            // its begin, matching the UNTIL that updateRecurrenceUntil would write.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(evt.begin.getTime());
            c.add(Calendar.MINUTE, -1);
            // If the series start is at or after the cutoff, for example when the chosen
            // occurrence is the first one, nothing would remain before it, so the whole event is
            // deleted instead.
            if (evt.startMillis >= c.getTimeInMillis()) {
                if (getActivity() != null) {
                    getActivity().getContentResolver().delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID + "=" + evId, null);
                }
            } else {
                // Otherwise the rule's UNTIL is rewritten, and earlier occurrences stay.
                updateRecurrenceUntil(getActivity(), evt);
            }
        }

        // Calendar data is refreshed before the screen is popped, so the screen shown next
        // reflects the change.
        CalendarUtils.refreshCalendarData(getActivity());
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
