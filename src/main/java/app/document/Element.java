/*
 * Holds the size, offset, material, and colour, vertex, UV and index arrays for one named element.
 * Document files it by name and averages its width. Array setters keep the caller's arrays, not
 * copies.
 */
package app.document;

import app.bundle.BundleKeys;

import java.util.ArrayList;
import java.util.List;

public class Element {

    private int index;
    private String name;
    private BundleKeys material;
    private float width;
    private float height;
    private float offsetX;
    private float offsetY;
    private float[] colors;
    private float[] vertices;
    private float[] uvs;
    private float[] indices;
    private List listeners = new ArrayList();

    public Element() {
    }

    public void addListener(ElementListener listener) {
        listeners.add(listener);
    }

    /**
     * Stays null until setName is called; Document.addElement reads it as the map key, so it
     * should be set before the element is added.
     */
    public String getName() {
        return name;
    }

    /**
     * Only a positive width counts toward Document.averageWidth.
     */
    public float getWidth() {
        return width;
    }

    public void setMaterial(BundleKeys material) {
        this.material = material;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndices(float[] indices) {
        this.indices = indices;
    }

    public void setVertices(float[] vertices) {
        this.vertices = vertices;
    }

    public void setColors(float[] colors) {
        this.colors = colors;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setUvs(float[] uvs) {
        this.uvs = uvs;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }
}
