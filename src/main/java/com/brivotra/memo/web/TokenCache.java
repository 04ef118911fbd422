/*
 * Session tokens for the web page: random hex tokens that stay valid while they are used within
 * the idle timeout, each use renewing it. Request threads call it at once.
 */
package com.brivotra.memo.web;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

import app.crypto.CryptoUtils;
import app.crypto.HexUtils;

public class TokenCache {
    private static final long IDLE_TIMEOUT_MS = 30 * 60 * 1000L;

    /** Token -> time of its last use (elapsedRealtime). */
    private final ConcurrentHashMap<String, Long> lastUse = new ConcurrentHashMap<String, Long>();

    public String create() {
        String token = HexUtils.toHex(CryptoUtils.randomBytes(32));
        lastUse.put(token, SystemClock.elapsedRealtime());
        return token;
    }

    public boolean validate(String token) {
        if (token == null) return false;
        final long now = SystemClock.elapsedRealtime();
        final boolean[] valid = {false};
        // One atomic step per token, so a concurrent revoke is never undone by a renewal.
        lastUse.computeIfPresent(token, (key, last) -> {
            if (now - last >= IDLE_TIMEOUT_MS) return null;
            valid[0] = true;
            return now;
        });
        return valid[0];
    }

    public void revoke(String token) {
        if (token != null) lastUse.remove(token);
    }

    public void clear() {
        lastUse.clear();
    }

    public long getIdleTimeout() {
        return IDLE_TIMEOUT_MS;
    }
}
