package app.noteeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import app.dialogs.NoteEditorFragment;
import app.dialogs.NotepadIntents;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorJobsTest {

    static MainActivity start(Intent intent) {
        TestSupport.resetSingletons();
        TestSupport.registerCalendarProvider();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void createTypeSaveReopen() throws Exception {
        MainActivity activity = start(new Intent(NotepadIntents.actionNewTextNote));
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(f), f instanceof NoteEditorFragment);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        NoteEditorView view = (NoteEditorView) ((android.view.ViewGroup) f.getView()).getChildAt(1);
        NoteEditor editor = view.getNoteEditor();
        System.out.println("title=" + view.titleEdit.getText() + " enabled=" + editor.isEnabled());
        editor.getText().append("Hello world");
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        System.out.println("toolbar " + activity.findViewById(R.id.toolbar).getVisibility() + " " + activity.getSupportActionBar().isShowing());
        System.out.println("after back: " + activity.getSupportFragmentManager().findFragmentById(R.id.container));
        androidx.recyclerview.widget.RecyclerView rv = activity.findViewById(R.id.recycle_view);
        rv.measure(1000, 2000); rv.layout(0, 0, 1000, 2000);
        System.out.println("notebooks " + rv.getAdapter().getItemCount());
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("now: " + activity.getSupportFragmentManager().findFragmentById(R.id.container));
        rv = activity.findViewById(R.id.recycle_view);
        rv.measure(1000, 2000); rv.layout(0, 0, 1000, 2000);
        System.out.println("notes " + rv.getAdapter().getItemCount());
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println("now: " + f);
        view = (NoteEditorView) ((android.view.ViewGroup) f.getView()).getChildAt(1);
        System.out.println("text: " + view.getNoteEditor().getText() + " enabled " + view.getNoteEditor().isEnabled());
        File notes = new File(activity.getFilesDir(), "NotesFolder");
        Files.walk(notes.toPath()).forEach(p -> { System.out.println(p); if (p.toString().endsWith("note.html")) try { System.out.println(new String(Files.readAllBytes(p))); } catch (Exception e) {} });
    }
}
