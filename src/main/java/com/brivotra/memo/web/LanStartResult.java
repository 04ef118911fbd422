/*
 * LanStartTask posts this Runnable with runOnUiThread. It closes the progress dialog, then runs
 * the task's callback, or opens the address dialog if there is none. On failure it toasts the
 * error, or the generic message when the error is blank.
 */
package com.brivotra.memo.web;

import android.app.Activity;

import com.brivotra.memo.R;

/** Presents LAN startup completion on the Activity UI thread. */
class LanStartResult implements Runnable {
    final LanStartTask task;
    final boolean success;
    final String error;

    LanStartResult(LanStartTask task, boolean ok, String err) {
        this.task = task; this.success = ok; this.error = err;
    }

    public void run() {
        // Dismissed before the liveness check, so the spinner closes even when the Activity is
        // finishing.
        WebPanelDialogs.dismissProgress(task.dialog);
        if (!WebPanelDialogs.isActivityAlive(task.activity)) return;
        if (success) {
            if (task.callback != null) task.callback.run();
            else WebPanelDialogs.showAddressDialog(task.activity,
                    WebPanelDialogs.getPortOrDefault(task.activity));
        } else {
            WebPanelDialogs.showToast(task.activity, error == null || error.trim().isEmpty()
                    ? task.activity.getString(R.string.web_lan_failed) : error);
        }
    }
}
