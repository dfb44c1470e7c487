package app.noteeditor;

import static app.noteeditor.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.zalterex.notepad.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import app.dialogs.NoteEditorFragment;
import app.span.FileLabelImageSpan;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    @Before
    public void mimeTypes() {
        // The device's MIME table, which Robolectric starts empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    static Uri png(String name) throws Exception {
        File file = new File(activity().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2196F3);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static Uri file(String name, String content) throws Exception {
        File file = new File(activity().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return Uri.fromFile(file);
    }

    @Test
    public void attachFileAndImageFromThePicker() throws Exception {
        NoteEditorFragment f = newNote();
        NoteEditor editor = editor(f);
        menu(f, R.id.add_attachment);
        Intent pick = shadowOf(activity()).getNextStartedActivity();
        System.out.println("pick " + pick);
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", file("report.pdf", "%PDF-1.4 test"));
        clip.addItem(new ClipData.Item(png("photo.png")));
        result.setClipData(clip);
        shadowOf(activity()).receiveResult(pick, Activity.RESULT_OK, result);
        await(() -> editor.getText().getSpans(0, editor.length(), FileLabelImageSpan.class).length == 2);
        long t0 = System.currentTimeMillis();
        idle(1000);
        System.out.println("idle took " + (System.currentTimeMillis() - t0));
        final File pf = new File(view(f).getNote().getFolder(), "photo.png");
        final Object[] res = new Object[1];
        Thread th = new Thread(() -> { try { res[0] = com.bumptech.glide.Glide.with(activity().getApplicationContext()).load(pf).submit().get(10, java.util.concurrent.TimeUnit.SECONDS); } catch (Throwable e) { res[0] = e; } });
        th.start();
        for (int i = 0; i < 100 && th.isAlive(); i++) { Thread.sleep(50); idle(50); }
        System.out.println("glide: " + res[0]);
        if (res[0] instanceof Throwable) ((Throwable) res[0]).printStackTrace(System.out);
        for (FileLabelImageSpan s : editor.getText().getSpans(0, editor.length(), FileLabelImageSpan.class)) {
            System.out.println(s.getSource() + " " + s.getDrawable() + " " + s.getDrawable().getBounds());
        }
        System.out.println(Arrays.toString(view(f).getNote().getFolder().list()));
        t0 = System.currentTimeMillis();
        back(); back();
        System.out.println("back took " + (System.currentTimeMillis() - t0));
        System.out.println(Arrays.toString(view(f).getNote().getFolder().list()));
        System.out.println(new String(java.nio.file.Files.readAllBytes(new File(view(f).getNote().getFolder(), "note.html").toPath())));
    }

    @Test
    public void recordVideo() throws Exception {
        NoteEditorFragment f = newNote();
        NoteEditor editor = editor(f);
        shadowOf(activity().getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        android.content.ComponentName camera = new android.content.ComponentName("com.example.camera", "com.example.camera.Video");
        shadowOf(activity().getPackageManager()).addActivityIfNotPresent(camera);
        android.content.IntentFilter filter = new android.content.IntentFilter(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity().getPackageManager()).addIntentFilterForActivity(camera, filter);
        menu(f, R.id.camera_video);
        Intent capture = shadowOf(activity()).getNextStartedActivity();
        System.out.println("capture " + capture + " " + capture.getExtras());
        Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream o = activity().getContentResolver().openOutputStream(out)) {
            o.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        shadowOf(activity()).receiveResult(capture, Activity.RESULT_OK, new Intent());
        await(() -> editor.getText().getSpans(0, editor.length(), FileLabelImageSpan.class).length == 1);
        idle(1000);
        for (FileLabelImageSpan s : editor.getText().getSpans(0, editor.length(), FileLabelImageSpan.class)) {
            System.out.println(s.getSource() + " " + s.getDrawable() + " " + s.getDrawable().getBounds());
        }
        System.out.println(Arrays.toString(view(f).getNote().getFolder().list()));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = RecorderStandIn.class)
    public void recordAudio() throws Exception {
        NoteEditorFragment f = newNote();
        NoteEditor editor = editor(f);
        shadowOf(activity().getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        click(f, R.id.button_microphone);
        System.out.println("panel " + f.getView().findViewById(R.id.audio_conainer).getVisibility());
        click(f, R.id.start_recording);
        idle(3000);
        System.out.println("timer " + ((android.widget.TextView) f.getView().findViewById(R.id.record_timer_text)).getText());
        click(f, R.id.pause_recording);
        idle(3000);
        System.out.println("timer " + ((android.widget.TextView) f.getView().findViewById(R.id.record_timer_text)).getText());
        click(f, R.id.continue_recording);
        idle(2000);
        click(f, R.id.stop_recording);
        await(() -> editor.getText().getSpans(0, editor.length(), FileLabelImageSpan.class).length == 1);
        for (FileLabelImageSpan s : editor.getText().getSpans(0, editor.length(), FileLabelImageSpan.class)) {
            System.out.println(s.getSource() + " " + s.getDrawable() + " " + s.getDrawable().getBounds());
        }
        System.out.println("panel " + f.getView().findViewById(R.id.audio_conainer).getVisibility());
        System.out.println(Arrays.toString(view(f).getNote().getFolder().list()));
    }
}
