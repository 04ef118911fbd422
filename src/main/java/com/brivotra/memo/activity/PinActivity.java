/*
 * Shows a PIN screen that either sets a first PIN, unlocks by verifying the stored PIN, or changes
 * the PIN when the launching intent carries mode "change". A press of the button goes to
 * submitPin, which checks lockout and length on the UI thread. The hashing and storage calls
 * through PinStore and PinCredential then run on a single background executor, and each result is
 * posted back to a UI-thread callback. In change mode the same fields are reused across two steps:
 * first the current PIN is verified, then a new one is entered and confirmed. The activity ends
 * with RESULT_OK only after a successful verify or save.
 */
package com.brivotra.memo.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.crypto.PinCredential;
import app.crypto.PinStore;

import com.brivotra.memo.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PinActivity extends Activity {

    private EditText pinInput;
    private EditText confirmPinInput;
    private Button unlockButton;
    private TextView subtitleView;
    private TextView keyboardToggleView;
    private ProgressBar busyProgress;
    /**
     * Single-threaded, so verify and save jobs run one at a time and off the UI thread; it is shut
     * down in onDestroy, and submitPin refuses to queue work after that.
     */
    private ExecutorService executor;
    /**
     * True only when not in change mode and PinStore reports no stored PIN, so the first entry
     * creates a PIN instead of checking one.
     */
    private boolean isNewPin;
    private boolean isChangeMode;
    private int step = 1; // 1: 验证旧密码, 2: 设置新密码
    /**
     * Set by setBusy while a background job is pending; it blocks new submissions and the back
     * key.
     */
    private boolean isBusy;
    /**
     * When true the fields use the numeric password input type. It is loaded from and saved to
     * PinStore's numeric-keyboard setting.
     */
    private boolean useNumericKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        // Keeps the PIN screen out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        pinInput = findViewById(R.id.et_pin);
        confirmPinInput = findViewById(R.id.et_confirm_pin);
        unlockButton = findViewById(R.id.btn_unlock);
        subtitleView = findViewById(R.id.tv_lock_subtitle);
        keyboardToggleView = findViewById(R.id.tvKeyboardToggle);
        busyProgress = findViewById(R.id.pb_lock_busy);
        executor = Executors.newSingleThreadExecutor();
        useNumericKeyboard = PinStore.isNumericKeyboard(this);
        // Runs before the click listener is attached so both fields start with the saved keyboard
        // type.
        refreshKeyboardMode();
        keyboardToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useNumericKeyboard = !useNumericKeyboard;
                PinStore.setNumericKeyboard(PinActivity.this, useNumericKeyboard);
                refreshKeyboardMode();
                // Keeps the keyboard on whichever field the user was typing in; pinInput is the
                // fallback when neither has focus.
                EditText focused = confirmPinInput.hasFocus() ? confirmPinInput : pinInput;
                focused.requestFocus();
                showKeyboardFor(focused);
            }
        });

        String mode = getIntent().getStringExtra("mode");
        isChangeMode = "change".equals(mode);
        isNewPin = !isChangeMode && !PinStore.hasPin(this);

        if (isChangeMode) {
            // Step 1 of a change only needs the current PIN, so the confirm field stays hidden
            // until onOldPinVerified reveals it.
            confirmPinInput.setVisibility(View.GONE);
            pinInput.setHint(R.string.pin_current_hint);
            subtitleView.setText(R.string.pin_change_verify);
        } else {
            confirmPinInput.setVisibility(isNewPin ? View.VISIBLE : View.GONE);
            subtitleView.setText(isNewPin ? "首次查看，请设置访问密码" : "查看已有内容需要验证，请输入访问密码");
        }
        updateButtonText();

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPin();
            }
        });

        pinInput.requestFocus();
        showKeyboardFor(pinInput);
    }

    @Override
    protected void onDestroy() {
        if (executor != null) {
            // Interrupts any running job; callbacks that still arrive are dropped by
            // isActivityUnusable.
            executor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back is swallowed while a job runs so the activity cannot finish halfway through a
            // save or verify.
            if (isBusy) {
                return true;
            }
            // Any other back press reports cancellation to the caller.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void updateButtonText() {
        if (isChangeMode) {
            unlockButton.setText(1 == step ? R.string.btn_next : R.string.btn_save_new_pin);
        } else {
            unlockButton.setText(isNewPin ? "设置并查看" : "验证并查看");
        }
    }

    private void showPinError() {
        // An active lockout takes precedence over the remaining-attempts message, so the user sees
        // how long to wait instead.
        long wait = PinStore.getLockoutRemainingMillis(this);
        if (wait > 0) {
            // Rounds the milliseconds up to whole seconds, e.g. wait 1500 gives (1500+999)/1000 =
            // 2 and wait 1 gives 1, so a nonzero lockout never shows 0.
            Toast.makeText(this, "密码错误次数过多，请 " + ((wait + 999) / 1000) + " 秒后再试", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "密码错误，还可尝试 " + PinStore.getRemainingAttempts(this) + " 次", Toast.LENGTH_SHORT).show();
        }
        pinInput.setText("");
        pinInput.requestFocus();
    }

    private void submitPin() {
        // Ignores repeat taps while busy and any tap after the executor has been shut down.
        if (isBusy || executor == null || executor.isShutdown()) {
            return;
        }
        // Lockout is checked before any length check or background work, so a locked-out attempt
        // does not reach PinStore.verifyPin.
        long wait = PinStore.getLockoutRemainingMillis(this);
        if (wait > 0) {
            Toast.makeText(this, "尝试次数过多，请 " + ((wait + 999) / 1000) + " 秒后再试", Toast.LENGTH_SHORT).show();
            return;
        }

        final String pin = pinInput.getText().toString().trim();
        String normalizedPin = PinCredential.normalize(pin);
        // Both the raw trimmed text and its normalized form must have at least 4 characters, and a
        // null from normalize is rejected here too, so later code can call equals on the
        // normalized value.
        if (pin.length() < 4 || normalizedPin == null || normalizedPin.length() < 4) {
            Toast.makeText(this, "密码至少 4 位", Toast.LENGTH_SHORT).show();
            return;
        }

        // Change mode goes through its own two-step flow in handlePin, whatever isNewPin is.
        if (isChangeMode) {
            handlePin(pin);
            return;
        }

        if (isNewPin) {
            // The confirmation is compared after normalization, so inputs that normalize to the
            // same value count as matching.
            if (!normalizedPin.equals(PinCredential.normalize(confirmPinInput.getText().toString().trim()))) {
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                confirmPinInput.setText("");
                confirmPinInput.requestFocus();
                return;
            }
            setBusy(true, getString(R.string.pin_saving));
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean saved;
                    // Any runtime failure while creating or storing the credential is reported as
                    // a failed save instead of crashing the worker thread.
                    try {
                        saved = PinStore.savePin(PinActivity.this, PinCredential.create(pin));
                    } catch (RuntimeException ignored) {
                        saved = false;
                    }
                    final boolean result = saved;
                    // UI updates must happen on the main thread, so the result is posted back
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSaveResult(result);
                        }
                    });
                }
            });
            return;
        }

        // Unlock path: verifyPin maps the outcome to a code, and onVerifyResult acts on it.
        setBusy(true, getString(R.string.pin_verifying));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final int result = verifyPin(pin);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onVerifyResult(result);
                    }
                });
            }
        });
    }

    // 0: match, 1: mismatch, 2: verification failed with an error
    private int verifyPin(String pin) {
        try {
            return PinStore.verifyPin(this, pin) ? 0 : 1;
        } catch (RuntimeException ignored) {
            return 2;
        }
    }

    private void onVerifyResult(int result) {
        // The job may finish after the activity has finished or been destroyed; touching views or
        // calling finish then is skipped.
        if (isActivityUnusable()) {
            return;
        }
        setBusy(false, null);
        if (0 == result) {
            setResult(RESULT_OK);
            finish();
        } else if (1 == result) {
            showPinError();
        } else {
            Toast.makeText(this, R.string.pin_process_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshKeyboardMode() {
        // The numeric type is used when the flag is set; the text variant also turns off
        // suggestions so the PIN is not offered by the keyboard.
        int inputType = useNumericKeyboard
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        pinInput.setInputType(inputType);
        confirmPinInput.setInputType(inputType);
        // The password masking is set again after the type change so both fields stay masked in
        // either keyboard mode.
        pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        keyboardToggleView.setText(useNumericKeyboard ? R.string.keyboard_switch_letters : R.string.keyboard_switch_numbers);
        keyboardToggleView.setContentDescription(getString(useNumericKeyboard ? R.string.keyboard_switch_letters : R.string.keyboard_switch_numbers));
    }

    private boolean isActivityUnusable() {
        if (isFinishing()) {
            return true;
        }
        // isDestroyed exists only from API 17; older devices rely on the isFinishing check alone.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
    }

    private void showKeyboardFor(final EditText field) {
        if (field == null || field.getVisibility() != View.VISIBLE) {
            return;
        }
        // The request is posted so it runs after the current UI work, once the focus change has
        // taken effect.
        field.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    private void handlePin(final String pin) {
        // Step 1 only verifies the current PIN; a match moves the flow to step 2 in
        // onOldPinVerified.
        if (1 == step) {
            setBusy(true, getString(R.string.pin_verifying));
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final int result = verifyPin(pin);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onOldPinVerified(result);
                        }
                    });
                }
            });
        } else {
            String confirm = confirmPinInput.getText().toString().trim();
            // normalize(pin) is non-null here because submitPin already rejected null, but
            // normalize(confirm) may be null, in which case equals returns false and the mismatch
            // path runs.
            if (!PinCredential.normalize(pin).equals(PinCredential.normalize(confirm))) {
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                confirmPinInput.setText("");
                confirmPinInput.requestFocus();
                return;
            }
            setBusy(true, getString(R.string.pin_saving));
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean saved;
                    try {
                        saved = PinStore.savePin(PinActivity.this, PinCredential.create(pin));
                    } catch (RuntimeException ignored) {
                        saved = false;
                    }
                    final boolean result = saved;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSaveResult(result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shared by the first-PIN and change-PIN flows; only a successful save finishes with
     * RESULT_OK.
     */
    private void onSaveResult(boolean saved) {
        if (isActivityUnusable()) {
            return;
        }
        setBusy(false, null);
        if (saved) {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, "密码保存失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void onOldPinVerified(int result) {
        if (isActivityUnusable()) {
            return;
        }
        setBusy(false, null);
        // Codes follow verifyPin: 1 is a wrong PIN, 2 an error, and 0 moves the flow on.
        if (1 == result) {
            showPinError();
        } else if (2 == result) {
            Toast.makeText(this, R.string.pin_process_failed, Toast.LENGTH_SHORT).show();
        } else {
            // The step is advanced first so updateButtonText and the next submit both see step 2;
            // both fields are cleared so the old PIN cannot carry over as the new one.
            step = 2;
            pinInput.setText("");
            pinInput.setHint(R.string.pin_new_hint);
            confirmPinInput.setText("");
            confirmPinInput.setHint(R.string.pin_new_confirm_hint);
            confirmPinInput.setVisibility(View.VISIBLE);
            subtitleView.setText(R.string.pin_change_set);
            updateButtonText();
            pinInput.requestFocus();
        }
    }

    /**
     * While busy the label replaces the button text; when busy ends, updateButtonText restores the
     * text for the current mode and step.
     */
    private void setBusy(boolean busy, String label) {
        isBusy = busy;
        pinInput.setEnabled(!busy);
        confirmPinInput.setEnabled(!busy);
        unlockButton.setEnabled(!busy);
        keyboardToggleView.setEnabled(!busy);
        busyProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (busy) {
            unlockButton.setText(label);
        } else {
            updateButtonText();
        }
    }
}
