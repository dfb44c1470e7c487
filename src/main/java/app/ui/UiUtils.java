/*
 * Static helpers that the screens call for toasts, dialogs, keyboard, colours, bitmaps, file
 * sharing and saving, fragment swaps and view geometry. One Handler bound to the main looper is
 * shared by all of them: showToast and runWithCallback route UI work through it, and
 * saveFileWithName's background thread reports back through showToast. A file that is opened or
 * shared gets a content URI from contentUriFor, with a read grant, and a MIME type from
 * mimeTypeOf. A save to Downloads copies the bytes on a new thread through copyToDownloads, which
 * tries MediaStore on API 29 and up and otherwise writes a file straight into the public Downloads
 * folder.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalterex.notepad.MainActivity;
import com.zalterex.notepad.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.core.WaitTask;
import app.dialogs.NotepadIntents;

/**
 * Small UI helpers shared by the screens: toasts, dialogs, keyboard, colours, bitmaps, sharing and
 * saving files. Files leave the app through the FileProvider "<package>.fileprovider".
 */
public abstract class UiUtils {

    /** Reports the end of work started by runWithCallback, on the main thread. */
    public interface ResultCallback {
        /**
         * Called on the main thread, after the loading dialog is dismissed, when the work returned
         * without throwing.
         */
        void onSuccess();

        /**
         * Gets the exception the work threw, on the main thread, after the dialog is dismissed.
         */
        void onFailure(Exception e);
    }

