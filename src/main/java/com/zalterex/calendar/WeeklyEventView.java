/*
 * Draws one day column of a week grid: hour lines or hour labels, an optional red line at the
 * current time, and a coloured box for each short event. onMeasure sets the column width from the
 * screen width and the day height to 24 × 60 dp, which is one dp per minute. onLayout then
 * rebuilds the event views at those sizes, and dispatchDraw paints the grid on top of them. A
 * press on overlapping event boxes is intercepted and opens that day's event list, while a tap on
 * a single box opens the event's details. events, showHours, showNowLine and isWideScreen are read
 * here but never set in this class.
 */
package com.zalterex.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.calendar.CalendarRepository;
import app.calendar.CalendarUtils;
import app.calendar.DayEventsFragment;
import app.core.PreferenceHelper;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The context must be a MainActivity, which is itself an Activity: onMeasure casts it to Activity,
 * and the touch and click handlers cast it to MainActivity.
 */
public class WeeklyEventView extends LinearLayout {
    private Paint textPaint;
    Paint headerPaint;
    /**
     * Raw list whose elements are cast to CalendarEvent; null or empty means no boxes are shown.
     */
    List events;
    /**
     * Holds the begin time of the last event placed by layoutEvents; the touch and click handlers
     * read it when they fire.
     */
    long curDate;
    SimpleDateFormat hourFormat;
    int eventColor;
    int holidayColor;
    /**
     * Stays 0 until the first onMeasure runs.
     */
    private int columnWidth = 0;
    float dayHeight = 0;
    DisplayMetrics metrics = new DisplayMetrics();
    String tag = WeeklyEventView.class.getSimpleName();
    int offsetValue = 0;
    boolean showHours = false;
    boolean showNowLine = false;
    boolean isWideScreen = false;
    private int textSize = 10;
    int labelTextSize = 25;
    Context context;


