/*
 * Pages through 100 consecutive days centred on a base day, and each page lists that day's linked
 * notes, reminders and calendar events. Binding a page records the day and loads the three sources
 * on a background thread. The sources are then merged, with events and reminders sorted by time
 * and linked items after them, and the result is posted to the main thread, where it is dropped if
 * the recycled page has since been bound to another day. Within a page, DayEventAdapter opens
 * items on click, enters an options mode on long click, and reloads its day after an unlink or a
 * completion change.
 */
package com.zalterex.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calendar.CalendarEvents;
import app.calendar.CalendarRepository;
import app.calendar.CalendarUtils;
import app.dialogs.ThreadRunner;
import app.agenda.AppIndex;
import app.agenda.LinkedItem;
import app.notebook.Note;
import app.notebook.NoteOpener;
import app.ui.AlertDialogFragment;
import app.ui.NoteSelectionListener;
import app.ui.NoteViewHolder;
import app.ui.NoteViewHolder.NoteActionListener;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

class DayPagerAdapter extends RecyclerView.Adapter {
    /**
     * Holds 100 boxed midnight timestamps, one per page position; index 50 is the base day.
     */
    private ArrayList dayStarts;

    public DayPagerAdapter(long baseDate) {
        setBaseDate(baseDate);
    }

    /**
     * Adds a read-only, selectable entry dated now, but only when timeMillis falls on today's
     * date.
     */
    private void addTodayPlaceholder(ArrayList arrayList, long timeMillis) {
        Date curDate = CalendarUtils.calendarAt(System.currentTimeMillis()).getTime();
        // NO_ID keeps the placeholder from matching any provider event; its begin and end are both
        // the current instant.
        CalendarEvent ce = new CalendarEvent(CalendarEvent.NO_ID, "",
                curDate, curDate, false, 0x1F797B, 1, curDate);
        ce.markReadOnly(true);
        ce.setSelectable(true);
        // Both the day-of-year and the year must match, so the same date a year earlier or later
        // does not count as today.
        if (CalendarUtils.calendarAt(timeMillis).get(Calendar.DAY_OF_YEAR) ==
                CalendarUtils.calendarAt(System.currentTimeMillis()).get(Calendar.DAY_OF_YEAR)
                && CalendarUtils.calendarAt(timeMillis).get(Calendar.YEAR) ==
                CalendarUtils.calendarAt(System.currentTimeMillis()).get(Calendar.YEAR)) {
            arrayList.add(ce);
        }
    }

