/*
 * Callback that receives a date the user picked in a month view.
 */
package app.calendar;

import java.util.Date;

public interface OnDateSelectedListener {
    void onDateSelected(Date date);
}
