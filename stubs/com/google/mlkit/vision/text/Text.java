// Stand-in for ML Kit's Text (ML Kit runs only on a device): the recognized text, with the member
// the app calls. See TextRecognition.
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    /** The recognized lines joined by newlines; empty when the image holds no text. */
    public String getText() {
        return text;
    }
}