    private void buildDays(long baseDate) {
        // Steps back 50 days and then moves forward with Calendar.DATE, which keeps the same
        // wall-clock time across daylight-saving changes.
        long curDate = baseDate;
        dayStarts = new ArrayList();
        Calendar cal = CalendarUtils.newCalendar();
        cal.setTimeInMillis(curDate);
        cal.add(Calendar.DATE, -50);
        // The loop count matches the fixed getItemCount of 100, which getDayStart and bind rely on
        // when they index into dayStarts.
        for (int i = 0; i < 100; i++) {
            long timeMillis = cal.getTimeInMillis();
            dayStarts.add(timeMillis);
            cal.add(Calendar.DATE, 1);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder
    onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each page is built in code, and setupViews gives it match-parent layout params itself.
        DayPageView page = new DayPageView(parent.getContext());
        return new DayPageHolder(page);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binding only starts the load; the page content changes later, when loadDay posts its
        // result back.
        DayPageHolder dpHolder = (DayPageHolder) holder;
        dpHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        return 100;
    }

    /**
     * Valid for positions 0 to 99; the stored Long is unboxed.
     */
    public long getDayStart(int day) {
        return (long) dayStarts.get(day);
    }

    /**
     * The time is truncated to midnight before building, so 15:42 on a day becomes 00:00 that day
     * and every entry is a day start. Notifying afterwards makes the pager rebind all pages for
     * the new range.
     */
    public void setBaseDate(long baseDate) {
        Calendar curDate = CalendarUtils.newCalendar();
        curDate.setTimeInMillis(baseDate);
        curDate.set(Calendar.HOUR_OF_DAY, 0);
        curDate.set(Calendar.MINUTE, 0);
        curDate.set(Calendar.SECOND, 0);
        curDate.set(Calendar.MILLISECOND, 0);
        buildDays(curDate.getTimeInMillis());
        notifyDataSetChanged();
    }

    /**
     * Sorts by start time: a CalendarEvent by begin, a LinkedItem by timeMillis, and anything else
     * counts as 0, so it sorts ahead of them. Collections.sort is stable, so items with equal
     * times keep their insertion order, with events before reminders.
     */
    void sortItems(ArrayList arrayList) {
        Collections.sort(arrayList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                long m1 = 0;
                if (o1 instanceof LinkedItem)
                    m1 = ((LinkedItem) o1).timeMillis;
                if (o1 instanceof CalendarEvent)
                    m1 = ((CalendarEvent) o1).begin.getTime();
                long m2 = 0;
                if (o2 instanceof LinkedItem)
                    m2 = ((LinkedItem) o2).timeMillis;
                if (o2 instanceof CalendarEvent)
                    m2 = ((CalendarEvent) o2).begin.getTime();
                return Long.compare(m1, m2);
            }
        });
    }

    /**
     * Lists one day's items and holds the options mode. showingOptions is set by a long click and
     * cleared by the next click or by the close button, and selectedPosition, the long-pressed
     * row, is passed to each bind.
     */
    class DayEventAdapter extends RecyclerView.Adapter {
        private Context context;
        private long dayMillis;
        ArrayList items = new ArrayList();
        NoteSelectionListener itemListener;
        int selectedPosition = -1;
        boolean showingOptions;
        NoteActionListener actionListener = new NoteActionListener() {
            @Override
            public void onItemLongClick(int position) {
                // All rows are rebound because each row reads showingOptions while binding.
                showingOptions = true;
                selectedPosition = position;
                notifyDataSetChanged();
            }

            @Override
            public void onItemClick(int position) {
                Object object = items.get(position);
                if (showingOptions) {
                    showingOptions = false;
                    notifyDataSetChanged();
                    return;
                }
                if (object instanceof Note)
                    NoteOpener.openNote(((Note) object), ((MainActivity) context));
                if (object instanceof LinkedItem)
                    NoteOpener.openNote(((LinkedItem) object).note, ((MainActivity) context));
                if (object instanceof CalendarEvent) {
                    if (!((CalendarEvent) object).readOnly) {
                        Fragment f = new EventDetailFragment();
                        Bundle args = new Bundle();
                        args.putLong("CurDate", ((CalendarEvent) object).getLastUpdated().getTime());
                        args.putLong("EventId", ((CalendarEvent) object).eventId);
                        f.setArguments(args);
                        ((MainActivity) context).showFragment(f, true, f.getTag());
                    }
                }
            }
            @Override
            public void onOptionsClick(View view, int position) {
                Object item = items.get(position);
                if (item instanceof LinkedItem) {
                    LinkedItem content = (LinkedItem) item;
                    Note r = content.note;
                    if (view.getId() == R.id.unlink) {
                        if (content.needsConfirmation()) {
                            confirmRemove(content);
                        } else {
                            content.clearLink();
                            itemListener.onNoteHighlighted(r);
                        }
                    } else if (view.getId() == R.id.complete || view.getId() == R.id.img_checkbox) {
                        r.toggleCompletion(content.timeMillis);
                    } else if (view.getId() == R.id.close_options) {
                        showingOptions = false;
                    }
                    reloadItems();
                }
            }
        };

        public DayEventAdapter(Context context, NoteSelectionListener itemListener) {
            this.context = context;
            this.itemListener = itemListener;
        }

        /**
         * The link is cleared only on the positive button; cancel just dismisses and leaves the
         * list as it was.
         */
        private void confirmRemove(LinkedItem content) {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance();
            dialog.setTitle("");
            dialog.setMessage(context.getResources().getString(R.string.remove_reminder_note));
            dialog.setPositiveButton(context.getResources().getString(R.string.remove), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Note r = content.note;
                    content.clearLink();
                    itemListener.onNoteHighlighted(r);
                    reloadItems();
                    dialog.dismiss();
                }
            });
            dialog.setCancelButton(context.getResources().getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show(((MainActivity) context).getSupportFragmentManager(), "AlertDialogFragment");
        }

        /**
         * Rebuilds the list for dayMillis, the day last passed to setItems, in the same order as
         * loadDay but synchronously on the caller's thread.
         */
        private void reloadItems() {
            ArrayList linkedItems = AppIndex.instance.getLinksForDay(dayMillis);
            ArrayList reminders = AppIndex.instance.getRemindersForDay(dayMillis);
            ArrayList events = CalendarEvents.getEventsForDay
                    (((MainActivity) context), new Date(dayMillis));
            int count = linkedItems.size() + reminders.size() + events.size();
            // The placeholder is considered only when the day already has items, so an empty day
            // stays empty.
            if (count > 0) {
                addTodayPlaceholder(events, dayMillis);
            }
            ArrayList all = new ArrayList();
            all.addAll(events);
            all.addAll(reminders);
            sortItems(all);
            // Linked items are appended after sorting, so they stay at the end in the order the
            // index returns them.
            all.addAll(linkedItems);
            this.items = all;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder
        onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.generic_listitem_view, parent, false);
            return new NoteViewHolder(view, actionListener);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object object = items.get(position);
            if (object instanceof LinkedItem) {
                ((NoteViewHolder) holder).selectionMode = showingOptions;
                ((NoteViewHolder) holder).showCheckbox = true;
                ((NoteViewHolder) holder).bindNote((LinkedItem) object, position,
                        selectedPosition);
            } else if (object instanceof CalendarEvent) {
                ((NoteViewHolder) holder).selectionMode = showingOptions;
                ((NoteViewHolder) holder).showCheckbox = true;
                CalendarEvent event = (CalendarEvent) object;
                if (!event.isReadOnly()) {
                    int color;
                    // A color of 0 is treated as unset and replaced by the priority color. Storing
                    // it back means later binds skip this lookup. Any other color shows opaque,
                    // as in the other calendar views.
                    if (event.getColor() == 0) {
                        color = Color.parseColor(CalendarRepository.instance.getColorHex(event.getPriority()));
                        event.setColor(color);
                    } else if (Color.alpha(event.getColor()) != 0xFF) {
                        // For example, 0x00336699 becomes 0xFF336699: the colour bits stay and
                        // alpha is forced to fully opaque.
                        color = 0xFF000000 | event.getColor();
                        event.setColor(color);
                    }
                }
                ((NoteViewHolder) holder).bindCalendarEvent(event);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Replaces the whole list and remembers the day so that reloadItems can query it again.
         */
        public void setItems(ArrayList items, long dayMillis) {
            this.items = items;
            this.dayMillis = dayMillis;
            notifyDataSetChanged();
        }
    }

    class DayPageHolder extends RecyclerView.ViewHolder {
        DayPageView page;

        public DayPageHolder(DayPageView page) {
            super(page);
            this.page = page;
        }

        public void bind(int position) {
            page.bind(position);
        }
    }

    /**
     * One day page, showing either the item list or infoLabel when the day has nothing.
     */
    class DayPageView extends LinearLayout {
        RecyclerView list;
        DayEventAdapter adapter;
        TextView infoLabel;
        long boundDay;
        NoteSelectionListener listener = new NoteSelectionListener() {
            @Override
            public void onNoteHighlighted(Note note) {

            }

            @Override
            public void onNoteChosen(Note note) {

            }
        };

        public DayPageView(Context context) {
            super(context);
            setupViews();
        }

        /**
         * Runs on a background thread started by bind. The merged list is handed to the main
         * thread, where the boundDay check drops it if this recycled page was bound to a different
         * day in the meantime.
         */
        private void loadDay(long dayMillis) {
            ArrayList items = AppIndex.instance.getLinksForDay(dayMillis);
            ArrayList reminders = AppIndex.instance.getRemindersForDay(dayMillis);
            ArrayList events = CalendarEvents.getEventsForDay
                    (((MainActivity) getContext()), new Date(dayMillis));
            int count = items.size() + reminders.size() + events.size();
            if (count > 0) {
                addTodayPlaceholder(events, dayMillis);
            }
            ArrayList all = new ArrayList();
            all.addAll(events);
            all.addAll(reminders);
            sortItems(all);
            all.addAll(items);
            Runnable uiRunnable = new Runnable() {
                @Override
                public void run() {
                    if (dayMillis != boundDay) {
                        return;
                    }
                    // An empty result hides the list and shows the info label; the adapter keeps
                    // its previous items, which stay hidden.
                    if (all.size() == 0) {
                        list.setVisibility(GONE);
                        infoLabel.setVisibility(VISIBLE);
                    } else {
                        infoLabel.setVisibility(GONE);
                        list.setVisibility(VISIBLE);
                        adapter.setItems(all, dayMillis);
                    }
                }
            };
            ThreadRunner.runOnMainThread(uiRunnable);
        }

        private void setupViews() {
            LayoutParams params = new LayoutParams
                    (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            setLayoutParams(params);
            setOrientation(LinearLayout.VERTICAL);
            setWeightSum(1);
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated straight into this view, so the views found below are
            // children of the page itself.
            View view = inflater.inflate(R.layout.dayeventlistpage_view, this);
            infoLabel = view.findViewById(R.id.info_label);
            list = view.findViewById(R.id.dayList);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new DayEventAdapter(getContext(), listener);
            list.setAdapter(adapter);
        }

        /**
         * boundDay is set on the calling thread before the background load starts, so the later
         * check in loadDay compares against the most recent bind.
         */
        public void bind(int position) {
            long dayMillis = (long) dayStarts.get(position);
            boundDay = dayMillis;
            Runnable bgRunnable = new Runnable() {
                @Override
                public void run() {
                    loadDay(dayMillis);
                }
            };
            ThreadRunner.runInBackground(bgRunnable);
        }
    }
}
