// Stand-in for ML Kit text recognition, which runs only on a device: the recognizer hands the
// image to Tesseract (org.bytedeco:tesseract, through JavaCPP) on a background thread and answers
// through a Play services Task, as ML Kit does. Tesseract's language data is looked up in the
// system property tessdata.dir, then $TESSDATA_PREFIX, then Debian's tesseract-ocr-eng folders.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.tesseract.TessBaseAPI;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Each client keeps only its language; each process call turns the image upright, converts it to
 * grey and runs a fresh Tesseract session on the one shared worker thread, so recognitions queue
 * one after another, and the Task fails with an IOException when no candidate folder holds the
 * language's traineddata file or Tesseract won't start.
 */
public class TextRecognition {
    private static final String[] DATA_DIRS = {
            "/usr/share/tesseract-ocr/5/tessdata",
            "/usr/share/tesseract-ocr/4.00/tessdata",
            "/usr/share/tessdata"};

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TesseractRecognizer(options.getLanguage());
    }

    static File findDataDir(String language) {
        String property = System.getProperty("tessdata.dir");
        String env = System.getenv("TESSDATA_PREFIX");
        String[] candidates = new String[DATA_DIRS.length + 2];
        candidates[0] = property;
        candidates[1] = env;
        System.arraycopy(DATA_DIRS, 0, candidates, 2, DATA_DIRS.length);
        for (String candidate : candidates) {
            if (candidate != null && new File(candidate, language + ".traineddata").isFile()) {
                return new File(candidate);
            }
        }
        return null;
    }

    private static class TesseractRecognizer implements TextRecognizer {
        private final String language;

        TesseractRecognizer(String language) {
            this.language = language;
        }

        @Override
        public Task<Text> process(InputImage image) {
            if (image == null) {
                return Tasks.forException(new IllegalArgumentException("No image to recognize"));
            }
            return Tasks.call(EXECUTOR, () -> new Text(recognize(image.getUprightBitmap())));
        }

        private String recognize(Bitmap bitmap) throws IOException {
            File dataDir = findDataDir(language);
            if (dataDir == null) {
                throw new IOException("Text recognition data for '" + language + "' not found");
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Tesseract reads 8-bit grey: one luminance byte a pixel, alpha laid over white
            byte[] gray = new byte[w * h];
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    int c = row[x];
                    int a = Color.alpha(c);
                    int lum = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
                    gray[y * w + x] = (byte) ((lum * a + 255 * (255 - a)) / 255);
                }
            }
            TessBaseAPI api = new TessBaseAPI();
            try {
                if (api.Init(dataDir.getAbsolutePath(), language) != 0) {
                    throw new IOException("Unable to start text recognition");
                }
                api.SetImage(gray, w, h, 1, w);
                api.SetSourceResolution(300);
                BytePointer text = api.GetUTF8Text();
                String result = text == null ? "" : text.getString("UTF-8");
                if (text != null) {
                    text.deallocate();
                }
                return result.trim();
            } finally {
                api.End();
                api.close();
            }
        }
    }
}
