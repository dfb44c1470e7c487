package com.andrognito.pinlockview;

/**
 * Stand-in for the listener of the PIN pad library (com.andrognito.pinlockview), which Maven
 * Central does not serve: written from the project's callers (unlock/PinSetActivity and
 * PinConfirmActivity). PinLockView reports each key press through it.
 */
public interface PinLockListener {
    /** The whole PIN has been typed. */
    void onComplete(String pin);

    /** The last digit has been deleted. */
    void onEmpty();

    /** A digit was typed or deleted; intermediatePin holds the digits typed so far. */
    void onPinChange(int pinLength, String intermediatePin);
}
