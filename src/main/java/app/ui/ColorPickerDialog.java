/*
 * Shows a color chooser dialog with two modes: a grid of preset colors read from a string-array
 * resource, or a continuous picker with the recently used colors shown in the same grid. Both
 * modes fill one shared list, visibleColors, that the grid adapter reads, and switching modes
 * swaps its contents and refreshes the grid. Choices go to a static listener set by newInstance,
 * with the starting color set beforehand through setInitialColor2. The lifecycle runs in order:
 * onCreateDialog drops the title, onCreateView measures the width and builds the views, and
 * onStart applies that width. onDismiss stores up to ten recent colors as a JSON array in
 * preferences.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalterex.notepad.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

import app.core.PreferenceHelper;
import top.defaults.colorpicker.ColorObserver;
import top.defaults.colorpicker.ColorPickerView;

public class ColorPickerDialog extends DialogFragment {

    /**
     * Circle tinted with selectedColor, refreshed by updatePreview after each reported picker
     * change.
     */
    private ImageView selectedColorPreview;
    // Views
    private GridView swatchGrid;
    private ColorPickerView colorPickerView;
    private View defaultButton;
    private View customButton;
    private View defaultColorsPanel;
    private View colorPickerPanel;
    private View recentLabel;
    /**
     * Current choice as a "#RRGGBB" string; it must stay parseable by Color.parseColor, which
     * setupViews and updatePreview call on it.
     */
    private String selectedColor = "#F6EAC2";
    /**
     * Color the dialog opened with; picker changes equal to it are not reported, and
     * saveRecentColors does not push it to the front.
     */
    private String originalColor = "#F6EAC2";
    private ColorSwatchAdapter swatchAdapter;
    /**
     * Backing list of swatchAdapter; it is replaced with defaultColors or recentColors, followed
     * by notifyDataSetChanged.
     */
    private ArrayList<String> visibleColors = new ArrayList<>();
    /**
     * Most recent color first, as loaded from and saved to preferences.
     */
    private ArrayList<String> recentColors;
    private ArrayList<String> defaultColors;
    /**
     * Width in pixels from onCreateView, applied to the window in onStart.
     */
    private int dialogWidth;
    /**
     * Static, so every instance shares one listener; each newInstance call replaces it, and
     * onDestroy clears it unless the activity is changing configuration.
     */
    static ColorPickerDialog.ColorSelectionListener callback;

    public ColorPickerDialog() {
    }

    /**
     * Callback interface for selection callbacks
     */
    public interface ColorSelectionListener {
        /**
         * Called during color selection
         */
        public void onColorSelected(String color);
    }

    /**
     * Shows the picker and lists recent colors in the grid; the default-colors panel's visibility
     * is not changed here.
     */
    private void showCustomPicker() {
        colorPickerPanel.setVisibility(View.VISIBLE);
        defaultButton.setVisibility(View.VISIBLE);
        customButton.setVisibility(View.GONE);
        recentLabel.setVisibility(View.VISIBLE);
        // The adapter reads visibleColors directly, so the list is refilled in place and then the
        // grid is told to redraw.
        visibleColors.clear();
        visibleColors.addAll(recentColors);
        swatchAdapter.notifyDataSetChanged();
    }

    private void showDefaultPalette() {
        defaultColorsPanel.setVisibility(View.VISIBLE);
        colorPickerPanel.setVisibility(View.GONE);
        defaultButton.setVisibility(View.GONE);
        customButton.setVisibility(View.VISIBLE);
        recentLabel.setVisibility(View.GONE);
        visibleColors.clear();
        visibleColors.addAll(defaultColors);
        swatchAdapter.notifyDataSetChanged();
    }

    public static ColorPickerDialog newInstance(ColorPickerDialog.ColorSelectionListener listener) {
        callback = listener;
        ColorPickerDialog dialog = new ColorPickerDialog();
        return dialog;
    }

    /**
     * Starts from "[]" when nothing is stored, which gives an empty list; if parsing throws,
     * recentColors keeps only the entries added before the exception.
     */
    private void loadRecentColors() {
        String defaultValue = new JSONArray().toString();
        String recentlySelectedColors = PreferenceHelper.getString("PREFKEY_RECENTLY_USED_COLORS", defaultValue, getContext());
        recentColors = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(recentlySelectedColors);
            for (int i = 0; i < array.length(); i++) {
                recentColors.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Order matters: the adapter, defaultColors and recentColors are created, and all buttons and
     * panels are looked up, before showDefaultPalette or showCustomPicker runs at the end, since
     * both use them.
     */
    private void setupViews(View rootView) {

        swatchGrid = rootView.findViewById(R.id.gridview);
        swatchAdapter = new ColorSwatchAdapter();
        String[] defaultColorsString = getResources().getStringArray(R.array.color_choices);
        defaultColors = new ArrayList<String>(Arrays.asList(defaultColorsString));
        loadRecentColors();
        swatchGrid.setAdapter(swatchAdapter);

        swatchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A grid tap reports at once and dismisses; the dismissal reaches onDismiss, which
                // records the color in the recent list.
                selectedColor = swatchAdapter.getItem(position).toString();
                if (callback != null) {
                    callback.onColorSelected(selectedColor);
                }
                getDialog().dismiss();
            }
        });

        colorPickerView = rootView.findViewById(R.id.colorPicker);
        // Color.parseColor throws IllegalArgumentException on a malformed string, so the initial
        // color must be a valid color string.
        colorPickerView.setInitialColor(Color.parseColor(selectedColor));
        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int newColor, boolean fromUser, boolean fromTouch) {
                if (callback != null) {
                    // Masks off alpha and formats six uppercase hex digits, e.g. 0xFF336699
                    // becomes "#336699"; comparisons use equalsIgnoreCase because stored colors
                    // may be lowercase. When callback is null, selectedColor is not updated.
                    selectedColor = String.format("#%06X", (0xFFFFFF & newColor));
                    // Do not notify the listener while the picked color equals the original color
                    if (originalColor.equalsIgnoreCase(selectedColor)) {
                        return;
                    }
                    // Redraws the grid so the current-color mark follows the new choice.
                    swatchAdapter.notifyDataSetChanged();
                    updatePreview();
                    callback.onColorSelected(selectedColor);

                }
            }
        });

        defaultButton = rootView.findViewById(R.id.button_default);
        customButton = rootView.findViewById(R.id.button_custom);
        defaultColorsPanel = rootView.findViewById(R.id.defaultColorsContainer);
        colorPickerPanel = rootView.findViewById(R.id.colorPickerContainer);
        selectedColorPreview = rootView.findViewById(R.id.selectedColor);
        recentLabel = rootView.findViewById(R.id.recently_label);

        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefaultPalette();
            }
        });

        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomPicker();
            }
        });

        // contains is an exact, case-sensitive match against the resource strings, so a color that
        // differs only in letter case opens the custom picker instead.
        if (defaultColors.contains(selectedColor)) {
            showDefaultPalette();
        } else {
            showCustomPicker();
        }
        updatePreview();
    }

    private void updatePreview() {
        Drawable d = getContext().getResources().getDrawable(R.drawable.circle);
        d.setTint(Color.parseColor(selectedColor));
        selectedColorPreview.setImageDrawable(d);
    }

    /**
     * Moves a changed color to the front without duplicates, e.g. [A, B, C] with B chosen becomes
     * [B, A, C]; an unchanged color leaves the order as it was.
     */
    private void saveRecentColors() {
        if (!originalColor.equalsIgnoreCase(selectedColor)) {
            if (recentColors.contains(selectedColor)) {
                recentColors.remove(selectedColor);
            }
            recentColors.add(0, selectedColor);
        }

        // One new entry can push the list to 11, e.g. 10 stored plus 1, and removing index 10
        // drops the oldest.
        if (recentColors.size() > 10) {
            recentColors.remove(10);
        }
        // Writes at most ten entries, whatever the list size.
        int size = recentColors.size() <= 10 ? recentColors.size() : 10;
        JSONArray array = new JSONArray();
        for (int i = 0; i < size; i++) {
            array.put(recentColors.get(i));
        }
        PreferenceHelper.putString("PREFKEY_RECENTLY_USED_COLORS", array.toString(), getContext());
    }

    /**
     * Must be called before the view is created, because setupViews reads selectedColor; setting
     * both fields keeps the picker's first report of the same color silent.
     */
    public void setInitialColor2(String color) {
        selectedColor = color;
        originalColor = color;

    }

    /**
     * Draws one tinted circle per entry of visibleColors, marking the entry equal to
     * selectedColor.
     */
    class ColorSwatchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int count = visibleColors.size();
            return count;
        }

        @Override
        public Object getItem(int position) {
            return visibleColors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            SwatchViewHolder holder;
            // Inflates and tags a holder only for a new row; recycled rows reuse the tagged
            // holder.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) ColorPickerDialog.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.view_grid_item, parent, false);
                holder = new SwatchViewHolder();
                v.setTag(holder);
            } else {
                holder = (SwatchViewHolder) convertView.getTag();
            }
            holder.swatchView = v.findViewById(R.id.color);
            holder.currentMarkView = v.findViewById(R.id.current_color);
            Drawable d = getContext().getResources().getDrawable(R.drawable.circle);
            String colorValue = visibleColors.get(position);
            d.setTint(Color.parseColor(colorValue));
            holder.swatchView.setImageDrawable(d);
            // The mark is shown when the swatch matches selectedColor ignoring case, e.g.
            // "#f6eac2" matches "#F6EAC2".
            if (colorValue != null && selectedColor != null
                    && colorValue.equalsIgnoreCase(selectedColor)) {
                holder.currentMarkView.setVisibility(View.VISIBLE);
            } else {
                holder.currentMarkView.setVisibility(View.GONE);
            }
            return v;
        }

        class SwatchViewHolder {
            ImageView swatchView, currentMarkView;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets content, which is why it is done here and
        // not after the view is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_color_picker, container, false);
        DisplayMetrics displaymetrics = new DisplayMetrics();

        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int orientation = this.getActivity().getResources().getConfiguration().orientation;
        // Landscape uses two thirds of the screen width, e.g. 1920 - 640 = 1280 px; portrait uses
        // the width minus 85 px, e.g. 1080 gives 995 px.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialogWidth = displaymetrics.widthPixels - displaymetrics.widthPixels / 3;
        } else {
            dialogWidth = displaymetrics.widthPixels - 85;
        }
        Bundle b = getArguments();
        setupViews(rootView);

        return rootView;
    }

    /**
     * Runs on every dismissal, whether by a grid tap, back or an outside touch, so the recent list
     * is saved each time.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        saveRecentColors();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            // The window is sized here, after super.onStart, because the dialog window exists by
            // this point.
            d.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A rotation rebuilds the dialog, which keeps the listener; any other end releases it.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            callback = null;
        }
    }
}