    /**
     * Created when the class loads and bound to the main looper, so anything posted from any
     * thread runs on the UI thread, in posting order.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static void runOnMain(Runnable action) {
        // Runs inline when already on the main thread, so a toast from the UI thread shows at
        // once; from any other thread it is queued on mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /** Safe from any thread; does nothing once the caller has lost its context. */
    public static void showToast(Context context, String message) {
        if (context == null) {
            return;
        }
        // Uses the application context so a posted toast holds no activity; it falls back to the
        // given context when that has no application context.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        runOnMain(() -> Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show());
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            drawable.mutate().setTint(color);
        }
    }

    /** Black on light colours, white on dark ones (the 0.2 luminance split the screens use). */
    public static int getContrastColor(int color) {
        // Example: Color.GRAY (0x888888) has a luminance of about 0.246, which is at least 0.2, so
        // it gets black text.
        return ColorUtils.calculateLuminance(color) >= 0.2 ? Color.BLACK : Color.WHITE;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // Returns the drawable's own bitmap object, not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Rect bounds = drawable.copyBounds();
        // Prefers the intrinsic size. Drawables without one report -1 (a ColorDrawable, for
        // example) and use their current bounds instead, at least 1x1, because createBitmap
        // rejects a zero size.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, bounds.width());
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, bounds.height());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draws at the origin at the bitmap's size, then restores the old bounds so the drawable
        // keeps its place wherever else it is drawn.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view's window token is used so the keyboard still
            // closes.
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Opens the keyboard for the view that has the focus. */
    public static void showKeyboard(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as one the user did not make directly.
        imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }

    /** A spinner that the user can't cancel; the caller shows and dismisses it. */
    public static AlertDialog createLoadingDialog(Context context) {
        return createLoadingDialogWithMessage(context, null);
    }

    public static AlertDialog createLoadingDialogWithMessage(Context context, String message) {
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // 24dp in pixels: on a screen of density 3 that is 72px on each side.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, padding);
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setView(progressBar)
                .setCancelable(false)
                .create();
    }

    /** Runs the work off the main thread behind a "Please wait" dialog. */
    public static void runWithProgressDialog(Context context, Runnable work) {
        new WaitTask(context, work).execute();
    }

    /**
     * Runs the work off the main thread behind a loading dialog, then reports success, or the
     * exception the work threw, on the main thread.
     */
    public static void runWithCallback(Context context, Runnable work, ResultCallback callback) {
        // The dialog is built and shown on the calling thread, so this method has to be called
        // from the main thread.
        final AlertDialog dialog = createLoadingDialog(context);
        dialog.show();
        // Each call starts a fresh thread; no pool limits how many run at once.
        new Thread(() -> {
            Exception error = null;
            try {
                work.run();
            } catch (Exception e) {
                error = e;
            }
            // Copied into a final local so the posted lambda can capture it.
            final Exception failure = error;
            mainHandler.post(() -> {
                // The dismiss comes first, so the spinner is gone by the time the callback runs.
                dialog.dismiss();
                if (failure == null) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(failure);
                }
            });
        }).start();
    }

    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        return mimeType != null ? mimeType : "*/*";
    }

    private static Uri contentUriFor(Context context, File file) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for the provider.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Opens the file in the app that views its type. */
    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUriFor(context, file), mimeTypeOf(file.getName()));
        // Lets the receiving app read the content URI without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, "No app found to open " + file.getName());
        }
    }

    public static void shareFile(Activity activity, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, contentUriFor(activity, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }

    /** Shares the drawable as a PNG written to the cache folder. */
    public static void shareDrawable(Activity activity, Drawable drawable) {
        // The timestamp gives each share its own file name, so an earlier share that is still
        // being read is not overwritten.
        File file = new File(activity.getCacheDir(), "shared_image_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value of 100 is ignored for PNG, which is lossless.
            drawableToBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            showToast(activity, "Unable to share! " + e.getMessage());
            // Returns here, so a file whose write failed is never shared.
            return;
        }
        shareFile(activity, file, "image/png");
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }

    private static String displayNameOf(Context context, Uri uri) {
        // Only content URIs are queried for a display name.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
        }
        return new File(uri.getPath()).getName();
    }

    /** Copies the content into the public Downloads folder under the given name. */
    private static void copyToDownloads(Context context, Uri source, String name) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        OutputStream out = null;
        // On API 29 and up, a MediaStore row in Downloads is inserted with the name and with the
        // MIME type taken from the name's extension.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target != null) {
                out = resolver.openOutputStream(target);
            }
        }
        // Reached below API 29, or when the insert or the stream open returned null. new
        // File(name).getName() strips folders, so "a/b.txt" is saved as "b.txt".
        if (out == null) {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            out = new FileOutputStream(new File(downloads, new File(name).getName()));
        }
        // Both streams are closed even when a read or write throws; resources close in reverse
        // order, so the input closes before the output.
        try (OutputStream target = out; InputStream in = resolver.openInputStream(source)) {
            if (in == null) {
                throw new IOException("Unable to read " + source);
            }
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                target.write(buffer, 0, read);
            }
        }
    }

    /** Saves a copy in Downloads under the given name, off the main thread, and says so. */
    public static void saveFileWithName(Activity activity, Uri source, String name) {
        // The copy runs off the main thread; showToast posts its message back to the main thread.
        new Thread(() -> {
            try {
                copyToDownloads(activity, source, name);
                showToast(activity, "Saved to Downloads: " + name);
            } catch (IOException | RuntimeException e) {
                showToast(activity, "Unable to save! " + e.getMessage());
            }
        }).start();
    }

    public static void saveFileToDownloads(MainActivity activity, Uri source) {
        // The display-name query runs on the calling thread, before the copy thread starts.
        saveFileWithName(activity, source, displayNameOf(activity, source));
    }

    public static void showAlertDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showErrorDialog(Activity activity, String message) {
        showAlertDialog(activity, "Error", message);
    }

    public static void showMessageDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The positive button runs the listener; Cancel only closes. A null title shows none. */
    public static void showConfirmDialog(Activity activity, String title, String positiveText, String message,
                                         DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(android.R.string.cancel, null);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /** Points the user to the app's system settings page, e.g. for a denied permission. */
    public static AlertDialog showSettingsDialog(Activity activity, int requestCode, String message) {
        // The dialog is returned already showing. The settings screen's result comes back to the
        // activity with requestCode.
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("Settings", (dialog, which) -> activity.startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)), requestCode))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void replaceFragment(FragmentManager fragmentManager, int containerId, Fragment fragment,
                                       boolean addToBackStack) {
        // The class name serves as both the tag and the back-stack name, so findFragmentByTag with
        // that name finds the fragment; two fragments of one class share a tag.
        String tag = fragment.getClass().getName();
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // commit() runs the transaction later, on the main thread, and throws
        // IllegalStateException if the activity has already saved its state.
        transaction.commit();
    }

    /**
     * The "+" menu: a new text note, checklist or scan in the given notebook folder (null: the
     * default notebook). Each choice sends MainActivity the matching quick-create action.
     */
    public static PopupWindow createAddOptionsPopup(Activity activity, View root, String notebookFolder) {
        // The root only supplies layout parameters; attachToRoot is false, so the inflated view
        // stays free for the popup to hold.
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_add_options,
                root instanceof ViewGroup ? (ViewGroup) root : null, false);
        // Focusable, so a touch outside the popup or the Back key closes it.
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ids and actions are matched by index, so the two arrays must stay in the same order and
        // have the same length.
        int[] ids = {R.id.add_text_note, R.id.add_checklist, R.id.add_scan};
        String[] actions = {NotepadIntents.actionNewTextNote, NotepadIntents.actionNewTasks, NotepadIntents.actionNewScan};
        for (int i = 0; i < ids.length; i++) {
            final String action = actions[i];
            view.findViewById(ids[i]).setOnClickListener(v -> {
                // Each menu choice sends its quick-create action to MainActivity; the popup closes
                // after the activity is started.
                Intent intent = new Intent(activity, MainActivity.class).setAction(action);
                if (notebookFolder != null) {
                    intent.putExtra("NotebookPath", notebookFolder);
                }
                activity.startActivity(intent);
                popup.dismiss();
            });
        }
        return popup;
    }

    /** Left, top, width and height of the image as the ImageView draws it, in its own pixels. */
    public static int[] getImageDisplayBounds(android.widget.ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        // Uses only the scale and translation of the image matrix. Example: a drawable 400px wide
        // drawn at scale 0.5 is 200px wide.
        int width = Math.round(drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        int height = Math.round(drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
        // The image matrix works inside the padding, so the padding is added: left padding 16 and
        // MTRANS_X 30 give a left of 46.
        int left = imageView.getPaddingLeft() + Math.round(values[Matrix.MTRANS_X]);
        int top = imageView.getPaddingTop() + Math.round(values[Matrix.MTRANS_Y]);
        return new int[]{left, top, width, height};
    }

    /**
     * Where the view's parent sits inside the group, so that adding the view's own x and y gives
     * the view's place in the group.
     */
    public static int[] getOffsetInGroup(ViewGroup group, View view) {
        int x = 0;
        int y = 0;
        ViewParent parent = view.getParent();
        // Stops at the group, or at a parent that is not a View (the view root), so only ancestors
        // below the group are summed.
        while (parent instanceof View && parent != group) {
            View ancestor = (View) parent;
            // Each ancestor adds its position in its own parent minus its scroll: an ancestor at x
            // 100 that is scrolled by 20 adds 80.
            x += Math.round(ancestor.getX()) - ancestor.getScrollX();
            y += Math.round(ancestor.getY()) - ancestor.getScrollY();
            parent = ancestor.getParent();
        }
        return new int[]{x, y};
    }
}
