/*
 * Bold button for SpanToolItem: it creates BoldSpan and, among StyleSpans in a range, counts as
 * its own only those whose style is exactly Typeface.BOLD.
 */
package app.editor.tools;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.view.View;

import app.noteeditor.NoteEditor;
import app.span.BoldSpan;

import java.util.ArrayList;

public class BoldToolItem extends SpanToolItem{

    public BoldToolItem(NoteEditor NoteEditor, View relativeLayout){
        super(NoteEditor, relativeLayout);
        this.tag = "NoteBoldToolItem";
    }

    @Override
    public Object[] getSpansInRange(Editable editable, int start, int end) {

        Object[] spans = editable.getSpans(start, end, getSpanType());
        ArrayList found = new ArrayList();
        if (spans.length > 0) {

            for(Object sp : spans){
                // Bold-italic and other styles are skipped, so splitting and toggling never touch
                // them.
                if(sp instanceof StyleSpan){
                    if(((StyleSpan)sp).getStyle() == Typeface.BOLD){
                        found.add(sp);
                    }
                }
            }
        }

        return  found.toArray();
    }

    @Override
    public Class getSpanType() {
        return StyleSpan.class;
    }

    @Override
    public Object createSpan() {
        return new BoldSpan();
    }
}
