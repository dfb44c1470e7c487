package app.dialogs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;

/** Notebooks and notes made through the app's own API, and the start of the app over them. */
final class NotesFixture {

    private NotesFixture() {}

    /** Storage set up as the app's start does, before the start, so the list shows what a test makes. */
    static void storage() {
        TestSupport.resetSingletons();
        NotebookManager.init(RuntimeEnvironment.getApplication());
        NotebookManager.instance.createDefaultNotebooks();
    }

    static Notebook notebook(String name) throws IOException {
        return NotebookManager.instance.createUniqueNotebook(name);
    }

    /** A saved note of the given type (0 text, 1 checklist, 2 scan). */
    static Note note(Notebook notebook, String title, int type, String content) throws IOException {
        Note note = NotebookManager.instance.openNotebook(notebook.getFolderName());
        note.setNoteType(type);
        note.setTitle(title);
        note.setContent(content);
        note.save();
        try {
            Thread.sleep(2); // the next note is made a moment later
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return note;
    }

    static MainActivity start() {
        MainActivity activity = TestSupport.startApp();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static Fragment shown(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static RecyclerView list(MainActivity activity) {
        RecyclerView list = shown(activity).getView().findViewById(R.id.recycle_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    /** The texts of R.id.note / R.id.noteTitle in the shown list, in order. */
    static String titles(MainActivity activity) {
        RecyclerView list = list(activity);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.note);
            if (title == null) {
                title = row.findViewById(R.id.noteTitle);
            }
            titles.append(titles.length() == 0 ? "" : ",").append(title.getText());
        }
        return titles.toString();
    }

    static View row(MainActivity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks an entry of the toolbar's menu, as a tap on it does. */
    static void menu(MainActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ShadowLooper.idleMainLooper();
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for background work (AsyncTask) to end, running the main looper meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** The "more" popup of the notebook at the position, with the entry tapped. */
    static void more(MainActivity activity, int position, int entry) {
        row(activity, position).findViewById(R.id.more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(entry).performClick();
        shown(activity);
    }

    /** The shown dialog fragment of the type. */
    static DialogFragment dialog(MainActivity activity, Class<?> type) {
        shown(activity);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (DialogFragment) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
