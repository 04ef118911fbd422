/*
 * Shows the web-access dialogs on the UI thread. One is a panel that polls server and network
 * state and starts the server when a LAN address appears; the other is an address dialog for the
 * LAN flow. All state sits in static fields shared by both flows and touched only on the main
 * thread. Worker threads call WebServerService.startWeb and post their results back with
 * runOnUiThread. A session token, renewed by reset, showPanel and the panel's dismiss listener,
 * lets stale refresh ticks and thread results see that they belong to an old panel and return.
 */
package com.brivotra.memo.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivotra.memo.R;

public final class WebPanelDialogs {
    /**
     * Main-looper handler that drives the panel's periodic refresh. Its pending posts are removed
     * by reset and by the dismiss listener.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Address dialog currently shown, kept so that a new one or reset can dismiss it first.
     */
    private static AlertDialog lanDialog;
    private static AlertDialog panelDialog;
    private static Runnable refreshTask;
    /**
     * True while a start thread launched from the panel is running, so later 1.5-second ticks do
     * not launch a second one.
     */
    private static boolean starting;
    /**
     * Set once per session after the notification refresh is requested, so it happens only on the
     * first serving tick that has a known address.
     */
    private static boolean serviceRequested;
    /**
     * LAN address of the last failed start. While the detected address still equals it, the panel
     * shows the failure instead of retrying.
     */
    private static String failedAddress;
    // Identifies the current panel session; callbacks from older sessions compare against it and bail out.
    private static long sessionToken = -1L;
    /**
     * Only ever incremented. Each increment makes every closure holding an earlier value treat
     * itself as stale.
     */
    private static long sessionCounter;

    /**
     * Dismisses both dialogs, stops the refresh loop and clears all flags. It then moves to a
     * fresh token so that in-flight start results and ticks from the previous panel are ignored.
     */
    public static void reset() {
        if (lanDialog != null && lanDialog.isShowing()) lanDialog.dismiss();
        lanDialog = null;
        if (panelDialog != null && panelDialog.isShowing()) panelDialog.dismiss();
        panelDialog = null;
        if (refreshTask != null) mainHandler.removeCallbacks(refreshTask);
        refreshTask = null;
        starting = false;
        serviceRequested = false;
        failedAddress = null;
        sessionToken = ++sessionCounter;
    }

    /**
     * When the server already runs and is not in Bluetooth mode, the user must confirm before the
     * panel opens. In every other state the panel opens directly.
     */
    public static void openPanel(final Activity activity) {
        if (!isActivityAlive(activity)) return;
        if (WebServerService.isRunning() && !WebServerService.isBluetoothMode()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.web_pan_title)
                    .setMessage(R.string.web_switch_confirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            showPanel(activity);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
            return;
        }
        showPanel(activity);
    }

