/*
 * Opens a popup with video and image options next to the anchor view. Choosing either option plays
 * a brief fade, calls the matching listener method and dismisses the popup. The listener passed in
 * does the actual inserting, and the popup is built afresh on every click.
 */
package app.editor.tools;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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

public class MediaInsertButton
{
    protected NoteEditor editor;
    private MediaInsertListener listener;
    private View anchor;

    /**
     * Callbacks for the two popup options; the popup dismisses only after the callback returns.
     */
    public interface MediaInsertListener {

        void insertImage();
        void insertVideo();

    }


    public MediaInsertButton(NoteEditor editor, View anchor, MediaInsertListener listener)
    {

        this.editor = editor;
        this.listener = listener;
        this.anchor = anchor;
        anchor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupWindow popup = createOptionsPopup(view);
                int []location = new int[2];
                anchor.getLocationOnScreen(location);
                // The x position is shifted by half of the initial 100-pixel width; the measured
                // resize comes later.
                popup.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - (popup.getWidth()/2), location[1]);

            }
        });

    }


    public PopupWindow createOptionsPopup(View anchor)
    {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.cameratool_options, null);
        // The inflater comes from the parameter, while the theme wrapper uses the stored anchor;
        // from the click handler both are the same view.
        ContextThemeWrapper ctw = new ContextThemeWrapper( this.anchor.getContext(), 0);

        final PopupWindow popup = new PopupWindow(ctw);
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView videoOption = popupView.findViewById(R.id.insert_video);
        TextView imageOption = popupView.findViewById(R.id.insert_image);


        videoOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Animation anim1 = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                anim1.setDuration(10);
                view.startAnimation(anim1);

                // The listener must be non-null, or this call throws NullPointerException.
                listener.insertVideo();
                popup.dismiss();
            }
        });


        imageOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Animation anim1 = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                anim1.setDuration(10);
                view.startAnimation(anim1);
                listener.insertImage();

                popup.dismiss();
            }
        });


        popup.setFocusable(true);
        popup.setWidth(100);
        popup.setHeight(200);

        popupView.post(new Runnable() {
            @Override
            public void run() {
                // Example: options 40 high give 40*4 + 15 + 20 = 195 as the revised height.
                int buttonHeight = videoOption.getHeight();
                int space = 15 * 1;
                int revisedWidth = videoOption.getWidth();
                int revisedHeight = (buttonHeight * 4) + space;
                popup.update(revisedWidth, revisedHeight + 20);
            }
        });

        popup.setContentView(popupView);

        return popup;
    }

}
