/*
 * Holds the layout, font and text properties of one page, along with collections of elements,
 * words, groups, spans, highlights, strikes and listeners. Almost all members simply store or
 * return a value. Elements are kept twice: in a list in insertion order and in a map keyed by
 * name. averageWidth reads only the map, so elements with duplicate names count once there.
 */
package app.document;

import app.bundle.BundleKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Document {

    private String id;
    private BundleKeys material;
    private int pageNumber;
    private String content;
    private String imagePath;
    private float offsetX;
    private float offsetY;
    private float width;
    private float height;
    private float lineSpacing;
    private float[] points;
    private int size = 0;
    /**
     * Keeps every added element, duplicates included, in the order added.
     */
    private List elements = new ArrayList();
    /**
     * Keyed by each element's name at the time it was added; renaming an element later does not
     * move its entry.
     */
    private final Map elementsByName = new HashMap();
    private List listeners = new ArrayList();
    private List groups = new ArrayList();
    private List spans = new ArrayList();
    private List highlights = new ArrayList();
    private List strikes = new ArrayList();
    private String title;
    private boolean visible;
    private String fontName;
    private float fontSize;
    private int lineCount;
    private int maxLines;
    private String fontStyle;
    /**
     * Words are appended in order, and repeats are kept.
     */
    private final List words = new ArrayList();
    private float rotation;
    private boolean bold;
    private boolean italic;
    private float[] transform;
    private String alignment;
    private String text;
    private float marginTop;
    private float marginRight;
    private float marginLeft;

    public Document() {
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setMaterial(BundleKeys material) {
        this.material = material;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show here.
     */
    public void setTransform(float[] transform) {
        this.transform = transform;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * The name is read at add time, so it must be set first. A second element with the same name
     * stays in the list but replaces the first in the map, and only the second then counts in
     * averageWidth.
     */
    public void addElement(Element element) {
        elements.add(element);
        elementsByName.put(element.getName(), element);
    }

    public void addWord(String word) {
        words.add(word);
    }

    public void addGroup(Group group) {
        groups.add(group);
    }

    public void addSpan(Span child) {
        spans.add(child);
    }

    public void addHighlight(Span highlight) {
        highlights.add(highlight);
    }

    public void addStrike(Span strike) {
        strikes.add(strike);
    }

    public void addListener(DocumentListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns 0 until setWidth is called.
     */
    public float getWidth() {
        return width;
    }

    /**
     * Averages the widths of the named elements whose width is positive, ignoring zero or negative
     * widths. For widths 10, 0 and 20 it returns (10 + 20) / 2 = 15.
     */
    public float averageWidth() {

        float tSize = 0;
        // This local count shadows the words field.
        float words = 0;

        for( Object obj : elementsByName.values() ){
            Element elem = (Element) obj;
            if( elem.getWidth() > 0 ){
                tSize += elem.getWidth();
                words++;
            }
        }

        // Only positive widths are added, so a positive total implies a nonzero count; the test
        // avoids dividing by zero and returns 0 when nothing qualifies.
        return tSize > 0 ? tSize/words : 0;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public String getContent() {
        return content;
    }

    public float getHeight() {
        return height;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getText() {
        return text;
    }

    public BundleKeys getMaterial() {
        return material;
    }

    public String getId() {
        return id;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * Keeps a reference to the caller's array rather than a copy of it.
     */
    public void setPoints(float[] points) {
        this.points = points;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
