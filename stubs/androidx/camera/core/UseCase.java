// Stand-in for CameraX (a camera is a device; see ProcessCameraProvider): the base of the use
// cases a camera is bound with.
package androidx.camera.core;

public abstract class UseCase {
    private Camera camera;

    /** The camera this use case is bound to, or null. */
    public Camera getCamera() {
        return camera;
    }

    /** Called by the provider when it binds (a camera) or unbinds (null) this use case. */
    public void setBoundCamera(Camera camera) {
        this.camera = camera;
    }
}
