package cropper;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The photo editor's colour filters. Each returns a new bitmap of the same size and keeps alpha.
 */
public class ImageFilters {

    public ImageFilters() {
    }

    /**
     * Luminance (0.299 R + 0.587 G + 0.114 B) in every channel.
     */
    public static Bitmap toGrayscale(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            source.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int gray = luminance(row[x]);
                row[x] = Color.argb(Color.alpha(row[x]), gray, gray, gray);
            }
            output.setPixels(row, 0, w, 0, y, w, 1);
        }
        return output;
    }

    /**
     * Pure black and white, split at the threshold that best separates the image's dark and light
     * pixels (Otsu's method), so that ink stays black and paper turns white.
     */
    public static Bitmap toBlackWhite(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] row = new int[w];
        long[] histogram = new long[256];
        for (int y = 0; y < h; y++) {
            source.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                histogram[luminance(row[x])]++;
            }
        }
        int threshold = otsuThreshold(histogram);
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            source.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int value = luminance(row[x]) > threshold ? 255 : 0;
                row[x] = Color.argb(Color.alpha(row[x]), value, value, value);
            }
            output.setPixels(row, 0, w, 0, y, w, 1);
        }
        return output;
    }

    private static int luminance(int color) {
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }

    /**
     * The grey level that maximises the variance between the pixels at or below it and those above.
     */
    private static int otsuThreshold(long[] histogram) {
        long total = 0;
        double sum = 0;
        for (int i = 0; i < 256; i++) {
            total += histogram[i];
            sum += (double) i * histogram[i];
        }
        long below = 0;
        double sumBelow = 0;
        double bestVariance = -1;
        int best = 127;
        for (int t = 0; t < 256; t++) {
            below += histogram[t];
            sumBelow += (double) t * histogram[t];
            long above = total - below;
            if (below == 0 || above == 0) {
                continue;
            }
            double meanBelow = sumBelow / below;
            double meanAbove = (sum - sumBelow) / above;
            double variance = (double) below * above * (meanBelow - meanAbove) * (meanBelow - meanAbove);
            if (variance > bestVariance) {
                bestVariance = variance;
                best = t;
            }
        }
        return best;
    }
}
