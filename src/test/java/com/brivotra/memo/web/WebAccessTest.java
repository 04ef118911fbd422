/*
 * Exercises the embedded web server end to end. Tests either open it from MainActivity's menu or
 * start it with WebServerService.startWeb, then make real HTTP requests to the LAN address. They
 * check both the JSON replies and the app's own list and store. Covered: the login rules and their
 * shared lockout, token idle expiry and revocation, the menu dialog and foreground notification,
 * stopping through the dialog button or the notification action, and the Bluetooth panel. The
 * @After step stops the server and drops sessions, so the next test can start again on port 8080
 * with no tokens left over.
 */
package com.brivotra.memo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotra.memo.AppTest;
import com.brivotra.memo.R;
import com.brivotra.memo.activity.MainActivity;
import com.brivotra.memo.activity.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.crypto.PinCredential;
import app.crypto.PinStore;
import model.MemoBean;
import store.MemoStore;

/**
 * The web access through WebServerService as the app starts it from its menu. The test JVM runs in
 * a network namespace of its own (src/test/netns/bin/java): eth0 is 192.168.50.2, bt-pan 192.168.44.1.
 */
public class WebAccessTest extends AppTest {
    /**
     * Base URL on the eth0 address, at the port every test here starts the server on.
     */
    private static final String LAN = "http://192.168.50.2:8080";

    /**
     * Status, body and headers of the last response, overwritten by every call, so assertions must
     * read them before the next request.
     */
    private int status;
    private String body;
    private java.util.Map<String, java.util.List<String>> headers;

    @After
    public void stopServer() {
        WebPanelDialogs.reset();
        WebServerService.stopWeb(context);
        WebServerService.invalidateSessions();
    }

    private JSONObject call(String method, String url, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("x-token", token);
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = connection.getResponseCode();
        headers = connection.getHeaderFields();
        // HttpURLConnection throws from getInputStream on error statuses, so 4xx and 5xx bodies
        // are read from the error stream instead.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        body = bytes.toString("UTF-8");
        // Only bodies that open like a JSON object are parsed. The HTML page served at the root
        // gives null and is checked through the body field.
        return body.startsWith("{") ? new JSONObject(body) : null;
    }

    private String login(String pin) throws Exception {
        // Every login sends the service's current pairing code, so only the PIN varies between
        // attempts.
        JSONObject out = call("POST", LAN + "/api/login", null,
                new JSONObject().put("pin", pin).put("code", WebServerService.getPairingCode()).toString());
        // Null when the reply carries no token, as after a refused login.
        return out.optString("token", null);
    }

    private static int rowCount(MainActivity main) {
        return ((ListView) main.findViewById(R.id.lv_memos)).getAdapter().getCount();
    }

