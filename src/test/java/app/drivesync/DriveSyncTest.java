/*
 * Drives Drive sync through the app's drawer against a server object built on a fresh temporary
 * folder. setUp points the app at that server's root URL before starting it. signIn and sync
 * replay what a user does, while remote and id read the server's file list back as JSON. The queue
 * tests finish and restart the activity to check that pending renames and deletions are read back
 * from files in the app's files folder.
 */
package app.drivesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;
import com.zalterex.notepad.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.core.PreferenceHelper;
import app.notebook.Note;
import app.notebook.Notebook;
import app.notebook.NotebookManager;
import host.drive.DriveServerStandIn;
import host.signin.LocalSignInActivity;

/** Sign-in, sign-out and Drive sync from the drawer, against the sign-in and Drive stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    /**
     * Made fresh for each test and stopped in tearDown; its list and content show what the app
     * uploaded.
     */
    private DriveServerStandIn server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new DriveServerStandIn(Files.createTempDirectory("drive").toFile());
        // Must be written before startApp so that the app's Drive calls go to this server.
        PreferenceHelper.putString("KEY_GDRIVE_ROOT_URL", server.rootUrl(), RuntimeEnvironment.getApplication());
        activity = TestSupport.startApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Taps a drawer entry by id, then runs the main looper so that work the tap posts to the main
     * thread has run before the caller checks.
     */
    private void drawer(int id) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The user signs in on the sign-in screen that the drawer's account entry opens. */
    private void signIn() {
        // While signed out, the account entry starts LocalSignInActivity for a result. That screen
        // is built from the very intent the app sent, and its result code and intent are fed back
        // to MainActivity as the activity result.
        drawer(R.id.nav_account);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocalSignInActivity.class.getName(), request.intent.getComponent().getClassName());
        LocalSignInActivity screen = Robolectric.buildActivity(LocalSignInActivity.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private void sync() throws InterruptedException {
        // The toast is cleared first so that a done toast from an earlier sync cannot satisfy the
        // wait.
        ShadowToast.reset();
        drawer(R.id.nav_sync);
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each round so
        // the background sync can post its done toast; if the toast never shows, the assertion
        // below fails.
        for (int i = 0; i < 200 && !activity.getString(R.string.sync_done).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(activity.getString(R.string.sync_done), ShadowToast.getTextOfLatestToast());
    }

    private JsonObject remote(String name, String parentId) {
        // Returns the first file with that name. A null parentId matches any parent, and null
        // comes back when nothing matches.
        for (JsonObject file : server.list()) {
            if (file.get("name").getAsString().equals(name)
                    && (parentId == null || file.getAsJsonArray("parents").contains(new com.google.gson.JsonPrimitive(parentId)))) {
                return file;
            }
        }
        return null;
    }

    private static String id(JsonElement file) {
        return file.getAsJsonObject().get("id").getAsString();
    }

    private Note newNote(String notebookName, String html) throws Exception {
        // Creates a notebook with one note and saves the given HTML into it, with no sync
        // involved.
        Notebook notebook = NotebookManager.instance.createNotebook(notebookName);
        Note note = NotebookManager.instance.toNote(notebook);
        note.setContent(html);
        note.save();
        return note;
    }

    @Test
    public void signInAndOutFromTheDrawer() {
        assertFalse(activity.isSignedIn());
        signIn();
        assertTrue(activity.isSignedIn());
        // Both the toast text and the drawer title carry the signed-in account name.
        assertEquals(LocalSignInActivity.LOCAL_ACCOUNT, activity.getSyncAccountName());
        assertEquals("Signed in as:" + LocalSignInActivity.LOCAL_ACCOUNT, ShadowToast.getTextOfLatestToast());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_account).getTitle().toString().contains(LocalSignInActivity.LOCAL_ACCOUNT));

        // A second tap on the account entry signs out and brings back the sign-in title.
        drawer(R.id.nav_account);
        assertFalse(activity.isSignedIn());
        assertNull(activity.getSyncAccountName());
        assertEquals(activity.getString(R.string.sign_in), menu.findItem(R.id.nav_account).getTitle().toString());
    }

    @Test
    public void syncWhileSignedOutLeadsToSignIn() {
        // Without an account, sync opens the sign-in screen instead, and nothing reaches the
        // server.
        drawer(R.id.nav_sync);
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LocalSignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.list().isEmpty());
    }

    @Test
    public void syncUploadsDownloadsAndKeepsTheNewerCopy() throws Exception {
        Note note = newNote("Work", "<p>first</p>");
        String noteFolder = note.getFolder().getName();
        signIn();
        sync();

        // The folder layout: NoteDaily / Notebooks / <notebook> / <note> / files.
        JsonObject root = remote("NoteDaily", "appDataFolder");
        // Each lookup is scoped to the previous folder's id, so a file placed under the wrong
        // parent is not found.
        JsonObject notebooks = remote("Notebooks", id(root));
        JsonObject work = remote("Work", id(notebooks));
        JsonObject folder = remote(noteFolder, id(work));
        JsonObject html = remote("note.html", id(folder));
        assertEquals("<p>first</p>", new String(server.content(id(html)), StandardCharsets.UTF_8));

        // Another device changes the note later: the newer server copy comes down.
        Drive drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null)
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
        // The server copy is dated 60 seconds ahead of now, so it is newer than the local file
        // written moments ago.
        long later = System.currentTimeMillis() + 60_000;
        drive.files().update(id(html), new com.google.api.services.drive.model.File().setModifiedTime(new DateTime(later)),
                new ByteArrayContent(null, "<p>from server</p>".getBytes(StandardCharsets.UTF_8))).execute();
        // The note's folder gets the same later time, so both the folder and note.html on the
        // server read as newer than the local side.
        drive.files().update(id(folder), new com.google.api.services.drive.model.File().setModifiedTime(new DateTime(later))).execute();
        sync();
        File local = new File(note.getFolder(), "note.html");
        assertEquals("<p>from server</p>", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

        // A newer local edit goes up.
        Note reopened = NotebookManager.instance.getNoteFromPath(note.getSyncKey());
        reopened.setContent("<p>local edit</p>");
        reopened.save();
        // The local file is dated 60 seconds past the server's copy (later + 60_000), so this time
        // the local side is the newer one and goes up.
        local.setLastModified(later + 60_000);
        sync();
        assertEquals("<p>local edit</p>", new String(server.content(id(html)), StandardCharsets.UTF_8));
    }

    @Test
    public void aBrokenRenameQueueFileIsDroppedAndSyncStillRuns() throws Exception {
        // The activity is finished before the queue file is written, so the next start reads the
        // broken content; "{" is not complete JSON.
        activity.finish();
        Files.write(new File(activity.getFilesDir(), "PENDINGRGDFID_LIST.txt").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        activity = TestSupport.startApp();
        signIn();
        // The test passes if sync still ends with the done toast despite the unreadable rename
        // queue.
        sync();
    }

    @Test
    public void deletionIsQueuedSurvivesARestartAndIsReplayed() throws Exception {
        Note note = newNote("Home", "<p>to delete</p>");
        signIn();
        sync();
        JsonObject home = remote("Home", null);
        assertNotNull(remote(note.getFolder().getName(), id(home)));

        String folderName = note.getFolder().getName();
        note.deleteFolder();
        // More than two bytes in the deletion queue file shows that an entry was written when the
        // folder was deleted locally.
        assertTrue(new File(activity.getFilesDir(), "PENDINGDGDFID_LIST.txt").length() > 2);

        // The app starts again: the queue is read back from its file and replayed on the next sync.
        activity.finish();
        // No sign-in follows this restart. Signed out, the sync entry opens sign-in instead, so
        // sync() gets its done toast only if the account survived the restart.
        activity = TestSupport.startApp();
        sync();
        // The replayed deletion has removed the note folder from the Home notebook on the server.
        assertNull(remote(folderName, id(home)));
    }
}
