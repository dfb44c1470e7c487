// Stand-in for CameraX (a camera is a device; see ProcessCameraProvider): camera controls.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);
}
