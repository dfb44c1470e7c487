/*
 * Supplies a RecyclerView with 42 day cells, six weeks of seven, for a small month picker.
 * setRange takes the month from startMillis and backs up from its 1st to the configured week
 * start. It then fills the date list and refreshes every item, so weekStart must already be set
 * when it runs, as the constructor does. Each DayViewHolder colours one date by comparing it with
 * the day of endMillis, the month of startMillis and today, and a tap hands that cell's Date to
 * the listener.
 */
package app.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MiniMonthAdapter extends RecyclerView.Adapter {

    private OnDateSelectedListener listener;
    /**
     * Dates of the visible grid, cleared and refilled by each setRange call; list index equals
     * adapter position.
     */
    private List dates = new ArrayList();
    /**
     * startMillis picks the month drawn in the theme colour; endMillis picks the single
     * highlighted day.
     */
    long startMillis, endMillis;
    /**
     * Calendar.DAY_OF_WEEK value of the first column: 1, 2 or 7; any other value leaves the offset
     * at 0, which then becomes 7.
     */
    int weekStart;

    public MiniMonthAdapter(long startMillis,long endMillis, OnDateSelectedListener listener, int weekStart) {
        this.listener = listener;
        this.weekStart = weekStart;
        setRange(startMillis, endMillis);
    }
    public void setRange(long startMillis,long endMillis){
        this.startMillis=startMillis;
        this.endMillis=endMillis;
        dates.clear();
        Calendar calendar = CalendarUtils.newCalendar();
        calendar.setTimeInMillis(startMillis);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Days to step back from the 1st so the grid opens on weekStart. Example: weekStart 2 with
        // the 1st on a Thursday (DAY_OF_WEEK 5) gives 3, so the grid begins on the Monday before.
        int dayOfWeek = 0;
        if (weekStart==1){
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        }
        else if (weekStart==2){
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        }
        else if (weekStart==7){
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 7;
        }
        // An offset of 0 becomes 7, so a month whose 1st falls on weekStart still opens with a
        // whole week of the month before.
        if(dayOfWeek<=0){
            dayOfWeek+=7;
        }
        calendar.add(Calendar.DAY_OF_MONTH, -dayOfWeek);

        // Six weeks cover any month, since at most 7 leading days plus 31 days fit within 42.
        while (dates.size() < 42) {
            Date datet = calendar.getTime();
            dates.add(datet);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return dates.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Date date = (Date) dates.get(position);
        DayViewHolder dayViewHolder = (DayViewHolder) holder;
        dayViewHolder.bind(date);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.monthviewsmall_itemview, parent, false);
        DayViewHolder dayViewHolder = new DayViewHolder(view);
        return dayViewHolder;
    }

    class DayViewHolder extends RecyclerView.ViewHolder {
        View cellView;
        TextView dateText;
        TypedValue fontColorValue;

        public DayViewHolder(View itemView) {
            super(itemView);
            cellView=itemView;
            dateText = itemView.findViewById(R.id.dateNumber);
            fontColorValue = new TypedValue();
            Context context = itemView.getContext();
            Resources.Theme theme = context.getTheme();
            // Resolved once per holder; bind uses fontColorValue.data for days inside the
            // startMillis month.
            theme.resolveAttribute(R.attr.themeFontColor, fontColorValue, true);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time, so the listener gets the date currently
                    // bound to this holder.
                    Date selectedDate = (Date) dates.get(getAbsoluteAdapterPosition());
                    listener.onDateSelected(selectedDate);
                }
            });
        }

        public void bind(Date date) {
            Calendar calendar = CalendarUtils.newCalendar();
            calendar.setTime(date);
            int selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
            int selectedMonth = calendar.get(Calendar.MONTH);
            int selectedYear = calendar.get(Calendar.YEAR);

            calendar = CalendarUtils.newCalendar();
            calendar.setTimeInMillis(endMillis);
            int currEndDay = calendar.get(Calendar.DAY_OF_MONTH);
            int currEndMonth = calendar.get(Calendar.MONTH);
            int currEndYear = calendar.get(Calendar.YEAR);

            calendar = CalendarUtils.newCalendar();
            calendar.setTimeInMillis(startMillis);
            int currDay = calendar.get(Calendar.DAY_OF_MONTH);
            int currMonth = calendar.get(Calendar.MONTH);
            int currYear = calendar.get(Calendar.YEAR);

            Calendar todayCalendar = CalendarUtils.newCalendar();
            int todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
            int todayMonth = todayCalendar.get(Calendar.MONTH);
            int todayYear = todayCalendar.get(Calendar.YEAR);

            // The endMillis day gets the selection background and white text; other days use the
            // theme colour in the startMillis month and grey outside it.
            if((selectedDay==currEndDay) && (selectedMonth==currEndMonth) && (selectedYear==currEndYear)){
                cellView.setBackgroundColor(cellView.getResources().getColor(R.color.selectedDate));
                dateText.setTextColor(Color.WHITE);
            }
            else if ((selectedMonth == currMonth) && (selectedYear == currYear))
                dateText.setTextColor(fontColorValue.data);
            else
                dateText.setTextColor(Color.GRAY);

            // Checked last so today's red text overrides the colour chosen above, even on the
            // selected day.
            if((selectedDay==todayDay) && (selectedMonth==todayMonth) && (selectedYear==todayYear)){
                dateText.setTextColor(Color.RED);
            }

            dateText.setText(String.valueOf(selectedDay));
        }
    }
}
