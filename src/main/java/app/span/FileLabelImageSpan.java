/*
 * Builds bitmap "file label" drawables for attachments shown in the note editor.
 * createLabeledImage paints a card that is nearly as wide as the editor, with the icon, a one-line
 * file name and a small size badge in the corner. createHighlightedLabel copies an existing label
 * and overlays a tint, a title box and icons. The span class itself is a plain ImageSpan that
 * defaults to baseline alignment.
 */
package app.span;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import com.zalterex.notepad.R;

import java.util.UUID;

import app.noteeditor.NoteEditor;

public class FileLabelImageSpan extends ImageSpan {

    public FileLabelImageSpan(Drawable d, String source) {
        super(d, source, ALIGN_BASELINE);
    }

    public FileLabelImageSpan(Drawable d, String source, int verticalAlignment) {
        super(d, source, verticalAlignment);
    }

    public static BitmapDrawable createLabeledImage(String n, Drawable in, NoteEditor editor) {
        String name;

        // A null or empty name becomes a random UUID-based name, so the layout always has text.
        if (n==null || n.isEmpty())
            name = "File_" + UUID.randomUUID().toString();
        else
            name = n;

        Context context = editor.getContext();
        // Example: an editor width of 1080 with 40-pixel paddings on each side gives w = 950.
        int w = editor.getWidth() - editor.getPaddingRight() - editor.getPaddingLeft() - 50;
        TextPaint textPaint = editor.getPaint();
        final DisplayMetrics dm = editor.getContext().getResources().getDisplayMetrics();
        in.setBounds(0, 0, in.getMinimumWidth(), in.getMinimumHeight());

        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(15 * dm.density);
        paint.setColor(Color.WHITE);

        int padding = (int)(15 * dm.density);
        // The width left for the name after the icon and a 60-pixel gap. With a 96-pixel icon and
        // w = 950 it is 794.
        int textSize = w - in.getIntrinsicWidth() - 60;

        StaticLayout textLayout = StaticLayout.Builder.obtain(name, 0, name.length(), paint, textSize)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, 1)
                .setIncludePad(false)
                .setMaxLines(1)
                .build();

        // One text line plus 15dp of padding above and below. At density 2, with a 40-pixel line,
        // this is 100.
        int hi = textLayout.getHeight() + 2 * padding;
        Bitmap bitmap = Bitmap.createBitmap(dm, w, hi, Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(context.getColor(R.color.place_holder_overlay));
        canvas.save();

        NoteEditor.fileBackground.setBounds(0, 0, w - 3, hi);
        NoteEditor.fileBackground.draw(canvas);
        // The name is placed 20 pixels right of the icon's width and one padding down.
        canvas.translate(in.getMinimumWidth() + 20, padding);
        textLayout.draw(canvas);
        // This moves the origin to x = 5 and to y = hi/2 - padding. With hi 100 and padding 30,
        // the icon is drawn at (5, 20).
        canvas.translate( - (in.getMinimumWidth() + 15), hi / 2 - 2 * padding);
        in.draw(canvas);
        // restore undoes both translations, so the size badge is drawn from the bitmap's top-left
        // corner.
        canvas.restore();

        String title = editor.getNote().getFileSizeText(name);
        paint.setTextSize(10 * dm.density);
        Paint.FontMetrics fm = new Paint.FontMetrics();
        paint.setColor(0xAA000000);
        paint.getFontMetrics(fm);
        paint.setStrokeWidth(0);
        // A translucent box as wide as the 10dp size text plus 10, and 15dp plus 5 tall, sits
        // behind the size text.
        canvas.drawRect(0, 0, paint.measureText(title) + 10, 15 * dm.density + 5, paint);

        paint.setColor(Color.WHITE);
        canvas.drawText(title, 5, 12 * dm.density, paint);

        BitmapDrawable result = new BitmapDrawable(context.getResources(), bitmap);
        // Bounds are set to the full bitmap size so the span measures it at w by hi.
        result.setBounds(0, 0, w, hi);
        return result;
    }

    /**
     * Draws over a copy of the given label rather than the original. The highlight adds a tint, a
     * dark box sized to the title plus the icons' bounds, the title and then the icons. Unlike
     * createLabeledImage, it leaves the result's bounds unset.
     */
    public static BitmapDrawable createHighlightedLabel(BitmapDrawable bitmapDrawable, Drawable icons, String name, NoteEditor editor) {
        Context context = editor.getContext();
        Bitmap originalBitmap = bitmapDrawable.getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(originalBitmap);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        canvas.drawColor(context.getColor(R.color.place_holder_overlay));
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        paint.setTextSize(15 * dm.density);
        String title = editor.getNote().getFileSizeText(name);
        Paint.FontMetrics fm = new Paint.FontMetrics();
        paint.setColor(0xAA000000);
        paint.getFontMetrics(fm);
        paint.setStrokeWidth(0);
        canvas.drawRect(0, 0, paint.measureText(title) + 5 + icons.getBounds().width() + 5, 5 + icons.getBounds().height(), paint);

        paint.setColor(Color.WHITE);
        // The title starts at the icons' width and sits at 22dp from the top.
        canvas.drawText(title,  icons.getBounds().width(), 22 * dm.density, paint);

        // The icons are drawn 5 pixels in from the corner, inside the dark box.
        canvas.translate(5, 5);
        icons.draw(canvas);
        canvas.restore();

        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
