/*
 * Sets a new PIN by asking for it twice. The first full entry is kept in firstPin. The next entry
 * must equal it; on a match the PIN is saved through AppStorage, RESULT_OK is set, and the screen
 * closes later through a WaitTask. On a mismatch a message is shown and the view is cleared.
 */
package com.zalterex.notepad.unlock;

import app.core.WaitTask;

import android.os.Bundle;
import android.widget.TextView;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;
import com.zalterex.notepad.R;

import com.andrognito.pinlockview.PinLockListener;
import app.storage.AppStorage;

public class PinSetActivity extends androidx.appcompat.app.AppCompatActivity {
    String tag = "PinSetActivity";
    TextView enterPassLabel;
    PinLockView pinLockView;
    IndicatorDots indicatorDots;

    /**
     * Null until the first entry and never set back to null, so after a mismatch each new entry is
     * compared with that same first PIN again.
     */
    String firstPin = null;

    private PinLockListener pinListener = new PinLockListener() {
        @Override
        public void onPinChange(int length, String intermediatePin) {

        }

        @Override
        public void onComplete(String pin) {
            if (firstPin == null) {
                firstPin = pin;
                enterPassLabel.setText(getString(R.string.confirm_pin));
            } else {
                if (firstPin.equals(pin)) {
                    AppStorage.savePin(pin, PinSetActivity.this);
                    setResult(RESULT_OK);
                    // The close is deferred to the runnable given to WaitTask, and runOnUiThread
                    // posts finish back to the UI thread.
                    new WaitTask(PinSetActivity.this, new Runnable() {
                        public void run() {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).execute();
                    // Returning here skips the reset below, so the filled dots stay visible until
                    // the screen closes.
                    return;
                } else {
                    enterPassLabel.setText(getString(R.string.confirm_not_equal));
                }
            }
            // Runs after the first entry and after a mismatch, leaving the view empty for the next
            // entry.
            pinLockView.resetPinLockView();
        }

        @Override
        public void onEmpty() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin_set);

        pinLockView = findViewById(R.id.pin_lock_view);
        pinLockView.setPinLockListener(pinListener);

        indicatorDots = findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(indicatorDots);

        enterPassLabel = findViewById(R.id.enter_pass_label);
    }
}
