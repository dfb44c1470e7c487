/*
 * Builds a scrolling agenda from the Android calendar provider's instances, covering January ten
 * years back to December ten years ahead. onCreateView reads colour and font preferences, computes
 * that range and calls loadEvents, then installs a ScheduleAdapter whose click listener opens a
 * detail or creation screen. onActivityResult repeats the load, keeping the same listener.
 * loadEvents splits multi-day timed instances into one row per day, filters rows against an RRULE
 * UNTIL date, and adds placeholder rows for today and the selected day. It then sorts by begin and
 * stores the row positions of the selected day (scrollTarget) and of today (todayPosition). The
 * adapter reports each row's getLastUpdated time as its item id, and the scroll listener,
 * createBundle and the add button read that id back as a date.
 */
package app.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.core.PreferenceHelper;
import app.dialogs.NotepadIntents;
import com.zalterex.calendar.CalendarEvent;
import com.zalterex.calendar.EventDetailFragment;
import com.zalterex.calendar.EventEditFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ScheduleFragment extends BaseCalendarFragment {
    String tag = ScheduleFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    ScheduleAdapter adapter;
    /**
     * Epoch-millisecond bounds of the loaded window, set once in onCreateView and reused when
     * onActivityResult reloads the list.
     */
    private long rangeStart;
    private long rangeEnd;
    private Context context;
    /**
     * Starts as the preference value but is overwritten by bindEvent for every bound row with that
     * row's colour.
     */
    private int eventColor;
    private int holidayColor;
    /**
     * Already scaled by CalendarUtils.scaleFontSize; bindEvent draws event titles 3 units larger
     * than this.
     */
    private int fontSize;
    private TextView todayTextView;
    /**
     * Static, so one value is shared by every instance of this fragment; it holds the first sorted
     * row dated today and is only updated when the query returns at least one row.
     */
    static int todayPosition;
    /**
     * Index of the first row on the selected day after sorting; stays 0 when the query returns no
     * rows.
     */
    private int scrollTarget = 0;
    /**
     * Millisecond time of the day to scroll to, taken from the "CurrDay" argument or, when that is
     * absent or zero, from the current time.
     */
    private long selectedDay = 0;
    @SuppressLint("MissingPermission")
    private List loadEvents(long rangeStart, long rangeEnd) {
        // The Instances URI needs the begin and end millis appended as two path segments, in that
        // order, for the provider to expand recurrences in that window.
        Uri.Builder url = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(url, rangeStart);
        ContentUris.appendId(url, rangeEnd);
        List events = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return events;
        }
        // The selected calendar ids are pasted into the selection as a comma list; rows come back
        // ordered by start day, then start minute.
        String ids = CalendarRepository.instance.getSelectedIds();
        Cursor c = context.getContentResolver().query(url.build(), new String[]{
                CalendarContract.Instances._ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.EVENT_COLOR,
                CalendarContract.Instances.RRULE,
                CalendarContract.Instances.DTEND,
                CalendarContract.Instances.DURATION,
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
                CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.CALENDAR_ID
        }, "calendar_id IN ( " + ids + " )", //Selects all events which are from the selected calendars
                null, "startDay ASC, startMinute ASC");

        // With an empty cursor no placeholder rows are added, so the list stays empty and the two
        // stored positions keep their previous values.
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    // Indexes follow the projection order above: 8 is EVENT_ID, 2 BEGIN, 3 END, 4
                    // EVENT_COLOR, 10 CALENDAR_ACCESS_LEVEL, 11 ALL_DAY and 12 CALENDAR_ID.
                    long eventID = c.getLong(8);
                    String title = c.getString(1);
                    long begin = c.getLong(2);
                    int eventColor = c.getInt(4);
                    Date end = new Date(c.getLong(3));
                    int access = c.getInt(10);
                    boolean isAllDay = c.getInt(11) > 0;
                    // Holds the calendar id, later stored as the event priority so bindEvent can
                    // look up the account colour when the event has no colour of its own.
                    int displayOrder = c.getInt(12);
                    String rrule = c.getString(5);
                    CalendarEvent event;
                    CalendarEvent event_1;
                    // The provider keeps all-day instances at UTC midnight, so their begin goes
                    // through CalendarUtils.utcToLocal before use; timed begins are used as they
                    // are.
                    Date beginDate = isAllDay ? new Date(CalendarUtils.utcToLocal(begin)) : new Date(begin);

                    // Calendar days crossed after the start day. For example, 10:00 to 09:00 two
                    // days later gives 2, so the instance becomes three rows titled "(Day 1/3)"
                    // to "(Day 3/3)". 22:00 to 02:00 gives 1; an end at the next midnight gives 0.
                    int days = CalendarUtils.daysBetween(beginDate.getTime(), end.getTime() - 1);
                    // Multi-day events are split per day unless the calendar access level is 200
                    if (days >= 1 && access != CalendarContract.Calendars.CAL_ACCESS_READ) {
                        // Keeps the bare title so each later day row can get its own "(Day n/m)"
                        // suffix instead of stacking onto the first one.
                        String eventTitle = title;
                        if (!isAllDay) {
                            // Only timed events get the suffix; a multi-day all-day event stays a
                            // single row under its plain title.
                            title += " (Day " + 1 + "/" + (days + 1) + ")";
                        }
                        event_1 = new CalendarEvent(eventID, title, beginDate, end, isAllDay, eventColor, access, beginDate);
                        event_1.markReminderSet(true);
                        event_1.setPriority(displayOrder);
                        // The instance is kept only if it begins on or before the UNTIL date.
                        // When UNTIL has no value or cannot be parsed, the exception is caught
                        // and the instance is dropped.
                        if (rrule != null && rrule.contains("UNTIL")) {
                            // Splits the rule into KEY=VALUE pairs; a part without '=' or with
                            // nothing after it is skipped, so "FREQ=WEEKLY;UNTIL=..." maps FREQ
                            // and UNTIL.
                            String[] split = rrule.split(";");
                            HashMap<String, String> map = new HashMap<>();
                            for (int i = 0; i < split.length; i++) {
                                if (split[i].split("=").length > 1) {
                                    map.put(split[i].split("=")[0], split[i].split("=")[1]);
                                }
                            }

                            // Only the leading yyyyMMdd digits of UNTIL are parsed; parse(String)
                            // stops there and ignores a trailing time such as "T235959Z".
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                            try {
                                Date d = sdf.parse(map.get("UNTIL"));
                                // Both sides are formatted as yyyyMMdd text, whose string order
                                // matches date order for four-digit years, so a begin on the UNTIL
                                // day itself still counts.
                                if (sdf.format(beginDate).compareTo(sdf.format(d)) <= 0) {
                                    events.add(event_1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            events.add(event_1);
                        }
                        // Truncates the start day to local midnight; each loop pass then adds one
                        // day, so day rows 2 to n start at midnight and keep the instance's
                        // original end.
                        Calendar mCal = Calendar.getInstance();
                        mCal.setTime(beginDate);
                        mCal.set(Calendar.HOUR_OF_DAY, 0); //set hours to zero
                        mCal.set(Calendar.MINUTE, 0); // set minutes to zero
                        mCal.set(Calendar.SECOND, 0); //set seconds to zero
                        mCal.set(Calendar.MILLISECOND, 0);
                        if (!isAllDay) {
                            // Runs once per extra day: days = 2 produces the rows for days 2 and
                            // 3.
                            for (int i = 1; i <= days; i++) {
                                mCal.add(Calendar.DATE, 1);
                                title = eventTitle + " (Day " + (i + 1) + "/" + (days + 1) + ")";
                                event = new CalendarEvent(eventID, title, mCal.getTime(), end, false, eventColor, access, mCal.getTime());
                                event.markReminderSet(true);
                                event.setPriority(displayOrder);
                                // The check below uses the first day's beginDate, not mCal, so
                                // every day row gets the same keep-or-drop result as the first
                                // row.
                                if (rrule != null && rrule.contains("UNTIL")) {
                                    String[] split = rrule.split(";");
                                    HashMap<String, String> map = new HashMap<>();
                                    for (int ii = 0; ii < split.length; ii++) {
                                        if (split[ii].split("=").length > 1) {
                                            map.put(split[ii].split("=")[0], split[ii].split("=")[1]);
                                        }
                                    }

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                                    try {
                                        Date d = sdf.parse(map.get("UNTIL"));
                                        if (sdf.format(beginDate).compareTo(sdf.format(d)) <= 0) {
                                            events.add(event);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    events.add(event);
                                }
                            }
                        }
                    } else {
                        // One-row path, taken for events that stay within one day and for any
                        // event from a read-access calendar.
                        event = new CalendarEvent(eventID, title, beginDate, end, isAllDay, eventColor, access, beginDate);
                        event.setPriority(displayOrder);
                        if (rrule != null && rrule.contains("UNTIL")) {
                            String[] split = rrule.split(";");
                            HashMap<String, String> map = new HashMap<>();
                            for (int i = 0; i < split.length; i++) {
                                if (split[i].split("=").length > 1) {
                                    map.put(split[i].split("=")[0], split[i].split("=")[1]);
                                }
                            }

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                            try {
                                Date d = sdf.parse(map.get("UNTIL"));
                                if (sdf.format(beginDate).compareTo(sdf.format(d)) <= 0) {
                                    events.add(event);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            events.add(event);
                        }
                    }

                } while (c.moveToNext());
            }

            //Adds NoEventsToday to empty CalendarEvent dates so the RecyclerView knows today exists
            final Calendar today;
            today = Calendar.getInstance();
            // ArrayList.indexOf calls the argument's equals with each element, so this anonymous
            // equals receives each CalendarEvent. It returns the first row whose row date falls on
            // today's day, month and year.
            final int todaysIndex = events.indexOf(new Object() {
                @Override
                public boolean equals(Object o) {
                    Calendar eventCal = Calendar.getInstance();
                    eventCal.setTime(((CalendarEvent) o).getLastUpdated());
                    return eventCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) && eventCal.get(Calendar.MONTH) == today.get(Calendar.MONTH) && eventCal.get(Calendar.YEAR) == today.get(Calendar.YEAR);
                }

            });
            Date todayTemp = today.getTime();
            // Today's placeholder has NO_ID and is read-only; bindEvent shows it as the "no events
            // today" card when unselected, and as a now-line when selected.
            CalendarEvent newEvent = new CalendarEvent(CalendarEvent.NO_ID, getString(R.string.noEventsToday), todayTemp, todayTemp, false, 2062715, 1, todayTemp);
            newEvent.markReadOnly(true);
            newEvent.setSelectable(true);
            // Marking it selected when today already has rows turns the placeholder into a
            // now-line instead of a duplicate card.
            if (todaysIndex > -1) //if event already exists for today, make so it doesn't show up
                newEvent.setSelected(true);
            else //if event doesn't exist for today, make so it does show up
                newEvent.setSelected(false);
            // Added in both cases, so once the cursor had any rows the sorted list contains at
            // least one row dated today.
            events.add(newEvent);
            final Calendar selectedDate = Calendar.getInstance();
            CalendarEvent selectedDayTemp = null;
            // onCreateView always sets selectedDay to a nonzero value, so this branch runs
            // whenever the list was loaded from there.
            if(selectedDay!=0){
                selectedDate.setTimeInMillis(selectedDay);
                int selectedIndex = events.indexOf(new Object() {
                    @Override
                    public boolean equals(Object o) {
                        Calendar eventCal = Calendar.getInstance();
                        eventCal.setTime(((CalendarEvent) o).getLastUpdated());
                        return eventCal.get(Calendar.DAY_OF_MONTH) == selectedDate.get(Calendar.DAY_OF_MONTH) && eventCal.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) && eventCal.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR);
                    }

                });
                // When the selected day has no rows, a DEFAULT_ID placeholder is added that is
                // neither read-only nor selected, so it renders as a normal "no events" card;
                // tapping it opens event creation.
                if(selectedIndex==-1) {
                    Date selectedTemp = selectedDate.getTime();
                    selectedDayTemp =  new CalendarEvent(CalendarEvent.DEFAULT_ID, getString(R.string.noEventsToday), selectedTemp, selectedTemp, false, 2062715, 1, selectedTemp);
                    selectedDayTemp.setSelectable(true);
                    selectedDayTemp.setSelected(false);
                    events.add(selectedDayTemp);
                }
                else {
                    selectedDayTemp = (CalendarEvent) events.get(selectedIndex);
                }
            }

            // Collections.sort is stable, so rows with equal begin times keep the provider's
            // order; placeholders carry the current time or the selectedDay millis, so they land
            // among that day's timed rows.
            Collections.sort(events, new Comparator<CalendarEvent>() {
                @Override
                public int compare(CalendarEvent calendarEvent, CalendarEvent t1) {
                    return compareByBegin(calendarEvent, t1);
                }

                public int compareByBegin(CalendarEvent e1, CalendarEvent e2) {
                    return e1.getBegin().compareTo(e2.getBegin());
                }

            });
            if(selectedDayTemp!=null){
                // Searched again because sorting moved every row; the result is the first row on
                // the selected day after sorting.
                int selectedIndex = events.indexOf(new Object() {
                    @Override
                    public boolean equals(Object o) {
                        Calendar eventCal = Calendar.getInstance();
                        eventCal.setTime(((CalendarEvent) o).getLastUpdated());
                        return eventCal.get(Calendar.DAY_OF_MONTH) == selectedDate.get(Calendar.DAY_OF_MONTH) && eventCal.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) && eventCal.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR);
                    }
                });
                scrollTarget = selectedIndex;
            }
            // Today's placeholder guarantees this finds a row, so todayPosition is at least 0
            // whenever this block runs.
            todayPosition = events.indexOf(new Object() {
                @Override
                public boolean equals(Object o) {
                    Calendar eventCal = Calendar.getInstance();
                    eventCal.setTime(((CalendarEvent) o).getLastUpdated());
                    return eventCal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) && eventCal.get(Calendar.MONTH) == today.get(Calendar.MONTH) && eventCal.get(Calendar.YEAR) == today.get(Calendar.YEAR);
                }
            });
        }
        // Closed on both paths, including when the cursor was empty.
        c.close();
        return events;
    }

    @Override
    public void reload() {
        // Scrolls back to today's first row.
        recyclerView.scrollToPosition(todayPosition);
    }

    @Override
    public Bundle createBundle() {
        Bundle bundle = new Bundle();
        long cdate = getFirstVisibleDate();
        bundle.putLong(NotepadIntents.calendarDayNoteTime, cdate);
        bundle.putLong("CurDate", cdate);
        return bundle;
    }
    /**
     * Item ids are row dates in millis. Today's millis from CalendarUtils.getToday are the
     * fallback when the fragment is not visible or no row is on screen, for example with an empty
     * list (position -1).
     */
    public long getFirstVisibleDate(){
        if (!isVisible()){
            return CalendarUtils.getToday().getTimeInMillis();
        }
        int pos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (pos>-1){
            Long Id = adapter.getItemId(pos);
            return  Id;
        }
        return CalendarUtils.getToday().getTimeInMillis();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keeps the listener from the old adapter, because the click handler is attached only
        // once, in onCreateView.
        OnViewClickListener listener = adapter.onItemClickListener;
        // Reloads after returning from another screen so new or edited events show, then jumps to
        // the freshly computed scrollTarget.
        adapter = new ScheduleAdapter(loadEvents(rangeStart, rangeEnd));
        adapter.setOnItemClickListener(listener);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(scrollTarget);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // Clearing first drops any items already in the shared menu, so only calendar_view_menu's
        // items remain.
        menu.clear();
        inflater.inflate(R.menu.calendar_view_menu, menu);
        MenuItem item = menu.findItem(R.id.action_currentDate);
        item.setVisible(true);
        item.setActionView(R.layout.item_current_date_textview);
        todayTextView = (TextView) ((TextView) item.getActionView()).findViewById(R.id.today);
        Calendar calendar = CalendarUtils.getToday();
        // The action view shows today's day of month as text; tapping it scrolls to todayPosition.
        todayTextView.setText(""+calendar.get(Calendar.DAY_OF_MONTH));
        todayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(todayPosition);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_schedule_cursor_recycle, container, false);
        context = getActivity();
        setHasOptionsMenu(true);
        recyclerView = view.findViewById(R.id.lstSchedule);
        FloatingActionButton addEvent = view.findViewById(R.id.addEvent);

        // Colours are stored as decimal integer strings; the hex defaults are decoded to the same
        // form so parseInt reads stored and default values alike.
        eventColor = Integer.parseInt(PreferenceHelper.getString("eventColor", String.valueOf(Integer.decode("#008080")), getContext()));
        holidayColor = Integer.parseInt(PreferenceHelper.getString("holidayColor", String.valueOf(Integer.decode("#A0522D")), getContext()));
        // Font size is stored as a string with a default of "10", then scaled once here.
        fontSize = Integer.parseInt(PreferenceHelper.getString("fontsize2", "10", getContext()));
        fontSize = CalendarUtils.scaleFontSize(fontSize);

        setHasOptionsMenu(true);

        Calendar now = Calendar.getInstance();
        getActivity().setTitle(now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + now.get(Calendar.YEAR));
        // Creates a formatter that is immediately discarded; it has no effect on the range.
        new SimpleDateFormat("dd MM yyyy");
        // Start bound: day 1, ten years back, January, keeping the current time of day.
        now.set(Calendar.DAY_OF_MONTH, 1);
        now.add(Calendar.YEAR, -10);
        now.set(Calendar.MONTH, 0);
        rangeStart = now.getTimeInMillis();

        // End bound: day 31 is set first, then ten years are added, then the month is set to
        // December, starting from CalendarUtils.getToday.
        now = CalendarUtils.getToday();
        now.set(Calendar.DAY_OF_MONTH, 31);
        now.add(Calendar.YEAR, 10);
        now.set(Calendar.MONTH, 11);
        rangeEnd = now.getTimeInMillis();
        // getLong returns 0 for a missing "CurrDay" key, which the next check replaces with the
        // current time.
        if(getArguments()!=null){
            selectedDay = getArguments().getLong("CurrDay");
        }
        if(selectedDay==0){
            selectedDay = Calendar.getInstance().getTimeInMillis();
        }

        adapter = new ScheduleAdapter(loadEvents(rangeStart, rangeEnd));
        recyclerView.setAdapter(adapter);
        // Rows with a real event id open the detail screen with that id and the row date; the
        // NO_ID and DEFAULT_ID placeholders open the edit screen in creation mode for the row's
        // date instead.
        adapter.setOnItemClickListener(new OnViewClickListener() {
            @Override
            public void onViewClick(View view, int position) {
                CalendarEvent event = (CalendarEvent) adapter.events.get(position);
                if (event.getEventId() != CalendarEvent.NO_ID && event.getEventId() != CalendarEvent.DEFAULT_ID) {
                    Fragment eventDetailFragmentFragment = new EventDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("CurDate", event.getLastUpdated().getTime());
                    bundle.putLong("EventId", event.getEventId());
                    eventDetailFragmentFragment.setArguments(bundle);

                    ((MainActivity) getActivity()).showFragment(eventDetailFragmentFragment, true, "EventDetailFragment");
                } else {
                    Fragment eventEditFragment = new EventEditFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("CurDate", event.getLastUpdated().getTime());
                    bundle.putString("callFor", "EventCreation");
                    eventEditFragment.setArguments(bundle);

                    ((MainActivity) getActivity()).showFragment(eventEditFragment, true, "EventEditFragment");
                }
            }
        });
        // Uses scrollTarget as set by the loadEvents call above, so the list opens on the selected
        // day.
        recyclerView.scrollToPosition(scrollTarget);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The toolbar title follows the first fully visible row's month and year; when no
                // row is fully visible (position -1) it shows the current month.
                int pos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                Calendar cal = Calendar.getInstance();
                if (pos>=0){
                    Long Id = adapter.getItemId(pos);
                    cal.setTimeInMillis(Id);
                }
                String title = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal.get(Calendar.YEAR);
                getActivity().setTitle(title);
            }
        });
        addEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar cal = CalendarUtils.getToday();
                EventEditFragment eventEditFragment =new EventEditFragment();
                Bundle bundle = new Bundle();
                int pos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // A new event defaults to the first visible row's date, or today when nothing is
                // visible.
                bundle.putLong("CurDate", pos>-1?adapter.getItemId(pos):cal.getTimeInMillis());
                bundle.putString("callFor", "EventCreation");
                eventEditFragment.setArguments(bundle);
                ((MainActivity) getActivity()).showFragment(eventEditFragment, true, "EventEditFragment");
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).updateToolbar();
        ((MainActivity) getActivity()).updateNavigationMenu();
    }

    /**
     * Holds the sorted rows from loadEvents; the enclosing fragment reads events directly in its
     * click listener and swaps in a new adapter on reload.
     */
    class ScheduleAdapter extends RecyclerView.Adapter {
        private OnViewClickListener onItemClickListener;
        List events = new ArrayList();

        ScheduleAdapter(List events) {
            this.events = events;
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        @Override
        public long getItemId(int position) {
            CalendarEvent event = (CalendarEvent) events.get(position);
            return event.getLastUpdated().getTime();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindEvent((EventViewHolder) holder, position);
        }

        /**
         * Fills one row: time label, title, day header, month header and card colour. The header
         * visibility depends on the previous row, so results assume the list is sorted by date.
         */
        public void bindEvent(final EventViewHolder holder, int position) {
            CalendarEvent event = (CalendarEvent) events.get(position);

            long time = event.getLastUpdated().getTime();
            Boolean isMultiple = event.isRecurring();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            SimpleDateFormat sdf = new SimpleDateFormat("dd");
            String date = sdf.format(cal.getTimeInMillis());
            int month = cal.get(Calendar.MONTH);
            // Time is hidden when reminder minutes are 1 or 200 or hasReminder is true; recurring
            // rows show the "all day" text; all other rows show begin and end times as hh:mm a.
            if (event.getReminderMinutes() == 1 || event.hasReminder() || event.getReminderMinutes() == 200) {
                holder.timeText.setVisibility(View.GONE);
            } else if (isMultiple) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText("" + getString(R.string.allDay));
            } else {
                holder.timeText.setVisibility(View.VISIBLE);
                // The start time comes from the row date, so split day rows read from midnight to
                // the original end time, while first rows use the real begin.
                Date begin = new Date(time);
                long beginTime = begin.getTime();
                long endTime = event.getEnd().getTime();
                String outputPattern = "hh:mm a";
                SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
                holder.timeText.setText("" + outputFormat.format(beginTime) + " - " + outputFormat.format(endTime));
            }

            holder.eventText.setText(event.getName());
            holder.dateText.setText("" + date);
            holder.dayText.setText("" + cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase());
            holder.monthText.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal.get(Calendar.YEAR));

            final Calendar today = Calendar.getInstance();
            // A row dated today gets the filled circle and the primary colour; other rows take the
            // theme font colour resolved from themeFontColor.
            if (cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) && cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                holder.dateText.setBackgroundResource(R.drawable.circle_app_color);
                holder.dateText.setTextColor(Color.WHITE);
                holder.dayText.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else {
                TypedValue a = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.themeFontColor, a, true);
                holder.dateText.setBackgroundResource(0);
                holder.dateText.setTextColor(a.data);
                holder.dayText.setTextColor(a.data);
            }
            //Events
            if(event.isReadOnly()){
                if(event.isSelected()){
                    holder.eventLayout.setVisibility(View.GONE);
                    holder.nowLine.setVisibility(View.VISIBLE);
                }
                else{
                    holder.eventLayout.setVisibility(View.VISIBLE);
                    holder.nowLine.setVisibility(View.GONE);
                }
                holder.dateText.setVisibility(View.GONE);
                holder.dayText.setVisibility(View.GONE);
            }
            else if (!event.isSelected()) {
                holder.eventLayout.setVisibility(View.VISIBLE);
                holder.nowLine.setVisibility(View.GONE);
            }
            else{
                holder.eventLayout.setVisibility(View.GONE);
                holder.nowLine.setVisibility(View.GONE);
                holder.dateText.setVisibility(View.GONE);
                holder.dayText.setVisibility(View.GONE);
            }
            //Sets and keeps date and day split if they can be
            String previousDate = null;
            int previousMonth = -1;
            if (position > 0) {
                cal.setTimeInMillis(((CalendarEvent) events.get(position - 1)).getLastUpdated().getTime());
                previousDate = sdf.format(cal.getTimeInMillis());
                previousMonth = cal.get(Calendar.MONTH);
            }
            if (previousDate != null && previousDate.equals(date) && (!previousDate.equals(date) || previousMonth == month)) {
                if(event.isSelectable()){
                    holder.dateText.setVisibility(View.GONE);
                    holder.dayText.setVisibility(View.GONE);
                }else {
                    holder.dateText.setVisibility(View.INVISIBLE);
                    holder.dayText.setVisibility(View.INVISIBLE);
                }
                holder.daySpace.setVisibility(View.GONE);
            } else {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dayText.setVisibility(View.VISIBLE);
                holder.daySpace.setVisibility(View.VISIBLE);
            }
            // The month label shows only on the first row and wherever the month differs from the
            // row above.
            if (previousMonth != -1 && previousMonth == month) {
                holder.monthText.setVisibility(View.GONE);
            } else {
                holder.monthText.setVisibility(View.VISIBLE);
            }

            // Re-read on every bind; the value is not used further in this method.
            holidayColor = Integer.parseInt(PreferenceHelper.getString("holidayColor", String.valueOf(Integer.decode("#A0522D")), getContext()));

            String color;

            String eventStr = event.getName();
            holder.eventText.setText(eventStr);
            // Rows with reminder minutes of 1 get a white card with black text. Other rows use the
            // event colour or, when that is 0, the account colour looked up by calendar id. Alpha
            // is dropped, so 0xFF336699 becomes "#336699" for Color.parseColor.
            if (event.getReminderMinutes() == 1) {
                color = "#ffFFFFFF";
                holder.eventText.setTextColor(Color.BLACK);
            } else {
                if (event.getColor() == 0) {
                    eventColor = CalendarRepository.instance.getAccountColor(event.getPriority());
                } else if (event.getColor() != 0) {
                    eventColor = event.getColor();
                }
                color = String.format("#%06X", (0xFFFFFF & eventColor));
                holder.eventText.setTextColor(Color.WHITE);
            }
            holder.eventText.setTextSize(fontSize + 3);
            holder.eventText.setTypeface(holder.eventText.getTypeface(), Typeface.BOLD);

            ((GradientDrawable) holder.eventLayout.getBackground().mutate()).setColor(Color.parseColor(color));

        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            CalendarEvent event = (CalendarEvent) events.get(position);
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_schedule_event, parent, false);
            return new EventViewHolder(v, event);
        }

        public void setOnItemClickListener(OnViewClickListener onViewClickListener) {
            this.onItemClickListener = onViewClickListener;
        }

        class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView dateText;
            TextView dayText;
            TextView eventText;
            TextView timeText;
            TextView monthText;
            View daySpace;
            LinearLayout eventLayout;
            LinearLayout nowLine;

            EventViewHolder(View itemView, CalendarEvent event) {
                super(itemView);
                itemView.setTag(event);
                itemView.setOnClickListener(this);
                dateText = itemView.findViewById(R.id.date);
                dayText = itemView.findViewById(R.id.day);
                eventText = itemView.findViewById(R.id.event);
                timeText = itemView.findViewById(R.id.eventTime);
                monthText = itemView.findViewById(R.id.month);
                daySpace = itemView.findViewById(R.id.daySpace);
                eventLayout = itemView.findViewById(R.id.llEvent);
                nowLine = itemView.findViewById(R.id.lineForNow);
            }

            @Override
            public void onClick(View view) {
                CalendarEvent Temp = (CalendarEvent)events.get(getAdapterPosition());
                CalendarEvent event = (CalendarEvent) view.getTag();
                if (onItemClickListener != null) {
                    onItemClickListener.onViewClick(view, getAdapterPosition());
                }
            }
        }
    }

}