    @Test
    public void lanAccessFromTheMenuEditsTheAppsMemos() throws Exception {
        MainActivity main = unlock("1234");
        menu(main, "局域网访问");
        // The wait checks both that a dialog exists and that its message starts with the access
        // address.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("访问地址"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String code = WebServerService.getPairingCode();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains(LAN) && message.contains("网页登录配对码：" + code));

        // The foreground notification is read from a separately built service instance after
        // startCommand. It must repeat the address and the pairing code.
        Notification notification = shadowOf(Robolectric.buildService(WebServerService.class).create()
                .startCommand(0, 1).get()).getLastForegroundNotification();
        assertTrue(shadowOf(notification).getContentText().toString().contains("192.168.50.2:8080  配对码：" + code));

        String token = login("1234");
        assertEquals(200, status);
        // A fresh token reports expiresIn of 1800 seconds, the thirty-minute idle span the
        // TokenCache test steps through.
        assertEquals(1800, new JSONObject(body).getLong("expiresIn"));
        call("POST", LAN + "/api/memos", token, "{\"content\":\"网页添加的备忘录\"}");
        assertEquals(200, status);
        // Changes made over HTTP are awaited with waitFor instead of being checked against the
        // list at once.
        waitFor(() -> rowCount(main) == 1);
        int id = call("GET", LAN + "/api/memos?q=" + java.net.URLEncoder.encode("网页", "UTF-8"), token, null)
                .getJSONArray("memos").getJSONObject(0).getInt("id");
        call("POST", LAN + "/api/memos/" + id, token, "{\"content\":\"网页改过的备忘录\"}");
        waitFor(() -> "网页改过的备忘录".equals(((MemoBean) ((ListView) main.findViewById(R.id.lv_memos))
                .getAdapter().getItem(0)).content));
        assertEquals("网页改过的备忘录", call("GET", LAN + "/api/memos/" + id, token, null)
                .getJSONObject("memo").getString("content"));
        call("DELETE", LAN + "/api/memos/" + id, token, null);
        assertEquals(200, status);
        waitFor(() -> rowCount(main) == 0);
        call("GET", LAN + "/api/memos/" + id, token, null);
        assertEquals(404, status);

        call("POST", LAN + "/api/logout", token, null);
        call("GET", LAN + "/api/memos", token, null);
        assertEquals(401, status);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !WebServerService.isRunning());
        try {
            // After the dialog's positive button stops the server, a new connection must be
            // refused outright.
            call("POST", LAN + "/api/login", null, "{}");
            fail("still serving");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void browserChangesWhileTheListIsHiddenLeaveNoOpenStore() throws Exception {
        MainActivity main = unlock("1234");
        assertTrue(WebServerService.startWeb(context, 8080, 0, 6000L));
        // The activity is paused before the POST. The store's version must still rise, and
        // resuming must show the new row.
        mainController.pause();
        String token = login("1234");
        MemoStore store = MyApplication.getInstance().memoStore;
        long version = store.getVersion();
        call("POST", LAN + "/api/memos", token, "{\"content\":\"后台添加\"}");
        assertEquals(200, status);
        assertTrue("the store was reset", store.getVersion() > version);
        mainController.resume();
        assertEquals(1, rowCount(main));
    }

    @Test
    public void notificationStopEndsTheServerAndItsTokens() throws Exception {
        PinStore.savePin(context, PinCredential.create("1234"));
        assertTrue(WebServerService.startWeb(context, 8080, 0, 6000L));
        String token = login("1234");
        Notification notification = shadowOf(Robolectric.buildService(WebServerService.class).create()
                .startCommand(0, 1).get()).getLastForegroundNotification();
        // The notification's first action carries the stop intent. Delivering it to a new service
        // instance stops the server, and after a restart the token issued earlier must be refused.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(WebServerService.class, stop).create().startCommand(0, 2);
        assertFalse(WebServerService.isRunning());
        assertTrue(WebServerService.startWeb(context, 8080, 0, 6000L));
        call("GET", LAN + "/api/memos", token, null);
        assertEquals(401, status);
    }

    @Test
    public void loginNeedsTheAppPinAndThePairingCodeAndSharesTheLockout() throws Exception {
        assertTrue(WebServerService.startWeb(context, 8080, 0, 6000L));
        login("1234");
        // With no PIN saved yet, login gets 409.
        assertEquals(409, status);
        PinStore.savePin(context, PinCredential.create("1234"));

        // Each request fails for one reason: a missing code gives 400, a wrong code 401, a blank
        // PIN 400, and a wrong PIN 401 with four attempts left.
        call("POST", LAN + "/api/login", null, "{\"pin\":\"1234\"}");
        assertEquals(400, status);
        call("POST", LAN + "/api/login", null, "{\"pin\":\"1234\",\"code\":\"000000\"}");
        assertEquals(401, status);
        login(" ");
        assertEquals(400, status);
        login("0000");
        assertEquals(401, status);
        assertEquals(4, new JSONObject(body).getInt("attemptsLeft"));
        // Three more wrong PINs make four failures, and the fifth locks: 423 with 30 seconds
        // remaining. The right PIN is then refused too, both here and by PinStore, so web and app
        // share one counter.
        for (int i = 0; i < 3; i++) login("0000");
        login("0000");
        assertEquals(423, status);
        assertEquals(30, new JSONObject(body).getInt("remainSec"));
        login("1234");
        assertEquals(423, status);
        assertFalse(PinStore.verifyPin(context, "1234"));

        call("GET", LAN + "/api/memos", null, null);
        assertEquals(401, status);
        call("GET", LAN + "/", null, null);
        // The root page's Content-Security-Policy must carry a script nonce of 32 hex digits, and
        // the inline script tag in the body must use the same nonce.
        Matcher nonce = Pattern.compile("script-src 'self' 'nonce-([0-9a-f]{32})'")
                .matcher(headers.get("Content-Security-Policy").get(0));
        assertTrue(nonce.find());
        assertTrue(body.contains("<script nonce=\"" + nonce.group(1) + "\">"));
        assertTrue(body.contains("/api/login"));
    }

    @Test
    public void tokensExpireWhenIdleAndOnRevoke() {
        TokenCache tokens = new TokenCache();
        String token = tokens.create();
        // Expiry counts idle time since the last check. At 20 and then 40 minutes in all, the
        // token stays valid because neither gap reaches 30 minutes. The following 30-minute gap
        // expires it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        assertTrue(tokens.validate(token));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        assertTrue(tokens.validate(token));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        assertFalse(tokens.validate(token));

        String other = tokens.create();
        tokens.revoke(other);
        // Revoking null must not throw.
        tokens.revoke(null);
        assertFalse(tokens.validate(other));
    }

    @Test
    public void bluetoothPanelStartsOnTheTetherAddressAndStops() {
        MainActivity main = unlock("1234");
        menu(main, "蓝牙网络访问");
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView status = panel.findViewById(R.id.tv_web_status);
        waitFor(() -> WebServerService.isRunning());
        waitFor(() -> {
            // Each poll idles the main looper by 1.5 seconds so that delayed status updates on the
            // panel get to run.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
            return context.getString(R.string.web_pan_ready).equals(status.getText().toString());
        });
        // Once ready, the panel shows the bt-pan address and the same pairing code the service
        // hands out.
        assertTrue(WebServerService.isBluetoothMode());
        assertEquals("http://192.168.44.1:8080",
                ((TextView) panel.findViewById(R.id.tv_web_address)).getText().toString());
        assertEquals("网页登录配对码：" + WebServerService.getPairingCode(),
                ((TextView) panel.findViewById(R.id.tv_web_code)).getText().toString());
        panel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !WebServerService.isRunning());
    }
}
