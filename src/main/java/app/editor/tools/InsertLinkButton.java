/*
 * Wires a button that opens InsertLinkDialog, pre-filled with the selected text if there is any.
 * On confirmation it builds the display text carrying a URLSpan plus a trailing space. That text
 * replaces the current selection, or is appended when the editor has no selection offsets, and the
 * editor is then marked dirty.
 */
package app.editor.tools;

import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.noteeditor.NoteEditor;

import com.zalterex.notepad.MainActivity;

public class InsertLinkButton
{
    protected NoteEditor editor;

    public InsertLinkButton(NoteEditor editor, View button)
    {
        this.editor = editor;

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                String selection = null;

                int start = Selection.getSelectionStart(editor.getText());
                int end = Selection.getSelectionEnd(editor.getText());

                if(start != end)
                {
                    // min and max cover backwards selections; the substring is taken from the
                    // plain text, without spans.
                    selection = editor.getText().toString().substring(Math.min(start, end), Math.max(start, end));
                }

                // The cast requires the editor's context to be MainActivity; any other context
                // throws ClassCastException.
                FragmentManager fm = ((MainActivity)editor.getContext()).getSupportFragmentManager();
                DialogFragment dlg = InsertLinkDialog.newInstance(new InsertLinkDialog.LinkInsertListener()
                {
                    @Override
                    public void onLinkInserted(String viewString, String linkString)
                    {
                        insertLink(viewString, linkString);
                    }
                } , selection);

                dlg.show(fm, dlg.getClass().getName());
            }
        });

    }


    public void insertLink(String viewString, String linkString)
    {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(viewString);
        // EXCLUSIVE_EXCLUSIVE keeps the span from growing over the space appended next, so only
        // the display text is linked.
        spannableStringBuilder.setSpan(new URLSpan(linkString), 0, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(" ");

        int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
        int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
        // TextView reports -1 when there is no selection, so in that case the link goes to the end
        // of the text.
        if(start >= 0 && end >= 0)
            editor.getEditableText().replace(start, end, spannableStringBuilder);
        else
            editor.getEditableText().append(spannableStringBuilder);

        editor.setDirty(true);
    }

}
