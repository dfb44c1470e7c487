/*
 * A compound view that shows a list of colour choices, parsed to ints from the eventColorValue
 * resource array, and tracks one selected row. A row tap only stores its position in
 * ColorAdapter.selectedPosition and redraws the list. getColor and getSelColorName read that
 * position back to return the chosen int, or its name from the eventColor array at the same index.
 * setColor goes the other way by simulating a click on the matching row. Instance-state saving
 * stores the chosen colour in a Bundle and restores it through setColor.
 */
package com.zalterex.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalterex.notepad.R;

public class ColorView extends LinearLayout {
    private Context context;
    String tag = ColorView.class.getSimpleName();
    /**
     * Parsed once in setupView. Each string must be readable by both Integer.decode here and
     * Color.parseColor in getView; for example, "#D50000" decodes to 0xD50000, which has no alpha
     * bits.
     */
    int[] colors;
    ListView listView;

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupView();
    }


    private void setupView() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_allday_event_list, this);
        String[] colorsVal = context.getResources().getStringArray(R.array.eventColorValue);
        colors = new int[colorsVal.length];
        for (int i = 0; i < colorsVal.length; i++) {
            colors[i] = Integer.decode(colorsVal[i]);
        }
        listView = view.findViewById(R.id.lstEvent);
        final ColorAdapter adapter = new ColorAdapter();
        listView.setAdapter(adapter);
        listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView,
                                            int position, long id) {
                        // The only place a tap changes the selection; notifyDataSetChanged makes
                        // getView redraw every row's fill and background.
                        adapter.selectedPosition = position;
                        adapter.notifyDataSetChanged();

                    }
                });
    }

    public int getColor() {
        // selectedPosition stays -1 until a row is clicked or setColor runs, so a selection must
        // exist before getColor is called.
        int ind = ((ColorAdapter) listView.getAdapter()).selectedPosition;


        // The item is the Integer from colors at that index, unboxed to int.
        return (int) listView.getItemAtPosition(ind);
    }

    public String getSelColorName() {
        // The names array is indexed by the same position, so eventColor and eventColorValue must
        // have the same order and length.
        String[] colors = context.getResources().getStringArray(R.array.eventColor);
        int ind = ((ColorAdapter) listView.getAdapter()).selectedPosition;
        return colors[ind];
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The state is expected to be the Bundle built by onSaveInstanceState, with "superState"
        // and "color" keys.
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("superState");
        // restore class variables from the bundle
        super.onRestoreInstanceState(superState);
        // Re-selects the saved colour through the same path a tap takes.
        setColor(bundle.getInt("color"));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // Calls getColor, so saving state also needs a selection.
        bundle.putInt("color", getColor());
        return bundle;
    }

    public void setColor(int color) {
        // A colour not found in the list falls back to the first entry. Only the RGB bits are
        // compared, so an opaque 0xFFD50000 finds the 0xD50000 entry.
        int pos = 0;
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == (color & 0xFFFFFF)) {
                pos = i;
                break;
            }
        }
        // performItemClick runs the list's item click listener, which stores pos and redraws. The
        // row view passed in is freshly built with no parent. setSelection then scrolls the list
        // to that row.
        listView.performItemClick(listView.getAdapter().getView(pos, null, null), pos,
                listView.getAdapter().getItemId(pos));
        listView.setSelection(pos);
    }

    class ColorAdapter extends BaseAdapter {
        /**
         * -1 means that no row is selected.
         */
        int selectedPosition = -1;
        String[] names;

        public ColorAdapter() {
            names = context.getResources().getStringArray(R.array.eventColor);
        }

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int index) {
            return colors[index];
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(final int index, View view, ViewGroup viewGroup) {
            ColorItemHolder holder = null;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_color, viewGroup, false);
                holder = new ColorItemHolder();
                view.setTag(holder);
            } else {
                holder = (ColorItemHolder) view.getTag();
            }
            holder.label = view.findViewById(R.id.txtColor);
            holder.circle = view.findViewById(R.id.imgCircle);
            holder.label.setText(names[index]);
            // mutate gives this row its own drawable, so changing its stroke and fill does not
            // change other rows that share the same background resource.
            GradientDrawable gradientDrawable = (GradientDrawable) holder.circle.getBackground().mutate();
            // Every row gets a 20 px ring in its own colour; only the selected row is also filled
            // with that colour, and the others are filled white.
            gradientDrawable.setStroke(20, Color.parseColor(context.getResources().getStringArray(R.array.eventColorValue)[index]));
            if (selectedPosition == index) {
                gradientDrawable.setColor(Color.parseColor(context.getResources().getStringArray(R.array.eventColorValue)[index]));
            } else {
                gradientDrawable.setColor(0xFFFFFFFF);
            }
            // The selected row also gets a light grey row background.
            view.setBackgroundColor(selectedPosition == index ? Color.LTGRAY : Color.WHITE);
            return view;
        }

        class ColorItemHolder {
            TextView label;
            ImageView circle;
        }

    }

}
