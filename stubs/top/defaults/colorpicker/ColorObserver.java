// Stand-in for top.defaults:colorpicker (not served on Maven Central): the observer of the colour
// picker view, with the one member the app calls.
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
