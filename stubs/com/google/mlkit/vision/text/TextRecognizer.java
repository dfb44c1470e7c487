// Stand-in for ML Kit's TextRecognizer (ML Kit runs only on a device), with the members the app
// calls. See TextRecognition.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    Task<Text> process(InputImage image);

    // Tesseract is opened and ended within each process call, so nothing is held to release.
    default void close() {
    }
}
