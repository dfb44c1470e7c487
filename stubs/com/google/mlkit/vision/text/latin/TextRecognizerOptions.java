// Stand-in for ML Kit's Latin-script recognizer options (ML Kit runs only on a device). See
// com.google.mlkit.vision.text.TextRecognition.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("eng");

    private final String language;

    private TextRecognizerOptions(String language) {
        this.language = language;
    }

    /** The Tesseract language the stand-in recognizer reads. */
    public String getLanguage() {
        return language;
    }
}
