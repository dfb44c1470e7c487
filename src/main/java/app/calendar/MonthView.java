/*
 * Draws a six-week month grid with each day's calendar events, as a LinearLayout around a
 * GridView. The constructor fixes the month from monthMillis, reads the week start, font size and
 * colour preferences, labels the weekday header, and posts buildCells to run once the grid has a
 * height. buildCells makes 42 dates and a CellAdapter, whose constructor starts a LoadEventsTask
 * for that date span. The task runs loadEvents off the UI thread and then stores the per-day event
 * map in the view's adapter and redraws the cells. Tapping a cell opens a CalendarFragment for
 * that day.
 */
package app.calendar;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.core.PreferenceHelper;

import com.zalterex.calendar.CalendarEvent;
import com.zalterex.calendar.CalendarFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MonthView extends LinearLayout {
    private Context context;
    private GridView grid;
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    /**
     * Month on display; buildCells works on a clone of it, and MonthFragment reads it for the
     * title.
     */
    public Calendar calendar = CalendarUtils.currentCalendar();
    /**
     * Grid height in pixels, 500 until the posted runnable measures the grid; each cell gets a
     * sixth of it.
     */
    int cellHeight = 500;
    boolean enabled = true;
    long monthMillis;
    /**
     * Calendar.DAY_OF_WEEK value of the first column, taken from the startOfWeek preference.
     */
    int startOfWeek = 1;
    /**
     * fontSize sizes both the event rows and the measuring view in getView.
     */
    int fontSize, eventColor,holidayColor;

    /**
     * Replaced by each buildCells call; LoadEventsTask writes its result into whichever adapter is
     * held here when it finishes.
     */
    public CellAdapter adapter;

    public MonthView(Context context, long monthMillis) {
        super(context);
        this.context = context;
        this.monthMillis = monthMillis;
        calendar.setTimeInMillis(monthMillis);
        initViews();
        setListeners();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.month_view_layout, this);
        grid = v.findViewById(R.id.calendar_grid);

        // Runs after layout, when grid.getHeight() is known; the grid spacing dimension is
        // subtracted before the height is split into six rows.
        v.post(new Runnable() {
            @Override
            public void run() {
                cellHeight = grid.getHeight() - (int) getResources().getDimension(R.dimen.monthViewGridSpacing);
                buildCells();
            }
        });

        LinearLayout llWeekTitle = v.findViewById(R.id.llDayTitleSunFirstDay);
        // Stored as a string preference and parsed; the default "1" puts Sunday in the first
        // column.
        startOfWeek = Integer.parseInt(PreferenceHelper.getString("startOfWeek", "1", context));
        TextView txtDay1 = v.findViewById(R.id.txtDay1), txtDay2 = v.findViewById(R.id.txtDay2), txtDay3 = v.findViewById(R.id.txtDay3),
                txtDay4 = v.findViewById(R.id.txtDay4), txtDay5 = v.findViewById(R.id.txtDay5), txtDay6 = v.findViewById(R.id.txtDay6), txtDay7 = v.findViewById(R.id.txtDay7);

        fontSize = CalendarUtils.scaleFontSize(Integer.parseInt(PreferenceHelper.getString("fontsize2", "16", context)));
        // The default is Integer.decode of the hex text, written as a decimal string so
        // Integer.parseInt reads it the same way as a saved value.
        eventColor = Integer.parseInt(PreferenceHelper.getString("eventColor", String.valueOf(Integer.decode("#008080")), context));
        holidayColor = Integer.parseInt(PreferenceHelper.getString("holidayColor", String.valueOf(Integer.decode("#A0522D")), context));
        Calendar startDay = Calendar.getInstance();
        int startWeekDay = startOfWeek;
        // Calendar is lenient by default, so values past 7 roll into the next week. Example:
        // startOfWeek 2 sets 2 through 8, and 8 yields Sunday, so the headers run Mon to Sun.
        // Names use Locale.US short forms whatever the device language.
        startDay.set(Calendar.DAY_OF_WEEK, startWeekDay);
        txtDay1.setText(startDay.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
        startDay.set(Calendar.DAY_OF_WEEK, startWeekDay + 1);
        txtDay2.setText(startDay.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
        startDay.set(Calendar.DAY_OF_WEEK, startWeekDay + 2);
        txtDay3.setText(startDay.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
        startDay.set(Calendar.DAY_OF_WEEK, startWeekDay + 3);
        txtDay4.setText(startDay.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
        startDay.set(Calendar.DAY_OF_WEEK, startWeekDay + 4);
        txtDay5.setText(startDay.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
        startDay.set(Calendar.DAY_OF_WEEK, startWeekDay + 5);
        txtDay6.setText(startDay.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
        startDay.set(Calendar.DAY_OF_WEEK, startWeekDay + 6);
        txtDay7.setText(startDay.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
    }

    /**
     * Maps each local start-of-day Date to the event entries shown on that day, for instances
     * overlapping start..end; without READ_CALENDAR the map is returned empty.
     */
    private HashMap loadEvents(long start, long end) {
        HashMap map = new HashMap<Date, List<CalendarEvent>>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return map;
        }
        // Inserted into the IN (...) selection below, so only instances from these calendars come
        // back.
        String calendarIds = CalendarRepository.instance.getSelectedIds();


        Calendar startTime = CalendarUtils.newCalendar();
        startTime.setTimeInMillis(start);
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // Start is widened to local midnight and end to 23:59:59 of its day, so instances anywhere
        // on the first or last day are included; the end keeps the caller's milliseconds.
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(end);
        endTime.set(Calendar.HOUR_OF_DAY, 23);
        endTime.set(Calendar.MINUTE, 59);
        endTime.set(Calendar.SECOND, 59);

        // The Instances URI takes begin and end millis as two path segments, and the provider
        // expands recurring events into instances within that window.
        ContentUris.appendId(builder, startTime.getTimeInMillis());
        ContentUris.appendId(builder, endTime.getTimeInMillis());

        // The code reads columns by index: title 0, instance begin 1, colour 2, rule 3, instance
        // end 4, event id 8, access level 9, all-day 10 and calendar id 12. Rows arrive ordered by
        // start day, then start minute.
        Cursor eventCursor = context.getContentResolver().query(
                builder.build(),
                new String[]{
                        Events.TITLE, CalendarContract.Instances.BEGIN, Events.EVENT_COLOR, Events.RRULE,
                        CalendarContract.Instances.END, Events.DTEND,
                        Events.DURATION, Events.DTSTART,
                        CalendarContract.Instances.EVENT_ID,CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
                        Events.ALL_DAY,Events.DURATION,	Events.CALENDAR_ID},
                "calendar_id IN ( " + calendarIds + " )", null,
                CalendarContract.Instances.START_DAY + " ASC, "
                        + CalendarContract.Instances.START_MINUTE + " ASC");

        // finally closes the cursor even if reading a row throws.
        try {
        if (eventCursor.getCount() > 0) {
            if (eventCursor.moveToFirst()) {
                do {
                    String title = eventCursor.getString(0);

                    long startTimeMillis = eventCursor.getLong(1);
                    int eventColor = eventCursor.getInt(2);
                    String rRule = eventCursor.getString(3);
                    Date endDate = new Date(eventCursor.getLong(4));
                    Date endDay = new Date(eventCursor.getLong(5));
                    long endTimeMillis = eventCursor.getLong(6);
                    Date startDay = new Date(eventCursor.getLong(7));

                    long eventId = eventCursor.getLong(8);
                    int accessLev = eventCursor.getInt(9);
                    boolean isAllDay=eventCursor.getInt(10)>0;
                    Date startDateTime;
                    // All-day instances begin at UTC midnight, so the start goes through
                    // CalendarUtils.utcToLocal before it is keyed by local day.
                    if(isAllDay){
                        startDateTime=new Date(CalendarUtils.utcToLocal(startTimeMillis));
                    }
                    else {
                        startDateTime = new Date(startTimeMillis);
                    }
                    // Calendar days crossed after the start day. Example: a timed event from
                    // 10:00 to 09:00 two days later gives dayCount 2. A same-day event, or one
                    // ending at the next midnight, gives 0.
                    int dayCount = CalendarUtils.daysBetween(startDateTime.getTime(), endDate.getTime() - 1);
                    // Events within one day, and any multi-day event from a read-only calendar,
                    // get a single entry under their start day with the plain title.
                    if (dayCount < 1 || accessLev == CalendarContract.Calendars.CAL_ACCESS_READ) {
                        CalendarEvent ei = new CalendarEvent(eventId, title,startDateTime, endDate, isAllDay, eventColor,accessLev,startDateTime);
                        ei.setCalendarId(eventCursor.getInt(12));
                        Date startDate = CalendarUtils.startOfDay(ei.getStartDate());
                        // The day's list is created before the UNTIL check, so a dropped instance
                        // can leave an empty list; getView treats an empty list like a missing
                        // one.
                        List<CalendarEvent> list = (List<CalendarEvent>) map.get(startDate);
                        if (list == null) {
                            list = new ArrayList<CalendarEvent>();
                            map.put(startDate, list);
                        }
                        // For recurring rules with an end, an instance is kept only if it starts
                        // on or before the UNTIL date. A missing or unparsable UNTIL throws inside
                        // the try, and the instance is dropped.
                        if (rRule != null && rRule.contains("UNTIL")) {
                            // Splits the rule into NAME=VALUE parts and keeps only those with a
                            // value; FREQ=DAILY;UNTIL=... gives the keys FREQ and UNTIL.
                            String[] attrs = rRule.split(";");
                            HashMap hm = new HashMap<String, String>();
                            for (int i = 0; i < attrs.length; i++) {
                                String a = attrs[i];
                                if (a.split("=").length > 1) {
                                    hm.put(a.split("=")[0], a.split("=")[1]);
                                }
                            }
                            // parse reads only the leading yyyyMMdd, so a value such as
                            // yyyyMMddThhmmssZ is compared by that date only.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                            try {
                                // yyyyMMdd strings of equal length sort in date order, so this
                                // string comparison decides whether the start day is on or before
                                // the UNTIL day.
                                if (sdf.format(startDateTime).compareTo(sdf.format(sdf.parse((String) hm.get("UNTIL")))) <= 0) {
                                    list.add(ei);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            list.add(ei);

                        }
                        // Skips the multi-day handling below.
                        continue;
                    }
                    // Multi-day entries from here on. Timed events get a part counter, so dayCount
                    // 2 titles the first entry "(Day 1/3)". All-day events keep their title and
                    // get only this start-day entry, because the per-day loop below needs
                    // !isAllDay.
                    String dtstart = title;
                    if(!isAllDay){
                        dtstart+=" (Day 1/"+(dayCount+1)+")";
                    }
                    CalendarEvent ei = new CalendarEvent(eventId, dtstart, startDateTime, endDate, isAllDay, eventColor,accessLev,startDateTime);
                    ei.setCalendarId(eventCursor.getInt(12));
                    Date startDate = CalendarUtils.startOfDay(ei.getStartDate());
                    List<CalendarEvent> list = (List<CalendarEvent>) map.get(startDate);
                    if (list == null) {
                        list = new ArrayList<CalendarEvent>();
                        map.put(startDate, list);
                    }
                    // Same UNTIL rule as in the single-day path, applied to the first-day entry.
                    if (rRule != null && rRule.contains("UNTIL")) {
                        String[] attrs = rRule.split(";");
                        HashMap hm = new HashMap<String, String>();
                        for (int i = 0; i < attrs.length; i++) {
                            String a = attrs[i];
                            if (a.split("=").length > 1) {
                                hm.put(a.split("=")[0], a.split("=")[1]);
                            }
                        }
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        try {
                            if (sdf.format(startDateTime).compareTo(sdf.format(sdf.parse((String) hm.get("UNTIL")))) <= 0) {
                                list.add(ei);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        list.add(ei);
                    }

                    // c starts at local midnight of the start day and moves one day per loop pass,
                    // giving each continuation its own day key.
                    Calendar c=Calendar.getInstance();
                    c.setTime(startDateTime);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    // Timed events spanning several days get one entry per following day
                    if(!isAllDay) {
                        // Example: dayCount 2 adds "(Day 2/3)" on the next day and "(Day 3/3)" on
                        // the day after. Each entry keeps the real start as its last constructor
                        // argument and the instance's end date.
                        for (int i = 1; i <= dayCount; i++) {
                            c.add(Calendar.DATE, 1);
                            dtstart = title;
                            if (!isAllDay) {
                                dtstart += " (Day " + (i + 1) + "/" + (dayCount + 1) + ")";
                            }
                            ei = new CalendarEvent(eventId, dtstart, c.getTime(), endDate, isAllDay, eventColor, accessLev, startDateTime);
                            ei.setCalendarId(eventCursor.getInt(12));
                            startDate = CalendarUtils.startOfDay(ei.getStartDate());
                            list = (List<CalendarEvent>) map.get(startDate);
                            if (list == null) {
                                list = new ArrayList<CalendarEvent>();
                                map.put(startDate, list);
                            }
                            if (rRule != null && rRule.contains("UNTIL")) {
                                String[] attrs = rRule.split(";");
                                HashMap hm = new HashMap<String, String>();
                                for (int i2 = 0; i2 < attrs.length; i2++) {
                                    String a = attrs[i2];
                                    if (a.split("=").length > 1) {
                                        hm.put(a.split("=")[0], a.split("=")[1]);
                                    }
                                }
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                                try {
                                    // Compares the instance's original start, not the continuation
                                    // day, so every part of one instance is kept or dropped
                                    // together.
                                    if (sdf.format(startDateTime).compareTo(sdf.format(sdf.parse((String) hm.get("UNTIL")))) <= 0) {
                                        list.add(ei);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                list.add(ei);
                            }
                        }
                    }
                } while (eventCursor.moveToNext());
            }
        }
        } finally {
            eventCursor.close();
        }

        return map;
    }

    private void setListeners() {
        // Clicks read adapter.days, which buildCells fills; the grid has no items to click before
        // that.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment f = new CalendarFragment();
                Bundle bundle = new Bundle();
                // The tapped day's millis go to CalendarFragment as "CurrDay", and "callFrom"
                // names this view as the caller.
                long day = ((Date) adapter.days.get(position)).getTime();
                bundle.putLong("CurrDay", day);
                bundle.putString("callFrom", "MonthView");
                f.setArguments(bundle);
                ((MainActivity) context).showFragment(f, true, f.getTag());
            }
        });
    }

    /**
     * Lays out 42 dates from the week-start day before the month's 1st, then installs a new
     * CellAdapter, which starts loading events for that span.
     */
    public void buildCells() {
        List<Date> cells = new ArrayList<Date>();
        // Cloned so stepping back and forward leaves the displayed month unchanged.
        Calendar calendar = (Calendar) this.calendar.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int dayOfWeek = 0;
        // Offset back from the 1st to the first column's weekday. Example: startOfWeek 1 with the
        // 1st on a Tuesday (DAY_OF_WEEK 3) steps back 2 days to Sunday.
        if (startOfWeek == 1) {
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        } else if (startOfWeek == 2) {
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        } else if (startOfWeek == 7) {
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 7;
        }

        // When the 1st falls on the week start, the offset 0 becomes 7, and the whole first row is
        // the week before.
        if (dayOfWeek <= 0) {
            dayOfWeek = dayOfWeek + 7;
        }
        calendar.add(Calendar.DAY_OF_MONTH, -dayOfWeek);

        // Six weeks of seven days; at most 7 leading days plus 31 fit within 42.
        while (cells.size() < 42) {
            Date datet = calendar.getTime();
            cells.add(datet);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        adapter = new CellAdapter(context, cells, this.calendar);
        grid.setAdapter(adapter);

    }

    /**
     * Serves the 42 dates to the GridView and draws each cell's number and as many event rows as
     * fit. eventsByDay starts empty and is replaced once the background load finishes.
     */
    public class CellAdapter extends ArrayAdapter {
        private List days;
        private Calendar currentMonth;
        private LayoutInflater inflater;

        HashMap eventsByDay = new HashMap<Date, List<CalendarEvent>>();

        public CellAdapter(Context context, List cells, Calendar currentMonth) {
            // No list is passed to super, which is why getCount, getItem and getPosition read days
            // directly.
            super(context, R.layout.single_cell_layout);
            this.days = cells;
            this.currentMonth = currentMonth;
            inflater = LayoutInflater.from(context);

            // The load window runs from 00:00:00.000 of the first cell to 23:59:59.999 of the
            // last, in the default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(((Date) days.get(0)).getTime());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long start = calendar.getTimeInMillis();
            calendar.setTimeInMillis(((Date) days.get(days.size() - 1)).getTime());
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            long end = calendar.getTimeInMillis();

            // Events load asynchronously; cells draw without events until onPostExecute calls
            // notifyDataSetChanged.
            new LoadEventsTask(start, end).execute();
        }

        public int getCount() {
            return days.size();
        }

        @Override
        public Object getItem(int position) {
            return days.get(position);
        }

        @Override
        public int getPosition(Object item) {
            return days.indexOf(item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A view offered by the GridView is reused; otherwise the cell layout is inflated.
            View cellView = convertView;

            if (cellView == null) {
                cellView = inflater.inflate(R.layout.single_cell_layout, parent, false);
            }

            TextView txtDate = cellView.findViewById(R.id.calendar_date_id);
            LinearLayout eventList = cellView.findViewById(R.id.event_wrapper);
            TextView eventCountTextView = cellView.findViewById(R.id.eventCount);
            ImageView imgDateBg=cellView.findViewById(R.id.imgDate);

            if (days == null || days.get(position) == null) {
                return cellView;
            }

            Date date = (Date) days.get(position);
            Calendar calendardate = CalendarUtils.newCalendar();
            calendardate.setTime(date);


            int selectedDate = calendardate.get(Calendar.DATE);
            int selectedMonth = calendardate.get(Calendar.MONTH);
            int selectedYear = calendardate.get(Calendar.YEAR);

            int currentDate = currentMonth.get(Calendar.MONTH);
            int currentYear = currentMonth.get(Calendar.YEAR);
            int currentDay = currentMonth.get(Calendar.DATE);

            // Today gets a grey cell, a circle behind the number and white text. Other days get
            // the theme text colour inside the displayed month and grey outside it.
            Calendar c = CalendarUtils.currentCalendar();
            if (selectedDate == c.get(Calendar.DATE) && selectedMonth == c.get(Calendar.MONTH)
                    && selectedYear == c.get(Calendar.YEAR)) {
                cellView.setBackgroundColor(Color.parseColor("#cccccc"));
                imgDateBg.setBackgroundResource(R.drawable.circle_app_color);
                txtDate.setTextColor(Color.WHITE);
            } else {
                imgDateBg.setBackgroundColor(Color.TRANSPARENT);
                if ((selectedMonth == currentDate) && (selectedYear == currentYear)) {
                    TypedValue typedValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(R.attr.themeFontColor, typedValue, true);
                    txtDate.setTextColor(typedValue.data);
                } else
                    txtDate.setTextColor(Color.GRAY);
            }

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) cellView.getLayoutParams();
            // Six rows share the measured grid height, so a cellHeight of 600 gives each cell 100
            // px.
            params.height = (cellHeight / 6);
            txtDate.setText(String.valueOf(selectedDate));

            // Measuring view used to compute how many event rows fit into the cell
            TextView t = new TextView(context);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.setMargins(0, 1, 0, 0);
            t.setPadding(0, 0, 0, 1);
            t.setBackgroundResource(R.drawable.colored_rectangle);
            t.setLayoutParams(params2);
            t.setTextSize(fontSize);
            t.setSingleLine();
            ((GradientDrawable) t.getBackground().mutate()).setColor(Color.WHITE);
            t.setTextColor(Color.WHITE);
            t.setTypeface(t.getTypeface(), Typeface.BOLD);
            // Each value is the height of one line: height for an event row, height2 for the "+n"
            // counter and height3 for the date number. The space left for event rows is the cell
            // minus the date and counter lines.
            int height = new StaticLayout("I", t.getPaint(), 100, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true).getHeight();
            int height2 = new StaticLayout("I", eventCountTextView.getPaint(), 100, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true).getHeight();
            int height3 = new StaticLayout("I", txtDate.getPaint(), 100, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true).getHeight();

            int maxHeight = params.height - height3 - height2;
            int maxCount = maxHeight / height;

            List events = (List) eventsByDay.get(CalendarUtils.startOfDay(date));
            if (events != null && events.size() > 0) {
                eventList.removeAllViews();
                int count = 0;
                // Example: a 100 px cell with height3 20, height2 15 and height 18 gives maxHeight
                // 65 and maxCount 3. Three events need 54 < 65, so all show. Five need 90, and
                // 3*18+15 = 69 is not under 65, so 2 rows show with "+3".
                if (events.size() * height < maxHeight) {
                    count = events.size();
                } else if ((maxCount * height) + height2 < maxHeight) {
                    count = maxCount;
                    eventCountTextView.setVisibility(View.VISIBLE);
                    eventCountTextView.setText("+" + (events.size() - count));
                } else {
                    count = maxCount - 1;
                    eventCountTextView.setVisibility(View.VISIBLE);
                    eventCountTextView.setText("+" + (events.size() - count));
                }

                for (int i = 0; i < count; i++) {
                    CalendarEvent ei = (CalendarEvent) events.get(i);
                    // Entries with no start date or an event id of 0 get no row but still use one
                    // of the count slots.
                    if (ei == null) continue;
                    Calendar cal = CalendarUtils.currentCalendar();
                    Date startDate = ei.getStartDate();
                    ei.getEndDate();

                    if (startDate == null || ei.getEventId() == 0) continue;
                    cal.setTimeInMillis(startDate.getTime());
                    int startDay = cal.get(Calendar.DATE);
                    int startMonth = cal.get(Calendar.MONTH);

                    TextView tv = new TextView(context);
                    LinearLayout.LayoutParams params3
                            = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params3.setMargins(0, 1, 0, 0);
                    tv.setPadding(1, 0, 0, 0);
                    tv.setBackgroundResource(R.drawable.colored_rectangle);
                    tv.setLayoutParams(params3);
                    tv.setTextSize(fontSize);
                    tv.setSingleLine();
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setText("" + (ei.getTitle().isEmpty() ? getResources().getString(R.string.notitle) : ei.getTitle()));

                    String borderColor = "";
                    // A nonzero event colour wins, formatted from its low 24 bits, so 0xFF3366CC
                    // becomes "#3366CC". Otherwise the calendar's colour hex comes from
                    // CalendarRepository.
                    if(ei.getColor()!=0){
                        eventColor = ei.getColor();
                        borderColor = String.format("#%06X", 0xFFFFFF & eventColor);
                    }
                    else {
                        borderColor = CalendarRepository.instance.getColorHex(ei.getCalendarId());
                    }

                    ((GradientDrawable) tv.getBackground().mutate()).setColor(Color.parseColor(borderColor));
                    tv.setTextColor(Color.WHITE);
                    tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                    eventList.addView(tv);
                }

            }


            return cellView;
        }

    }

    /**
     * Runs loadEvents on a background thread so the content query stays off the UI thread, then
     * hands the map over on the UI thread.
     */
    class LoadEventsTask extends AsyncTask<Void, Void, HashMap> {
        long startMillis, endMillis;
        HashMap result;

        LoadEventsTask(long start, long end) {
            this.startMillis = start;
            this.endMillis = end;
            result = new HashMap<Date, List<CalendarEvent>>();
        }

        @Override
        protected HashMap doInBackground(Void... params) {
            result = loadEvents(startMillis, endMillis);
            return result;
        }

        @Override
        protected void onPostExecute(HashMap a) {
            super.onPostExecute(a);
            // Writes to whatever adapter MonthView holds at this point, then redraws every cell.
            adapter.eventsByDay = result;
            adapter.notifyDataSetChanged();
        }
    }

}
