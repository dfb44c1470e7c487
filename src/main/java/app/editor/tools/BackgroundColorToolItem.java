/*
 * Toolbar button that highlights text with a background colour chosen from a ColorGridPopup. It
 * builds on SpanToolItem's stored-range logic but installs its own click handler. Spans are found
 * as BackgroundColorSpan and created as HighlightSpan in the current colour.
 */
package app.editor.tools;

import android.graphics.Color;
import android.text.Editable;
import android.text.Selection;
import android.text.style.BackgroundColorSpan;
import android.view.View;

import app.noteeditor.NoteEditor;
import app.span.HighlightSpan;
import app.ui.ColorGridPopup;

public class BackgroundColorToolItem  extends SpanToolItem{

    /**
     * Colour used by createSpan until the popup reports another; the default is black.
     */
    private String color = "#000000";

    /**
     * Uses the no-argument super constructor, so SpanToolItem's click handler is not installed.
     */
    public BackgroundColorToolItem(NoteEditor NoteEditor, View relativeLayout){

        this.editor = NoteEditor;
        this.view = relativeLayout ;
        setHighlight(relativeLayout, this.active);
        relativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if(!BackgroundColorToolItem.this.active){
                    Editable editable = BackgroundColorToolItem.this.editor.getEditableText() ;
                    int selectionStart = Selection.getSelectionStart(BackgroundColorToolItem.this.editor.getText());
                    int selectionEnd = Selection.getSelectionEnd(BackgroundColorToolItem.this.editor.getText());

                    if(selectionStart != selectionEnd){
                        Object[] spans = getSpansInRange(editable, selectionStart, selectionEnd);
                        // Cutting the selection out of a highlight: span 2..10 with selection 5..8
                        // leaves a new span 2..5 and moves the original object to 8..10. The new
                        // span takes the current colour, which may differ from the old one.
                        if(spans.length > 0){
                            Object span = spans[0];
                            int start = editable.getSpanStart(span);
                            int end = editable.getSpanEnd(span);
                            editable.removeSpan(span);
                            if(start < selectionStart){
                                editable.setSpan(createSpan(),start, selectionStart, getSpanFlags());
                            }
                            if(end > selectionEnd){
                                editable.setSpan(span, selectionEnd, end, getSpanFlags());
                            }
                            BackgroundColorToolItem.this.active = false ;
                            BackgroundColorToolItem.this.setHighlight(relativeLayout, active);

                            return ;
                        }
                    }

                    // Inside this branch active is false, so it always becomes true. The range is
                    // stored and the popup opens, and colour is applied only when one is picked.
                    // The note is marked dirty before any colour is chosen.
                    BackgroundColorToolItem.this.active = BackgroundColorToolItem.this.active ? false : true ;
                    BackgroundColorToolItem.this.setHighlight(relativeLayout, active);

                    BackgroundColorToolItem.this.editor.setDirty(true);


                    if(BackgroundColorToolItem.this.active){
                        BackgroundColorToolItem.this.selection.start =
                                Selection.getSelectionStart(BackgroundColorToolItem.this.editor.getText());
                        BackgroundColorToolItem.this.selection.end = Selection.getSelectionEnd(BackgroundColorToolItem.this.editor.getText());
                    }

                    ColorGridPopup popup = new ColorGridPopup(BackgroundColorToolItem.this.view.getContext(), new ColorGridPopup.OnColorChosenListener() {

                        @Override
                        public void onColorSelected(String color) {

                            BackgroundColorToolItem.this.color = color;
                            applyColor();

                        }
                    });
                    popup.showAtAnchor(view);

                }
                else{
                    // A second click ends the run: applySpan pins the found highlight to the
                    // stored range one last time and clears the range.
                    BackgroundColorToolItem.this.active = false ;
                    BackgroundColorToolItem.this.setHighlight(relativeLayout, active);
                    applySpan(BackgroundColorToolItem.this.editor.getEditableText());
                }

            }
        });
    }

    private void applyColor(){
        applySpan(BackgroundColorToolItem.this.editor.getEditableText());
    }

    @Override
    public Class getSpanType() {
        return BackgroundColorSpan.class;
    }

    @Override
    public Object createSpan() {
        return new HighlightSpan(Color.parseColor(this.color));
    }
}
