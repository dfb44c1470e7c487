/*
 * Lets a child fragment claim the back press before the editor closes it.
 */
package app.noteeditor;

public interface BackPressConsumer {
    boolean consumesBackPress();
}
