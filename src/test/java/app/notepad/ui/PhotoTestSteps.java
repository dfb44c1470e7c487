package app.notepad.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

import app.notebook.Note;
import app.notebook.NotebookManager;
import app.noteeditor.NoteEditor;
import app.span.FileLabelImageSpan;

/** What the photo tests share: images they make, a note holding them, and a user's taps. */
public final class PhotoTestSteps {
    private PhotoTestSteps() {}

    /** A PNG of one colour, with black text across its middle when given. */
    public static File png(File dir, String name, int w, int h, int color, String text) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        if (text != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(h / 5f);
            canvas.drawText(text, w / 10f, h / 2f, paint);
        }
        return write(bitmap, new File(dir, name));
    }

    /** A red PNG with a black square in its top left corner (a tenth of its width). */
    public static File marked(File dir, String name, int w, int h) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));
        new Canvas(bitmap).drawRect(0, 0, w / 10f, w / 10f, new Paint());
        return write(bitmap, new File(dir, name));
    }

    /** A photo of a page: a white (60,40) (340,60) (360,250) (40,260) on dark grey, 400 by 300. */
    public static File page(File dir, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(60, 60, 60));
        Path page = new Path();
        page.moveTo(60, 40);
        page.lineTo(340, 60);
        page.lineTo(360, 250);
        page.lineTo(40, 260);
        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(Color.WHITE);
        new Canvas(bitmap).drawPath(page, white);
        return write(bitmap, new File(dir, name));
    }

    private static File write(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The picture the photo editor shows. */
    public static Bitmap editorImage(PhotoEditFragment editor) {
        ImageView source = ((PhotoEditorView) editor.getView().findViewById(R.id.photoEditorView)).getSource();
        return ((BitmapDrawable) source.getDrawable()).getBitmap();
    }

    /** A text note in the default notebook whose body holds the given image files, in order. */
    public static Note noteWithImages(String title, String... names) throws IOException {
        StringBuilder html = new StringBuilder("<p>Photos</p>");
        for (String name : names) {
            html.append("<p><img src=\"dmafile://image/png://").append(name).append("\"></p>");
        }
        html.append("<p>End</p>");
        Note note = NotebookManager.instance.openNotebook(null);
        note.setNoteType(0);
        note.setTitle(title);
        note.setContent(html.toString());
        note.save();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < names.length; i++) {
            png(note.getFolder(), names[i], 200, 150, colors[i % 3], null);
        }
        return note;
    }

    /** The app started fresh. */
    public static MainActivity start() {
        forgetFileProviderPaths();
        return TestSupport.startApp();
    }

    /**
     * FileProvider keeps the folders it resolved in a static cache, while each test has its own
     * files folder: the cache is emptied so that the folders of this test are used.
     */
    public static void forgetFileProviderPaths() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Fragment current(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static void clickRow(View root, String text) {
        row(root, text).performClick();
        idle();
    }

    /** The row of the screen's list that shows the text. */
    public static View row(View root, String text) {
        idle();
        RecyclerView list = find(root, RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        fail("no row shows " + text);
        return null;
    }

    /** From the notebook list: the note's notebook, then the note. */
    public static void openNote(FragmentActivity activity, Note note) {
        clickRow(current(activity).getView(), note.getNotebook().getName());
        clickRow(current(activity).getView(), note.getTitle());
    }

    public static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A finger's tap on the n-th picture of a note, once its pictures have loaded (a down, an up,
     * then the tap timeout).
     */
    public static void tapImage(TextView editor, int n) {
        Spanned text = (Spanned) editor.getText();
        waitFor("the note's images", () -> Arrays.stream(text.getSpans(0, text.length(), FileLabelImageSpan.class))
                .noneMatch(span -> span.getDrawable() == NoteEditor.imageIcon));
        float[] at = {-1, -1};
        float[] before;
        do {
            // once the pictures have stopped changing the layout
            before = at;
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            int offset = Arrays.stream(text.getSpans(0, text.length(), FileLabelImageSpan.class))
                    .mapToInt(text::getSpanStart).sorted().toArray()[n];
            Layout layout = editor.getLayout();
            int line = layout.getLineForOffset(offset);
            at = new float[]{editor.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 2,
                    editor.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f
                            - editor.getScrollY()};
        } while (!Arrays.equals(before, at));
        long now = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (a minute at most) for work on other threads, running the main looper meanwhile. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** From the start: the note, a tap on its n-th image, then Edit in the viewer. */
    public static PhotoEditFragment openEditor(FragmentActivity activity, Note note, int n) {
        openNote(activity, note);
        Fragment noteScreen = current(activity);
        tapImage(find(noteScreen.getView(), NoteEditor.class), n);
        Fragment viewer = noteScreen.getChildFragmentManager().findFragmentById(R.id.child_frag_container);
        click(viewer.getView(), R.id.edit_image);
        idle();
        return shown((PhotoEditFragment) viewer.getChildFragmentManager().findFragmentById(R.id.child_frag_container));
    }

    /** The photo editor once its picture is up. */
    public static PhotoEditFragment shown(Fragment editor) {
        View image = editor.getView().findViewById(R.id.photoEditorView);
        waitFor("the image in the editor", () -> image.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return (PhotoEditFragment) editor;
    }

    /**
     * A new shot or page opens the photo editor cropping: waits for that, then (when done is
     * true) taps Done, which crops, saves and goes back.
     */
    public static void cropAndSave(FragmentActivity host, boolean done) {
        waitFor("the crop", () -> {
            View screen = current(host).getView();
            View cropBar = screen == null ? null : screen.findViewById(R.id.toolbar_cropper);
            return cropBar != null && cropBar.getVisibility() == View.VISIBLE;
        });
        if (done) {
            click(current(host).getView(), R.id.button_crop_done);
            waitFor("the saved picture", () -> current(host).getView().findViewById(R.id.toolbar_cropper) == null);
        }
    }

    /** The photo editor's Save, until it says so. */
    public static void save(View editor) {
        ShadowToast.reset();
        click(editor, R.id.button_done);
        waitFor("the save", () -> "Image saved!".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A tap on the view with the id, and the tenth of a second before the next one. */
    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    public static void click(FragmentActivity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    /** What the view shows, drawn into a bitmap. */
    public static Bitmap screen(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger drawn across the view from (x1, y1) to (x2, y2). */
    public static void swipe(View view, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    public static View popupContent() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
