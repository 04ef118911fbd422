/*
 * Checks the browser's password against the app's own PIN through PinStore, so the web login and
 * the PIN screen share one credential and one 5-try, 30-second lockout.
 */
package com.brivotra.memo.web;

import android.content.Context;

import app.crypto.PinStore;

public class SetupState {
    private final Context context;

    public SetupState(Context context) {
        this.context = context.getApplicationContext();
    }

    /** True once the app has a PIN. */
    public boolean isInitialized() {
        return PinStore.hasPin(context);
    }

    public PasswordVerifier.LoginResult tryLogin(String password) {
        // Trimmed like the PIN screen's input, so the same text matches in both places.
        String pin = password == null ? "" : password.trim();
        if (pin.isEmpty()) return result(PasswordVerifier.Status.EMPTY);
        if (!isInitialized()) return result(PasswordVerifier.Status.NOT_CONFIGURED);
        if (PinStore.getLockoutRemainingMillis(context) > 0) return locked();
        if (PinStore.verifyPin(context, pin)) return result(PasswordVerifier.Status.OK);
        // The fifth wrong try starts the lock, which this answer already reports.
        if (PinStore.getLockoutRemainingMillis(context) > 0) return locked();
        return new PasswordVerifier.LoginResult(PasswordVerifier.Status.WRONG, 0,
                PinStore.getRemainingAttempts(context));
    }

    private PasswordVerifier.LoginResult locked() {
        long wait = PinStore.getLockoutRemainingMillis(context);
        return new PasswordVerifier.LoginResult(PasswordVerifier.Status.LOCKED, (wait + 999) / 1000, 0);
    }

    private static PasswordVerifier.LoginResult result(PasswordVerifier.Status status) {
        return new PasswordVerifier.LoginResult(status, 0, 0);
    }
}
