// Stand-in for CameraX (a camera is a device; see ProcessCameraProvider): a bound camera.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
