// Stand-in for CameraX (a camera is a device; see ProcessCameraProvider): the still capture use
// case. A shot from the stand-in camera is a plain light grey frame, 1280 by 960 (960 by 1280
// when the target rotation is portrait), written as a JPEG file.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * The stored flash mode is never read, so unlike CameraX, where it decides whether the flash
 * fires, it changes nothing in the frame this stub writes.
 */
public final class ImageCapture extends UseCase {
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_INVALID_CAMERA = 4;

    private final int targetRotation;
    private final int flashMode;

    private ImageCapture(int targetRotation, int flashMode) {
        this.targetRotation = targetRotation;
        this.flashMode = flashMode;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        final Camera camera = getCamera();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (camera == null) {
                    callback.onError(new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null));
                    return;
                }
                boolean portrait = targetRotation == Surface.ROTATION_0 || targetRotation == Surface.ROTATION_180;
                Bitmap frame = Bitmap.createBitmap(portrait ? 960 : 1280, portrait ? 1280 : 960, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.LTGRAY);
                try (OutputStream out = new FileOutputStream(options.getFile())) {
                    if (!frame.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                        throw new IOException("Unable to encode the image");
                    }
                } catch (IOException e) {
                    callback.onError(new ImageCaptureException(ERROR_FILE_IO, "Failed to write " + options.getFile(), e));
                    return;
                }
                callback.onImageSaved(new OutputFileResults(Uri.fromFile(options.getFile())));
            }
        });
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static class OutputFileResults {
        /**
         * The saved Uri is dropped, and this stub has no getSavedUri, which CameraX's
         * OutputFileResults offers for reading back where the image went.
         */
        public OutputFileResults(Uri savedUri) {
        }
    }

    public static final class Builder {
        private int targetRotation = Surface.ROTATION_0;
        private int flashMode = FLASH_MODE_OFF;

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(targetRotation, flashMode);
        }
    }
}
