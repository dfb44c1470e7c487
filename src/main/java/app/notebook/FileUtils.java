/*
 * Static helpers for notebook folders. Filters tell note content and image files apart from
 * metadata entries, meaning names containing "gdfileid" and the props file. Other helpers handle
 * names and extensions, look up MIME types through Android's MimeTypeMap, and copy or write files
 * from Files, content Uris and Bitmaps. Extension rules differ between helpers: getExtension
 * returns the text after the last dot without the dot, saveBitmap keeps the dot, and
 * withImageExtension checks bare suffixes. getDisplayName feeds getMimeType, and readFileId pairs
 * with the marker filters to read the id held in a marker's file name.
 */
package app.notebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly.
 */
abstract public class FileUtils {
    /**
     * Suffix of marker file names; readFileId keeps everything before its first occurrence as the
     * id.
     */
    public static String FILE_ID_SUFFIX = ".gdfileid";
    public static String PNG_EXT = ".png";
    public static String JPG_EXT_UPPER = ".JPG";
    public static String JPG_EXT = ".jpg";
    public static String PROPS_FILE_NAME = "notebook.props";

    /**
     * Matches any name containing "gdfileid" anywhere, not only as a suffix; GDFILEID_FILE_FILTER
     * below applies the same test to File objects.
     */
    public static FilenameFilter GDFILEID_NAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File file, String s) {
            if(s.contains("gdfileid")) {
                return true;
            }
            return false;
        }
    };

    public static FileFilter GDFILEID_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if(file.getName().contains("gdfileid")) {
                return true;
            }
            return false;
        }
    };

    /**
     * Hides id markers and the props file, so a listing keeps note content and other entries such
     * as the cover image.
     */
    public static FilenameFilter NOT_META_NAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File file, String s) {
            return !s.contains("gdfileid") && !s.contains(PROPS_FILE_NAME);
        }
    };

    /**
     * Used by Notebook to list and count notes: besides markers and the props file it also hides
     * the cover image, but it does not require entries to be directories.
     */
    public static FilenameFilter NOTE_DIR_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File file, String s) {
            return !s.contains("gdfileid") && !s.contains(PROPS_FILE_NAME) && !s.contains(Notebook.COVER_FILE_NAME);
        }
    };

    /**
     * Keeps plain files only, dropping id markers and all directories.
     */
    public static FileFilter NON_DIR_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.getName().contains("gdfileid") && !file.isDirectory();
        }
    };

    /**
     * Case-sensitive, so "a.PNG" is rejected.
     */
    public static FileFilter PNG_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if(file.getName().endsWith(PNG_EXT)) {
                return true;
            }
            return false;
        }
    };

    /**
     * Accepts only ".png", ".JPG" and ".jpg" endings; ".jpeg", ".Jpg" or ".PNG" files are
     * rejected.
     */
    public static FileFilter IMAGE_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(PNG_EXT) ||
                    file.getName().endsWith(JPG_EXT_UPPER) ||
                    file.getName().endsWith(JPG_EXT);
        }
    };

    /**
     * Excludes directories and any name containing ".scan" or ".props" anywhere, so
     * "page.scan.png" is rejected too.
     */
    public static FileFilter DATA_FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.getName().contains(".scan") && !file.getName().contains(".props") && !file.isDirectory();
        }
    };

    /**
     * Returns the path unchanged when it ends with one of the listed bare suffixes, otherwise
     * appends ".png": "note" gives "note.png", "a.jpeg" stays, and "a.Jpg" gives "a.Jpg.png". The
     * suffix is checked without a dot, so "scanjpg" also stays as it is.
     */
    public static String withImageExtension(String filePath) {
        if(filePath.endsWith("JPG") ||
                filePath.endsWith("JPEG") ||
                filePath.endsWith("jpg") ||
                filePath.endsWith("jpeg") ||
                filePath.endsWith("PNG") ||
                filePath.endsWith("png")) {
            return filePath;
        } else {
            return filePath + ".png";
        }
    }

    /**
     * Copies file into destDir under the name dest, creating an empty target first; Guava's
     * Files.copy then overwrites its whole content. Throws IOException if the target cannot be
     * created or written.
     */
    public static void copyFileInto(File file, String dest, File destDir) throws IOException {
        File target = new File(destDir, dest);
        if(!target.exists()) {
            target.createNewFile();
        }
        Files.copy(file, target);
    }

    public static void copyUriToFile(Context context, Uri uri, File destFile) throws IOException {
        // The try-with-resources closes the content stream even when the copy fails;
        // REPLACE_EXISTING lets the copy overwrite a destFile that already exists.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            java.nio.file.Files.copy(input, destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes every entry of dir whose name contains "gdfileid"; the result of each delete is
     * ignored.
     */
    public static void deleteFileIdMarkers(File dir) {
        for(File file : dir.listFiles(GDFILEID_FILE_FILTER)) {
            file.delete();
        }
    }

    /**
     * Collects every substring that Android's Patterns.WEB_URL matches, in order of appearance and
     * with duplicates kept; text without links gives an empty array.
     */
    public static String[] extractUrls(String text) {
        List<String> list = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            String urlStr = matcher.group();
            list.add(urlStr);
        }
        return list.toArray(new String[list.size()]);
    }

    public static String getFileExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * Returns the text after the last dot, without the dot: "a.txt" gives "txt", "x.tar.gz" gives
     * "gz" and "a." gives an empty string. When no dot follows the first character the whole name
     * comes back, so "README" gives "README" and ".hidden" gives ".hidden".
     */
    public static String getExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        String extension;
        if(index > 0) {
            extension = fileName.substring(index + 1);
        } else {
            extension = fileName;
        }
        return extension;
    }

    /**
     * Returns null when MimeTypeMap knows no extension for the type.
     */
    public static String getExtensionFromMime(String mime) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    }

    /**
     * The lint suppression covers getColumnIndex, which may return -1 when the column is absent.
     */
    @SuppressLint("Range")
    public static String getDisplayName(Context context, Uri uri) {
        String result = "";
        if(uri == null) {
            return "";
        }

        String scheme = uri.getScheme();
        result = "Attachement_" + System.currentTimeMillis() + "";

        // File Uris and unknown schemes take the last path segment; content Uris ask the provider
        // for the DISPLAY_NAME column.
        if ("file".equals(scheme)) {
            File file = new File(uri.getPath());
            result = file.getName();
        } else if ("content".equals(scheme)) {
            Cursor cursor = null;
            try {
                String[] proj = {MediaStore.Images.Media.DISPLAY_NAME};
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                // With no cursor or no row, or if the query throws, the name falls back to the
                // last segment of the Uri path.
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(proj[0]);
                    result = cursor.getString(columnIndex);
                } else {
                    result = new File(uri.getPath()).getName();
                }
            } catch (Exception e) {
                result = new File(uri.getPath()).getName();
            } finally {
                // The cursor is closed in every case, including after an exception.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            File file = new File(uri.getPath());
            result = file.getName();
        }
        // Names without a dot get an extension from the resolver's MIME type, so "IMG_1" with type
        // image/jpeg becomes "IMG_1.jpg"; if no extension is known the name is kept as is.
        if (result.lastIndexOf(".") == -1) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            if (ext != null) {
                result += "." + ext;
            }
        }
        return result;
    }

    /**
     * Cuts at the last dot, so "a.b.c" gives "a.b"; a name with no dot, or whose only dot is the
     * first character such as ".hidden", is returned unchanged.
     */
    public static String removeExtension(String filePath) {
        int index = filePath.lastIndexOf('.');
        String newFilePath = filePath;
        if(index > 0) {
            newFilePath = filePath.substring(0, index);
        }
        return newFilePath;
    }

    /**
     * Returns null for a null dir or when no marker exists. With several markers it uses the first
     * name File.list returns, and that order is not defined.
     */
    public static String readFileId(File fileDir) {
        if(fileDir == null) {
            return null;
        }
        String[] fileIdFiles = fileDir.list(GDFILEID_NAME_FILTER);
        String fileId = null;
        if(fileIdFiles != null && fileIdFiles.length > 0) {
            String fileName = fileIdFiles[0];
            // Keeps the part before the suffix, so "abc123.gdfileid" gives "abc123".
            fileId = fileName.substring(0, fileName.indexOf(FILE_ID_SUFFIX));
        }
        return fileId;
    }

    /**
     * Derives the type from the display name's extension, not from the resolver's reported type,
     * so "report.pdf" gives "application/pdf" and an unknown extension gives null.
     */
    public static String getMimeType(Context ctx, Uri uri) {
        String mimeType = null;
        String displayName = getDisplayName(ctx, uri);
        String ext = getExtension(displayName);
        if(ext != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return mimeType;
    }

    /**
     * Same lookup as getMimeType but for a plain name; a name without a dot is passed whole to the
     * lookup.
     */
    public static String getMimeTypeForName(String name) {
        String mimeType = null;
        String ext = getExtension(name);
        if (ext != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return mimeType;
    }

    /**
     * Lines are appended without separators, so a file holding "a" and "b" on two lines reads as
     * "ab"; FileReader decodes with the platform default charset.
     */
    public static String readFileText(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    public static void saveBitmap(File dir, String filePath, Bitmap bitmap) throws IOException {
        // The extension keeps its dot, so "page.JPG" gives ".JPG"; with no dot, or a dot only at
        // the start, the format falls back to ".png".
        int dotIndex = filePath.lastIndexOf(".");
        String extension = null;
        if(dotIndex > 0) {
            extension = filePath.substring(dotIndex);
        }
        if(extension == null || extension.isEmpty()) {
            extension = PNG_EXT;
        }

        // The file is written under filePath as given; the fallback only picks the format, so
        // "page" is stored as PNG data without a ".png" name.
        File imgFile = new File(dir, filePath);
        if(!imgFile.exists()) {
            imgFile.createNewFile();
        }
        // Opening with append false truncates any earlier content. JPEG extensions in any letter
        // case pick JPEG at quality 90; every other extension writes PNG, which ignores the
        // quality value.
        try (FileOutputStream fos = new FileOutputStream(imgFile, false)) {
            bitmap.compress(extension.equalsIgnoreCase(".jpeg") ||
                            extension.equalsIgnoreCase(".jpg") ||
                            extension.equalsIgnoreCase(".JPEG") ||
                            extension.equalsIgnoreCase(".JPG") ?
                            Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                    90, fos);
            fos.flush();
        }
    }
}
