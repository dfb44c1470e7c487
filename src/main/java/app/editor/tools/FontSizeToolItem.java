/*
 * Font size tool. A click while inactive either cuts an existing AbsoluteSizeSpan out of the
 * selection or shows a popup with three sizes. The options go through setFontSize, which stores
 * the size, flips active, captures the selection when switching on and calls applySpan. fontSize
 * is shared state read by createSpan, so every new span uses the last size set. A click while
 * active switches off and resets the stored selection to -1 without calling applySpan.
 */
package app.editor.tools;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Selection;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import app.noteeditor.NoteEditor;

import com.zalterex.notepad.R;

public class FontSizeToolItem extends SpanToolItem
{
    /**
     * Value given to the one-argument AbsoluteSizeSpan constructor, which treats it as pixels.
     */
    private int fontSize = 55;

    public FontSizeToolItem(NoteEditor editor, View view)
    {
        this.editor = editor;
        this.view = view;
        this.setHighlight(view, this.active);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(active == false) {

                    Editable editable = editor.getEditableText();
                    int start = Selection.getSelectionStart(editor.getText());
                    int end = Selection.getSelectionEnd(editor.getText());

                    // A selection that already has a size span is split instead of opening the
                    // popup. Only one of the two new-span branches runs. Example: existing span
                    // 0..20 and selection 5..10 give a new span at the current fontSize on 0..5,
                    // and the old span object moves to 10..20.
                    if(start !=  end )
                    {
                        Object[] spansInRange = getSpansInRange(editable, start, end);

                        if(spansInRange.length > 0) {

                            //we need to cut the span in parts:
                            //before the selection of the new span
                            //new span
                            //after selection
                            Object existingSpan = spansInRange[0];
                            int existingSpanStart = editable.getSpanStart(existingSpan);
                            int existingSpanEnd = editable.getSpanEnd(existingSpan);

                            editable.removeSpan(existingSpan);

                            if(existingSpanStart < start) {
                                editable.setSpan(createSpan(), existingSpanStart, start, getSpanFlags());
                            }

                            if(existingSpanEnd > end) {
                                editable.setSpan(existingSpan, end, existingSpanEnd, getSpanFlags());
                            }

                            active = false;
                            setHighlight(view, active);

                            return;
                        }
                    }


                    PopupWindow popup = createSizePopup(v);

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    // The popup is shifted left by half its width; getWidth still returns the 100
                    // set in createSizePopup, because the resize posted there runs later.
                    popup.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - (popup.getWidth()/2), location[1]);
                }
                else {
                    active = false;
                    // Both bounds go back to -1, the initial value of SelectionRange.
                    selection.start = -1;
                    selection.end = -1;
                    setHighlight(view, active);
                }
            }
        });
    }


    @Override
    public Class getSpanType()
    {
        return AbsoluteSizeSpan.class;
    }


    @Override
    public Object createSpan()
    {
        return new AbsoluteSizeSpan(this.fontSize);
    }


    public PopupWindow createSizePopup(View anchor)
    {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.font_size_options, null);
        ContextThemeWrapper ctw = new ContextThemeWrapper( view.getContext(), 0);
        final PopupWindow popup = new PopupWindow(ctw);
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final TextView smallOption = popupView.findViewById(R.id.font_size_default);
        final TextView largeOption = popupView.findViewById(R.id.font_size_large);
        final TextView veryLargeOption = popupView.findViewById(R.id.font_size_verylarge);


        // The default option never switches the tool on. If active, setFontSize flips it off and
        // applies the old size. fontSize is then set to 55 directly, with no toggle and no apply.
        smallOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation anim1 = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                anim1.setDuration(10);
                view.startAnimation(anim1);
                if(active) {
                    setFontSize(fontSize);
                }

                fontSize = 55;
                popup.dismiss();
            }
        });


        largeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation anim1 = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                anim1.setDuration(10);
                view.startAnimation(anim1);

                // If active, the first call switches off at the old size and the second switches
                // on at 65. If inactive, only the second call runs, which switches on at 65.
                if (active) {
                    setFontSize(fontSize);
                }
                setFontSize(65);

                popup.dismiss();
            }
        });


        veryLargeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation anim1 = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                anim1.setDuration(10);
                view.startAnimation(anim1);

                if (active) {
                    setFontSize(fontSize);
                }
                setFontSize(75);
                popup.dismiss();
            }
        });


        popup.setFocusable(true);
        popup.setWidth(100);
        popup.setHeight(200);

        // Runs after layout, so the measured option size is known. Example: options 40 high give
        // 40*3 + 15 + 20 = 155.
        popupView.post(new Runnable() {
            @Override
            public void run() {
                int buttonHeight = smallOption.getHeight();
                int space = 15 * 1;
                int revisedWidth = smallOption.getWidth();
                int revisedHeight = (buttonHeight * 3) + space;
                popup.update(revisedWidth, revisedHeight + 20);
            }
        });

        popup.setContentView(popupView);

        return popup;
    }

    /**
     * Every call flips active, so two calls in a row end where they started; the selection is
     * captured only when the flip switches the tool on.
     */
    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
        active = !active;
        setHighlight(this.view, active);
        editor.setDirty(true);

        if (active == true) {
            selection.start = Selection.getSelectionStart(editor.getText());
            selection.end = Selection.getSelectionEnd(editor.getText());
        }

        Editable editable = editor.getEditableText();
        applySpan(editable);

    }
}