    public WeeklyEventView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        removeAllViews();
        initPaints();
        String val = PreferenceHelper.getString("fontsize2", "10", getContext());
        // The preference is stored as a string; a value that is not numeric makes parseInt throw
        // NumberFormatException.
        textSize = Integer.parseInt(val);
        textSize = CalendarUtils.toScaledSize(textSize);
        // The preference holds a colour as a decimal int string; the default "#008080" decodes to
        // 0x008080 = 32896, which has no alpha bits.
        eventColor = Integer.parseInt(PreferenceHelper.getString("eventColor", String.valueOf(Integer.decode("#008080")), getContext()));
        // The default "#A0522D" decodes to 0xA0522D = 10506797.
        holidayColor = Integer.parseInt(PreferenceHelper.getString("holidayColor", String.valueOf(Integer.decode("#A0522D")), getContext()));
        // Gives 12-hour labels with a two-digit hour and an AM/PM marker, for example "01 PM" at
        // 13:00.
        hourFormat = new SimpleDateFormat("hh a");
        // Setting a click listener marks the view clickable, even though this one does nothing on
        // its own.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // A press that lands on more than one event view at once opens the day's event list for
        // curDate and is consumed, so the column's own tap does not also open a new event.
        // Returning false lets any other press reach other handlers.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                if (action == MotionEvent.ACTION_DOWN) {
                    int count = 0;
                    // Counts the event boxes whose hit rectangle contains the press point;
                    // overlapping boxes make the count greater than 1.
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        Rect viewRect = new Rect();
                        child.getHitRect(viewRect);
                        if (viewRect.contains(x, y)) {
                            count++;
                        }
                    }
                    if (count > 1) {
                        Fragment newFragment = new DayEventsFragment();
                        Bundle args = new Bundle();
                        args.putLong("Date", curDate);
                        newFragment.setArguments(args);
                        ((MainActivity) context).showFragment(newFragment, true, "DayEventListFragment");
                        return true;
                    }

                }
                // Any press that is not consumed triggers a redraw and falls through to other
                // handlers.
                invalidate();
                return false;
            }
        });
    }

    private void initPaints() {
        // Set up the paints for grid lines and hour labels


        textPaint = new Paint();
        // Resolves the theme's font colour into outValue.data; headerPaint repeats the same lookup
        // below.
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.themeFontColor, outValue, true);
        final int color = outValue.data;
        textPaint.setColor(color);
        textPaint.setTextSize(getResources().getDimension(
                R.dimen.yearview_text_size));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        headerPaint = new Paint();
        headerPaint.setStyle(Paint.Style.FILL);
        headerPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        TypedValue outValue2 = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.themeFontColor, outValue2, true);
        headerPaint.setColor(outValue2.data);
        // The size is in pixels, so hour labels are 25 px regardless of screen density.
        headerPaint.setTextSize(labelTextSize);


    }

    private void layoutEvents() {
        removeAllViews();
        // removeAllViews runs first, so a null or empty list also clears every old box.
        if (events == null || events.size() <= 0) {
            return;
        }
        for (int i = 0; i < events.size(); i++) {
            CalendarEvent event = (CalendarEvent) events.get(i);
            // Whole days, truncated: a 23-hour event gives 0 and a 25-hour event gives 1.
            int evdays = (int) TimeUnit.MILLISECONDS.toDays(event.getEnd().getTime() - event.getBegin().getTime());
            // Recurring events, events whose reminderMinutes is exactly 200 and events spanning at
            // least 24 hours get no box in this column.
            if (event.recurring || event.reminderMinutes == 200 || evdays >= 1) {
                continue;
            }
            Calendar cal = CalendarUtils.createCalendar();
            curDate = event.begin.getTime();
            cal.setTime(event.begin);
            int startHour = cal.get(Calendar.HOUR_OF_DAY);
            int startMin = cal.get(Calendar.MINUTE);
            // Converted to minutes since midnight: 09:30 gives 9 × 60 + 30 = 570.
            startHour = startHour * 60 + startMin;
            cal.setTime(event.end);
            int endHour = cal.get(Calendar.HOUR_OF_DAY);
            int endMin = cal.get(Calendar.MINUTE);
            endHour = endHour * 60 + endMin;
            // One dp per minute: at a density of 2.0, 570 minutes places the top at 1140 px.
            int startTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, startHour * 1 / 1, getResources().getDisplayMetrics());
            int endTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, endHour * 1 / 1, getResources().getDisplayMetrics());
            textPaint.setColor(event.getColor());
            // An end clock time earlier than the start, such as 23:00 to 01:00, runs the box to
            // the bottom of the day.
            if (endTop < startTop) {
                endTop = (int) dayHeight;
            }
            String label = event.getName();
            LinearLayout eventLinearLayout = new LinearLayout(context);
            TextView textView = new TextView(context);
            int h = endTop - startTop;
            // Short events are raised to at least 40 px so the box stays tappable and its label
            // fits.
            if (h < 40) {
                h = 40;
            }
            // The box is 3 px narrower than the column, with a 1 px margin on each side.
            ViewGroup.MarginLayoutParams layoutParams = new LayoutParams(columnWidth - 3, h);
            layoutParams.setMargins(1, 1, 1, 1);
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(textSize);
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setVisibility(View.VISIBLE);
            textView.setText(label);
            textView.setMinHeight(h);
            eventLinearLayout.setBackgroundColor(event.getColor());
            eventLinearLayout.addView(textView);
            textView.setBackgroundResource(R.drawable.colored_rectangle);
            GradientDrawable gradientDrawable = (GradientDrawable) textView.getBackground().mutate();
            String upColor = "";
            // A non-zero event colour is formatted as #RRGGBB with the alpha dropped, so
            // 0xFFD50000 gives "#D50000"; this also overwrites the eventColor field. Otherwise the
            // repository supplies a hex colour for the event's priority.
            if (event.getColor() != 0) {
                upColor = String.format("#%06X", (0xFFFFFF & (eventColor = event.getColor())));
            } else {
                upColor = CalendarRepository.instance.getColorHex(event.getPriority());
            }

            // A six-digit string parses to an opaque colour.
            gradientDrawable.setColor(Color.parseColor(upColor));
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            eventLinearLayout.measure(columnWidth, (int) dayHeight);
            eventLinearLayout.layout(0, startTop, columnWidth, endTop);
            // Placing the box with setY at startTop keeps its vertical position at the event's
            // minute offset within the column.
            eventLinearLayout.setY(startTop);
            eventLinearLayout.setX(0);
            // The click listener reads this tag back with a (long) cast, so the tag must be a
            // Long.
            eventLinearLayout.setTag(((CalendarEvent) events.get(i)).getEventId());
            eventLinearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment newFragment = new EventDetailFragment();
                    Bundle args = new Bundle();
                    // Reads curDate when the click happens, not the value it had when this box was
                    // built.
                    args.putLong("CurDate", curDate);
                    args.putLong("EventId", (long) v.getTag());
                    newFragment.setArguments(args);
                    ((MainActivity) context).showFragment(newFragment, true, "EventDetailFragment");
                }
            });
            addView(eventLinearLayout);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Integer division: a dayHeight of 2880 px gives 120 px rows.
        int rowHeight = (int) dayHeight / 24;
        Calendar cal = CalendarUtils.currentCalendar();
        // Starting at hour 1 makes the first label, drawn at y = rowHeight, read "01 AM"; the 24th
        // label reads "12 AM" for the following midnight.
        cal.set(Calendar.HOUR_OF_DAY, 1);
        for (int i = 1; i <= 24; i++) {
            int y = (rowHeight * i);
            if (showHours) {
                String dispTime = hourFormat.format(cal.getTime());
                canvas.drawText(dispTime, 15, y + 10, headerPaint);
                cal.add(Calendar.HOUR_OF_DAY, 1);
            } else {
                textPaint.setStrokeWidth(1);
                textPaint.setColor(Color.GRAY);
                canvas.drawLine(0, y, columnWidth, y, textPaint);
            }
        }
        // A column that shows hour labels never draws the current-time line.
        if (showHours) {
            return;
        }
        if (showNowLine) {
            Calendar ctDate = Calendar.getInstance();
            ctDate.setTimeZone(TimeZone.getDefault());
            int hour = ctDate.get(Calendar.HOUR_OF_DAY);
            int min = ctDate.get(Calendar.MINUTE);

            // Uses the same one-dp-per-minute mapping as the event boxes, so the red line lines up
            // with their times.
            int startTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (hour * 60 + min) * 1 / 1, getResources().getDisplayMetrics());
            textPaint.setColor(Color.RED);
            textPaint.setStrokeWidth(5);
            canvas.drawLine(0, startTop, columnWidth, startTop, textPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The event boxes are rebuilt on every layout pass.
        layoutEvents();

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A press over more than one event view is kept here so the touch listener sees it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Uses the same overlap count as the touch listener; returning true sends the rest of
            // the gesture to this view's own touch handling.
            int count = 0;
            Rect viewRect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).getHitRect(viewRect);
                if (viewRect.contains((int) ev.getX(), (int) ev.getY())) {
                    count++;
                }
            }
            if (count > 1) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        // 1440 dp: at a density of 3.0 the day is 4320 px tall.
        dayHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24 * 60, getResources().getDisplayMetrics());
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);

        // For a screen 1600 px wide: a wide screen with hours gives 1600 / 7 = 228 px, a wide
        // screen without hours gives (1600 / 8) × 7 = 1400 px, and any other case gives 200 px.
        if (isWideScreen) {

            if (showHours) {
                columnWidth = (int) (metrics.widthPixels / 7.0f);
            } else
                columnWidth = (metrics.widthPixels / 8) * 7;
        } else {
            columnWidth = metrics.widthPixels / 8;
        }
        // The measure specs are ignored; the size is always the column width minus 3 px by the
        // full day height.
        setMeasuredDimension(columnWidth - 3, (int) dayHeight);
    }
}
