/*
 * Robolectric tests that drive the camera screen as a user would, with real bitmap rendering. The
 * first test starts from a note's camera menu item, takes, crops and saves a shot into the note's
 * folder, opens it in the photo editor and downloads it, then returns the camera's result to the
 * note screen, which adds an image span and saves it into the note. The other tests cover a denied
 * camera permission and leaving after shots. The shared steps come from PhotoTestSteps, and the
 * tests read CameraActivity.capturedImages, the static list of Uris of the shots taken.
 */
package com.zalterex.notepad.camera;

import static app.notepad.ui.PhotoTestSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.notebook.Note;
import app.noteeditor.NoteEditor;
import app.notepad.ui.PhotoEditFragment;
import app.span.FileLabelImageSpan;

/**
 * Native graphics mode makes Robolectric draw and encode bitmaps for real instead of through
 * stubs, so the shot and the crop leave real image files behind.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    @Test
    public void aShotGoesThroughTheCropIntoTheNote() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Note note = noteWithImages("Trip");
        openNote(activity, note);
        Fragment noteScreen = current(activity);
        noteScreen.onOptionsItemSelected(new RoboMenuItem(R.id.camera_image));
        // The note screen started the camera for a result, and this same intent is later passed to
        // receiveResult so the result reaches the request that started it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();

        // The camera is built from the recorded intent, so it sees the same data the note screen
        // put into it.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        idle();
        click(camera, R.id.captureImg);
        cropAndSave(camera, true);
        assertTrue(current(camera) instanceof CameraFragment);
        // The last path segment of the first captured Uri is the shot's file name, and the next
        // line shows the camera wrote it straight into the note's folder.
        String shot = CameraActivity.capturedImages.get(0).getLastPathSegment();
        assertTrue(new File(note.getFolder(), shot).exists());
        RecyclerView strip = camera.findViewById(R.id.image_strip);
        // Idling lets the image strip lay out its children, so that getChildAt(0) is not null when
        // the first tile is tapped.
        idle();
        strip.getChildAt(0).performClick();
        waitFor("the shot in the editor", () -> current(camera) instanceof PhotoEditFragment);
        click(current(camera).getView(), R.id.button_download);
        // The download is confirmed only by the toast that names the shot.
        waitFor("the download", () -> ("Saved to Downloads: " + shot).equals(ShadowToast.getTextOfLatestToast()));
        click(current(camera).getView(), R.id.button_go_back);
        idle();
        click(camera, R.id.captureDone);
        assertTrue(camera.isFinishing());

        // Robolectric does not link activities that are built separately, so the camera's result
        // code and intent are handed back to the note screen by hand.
        shadowOf(activity).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
        Spanned text = find(noteScreen.getView(), NoteEditor.class).getText();
        FileLabelImageSpan[] images = text.getSpans(0, text.length(), FileLabelImageSpan.class);
        assertEquals(1, images.length);
        assertTrue(images[0].getSource().endsWith(shot));
        // Leaving the note saves it, which is why the stored content names the shot only after
        // this back press.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(note.readContent().contains(shot));
    }

    @Test
    public void withoutTheCameraPermissionItAsksForTheCamera() throws Exception {
        start();
        Intent start = new Intent().setData(Uri.fromFile(RuntimeEnvironment.getApplication().getCacheDir()));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
        // Without the camera permission, no fragment is put into the container.
        assertNull(camera.getSupportFragmentManager().findFragmentById(R.id.container));
        // Robolectric shows no system permission dialog, so the denial is delivered by calling the
        // permission callback directly.
        camera.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Camera permission is required"));
        assertFalse(camera.isFinishing()); // the dialog stays until it is answered
        // Only the answer to the dialog, here its negative button, finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void backAfterShotsOffersToDeleteThemAll() throws Exception {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().setData(Uri.fromFile(folder))).setup().get();
        idle();
        // Two shots within one second: a double tap a few milliseconds apart, early in a second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        // The sleep above waits 1000 minus the current millisecond, for example 270 ms at a time
        // ending in 730, so both clicks land a few milliseconds into the same wall-clock second.
        View capture = camera.findViewById(R.id.captureImg);
        capture.performClick();
        Thread.sleep(5);
        capture.performClick();
        cropAndSave(camera, false);
        // The back presses step out of the editors, not out of the camera, and the shots stay on
        // disk, as the checks below show.
        camera.onBackPressed();
        camera.onBackPressed();
        camera.onBackPressed(); // out of the first shot's editor too
        idle();
        assertTrue(current(camera) instanceof CameraFragment);
        File shot = new File(CameraActivity.capturedImages.get(0).getPath());
        File second = new File(CameraActivity.capturedImages.get(1).getPath());
        // Two shots taken in the same second still get two different files.
        assertNotEquals(shot, second);
        assertTrue(shot.exists() && second.exists());
        // Back from the preview with shots taken asks "Exit camera?", and its negative button
        // deletes every shot, empties capturedImages and finishes the screen.
        camera.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit camera?", shadowOf(exit).getTitle().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(shot.exists() || second.exists());
        assertTrue(CameraActivity.capturedImages.isEmpty());
        assertTrue(camera.isFinishing());
    }
}
