/*
 * Checks an entered PIN against the one kept by AppStorage. When the PIN view reports a full
 * entry, a match sets RESULT_OK and closes the screen. A mismatch shows the wrong-PIN message and
 * clears the entry for another attempt.
 */
package com.zalterex.notepad.unlock;

import android.os.Bundle;
import android.widget.TextView;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;
import com.zalterex.notepad.R;

import com.andrognito.pinlockview.PinLockListener;
import app.storage.AppStorage;

public class PinConfirmActivity extends androidx.appcompat.app.AppCompatActivity {
    String tag = "PinConfirmActivity";
    TextView enterPassLabel;
    PinLockView pinLockView;
    IndicatorDots indicatorDots;

    private PinLockListener pinListener = new PinLockListener() {
        @Override
        public void onPinChange(int length, String intermediatePin) {

            // When the first digit of a new attempt is typed, the wrong-PIN message is replaced by
            // the normal prompt again.
            if ((length == 1)) {
                enterPassLabel.setText(getString(R.string.enter_pin));
            }
        }

        @Override
        public void onComplete(String pin) {
            if (AppStorage.checkPin(pin, PinConfirmActivity.this)) {
                setResult(RESULT_OK);
                finish();
            } else {
                enterPassLabel.setText(getString(R.string.wrong_pin));
                pinLockView.resetPinLockView();
            }
        }

        @Override
        public void onEmpty() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin_confirm);

        pinLockView = findViewById(R.id.pin_lock_view);
        pinLockView.setPinLockListener(pinListener);

        indicatorDots = findViewById(R.id.indicator_dots);
        // Attaching the dots makes them follow the number of digits typed.
        pinLockView.attachIndicatorDots(indicatorDots);

        enterPassLabel = findViewById(R.id.enter_pass_label);
    }
}
