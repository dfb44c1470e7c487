package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the PIN pad of the PIN pad library (com.andrognito.pinlockview), which Maven
 * Central does not serve: written from the project's callers (unlock/PinSetActivity and
 * PinConfirmActivity). A number pad of the digits 1-9, 0 and a delete key ("⌫"). Each key press
 * goes to the listener with the digits typed so far and fills the attached indicator dots; the
 * fourth digit completes the PIN. Keys past a complete PIN are ignored until the pad is reset.
 */
public class PinLockView extends LinearLayout {
    static final int DEFAULT_PIN_LENGTH = 4;
    private static final String DELETE_KEY = "\u232b";
    private static final String[][] KEYS = {
            {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", DELETE_KEY}};

    private final int pinLength = DEFAULT_PIN_LENGTH;
    private final StringBuilder pin = new StringBuilder();
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (String[] row : KEYS) {
            LinearLayout rowView = new LinearLayout(context);
            rowView.setGravity(Gravity.CENTER);
            for (String key : row) {
                Button button = new Button(context);
                button.setText(key);
                button.setEnabled(!key.isEmpty());
                button.setOnClickListener(v -> onKey(key));
                rowView.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void onKey(String key) {
        if (DELETE_KEY.equals(key)) {
            if (pin.length() == 0) {
                return;
            }
            pin.deleteCharAt(pin.length() - 1);
            updateDots();
            if (pin.length() == 0) {
                if (listener != null) listener.onEmpty();
            } else if (listener != null) {
                listener.onPinChange(pin.length(), pin.toString());
            }
            return;
        }
        if (pin.length() >= pinLength) {
            return;
        }
        pin.append(key);
        updateDots();
        if (listener == null) {
            return;
        }
        if (pin.length() == pinLength) {
            listener.onComplete(pin.toString());
        } else {
            listener.onPinChange(pin.length(), pin.toString());
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.updateDot(pin.length());
        }
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        indicatorDots.setPinLength(pinLength);
        updateDots();
    }

    /** Clears the digits typed so far and the dots. */
    public void resetPinLockView() {
        pin.setLength(0);
        updateDots();
    }
}
