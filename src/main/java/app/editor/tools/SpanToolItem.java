/*
 * Base for toolbar buttons that toggle a character span over the text; subclasses supply the span
 * class, a factory and optionally a narrower search. A click either cuts the selected part out of
 * an existing span or toggles active and stores the selection. After that, applySpan, also reached
 * through onTextChanged, stretches one span from the stored start to the cursor. Turning the tool
 * off pins that span a last time and resets the stored range to -1. updateState only recolours the
 * button from the spans in range.
 */
package app.editor.tools;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;

import app.noteeditor.NoteEditor;

public abstract class SpanToolItem {
    protected String tag = SpanToolItem.class.getSimpleName() ;
    protected  boolean active ;
    protected View view ;
    protected NoteEditor editor ;
    /**
     * Stored start and end of the current run; applySpan treats a start of -1 as no run.
     */
    protected SelectionRange selection = new SelectionRange();

    public SpanToolItem() {

    }

    public SpanToolItem(NoteEditor editor, View view){
        this.editor = editor;
        this.view = view ;
        setHighlight(view, this.active);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable editable = SpanToolItem.this.editor.getEditableText() ;
                int selectionStart = Selection.getSelectionStart(SpanToolItem.this.editor.getText());
                int selectionEnd = Selection.getSelectionEnd(SpanToolItem.this.editor.getText());

                if(selectionStart != selectionEnd){
                    Object[] spans = getSpansInRange(editable, selectionStart, selectionEnd);
                    if(spans.length > 0){
                        Object span = spans[0];
                        int start = editable.getSpanStart(span);
                        int end = editable.getSpanEnd(span);
                        editable.removeSpan(span);
                        // Worked example: span 2..10 and selection 5..8 give a new span 2..5, ending
                        // at `selectionStart`.
                        if(start < selectionStart){
                            editable.setSpan(createSpan(),start, selectionStart, getSpanFlags());
                        }else if(selectionEnd < end){
                            editable.setSpan(createSpan(), selectionEnd, end, getSpanFlags());
                        }
                        // When the span sticks out on both sides, the original object is reused
                        // for the right part, so one span becomes two.
                        if(start < selectionStart && end > selectionEnd){
                            editable.setSpan(span, selectionEnd, end, getSpanFlags());
                        }
                        SpanToolItem.this.active = false ;
                        SpanToolItem.this.setHighlight(view, active);

                        return ;
                    }
                }

                // Reached with an empty selection or with no span in it. The selection is stored
                // only when turning on, so turning off reuses the range from the run.
                SpanToolItem.this.active = SpanToolItem.this.active ? false : true ;
                SpanToolItem.this.setHighlight(view, active);

                SpanToolItem.this.editor.setDirty(true);

                if(SpanToolItem.this.active){
                    SpanToolItem.this.selection.start =
                            selectionStart ;
                    SpanToolItem.this.selection.end =
                            selectionEnd ;
                }
                SpanToolItem.this.applySpan(SpanToolItem.this.editor.getEditableText());
            }
        });
    }

    /**
     * Valid means 0 <= start <= end <= length: with text of length 5, 3..5 passes and 3..6 fails.
     */
    protected boolean isValidRange(int start, int end){
        if(end < start)
            return false ;
        Editable s = editor.getEditableText();
        int length = s.length();
        if(start > length || end > length || start < 0 || end < 0)
            return false ;
        return true ;
    }

    protected boolean isSelectionStored(){
        return isValidRange(selection.start, selection.end);
    }

    public abstract Class getSpanType();

    /**
     * Exclusive at both ends, so text typed at an edge does not grow the span by itself; growth
     * comes from applySpan moving the end.
     */
    public int getSpanFlags(){
        return Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
    }

    public Object[] getSpansInRange(Editable editable, int start, int end){

        return editable.getSpans(start, end, getSpanType());

    }

    public abstract Object createSpan();

    protected void setHighlight(final View view, boolean active){
        int color = Color.parseColor(active ? "#88EDEAEA" : "#00000000");
        // The view background must be a `GradientDrawable`, or this cast throws. Buttons inflated
        // from one background resource share its state, so each tool mutates its own copy.
        GradientDrawable background = (GradientDrawable) view.getBackground().mutate();
        background.setColor(color);
    }


    /**
     * Called by the editor after each text change while rich text is on, so a run the tool has
     * started follows the typing.
     */
    public void onTextChanged(Editable editable) {
        applySpan(editable);
    }

    /**
     * Reflects only whether a matching span overlaps the range; active and the stored range are
     * left unchanged.
     */
    public void updateState(Editable editable, int selectionStart, int selectionEnd) {

        Object[] spans = getSpansInRange(editable, selectionStart, selectionEnd);
        boolean activated = spans.length > 0;
        setHighlight(this.view, activated);
    }

    /**
     * Example: turned on with the cursor at 4, typing "abc" moves the cursor to 7, and this sets
     * the span to 4..7. Moving the cursor before the stored start makes end < start, so nothing
     * changes. Only the first span found is moved; others in the range stay.
     */
    public void applySpan(Editable editable) {

        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if(selectionStart == -1 || selectionEnd == -1)
            return;
        if(selection.start == -1)
            return;

        if(active){

                selection.end=Selection.getSelectionEnd(editable);

                if(selection.end < selection.start)
                    return ;


                Object span = null ;
                {
                    Object[] spans = getSpansInRange(editable, selection.start, selection.end);
                    if (spans.length > 0)
                        span = spans[0];
                }
                if(span == null){
                    if(isSelectionStored())
                        editable.setSpan(createSpan(), selection.start, selection.end , getSpanFlags());
                }else{
                    editable.removeSpan(span);
                    if(isSelectionStored())
                        editable.setSpan(span, selection.start, selection.end , getSpanFlags());
                }
        }else{

            // Off: the first span found is pinned to the stored range and the range is cleared;
            // with no span found, the range is kept.
            if(selection.end < selection.start)
                return ;

            if(selection.start == -1 || selection.end == -1)
                return ;

            Object span = null ;
            {
                Object[] spans = getSpansInRange(editable, selection.start, selection.end);
                if (spans.length > 0)
                    span = spans[0];
            }

            if(span != null){
                editable.removeSpan(span);
                if(isSelectionStored())
                    editable.setSpan(span, selection.start, selection.end , getSpanFlags());

                selection.start = -1 ;
                selection.end = -1 ;
            }
        }
    }
}
