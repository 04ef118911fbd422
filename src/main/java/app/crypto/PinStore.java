/*
 * Keeps the PIN credential, the keyboard preference and the failed-attempt lockout state in one
 * private SharedPreferences file; all methods are static and take a Context. verifyPin ties them
 * together: it refuses while locked, then parses and checks the stored credential. On a match it
 * resets the counters and upgrades an outdated credential; otherwise it records a failure. Five
 * consecutive failures set a 30-second lock and reset the counter, and the lock is lifted lazily
 * the next time the remaining time is read.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;

/** PIN 凭据与失败锁定状态存储。 */
public class PinStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mine_memo_auth", Context.MODE_PRIVATE);
    }

    public static boolean hasPin(Context context) {
        // Only checks presence; a stored value that fails to parse still counts as a PIN here,
        // while loadPin would return null for it.
        return prefs(context).getString("pin_credential", null) != null;
    }

    public static boolean isNumericKeyboard(Context context) {
        // Defaults to the numeric keyboard when never set; the setter uses apply, an asynchronous
        // write.
        return prefs(context).getBoolean("numeric_keyboard", true);
    }

    public static void setNumericKeyboard(Context context, boolean numeric) {
        prefs(context).edit().putBoolean("numeric_keyboard", numeric).apply();
    }

    public static PinCredential loadPin(Context context) {
        return PinCredential.parse(prefs(context).getString("pin_credential", null));
    }

    /**
     * 持久化 PIN 凭据，并清零失败计数与锁定到期时间。
     *
     * <p>同步写入，返回是否写入成功。</p>
     */
    public static boolean savePin(Context context, PinCredential credential) {
        return prefs(context).edit()
                .putString("pin_credential", credential.serialize())
                .putInt("failed_attempts", 0)
                .putLong("locked_until", 0)
                .commit();
    }

    // ── 失败锁定 ────────────────────────────────────────────────────────────
    // 阈值：5 次失败 → 30 秒冷却

    public static long getLockoutRemainingMillis(Context context) {
        SharedPreferences prefs = prefs(context);
        long lockedUntil = prefs.getLong("locked_until", 0);
        long now = System.currentTimeMillis();
        // A stored 0 means no lock, so this write happens only once per expired lock.
        if (lockedUntil <= now) {
            // 锁定已过期：清零锁定时间与失败计数
            if (lockedUntil != 0) {
                prefs.edit().putLong("locked_until", 0).putInt("failed_attempts", 0).commit();
            }
            return 0;
        }
        return lockedUntil - now;
    }

    public static int getRemainingAttempts(Context context) {
        SharedPreferences prefs = prefs(context);
        int attempts = prefs.getInt("failed_attempts", 0);
        // Clamped at 0. After 3 failures this returns 2, and right after a lock begins it returns
        // 5 because the count was reset.
        int remaining = 5 - attempts;
        return remaining >= 0 ? remaining : 0;
    }

    /**
     * 校验 PIN，自动处理锁定逻辑。
     * 锁定期间直接返回 false；失败 5 次锁定 30 秒；成功重置锁定状态。
     */
    public static boolean verifyPin(Context context, String pin) {
        // Attempts during a lock return before the credential is read and are not counted as
        // failures.
        if (getLockoutRemainingMillis(context) > 0) return false;

        PinCredential credential = PinCredential.parse(prefs(context).getString("pin_credential", null));
        boolean match = false;
        // With no parsable credential every input fails and counts toward the lockout.
        if (credential != null) {
            match = credential.matches(pin);
        }

        if (match) {
            resetAttempts(context);
            // PIN 正确且凭据需要升级时，以当前规则重新生成并写回
            if (credential.needsRehash()) {
                try {
                    // Rehashing with the PIN just verified yields a version 3 record with the
                    // current iteration count and a new salt; savePin also clears the counters
                    // again.
                    savePin(context, PinCredential.create(pin));
                } catch (RuntimeException ignored) {
                    // 升级失败不影响本次解锁
                }
            }
        } else {
            recordFailure(context);
        }
        return match;
    }

    private static void recordFailure(Context context) {
        SharedPreferences prefs = prefs(context);
        // For example, the fifth consecutive failure reads 4, makes 5 and takes the lock branch,
        // storing the current time plus 30000 ms.
        int attempts = prefs.getInt("failed_attempts", 0) + 1;
        SharedPreferences.Editor editor = prefs(context).edit();
        if (attempts >= 5) {
            // 达到阈值：开始锁定并清零计数
            editor.putInt("failed_attempts", 0)
                  .putLong("locked_until", System.currentTimeMillis() + 30_000L);
        } else {
            editor.putInt("failed_attempts", attempts);
        }
        // 失败计数同步落盘
        editor.commit();
    }

    private static void resetAttempts(Context context) {
        SharedPreferences prefs = prefs(context);
        // Clears both the count and any lock time in one synchronous write.
        prefs.edit().putInt("failed_attempts", 0).putLong("locked_until", 0L).commit();
    }
}
