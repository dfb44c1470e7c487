/*
 * Shows a preference row whose circle is tinted with the default colour for new notes. That colour
 * is a string stored under new_note_default_color_str, falling back to Note.DEFAULT_COLOR.
 */
package com.zalterex.notepad.uiutils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.zalterex.notepad.R;

import app.core.PreferenceHelper;
import app.notebook.Note;

public class CustomColorPreference extends Preference {

    private ImageView colorCircle;

    public CustomColorPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.pref_custom_color_view);
    }

    public CustomColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.pref_custom_color_view);
    }

    public String getDefaultColor() {
        return PreferenceHelper.getString("new_note_default_color_str", Note.DEFAULT_COLOR, getContext());
    }

    /**
     * onBindViewHolder must have run first so that colorCircle exists. The tint is applied before
     * the string is stored, so a string that Color.parseColor rejects throws before anything is
     * saved.
     */
    public void setColor(final String colorStr) {
        colorCircle.getDrawable().setTint(Color.parseColor(colorStr));
        PreferenceHelper.putString("new_note_default_color_str", colorStr, getContext());
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Each bind re-reads the stored colour, so a rebound row shows the latest value.
        colorCircle = (ImageView) holder.findViewById(R.id.pref_color_circle);

        String colourStr = PreferenceHelper.getString("new_note_default_color_str", Note.DEFAULT_COLOR, getContext());
        colorCircle.getDrawable().setTint(Color.parseColor(colourStr));
    }
}
