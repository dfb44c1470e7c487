package geometry;

/**
 * A corner of a document found in an image, in that image's pixels.
 */
public class CornerPoint {
    public double x;
    public double y;

    public CornerPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
