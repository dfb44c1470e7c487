package geometry;

/**
 * The four corners of a document found in an image: top left, top right, bottom left, bottom
 * right.
 */
public class CornerPoints {
    private final CornerPoint[] points;

    public CornerPoints(CornerPoint topLeft, CornerPoint topRight, CornerPoint bottomLeft, CornerPoint bottomRight) {
        points = new CornerPoint[]{topLeft, topRight, bottomLeft, bottomRight};
    }

    public CornerPoint[] toArray() {
        return points.clone();
    }
}
