// Stand-in for CameraX, which needs a camera device: a plain camera provider whose every lens
// gives the same stand-in camera. Binding attaches the use cases to it until unbindAll; a still
// capture writes a plain frame (see ImageCapture). There is no live preview and the torch is a
// no-op.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        Camera camera = new DeviceCamera();
        for (UseCase useCase : useCases) {
            useCase.setBoundCamera(camera);
        }
        bound.addAll(Arrays.asList(useCases));
        return camera;
    }

    public void unbindAll() {
        for (UseCase useCase : bound) {
            useCase.setBoundCamera(null);
        }
        bound.clear();
    }

    private static final class DeviceCamera implements Camera, CameraControl {
        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            return Futures.immediateFuture(null);
        }
    }
}
