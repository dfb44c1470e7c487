/*
 * A tappable checkbox in note text. It is a URLSpan whose URL holds the checked or unchecked
 * state. That state picks the drawable drawn in the leading margin and whether the text is struck
 * through, and chooseHeight grows the line so the drawable fits. onClick flips the state, then
 * re-sets the span on the editor's text so the change is laid out again and the note is marked
 * dirty.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.URLSpan;
import android.text.style.WrapTogetherSpan;
import android.view.View;

import app.noteeditor.NoteEditor;

public class CheckboxSpan extends URLSpan implements LeadingMarginSpan, LeadingMarginSpan.LeadingMarginSpan2, LineHeightSpan, WrapTogetherSpan {
    /**
     * Kept separately from URLSpan's URL because onClick changes it, and getURL returns this copy.
     */
    private String url;
    private int indent;
    private Drawable checkedDrawable, uncheckedDrawable, currentDrawable;

    public CheckboxSpan(String url, Drawable checkedDrawable, Drawable uncheckedDrawable, int indent) {
        super(url);
        this.url = url;
        this.checkedDrawable = checkedDrawable;
        this.uncheckedDrawable = uncheckedDrawable;
        // Only the exact checked URL picks the checked drawable. Any other URL starts unchecked.
        this.currentDrawable = "zalterex://checkboxcheckd".equals(url) ? this.checkedDrawable : this.uncheckedDrawable;
        this.indent = indent;
    }

    @Override
    public void chooseHeight(CharSequence charSequence, int start, int end, int lineStartHeight, int top, Paint.FontMetricsInt metricsInt) {
        // Only the line that ends at the span's end is grown.
        if (end == ((Spanned)charSequence).getSpanEnd(this)) {
            int drawableHeight = currentDrawable.getIntrinsicHeight();
            // Example: with top 0, descent 10, ascent -40 and lineStartHeight 0, the line is 50
            // tall, so a 60-pixel drawable adds 10 to descent.
            int deltaDescent = drawableHeight - (top + metricsInt.descent - metricsInt.ascent - lineStartHeight);
            if (deltaDescent > 0) {
                metricsInt.descent += deltaDescent;
            }
            int deltaBottom = drawableHeight - (top + metricsInt.bottom - metricsInt.top - lineStartHeight);
            if (deltaBottom > 0) {
                metricsInt.bottom += deltaBottom;
            }
        }
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int start, int startEnd, int top, int lineBottom, int lineStartHeight,
                                  CharSequence charSequence, int startIndex, int endIndex, boolean isFirst, Layout layout) {
        Spanned sp = (Spanned)charSequence;
        int st = sp.getSpanStart(this);
        // Every line under the span draws at the top of the span's first line, so the box appears
        // once beside the first line.
        int textLine = layout.getLineForOffset(st);
        int lineStart = layout.getLineTop(textLine);
        int imgWidth = currentDrawable.getIntrinsicWidth();
        int imgHeight = currentDrawable.getIntrinsicHeight();
        currentDrawable.setBounds(start, lineStart, imgWidth + start, imgHeight + lineStart);
        currentDrawable.draw(canvas);
    }

    @Override
    public int getLeadingMargin(boolean isFirstLine) {
        // Ignores isFirstLine, so every affected line is indented by the drawable width plus
        // indent.
        return currentDrawable.getIntrinsicWidth() + indent;
    }

    @Override
    public int getLeadingMarginLineCount() {
        // Applies the first-line margin to up to 100 lines of the paragraph.
        return 100;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public void onClick(View view) {
        // Anything other than the exact unchecked URL is treated as checked, so it switches to
        // unchecked.
        if ("zalterex://checkboxuncheckd".equals(url)) {
            currentDrawable = checkedDrawable;
            url = "zalterex://checkboxcheckd";
        }
        else {
            currentDrawable = uncheckedDrawable;
            url = "zalterex://checkboxuncheckd";
        }

        // Clicks must come from a NoteEditor, or the cast throws ClassCastException.
        NoteEditor editor = (NoteEditor) view;
        Editable editable = editor.getEditableText();
        int start = editable.getSpanStart(this);
        int end = editable.getSpanEnd(this);
        int flags = editable.getSpanFlags(this);
        // Removing the span and setting it again with the same range and flags makes the text
        // report a change, so it redraws with the new drawable and strike state.
        editable.removeSpan(this);
        editable.setSpan(this, start, end, flags);
        editor.setDirty(true);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Unchecked leaves the paint as it is.
        if ("zalterex://checkboxcheckd".equals(url)) {
            paint.setStrikeThruText(true);
        }
    }
}
