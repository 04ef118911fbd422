/*
 * Runs the one MemoHttpServer of the app and keeps a foreground notification with its address,
 * pairing code and a stop action while it serves. The static calls start and stop the server for
 * WebPanelDialogs and LanStartTask; the service itself only shows the notification. Mode 0 binds
 * the Wi-Fi LAN address, mode 1 the Bluetooth tether address.
 */
package com.brivotra.memo.web;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.brivotra.memo.activity.MainActivity;
import com.brivotra.memo.activity.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebServerService extends Service {
    private static final String ACTION_STOP = "com.brivotra.memo.web.STOP";
    private static final String CHANNEL_ID = "web_server";
    private static final int NOTIFICATION_ID = 1;

    /** Shared by every server started here, so invalidateSessions ends all browser logins. */
    private static final TokenCache tokens = new TokenCache();
    private static MemoHttpServer server;
    private static boolean bluetoothMode;
    private static int port;
    private static String pairingCode;
    private static String lastError;

    public static synchronized boolean startWeb(Context context, int port, int mode, long timeoutMs) {
        stopWeb(context);
        lastError = null;
        boolean bluetooth = 1 == mode;
        String address = bluetooth ? MemoHttpServer.findLanAddress() : MemoHttpServer.getLocalIp();
        if (address == null) {
            lastError = bluetooth ? "未检测到蓝牙网络共享地址，请先开启蓝牙网络共享"
                    : "未检测到局域网地址，请确认手机已连接 Wi-Fi";
            return false;
        }
        Context appContext = context.getApplicationContext();
        MemoHttpServer next = new MemoHttpServer(address, port, MyApplication.getInstance().memoStore,
                new SetupState(appContext), readIndex(appContext), tokens,
                MainActivity::reloadShownList, MainActivity::isListShown);
        String code = MemoHttpServer.generatePairingCode();
        next.setPairingCode(code);
        try {
            next.start((int) timeoutMs, true);
        } catch (IOException e) {
            lastError = "网页服务启动失败：" + e.getMessage();
            return false;
        }
        server = next;
        bluetoothMode = bluetooth;
        WebServerService.port = port;
        pairingCode = code;
        PortPrefs.savePort(appContext, port);
        Intent intent = new Intent(appContext, WebServerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
        return true;
    }

    public static synchronized void stopWeb(Context context) {
        if (server == null) return;
        server.stop();
        server = null;
        pairingCode = null;
        port = 0;
        context.getApplicationContext().stopService(new Intent(context, WebServerService.class));
    }

    public static synchronized boolean isRunning() {
        return server != null && server.isAlive();
    }

    public static synchronized boolean isBluetoothMode() {
        return server != null && bluetoothMode;
    }

    public static synchronized String getHost() {
        return server == null ? null : server.getHost();
    }

    public static synchronized int getPort() {
        return port;
    }

    public static synchronized String getPairingCode() {
        return pairingCode;
    }

    public static synchronized String getLastError() {
        return lastError;
    }

    public static void invalidateSessions() {
        tokens.clear();
    }

    /** Posts the notification again with the current address and code. */
    public static void refreshNotification(Context context) {
        if (isRunning()) context.startService(new Intent(context, WebServerService.class));
    }

    private static String readIndex(Context context) {
        try (InputStream in = context.getAssets().open("index.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopWeb(this);
            invalidateSessions();
        }
        if (!isRunning()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, buildNotification());
        return START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "网页访问",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, WebServerService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
        return builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(isBluetoothMode() ? "蓝牙网络访问已开启" : "局域网访问已开启")
                .setContentText("http://" + getHost() + ":" + getPort() + "  配对码：" + getPairingCode())
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", stop)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
