package app.notepad.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import cropper.ImageFilters;
import geometry.CornerPoint;
import geometry.CornerPoints;

/**
 * Document scanning helpers for the photo editor's crop: finding a page's corners in a photo and
 * straightening the page out of it.
 */
public class ScanUtils {

    /** Corners are searched in a copy scaled down to this longest side. */
    private static final int DETECT_SIZE = 256;

    /**
     * Finds the page in the photo: the image is split into light and dark (as the black-and-white
     * filter does), the largest connected light region is taken as the page (or the largest dark
     * one, when the light one is the whole image), and its four extreme points are the corners.
     * Returns null when no region covers at least a tenth of the image.
     */
    public static CornerPoints findCorners(Bitmap image) {
        if (image == null || image.getWidth() < 2 || image.getHeight() < 2) {
            return null;
        }
        double scale = Math.max(image.getWidth(), image.getHeight()) / (double) DETECT_SIZE;
        if (scale < 1) {
            scale = 1;
        }
        int w = Math.max(2, (int) Math.round(image.getWidth() / scale));
        int h = Math.max(2, (int) Math.round(image.getHeight() / scale));
        Bitmap small = Bitmap.createScaledBitmap(image, w, h, true);
        Bitmap binary = ImageFilters.toBlackWhite(small);
        int[] pixels = new int[w * h];
        binary.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[] light = new boolean[w * h];
        for (int i = 0; i < pixels.length; i++) {
            light[i] = Color.red(pixels[i]) > 127;
        }

        int[] region = largestRegion(light, w, h, true);
        if (region.length > 0.95 * w * h) {
            region = largestRegion(light, w, h, false);
        }
        if (region.length < 0.1 * w * h) {
            return null;
        }

        int tl = region[0], tr = region[0], bl = region[0], br = region[0];
        for (int index : region) {
            int x = index % w, y = index / w;
            if (x + y < tl % w + tl / w) tl = index;
            if (x + y > br % w + br / w) br = index;
            if (x - y > tr % w - tr / w) tr = index;
            if (y - x > bl / w - bl % w) bl = index;
        }
        return new CornerPoints(toImagePoint(tl, w, scale), toImagePoint(tr, w, scale),
                toImagePoint(bl, w, scale), toImagePoint(br, w, scale));
    }

    /**
     * Maps the quadrilateral tl, tr, bl, br of the bitmap onto an upright rectangle as wide as its
     * longer horizontal edge and as high as its longer vertical edge.
     */
    public static Bitmap cropPerspective(Bitmap bitmap, float tlX, float tlY, float trX, float trY,
                                         float blX, float blY, float brX, float brY) {
        int width = (int) Math.round(Math.max(Math.hypot(trX - tlX, trY - tlY), Math.hypot(brX - blX, brY - blY)));
        int height = (int) Math.round(Math.max(Math.hypot(blX - tlX, blY - tlY), Math.hypot(brX - trX, brY - trY)));
        if (width < 1 || height < 1) {
            return bitmap;
        }
        float[] source = {tlX, tlY, trX, trY, brX, brY, blX, blY};
        float[] target = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        if (!matrix.setPolyToPoly(source, 0, target, 0, 4)) {
            return bitmap;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return output;
    }

    private static CornerPoint toImagePoint(int index, int width, double scale) {
        return new CornerPoint((index % width + 0.5) * scale, (index / width + 0.5) * scale);
    }

    /**
     * The pixel indexes of the largest 4-connected region whose pixels are all light (or all dark).
     */
    private static int[] largestRegion(boolean[] light, int w, int h, boolean wanted) {
        boolean[] seen = new boolean[light.length];
        int[] queue = new int[light.length];
        int[] best = new int[0];
        for (int start = 0; start < light.length; start++) {
            if (seen[start] || light[start] != wanted) {
                continue;
            }
            int head = 0, tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int index = queue[head++];
                int x = index % w, y = index / w;
                if (x > 0) tail = visit(index - 1, light, wanted, seen, queue, tail);
                if (x < w - 1) tail = visit(index + 1, light, wanted, seen, queue, tail);
                if (y > 0) tail = visit(index - w, light, wanted, seen, queue, tail);
                if (y < h - 1) tail = visit(index + w, light, wanted, seen, queue, tail);
            }
            if (tail > best.length) {
                best = java.util.Arrays.copyOf(queue, tail);
            }
        }
        return best;
    }

    private static int visit(int index, boolean[] light, boolean wanted, boolean[] seen, int[] queue, int tail) {
        if (!seen[index] && light[index] == wanted) {
            seen[index] = true;
            queue[tail++] = index;
        }
        return tail;
    }
}
