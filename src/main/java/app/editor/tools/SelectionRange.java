/*
 * Mutable pair of text offsets shared by the tools; both start at -1, the value FontSizeToolItem
 * resets them to.
 */
package app.editor.tools;

public class SelectionRange
{
    public int start = -1;
    public int end = -1;
}
