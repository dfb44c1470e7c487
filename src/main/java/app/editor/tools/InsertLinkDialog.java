package app.editor.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zalterex.notepad.R;

public class InsertLinkDialog extends DialogFragment
{

    public static InsertLinkDialog newInstance(LinkInsertListener listener, String textWithSelectionToAttachLink)
    {
        InsertLinkDialog f = new InsertLinkDialog();
        Bundle args = new Bundle();

        if(textWithSelectionToAttachLink != null)
            args.putString("SelectedText", textWithSelectionToAttachLink);

        // The listener lives in a field, not in the Bundle, so a fragment that the system
        // re-creates has a null listener; the done handler checks for that.
        f.listener = listener;
        f.setArguments(args);
        return f;
    }

    private LinkInsertListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.insertlink_dialogfragment, container, false);
        setupViews(view);

        return view;
    }


    private void setupViews(View view)
    {
        final EditText displayText = view.findViewById(R.id.display_text);
        final EditText linkAddress = view.findViewById(R.id.link_address);

        String selectedText = getArguments().getString("SelectedText");

        // With no selected text, the display field keeps its layout default.
        if (selectedText != null)
            displayText.setText(selectedText);

        Button close = view.findViewById(R.id.cancel);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });


        Button createLink = view.findViewById(R.id.done);
        createLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String viewString = displayText.getText().toString();
                String linkString = linkAddress.getText().toString();

                if(viewString.isEmpty() == false && linkString.isEmpty() == false)
                {
                    if(linkString.startsWith("http") == false)
                        linkString = "http://" + linkString;

                    if (listener != null)
                        listener.onLinkInserted(viewString, linkString);
                    dismiss();
                }
            }
        });
    }

    /**
     * Receives the display text and the address, already prefixed, only after both have passed the
     * emptiness check.
     */
    public static interface LinkInsertListener
    {
        void onLinkInserted(String text, String link);
    }
}
