/*
 * Package-private callback that reports a clicked view and its position.
 */
package app.calendar;

import android.view.View;

interface OnViewClickListener {
    void onViewClick(View view, int position);
}
