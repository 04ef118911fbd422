/*
 * Calls WebServerService.startWeb on port 8080 from a worker thread. It turns the outcome into a
 * flag and an error text, the exception message or class name when it throws. It then hands both,
 * together with itself, to LanStartResult on the UI thread.
 */
package com.brivotra.memo.web;

import android.app.Activity;
import android.app.ProgressDialog;

/** Starts LAN mode on a background thread and carries the outcome back to the UI thread. */
final class LanStartTask implements Runnable {
    final Activity activity;
    final ProgressDialog dialog;
    final Runnable callback;

    LanStartTask(Activity activity, ProgressDialog dialog, Runnable callback) {
        this.activity = activity; this.dialog = dialog; this.callback = callback;
    }

    public void run() {
        boolean started = false;
        String error = null;
        try {
            started = WebServerService.startWeb(activity.getApplicationContext(),
                    8080, 0,
                    6000L);
            error = WebServerService.getLastError();
        } catch (Exception e) {
            error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
        // The result reads the dialog, Activity and callback from this task's fields.
        activity.runOnUiThread(new LanStartResult(this, started, error));
    }
}
