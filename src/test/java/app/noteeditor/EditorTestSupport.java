package app.noteeditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dialogs.NoteEditorFragment;
import app.dialogs.NotepadIntents;
import app.notepad.ui.PhotoTestSteps;

/** Drives the text note editor from the start, as a user would. */
final class EditorTestSupport {
    static ActivityController<MainActivity> controller;

    private EditorTestSupport() {}

    /** The app started by the given intent (e.g. a share or a quick-add action). */
    static MainActivity start(Intent intent) {
        TestSupport.resetSingletons();
        PhotoTestSteps.forgetFileProviderPaths();
        // The device's MIME table, which Robolectric starts empty.
        for (String[] type : new String[][]{{"png", "image/png"}, {"pdf", "application/pdf"}, {"mp4", "video/mp4"}}) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        TestSupport.registerCalendarProvider();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(300);
        return controller.get();
    }

    /** The app started by the quick-add "new text note" action, which opens a new, saved note. */
    static NoteEditorFragment newNote() {
        start(new Intent(NotepadIntents.actionNewTextNote));
        return shown();
    }

    /** A camera app that records videos. */
    static void installVideoCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Video");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity().getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** Delivers an intent to the running app, as the launcher or a notification would. */
    static void deliver(Intent intent) {
        controller.newIntent(intent);
        idle(300);
    }

    static MainActivity activity() {
        return controller.get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static NoteEditorFragment shown() {
        return (NoteEditorFragment) activity().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static NoteEditorView view(NoteEditorFragment f) {
        ViewGroup root = (ViewGroup) f.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof NoteEditorView) {
                return (NoteEditorView) root.getChildAt(i);
            }
        }
        throw new AssertionError("no editor");
    }

    static NoteEditor editor(NoteEditorFragment f) {
        return view(f).getNoteEditor();
    }

    static void menu(NoteEditorFragment f, int id) {
        f.onOptionsItemSelected(new RoboMenuItem(id));
        idle(300);
    }

    static void click(NoteEditorFragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle(100);
    }

    /** Types at the caret. */
    static void type(NoteEditor editor, String text) {
        editor.getText().replace(editor.getSelectionStart(), editor.getSelectionEnd(), text);
        idle(10);
    }

    static void back() {
        activity().getOnBackPressedDispatcher().onBackPressed();
        idle(300);
    }

    /** Clicks the row at position in the list shown (notebooks, then notes). */
    static void clickRow(int position) {
        RecyclerView list = activity().findViewById(R.id.recycle_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(300);
    }

    /** Leaves the editor with back (out of edit mode, then out of the note) and opens the note again from the list. */
    static NoteEditorFragment leaveAndReopen() {
        back();
        back();
        clickRow(0);
        clickRow(0);
        return shown();
    }

    /** The formatting of a text: each span the tools make, with its range and value, in order. */
    static List<String> spans(Spanned text) {
        List<String> out = new ArrayList<>();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            String value;
            if (span instanceof StyleSpan) {
                value = "style" + ((StyleSpan) span).getStyle();
            } else if (span instanceof StrikethroughSpan) {
                value = "strike";
            } else if (span instanceof UnderlineSpan) {
                if ((text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) continue;
                value = "underline";
            } else if (span instanceof AbsoluteSizeSpan) {
                value = "size" + ((AbsoluteSizeSpan) span).getSize();
            } else if (span instanceof ForegroundColorSpan) {
                value = "color" + Integer.toHexString(((ForegroundColorSpan) span).getForegroundColor());
            } else if (span instanceof BackgroundColorSpan) {
                value = "bg" + Integer.toHexString(((BackgroundColorSpan) span).getBackgroundColor());
            } else if (span instanceof URLSpan) {
                value = span.getClass().getSimpleName() + ":" + ((URLSpan) span).getURL();
            } else if (span instanceof ImageSpan) {
                value = "img:" + ((ImageSpan) span).getSource();
            } else {
                continue;
            }
            out.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span) + " " + value);
        }
        Collections.sort(out);
        return out;
    }
}