    private static void showPanel(final Activity activity) {
        reset();
        if (!isActivityAlive(activity)) return;
        // A running server keeps its reported port, or 8080 if it reports none. Otherwise the
        // panel starts the server on 8080.
        final int port = WebServerService.isRunning() ? getPortOrDefault(activity) : 8080;
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_web_pan, null);
        final TextView statusView = view.findViewById(R.id.tv_web_status);
        final TextView addressView = view.findViewById(R.id.tv_web_address);
        final TextView codeView = view.findViewById(R.id.tv_web_code);
        // Captured before any status change so that the neutral states can restore the layout's
        // original colour.
        final int statusNormalColor = statusView.getCurrentTextColor();
        final int linkColor = activity.getResources().getColor(R.color.bt_share_link);
        final int okColor = activity.getResources().getColor(R.color.bt_share_ok);
        final int warnColor = activity.getResources().getColor(R.color.bt_share_warn);
        // This panel's token is taken after reset, so it is newer than everything reset
        // invalidated. Every closure below compares against it.
        final long sessionId = ++sessionCounter;
        sessionToken = sessionId;
        // Only picks the initial positive label. The refresh task switches the label to stop once
        // serving begins, and the click handler re-reads live state.
        final boolean panMode = WebServerService.isRunning() && WebServerService.isBluetoothMode();
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.web_pan_title)
                .setView(view)
                .setPositiveButton(panMode ? R.string.web_stop : R.string.web_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Checks the service again rather than panMode, so when nothing is serving
                        // the button only closes the dialog.
                        if (WebServerService.isRunning() && WebServerService.isBluetoothMode()) {
                            WebServerService.stopWeb(activity);
                            WebServerService.invalidateSessions();
                            showToast(activity, activity.getString(R.string.web_stopped));
                        }
                    }
                })
                .setNeutralButton(R.string.web_open_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (isActivityAlive(activity)) openNetworkSettings(activity);
                    }
                })
                .setNegativeButton(R.string.web_copy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Copies the address line once it shows an address. While it is empty or
                        // still shows the pending text, the waiting toast shows instead.
                        String address = addressView.getText().toString().trim();
                        if (address.isEmpty()
                            || address.equals(activity.getString(R.string.web_pan_pending_address, port))) {
                            showToast(activity, activity.getString(R.string.web_pan_waiting));
                            return;
                        }
                        copyToClipboard(activity, address);
                        showToast(activity, activity.getString(R.string.web_copied));
                    }
                })
                .create();
        panelDialog = dialog;
        // Dialog buttons exist only after show, so colouring happens in onShow. setButtonColor
        // also skips a missing button.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                setButtonColor(dialog, AlertDialog.BUTTON_POSITIVE, linkColor);
                setButtonColor(dialog, AlertDialog.BUTTON_NEUTRAL, linkColor);
                setButtonColor(dialog, AlertDialog.BUTTON_NEGATIVE, linkColor);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                // A dialog replaced by a newer panel, or dismissed after reset already ended its
                // session, must not clear the newer session's state.
                if (panelDialog != dialog || sessionToken != sessionId) return;
                if (refreshTask != null) mainHandler.removeCallbacks(refreshTask);
                panelDialog = null;
                refreshTask = null;
                starting = false;
                serviceRequested = false;
                failedAddress = null;
                // Bumping the token makes a start thread still running for this panel drop its
                // result.
                sessionToken = ++sessionCounter;
            }
        });
        refreshTask = new Runnable() { public void run() {
            // Returning here without reposting is what ends the loop once the panel is replaced,
            // dismissed or its Activity is going away.
            if (panelDialog != dialog || sessionToken != sessionId || !isActivityAlive(activity)) return;
            codeView.setVisibility(View.GONE);
            // Looked up on every tick because the address can appear or change while the panel is
            // open.
            String apIp = MemoHttpServer.findLanAddress();
            boolean serving = WebServerService.isRunning() && WebServerService.isBluetoothMode();
            if (serving) {
                statusView.setText(R.string.web_pan_ready);
                statusView.setTextColor(okColor);
                android.widget.Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positive != null) positive.setText(R.string.web_stop);
                String address = WebServerService.getHost();
                // The service host wins and the detected LAN address is the fallback. With
                // neither, the pending text with the panel's port is shown.
                if (address == null) address = apIp;
                addressView.setText(address == null
                        ? activity.getString(R.string.web_pan_pending_address, port)
                        : activity.getString(R.string.web_pan_address, address, WebServerService.getPort()));
                String code = WebServerService.getPairingCode();
                if (code != null && !code.isEmpty()) {
                    codeView.setText(activity.getString(R.string.web_pan_code, code));
                    codeView.setVisibility(View.VISIBLE);
                }
                // Requests the notification refresh only once per session, after an address is
                // known.
                if (address != null && !serviceRequested) {
                    serviceRequested = true;
                    WebServerService.refreshNotification(activity);
                }
            } else if (apIp != null) {
                addressView.setText(activity.getString(R.string.web_pan_address, apIp, port));
                if (apIp.equals(failedAddress)) {
                    statusView.setText(R.string.web_pan_start_failed);
                    statusView.setTextColor(warnColor);
                } else if (starting) {
                    statusView.setText(R.string.web_pan_starting);
                    statusView.setTextColor(warnColor);
                } else {
                    starting = true;
                    statusView.setText(R.string.web_pan_starting);
                    statusView.setTextColor(warnColor);
                    startPanAsync(activity, port, apIp, sessionId);
                }
            } else if (MemoHttpServer.isApAvailable()) {
                statusView.setText(R.string.web_pan_link_up);
                statusView.setTextColor(statusNormalColor);
                addressView.setText(activity.getString(R.string.web_pan_pending_address, port));
            } else {
                statusView.setText(R.string.web_pan_waiting);
                statusView.setTextColor(statusNormalColor);
                addressView.setText(activity.getString(R.string.web_pan_pending_address, port));
            }
            // Reposts itself every 1.5 seconds. Besides removeCallbacks, only the guard at the top
            // stops the loop.
            mainHandler.postDelayed(this, 1500L);
        } };
        dialog.show();
        // The first tick runs right after show, so the status is filled without waiting for the
        // delay.
        refreshTask.run();
    }

    /**
     * address is the one this attempt was made for. It becomes failedAddress if the
     * attempt fails.
     */
    private static void startPanAsync(final Activity activity, final int port,
                                      final String address, final long sessionId) {
        // startWeb runs on a worker thread so that the UI keeps ticking while it completes.
        new Thread(new Runnable() { public void run() {
            String errorMessage = null;
            boolean ok = false;
            try {
                ok = WebServerService.startWeb(activity.getApplicationContext(),
                        port, 1, 6000L);
                errorMessage = WebServerService.getLastError();
            } catch (Exception e) {
                // An exception without a message falls back to its class name. A false result with
                // no last error gets the generic failure text below.
                errorMessage = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            final boolean started = ok;
            final String failure = errorMessage;
            activity.runOnUiThread(new Runnable() { public void run() {
                // A result from an older session is dropped entirely, since reset already cleared
                // starting for it.
                if (sessionToken != sessionId) return;
                // Cleared before the liveness check, so the flag does not stay set for the current
                // session.
                starting = false;
                if (!isActivityAlive(activity)) return;
                if (started) {
                    failedAddress = null;
                } else {
                    // Recording the address blocks retries until the detected address changes. A
                    // success clears it.
                    failedAddress = address;
                    showToast(activity, failure == null || failure.trim().isEmpty()
                            ? activity.getString(R.string.web_lan_failed) : failure);
                }
            } });
        } }, "memo-pan-start").start();
    }

    private static void setButtonColor(AlertDialog dialog, int which, int color) {
        android.widget.Button button = dialog.getButton(which);
        if (button != null) button.setTextColor(color);
    }

    private static void openNetworkSettings(Activity activity) {
        if (!isActivityAlive(activity)) return;
        // Tried in order: tethering, wireless, then Bluetooth settings. The first startActivity
        // that does not throw wins, and if all three throw, a hint toast is shown.
        String[] actions = new String[] {
                "android.settings.TETHER_SETTINGS",
                "android.settings.WIRELESS_SETTINGS",
                "android.settings.BLUETOOTH_SETTINGS"
        };
        for (String action : actions) {
            try {
                Intent intent = new Intent(action);
                activity.startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        }
        showToast(activity, activity.getString(R.string.web_settings_hint));
    }

    /**
     * Server stopped: start it, then show the address. Running in Bluetooth mode: confirm, switch,
     * then show. Running otherwise: show the address at once.
     */
    public static void showLanDialog(final Activity activity) {
        if (!isActivityAlive(activity)) return;
        if (!WebServerService.isRunning()) {
            startLanAsync(activity, null);
        } else if (WebServerService.isBluetoothMode()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.web_lan_title)
                    .setMessage(R.string.web_switch_confirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            switchToLan(activity, new Runnable() { public void run() {
                                showAddressDialog(activity, getPortOrDefault(activity));
                            } });
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
        } else {
            showAddressDialog(activity, getPortOrDefault(activity));
        }
    }

    private static void startLanAsync(final Activity activity, final Runnable callback) {
        // The progress dialog cannot be cancelled and is closed by LanStartResult. If it cannot be
        // shown, no start is attempted.
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.web_lan_starting));
        dialog.setCancelable(false);
        try { dialog.show(); }
        catch (Exception e) { return; }
        new Thread(new LanStartTask(activity, dialog, callback), "memo-lan-start").start();
    }

    /**
     * Runs the same start as LanStartTask. On success, reset tears down any panel dialog and its
     * poll loop before the callback runs.
     */
    static void switchToLan(final Activity activity, final Runnable callback) {
        if (!isActivityAlive(activity)) return;
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.web_lan_starting));
        dialog.setCancelable(false);
        try { dialog.show(); }
        catch (Exception e) { return; }
        new Thread(new Runnable() { public void run() {
            String errorMessage = null;
            boolean ok = false;
            try {
                ok = WebServerService.startWeb(activity.getApplicationContext(),
                        8080, 0,
                        6000L);
                errorMessage = WebServerService.getLastError();
            } catch (Exception e) {
                errorMessage = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            final boolean finalOk = ok;
            final String finalError = errorMessage;
            activity.runOnUiThread(new Runnable() { public void run() {
                // The progress dialog is dismissed first, even when the Activity is no longer
                // alive.
                dismissProgress(dialog);
                if (!isActivityAlive(activity)) return;
                if (finalOk) {
                    reset();
                    if (callback != null) callback.run();
                } else {
                    showToast(activity, finalError == null || finalError.trim().isEmpty()
                            ? activity.getString(R.string.web_lan_failed) : finalError);
                }
            } });
        } }, "memo-lan-switch").start();
    }

    /**
     * Host comes from the service while it runs, otherwise from the local IP lookup. With no
     * address the message reports none detected and url stays null.
     */
    static void showAddressDialog(final Activity activity, final int port) {
        if (!isActivityAlive(activity)) return;

        String ip = WebServerService.isRunning()
                ? WebServerService.getHost()
                : MemoHttpServer.getLocalIp();

        String message = "访问地址：";
        String url = null;
        if (ip == null) {
            message += "未检测到局域网地址，请确认手机已连接 Wi-Fi";
        } else {
            url = "http://" + ip + ":" + port;
            message += url;
        }
        message += "\n\n";
        // The pairing-code line is added only when the service reports a non-empty code.
        String code = WebServerService.getPairingCode();
        if (code != null && !code.isEmpty()) {
            message += "网页登录配对码：" + code + "\n\n";
        }
        message += "同一 Wi-Fi 下用电脑浏览器打开；登录需要手机端访问密码 + 配对码。\n服务运行期间会显示常驻通知，可随时停止。";

        // A final copy for the copy-button closure. When it is null, that button shows the failure
        // toast.
        final String captured = url;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.web_lan_title)
                .setMessage(message)
                .setNegativeButton(R.string.web_close, null)
                .setNeutralButton(R.string.web_copy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (captured == null) {
                            showToast(activity, activity.getString(R.string.web_lan_failed));
                            return;
                        }
                        copyToClipboard(activity, captured);
                        showToast(activity, activity.getString(R.string.web_copied));
                    }
                });
        // Stop is offered only if the service runs when the dialog is built. Otherwise both side
        // buttons just close.
        if (WebServerService.isRunning()) {
            builder.setPositiveButton(R.string.web_stop, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    WebServerService.stopWeb(activity);
                    WebServerService.invalidateSessions();
                    showToast(activity, activity.getString(R.string.web_stopped));
                }
            });
        } else {
            builder.setPositiveButton(R.string.web_close, null);
        }
        // Only one address dialog is tracked: the previous one is dismissed before the new one
        // replaces it.
        if (lanDialog != null && lanDialog.isShowing()) lanDialog.dismiss();
        lanDialog = builder.show();
    }

    static void dismissProgress(ProgressDialog dialog) {
        if (dialog == null) return;
        // Exceptions from isShowing or dismiss are swallowed, so result handlers still go on to
        // their toast or callback.
        try { if (dialog.isShowing()) dialog.dismiss(); }
        catch (Exception ignored) {}
    }

    static int getPortOrDefault(Activity activity) {
        int port = WebServerService.getPort();
        // A zero or negative port, for example when the service never reported one, becomes 8080.
        return port > 0 ? port : 8080;
    }

    private static void copyToClipboard(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Stored as plain text under a fixed label. A null clipboard service skips the copy.
            clipboard.setPrimaryClip(ClipData.newPlainText("MineMemo", text));
        }
    }

    static void showToast(Activity activity, String text) {
        // Dead Activities and null or blank text produce no toast. The application context is used
        // to build it.
        if (isActivityAlive(activity) && text != null && !text.trim().isEmpty()) {
            Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());
    }
}
