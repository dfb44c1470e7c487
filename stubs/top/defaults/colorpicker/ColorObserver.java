package top.defaults.colorpicker;

/**
 * Stand-in for the colour picker library (top.defaults:colorpicker), which Maven Central does not
 * serve: written from the project's callers. Receives each colour that a ColorPickerView picks.
 */
public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
