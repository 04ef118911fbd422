/*
 * The outcome of one browser login check, as SetupState.tryLogin reports it to MemoHttpServer.
 */
package com.brivotra.memo.web;

public final class PasswordVerifier {
    public enum Status { OK, WRONG, LOCKED, EMPTY, NOT_CONFIGURED }

    public static final class LoginResult {
        public final Status status;
        /** Seconds until the lock ends, for LOCKED. */
        public final long retryAfterSeconds;
        /** Tries left before the lock, for WRONG. */
        public final int remainingAttempts;

        LoginResult(Status status, long retryAfterSeconds, int remainingAttempts) {
            this.status = status;
            this.retryAfterSeconds = retryAfterSeconds;
            this.remainingAttempts = remainingAttempts;
        }
    }
}
