/*
 * An UnderlineSpan subtype that adds no behavior of its own.
 */
package app.span;

import android.text.style.UnderlineSpan;

public class UnderlinedSpan extends UnderlineSpan {
}
