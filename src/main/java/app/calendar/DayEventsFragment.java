/*
 * Lists one day's calendar event instances and lets the user link a note to that day. onCreateView
 * reads the day into date from the "Date" argument, or uses the current time, then builds the
 * adapter and calls refreshEvents. refreshEvents reloads dayEvents through loadDayEvents and
 * switches between the list and the empty view. Each row is a HashMap with string keys; the
 * adapter reads Title, AllDay, Begin and End, and a tap on a row opens EventDetailFragment with
 * CurDate and EventId. "Link notes", offered in the options menu and by tapping the empty view,
 * attaches the picked note to date and reloads the list.
 */
package app.calendar;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalterex.calendar.EventDetailFragment;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import app.dialogs.NotepadIntents;
import app.notebook.Note;
import app.ui.NewNoteOptionsSheet;
import app.ui.NoteSelectDialogFragment;
import app.ui.NoteSelectionListener;
import app.ui.NotebookAdapter;
import app.ui.UiUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class DayEventsFragment extends BaseCalendarFragment {
    private int eventObjType = 1;
    ListView eventListView;
    /**
     * refreshEvents replaces this list outright; the adapter reads the field on every call, so
     * notifyDataSetChanged shows the new list.
     */
    List dayEvents = new ArrayList<>();
    private DayEventAdapter adapter;
    private int noteObjType = 2;
    TextView noEventsView;
    long date;

    /**
     * Returns one map for each instance whose start day-of-month equals that of iDate; the list is
     * empty when there is no activity or no permission.
     */
    private List loadDayEvents(Date iDate) {
        List<HashMap> events = new ArrayList<>();
        if (getActivity() == null) {
            return events;
        }
        int perm = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            return events;
        }
        String cids = CalendarRepository.instance.getSelectedIds();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        long now = iDate.getTime();
        // Only the hour and minute are reset, so the seconds and millis of iDate stay; for
        // example, 14:30:15.500 gives a window from 00:01:15.500 to the same time the next day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        ContentUris.appendId(builder, c.getTimeInMillis());
        ContentUris.appendId(builder, c.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
        // Column indexes used below: 0 EVENT_ID, 1 TITLE, 2 BEGIN, 3 END, 4 ALL_DAY, 5
        // DISPLAY_COLOR, 6 ACCESS_LEVEL.
        Cursor cursor = getActivity().getContentResolver().query
                (builder.build(),
                        new String[]{CalendarContract.Instances.EVENT_ID, CalendarContract.Events.TITLE, CalendarContract.Instances.BEGIN,
                                CalendarContract.Instances.END, CalendarContract.Events.ALL_DAY, CalendarContract.Events.DISPLAY_COLOR, CalendarContract.Events.ACCESS_LEVEL},
                        "calendar_id IN ( " + cids + " )",
                        null,
                        CalendarContract.Instances.START_DAY + " ASC, " + CalendarContract.Instances.START_MINUTE + " ASC");

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {

                    HashMap<String, Object> je = new HashMap<>();
                    je.put("ObjType", eventObjType);

                    long eventId = cursor.getInt(0);
                    String ctitle = cursor.getString(1);
                    Date begin = new Date(cursor.getLong(2));
                    Date end = new Date(cursor.getLong(3));
                    // Any ALL_DAY text other than "0" counts as all-day.
                    Boolean allDay = !cursor.getString(4).equals("0");
                    String col = cursor.getString(5);
                    int access = cursor.getInt(6);


                    SimpleDateFormat sdf = new SimpleDateFormat("dd");
                    SimpleDateFormat beginSdf = new SimpleDateFormat("dd");
                    // All-day begins are formatted in UTC so the day number is the event's own
                    // date; in a zone at UTC-5, a UTC-midnight begin would otherwise show as 19:00
                    // the day before.
                    if (allDay) {
                        beginSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }
                    int start_date = Integer.parseInt(beginSdf.format(begin));
                    int currentDay = Integer.parseInt(sdf.format(now));
                    // Instances that began on an earlier day but still overlap the window are
                    // skipped; continue in a do-while still reaches moveToNext.
                    if (currentDay == start_date) {
                        je.put("Title", ctitle);
                        je.put("Begin", begin);
                        je.put("Color", col);
                        je.put("AllDay", allDay);
                        // The boxed long is later turned back into a long by the click handler
                        // with Long.parseLong(String.valueOf(...)).
                        je.put("EventId", eventId);
                        je.put("End", end);
                        je.put("AccessLevel", access);
                    } else {
                        continue;
                    }
                    events.add(je);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return events;
    }

    /**
     * Needs a signed-in MainActivity; otherwise only a toast is shown. A chosen note gets this
     * fragment's date, and then the list is reloaded.
     */
    private void showLinkNotesDialog() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (!mainActivity.isSignedIn()) {
            UiUtils.showToast(getActivity(), getString(R.string.login_required_msg));
            return;
        }

        NotebookAdapter.setSuppressSelection(false);
        NoteSelectDialogFragment fragment = NoteSelectDialogFragment.create(new NoteSelectionListener() {
            @Override
            public void onNoteHighlighted(Note note) {
            }

            @Override
            public void onNoteChosen(Note note) {
                note.setCalDayNote(date);
                refreshEvents();
            }

        });
        fragment.show(getFragmentManager(), fragment.getTag());
    }

    /**
     * Needs adapter, noEventsView and eventListView to be set, so onCreateView calls it only after
     * creating them.
     */
    private void refreshEvents() {
        dayEvents = (loadDayEvents(new Date(date)));
        if (dayEvents.size() == 0) {
            noEventsView.setVisibility(View.VISIBLE);
            eventListView.setVisibility(View.GONE);
        } else {
            noEventsView.setVisibility(View.GONE);
            eventListView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public Bundle createBundle() {
        Bundle args = new Bundle();
        args.putLong(NotepadIntents.calendarDayNoteTime, date);
        return args;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 12345 is the item id that onOptionsItemSelected checks; the lookup keeps the item from
        // being added twice when the menu is built again.
        if (menu.findItem(12345) == null) {
            menu.add(Menu.NONE, 12345, 103, "Link notes");

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 12345) {
            showLinkNotesDialog();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_day_event_list, container, false);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showToolbar();
        eventListView = rootView.findViewById(R.id.dayEventList);
        View addFab = rootView.findViewById(R.id.add_fab);
        addFab.setVisibility(View.GONE);

        noEventsView = rootView.findViewById(R.id.noEvents);
        // A non-null arguments bundle without "Date" gives 0 from getLong, which is the epoch.
        date = System.currentTimeMillis();
        if (getArguments() != null) {
            date = getArguments().getLong("Date");
        }
        // The adapter must be attached before refreshEvents, which calls notifyDataSetChanged on
        // it.
        adapter = new DayEventAdapter();
        this.eventListView.setAdapter(adapter);
        refreshEvents();
        noEventsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLinkNotesDialog();
            }
        });
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putLong(NotepadIntents.calendarDayNoteTime, date);
                NewNoteOptionsSheet newNoteOptionsSheetFragment = NewNoteOptionsSheet.newInstanceWithArgs(null, bundle);
                newNoteOptionsSheetFragment.show(getActivity().getSupportFragmentManager(),
                        newNoteOptionsSheetFragment.getTag());

            }
        });
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                HashMap<String, Object> d = (HashMap<String, Object>) adapter.getItem(position);
                String notePath = (String) d.get("notePath");
                // Rows with a notePath entry do nothing here; event rows open the detail screen
                // for that event and day.
                if (notePath == null) {
                    Fragment fragment = new EventDetailFragment();
                    Bundle b = new Bundle();
                    b.putLong("CurDate", date);
                    b.putLong("EventId", Long.parseLong(String.valueOf(d.get("EventId"))));
                    fragment.setArguments(b);
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.showFragment(fragment, true, fragment.getTag());
                }
            }
        });
        return rootView;
    }

    class DayEventAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dayEvents.size();
        }

        @Override
        public Object getItem(int i) {
            return dayEvents.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the item id cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            EventViewHolder holder;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.view_day_event_list_item, viewGroup, false);
                holder = new EventViewHolder();
                view.setTag(holder);
            } else {
                holder = (EventViewHolder) view.getTag();
            }
            holder.timeView = view.findViewById(R.id.eventTime);
            holder.titleView = view.findViewById(R.id.eventTitle);

            HashMap<String, Object> d = (HashMap<String, Object>) dayEvents.get(position);
            holder.titleView.setText("" + d.get("Title"));
            // Unboxing here needs every row to have a non-null AllDay, which loadDayEvents always
            // sets.
            if ((Boolean) d.get("AllDay")) {
                holder.timeView.setText("(" + getString(R.string.allDay) + ")");
            } else {
                // The times use a 12-hour clock in the default locale and time zone.
                DateFormat df = new SimpleDateFormat("hh:mm a");
                String start = df.format((Date) d.get("Begin"));
                String end = df.format((Date) d.get("End"));
                holder.timeView.setText(start + " - " + end);
            }
            return view;
        }


        class EventViewHolder {
            TextView titleView;
            TextView timeView;

            EventViewHolder() {
            }
        }
    }
}
