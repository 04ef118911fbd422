/*
 * Saves the port in private shared preferences under a fixed key. It ignores a null context and
 * ports outside 1024–65535, and commit writes synchronously.
 */
package com.brivotra.memo.web;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists the LAN port. */
public final class PortPrefs {
    public static void savePort(Context context, int port) {
        if (context == null || port < 1024 || port > 65535) return;
        getPrefs(context).edit().putInt("lan_port", port).commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("mine_memo_web", Context.MODE_PRIVATE);
    }
}
