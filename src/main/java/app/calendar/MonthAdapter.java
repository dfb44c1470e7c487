/*
 * Backs a RecyclerView of 60 month pages centred on a base date. monthStarts holds the
 * first-of-month millis for each position, and monthDates holds the selected date for each
 * position. Each page shows the selected date, seven weekday labels starting at the "startOfWeek"
 * preference, and a MiniMonthAdapter grid. Picking a day in a grid notifies the outer listener,
 * stores the date for that page and rebinds every page.
 */
package app.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.PreferenceHelper;

import com.zalterex.notepad.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MonthAdapter extends RecyclerView.Adapter {
    ArrayList monthStarts;
    ArrayList monthDates;
    /**
     * This is a Calendar DAY_OF_WEEK value, where 1 is Sunday; onCreateViewHolder reads it from
     * preferences before each holder is built.
     */
    int weekStart = 1;
    private OnDateSelectedListener listener;

    class MonthViewHolder extends RecyclerView.ViewHolder {
        MiniMonthAdapter miniAdapter;
        OnDateSelectedListener dateListener = new OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                if (listener != null)
                    listener.onDateSelected(date);

                // The position is -1 (NO_POSITION) when the holder is no longer bound, and then
                // only the outer listener hears of the pick.
                int p = getAbsoluteAdapterPosition();
                if(p>-1) {
                    monthDates.set(p, date.getTime());
                }
                // This rebinds every page, and each bind creates a new MiniMonthAdapter.
                notifyDataSetChanged();
            }
        };
        TextView dateOnlyText;
        TextView dateLongText;
        RecyclerView monthGrid;

        public MonthViewHolder(View itemView) {
            super(itemView);

            this.dateOnlyText = itemView.findViewById(R.id.date_only_text);
            this.dateLongText = itemView.findViewById(R.id.date_long_text);

            monthGrid = itemView.findViewById(R.id.monthViewGrid);
            monthGrid.setLayoutManager(new GridLayoutManager(itemView.getContext(), 7));
            Calendar now = Calendar.getInstance();

            TextView t;
            TextView t2;
            TextView t3;
            TextView t4;
            TextView t5;
            TextView t6;
            TextView t7;

            t = itemView.findViewById(R.id.txtDay1);
            t2 = itemView.findViewById(R.id.txtDay2);
            t3 = itemView.findViewById(R.id.txtDay3);
            t4 = itemView.findViewById(R.id.txtDay4);
            t5 = itemView.findViewById(R.id.txtDay5);
            t6 = itemView.findViewById(R.id.txtDay6);
            t7 = itemView.findViewById(R.id.txtDay7);

            // The lenient Calendar rolls a DAY_OF_WEEK above 7 into the next week; for example,
            // weekStart 2 labels Mon to Sat, and then 8 gives Sun. The names are always English
            // because of Locale.US.
            now.set(Calendar.DAY_OF_WEEK, weekStart);
            t.setText(now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
            now.set(Calendar.DAY_OF_WEEK, weekStart +1);
            t2.setText(now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
            now.set(Calendar.DAY_OF_WEEK, weekStart +2);
            t3.setText(now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
            now.set(Calendar.DAY_OF_WEEK, weekStart +3);
            t4.setText(now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
            now.set(Calendar.DAY_OF_WEEK, weekStart +4);
            t5.setText(now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
            now.set(Calendar.DAY_OF_WEEK, weekStart +5);
            t6.setText(now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
            now.set(Calendar.DAY_OF_WEEK, weekStart +6);
            t7.setText(now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US));
        }


        /**
         * The header shows the day of month and the medium-format date of the page's selected
         * date, and the grid gets both the month start and that date.
         */
        public void bind(final int position) {
            long monthStart = (long) monthStarts.get(position);
            long month = (long) monthDates.get(position);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(month);
            this.dateOnlyText.setText("" + c.get(Calendar.DAY_OF_MONTH));
            DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            String dateStr = formatter.format(c.getTimeInMillis());
            this.dateLongText.setText(dateStr);
            this.miniAdapter = new MiniMonthAdapter(monthStart, month,
                    this.dateListener, weekStart);
            this.monthGrid.setAdapter(this.miniAdapter);
        }
    }

    public MonthAdapter(long d, OnDateSelectedListener listener) {
        this.listener = listener;
        initMonths(d);
    }

    @Override
    public int getItemCount() {
        return this.monthStarts.size();
    }

    /**
     * Finds the page whose month and year match d by a linear scan, and falls back to 30, the base
     * month's page.
     */
    public int getPositionForMonth(long d) {
        Calendar now = CalendarUtils.getCalendar();
        now.setTimeInMillis(d);
        Calendar monthMonth = CalendarUtils.getCalendar();
        for (int i = 0; i < this.monthStarts.size(); i++) {
            monthMonth.setTimeInMillis((long) monthStarts.get(i));
            if (now.get(Calendar.MONTH) == monthMonth.get(Calendar.MONTH) && now.get(Calendar.YEAR) == monthMonth.get(Calendar.YEAR)) {
                return i;
            }
        }
        return 30;
    }

    public long getSelectedDate(int i) {
        long month = (long) monthDates.get(i);
        return month;
    }

    /**
     * Builds 60 consecutive month starts beginning 30 months before baseMonth. Each page's
     * selected date starts as its month start, except page 30, which holds baseMonth itself.
     */
    public void initMonths(long baseMonth) {
        this.monthStarts = new ArrayList();
        this.monthDates = new ArrayList();
        Calendar c = CalendarUtils.getCalendar();
        c.setTimeInMillis(baseMonth);
        // A negative month rolls back into earlier years; for example, a base MONTH of 4 gives
        // -26, which resolves to MONTH 10 three years earlier.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) - 30);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 60; i++) {
            long month = c.getTimeInMillis();
            this.monthStarts.add(month);
            this.monthDates.add(month);
            c.add(Calendar.MONTH, 1);
        }
        // Page 30 is the base month, so it holds the exact base date instead of the 1st.
        this.monthDates.set(30, baseMonth);
    }

    public void setSelectedDate(int pos, long date) {
        this.monthDates.set(pos, date);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MonthViewHolder) holder).bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The preference must hold an integer; any other text makes parseInt throw here.
        weekStart = Integer.parseInt(PreferenceHelper.getString("startOfWeek", "1", parent.getContext()));
        View action = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_smallmonth_view, parent, false);
        return new MonthViewHolder(action);
    }
}
