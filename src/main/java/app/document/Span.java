/*
 * A text range given by start and end offsets, with a font name and colour; Document keeps spans,
 * highlights and strikes as lists of this type.
 */
package app.document;

public class Span {

    private float startOffset;
    private float endOffset;
    private String fontName;
    private String fontColor;

    public Span() {
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public void setStartOffset(float startOffset) {
        this.startOffset = startOffset;
    }

    public void setEndOffset(float endOffset) {
        this.endOffset = endOffset;
    }
}
