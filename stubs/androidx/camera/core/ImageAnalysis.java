// Stand-in for CameraX (a camera is a device; see ProcessCameraProvider): the analysis use case,
// which the app binds without an analyzer.
package androidx.camera.core;

public final class ImageAnalysis extends UseCase {
    private ImageAnalysis() {
    }

    public static final class Builder {
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
