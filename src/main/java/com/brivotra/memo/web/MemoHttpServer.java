/*
 * Serves a browser memo editor over NanoHTTPD. When a bind host is set, serve first checks the
 * source address and the Host header, then dispatches by method and path to the page, status,
 * login/logout and memo handlers. Login is rate-limited per client IP and can be gated by
 * pairingCode before it is passed to setupState; success issues a token from sessions, which
 * every memo handler checks in the x-token header. All memo reads and writes go through
 * runInStore, which locks store, reloads it, hands the action the current version and may reset
 * the store afterwards according to keepOpenCheck. Successful writes run onChange on the request
 * thread and return dataVer from getChangeCount.
 */
package com.brivotra.memo.web;

import fi.iki.elonen.NanoHTTPD;

import app.crypto.CryptoUtils;
import app.crypto.HexUtils;
import model.MemoBean;
import store.MemoStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备忘录同步的 HTTP 服务（NanoHTTPD）。
 * 浏览器以访问密码（及可选的配对码）登录后，经请求头 {@code x-token} 对同一份备忘录进行读写。
 * 所有数据访问经 {@code synchronized(store)} 串行化。
 */
public class MemoHttpServer extends NanoHTTPD {

    /**
     * Reported to clients as "ver" by handleStatus; it is separate from the data counter sent as
     * dataVer.
     */
    private static final int SERVICE_VERSION = 4;
    /**
     * 413 is used by createMemo and updateMemo when normalized content exceeds 100000 characters,
     * 423 by login on a LOCKED result, and 429 by login when allowLogin refuses the client IP.
     */
    private static final NanoHTTPD.Response.IStatus PAYLOAD_TOO_LARGE = new CustomStatus(413, "Payload Too Large");
    private static final NanoHTTPD.Response.IStatus LOGIN_LOCKED = new CustomStatus(423, "Locked");
    private static final NanoHTTPD.Response.IStatus TOO_MANY_REQUESTS = new CustomStatus(429, "Too Many Requests");

    /** 访问密码的设置状态与校验（含失败锁定）。 */
    private final SetupState setupState;

    /** 登录后发放的会话令牌（请求头 x-token）。 */
    private final TokenCache sessions;

    /** 登录爆破防护：IP -> [本窗口起始时间ms, 该窗口内已尝试次数]。 */
    private static final long LOGIN_WINDOW_MS = 60_000L;
    /**
     * Fixed window per key: the first attempt starts a 60000 ms window and attempts 1 through 30
     * pass. The 31st and later get 429 until 60000 ms after the window start; the next attempt
     * then opens a fresh window with a count of 1.
     */
    private static final int LOGIN_WINDOW_MAX_ATTEMPTS = 30;
    /**
     * A plain HashMap, so it is only touched inside the synchronized allowLogin, which locks on
     * this server instance rather than on store.
     */
    private final java.util.Map<String, long[]> loginAttempts = new java.util.HashMap<>();

    /** 页面模板（index.html 内容）；为 null 时返回缺失提示页。 */
    private final String indexHtml;

    /** 数据有变更时的回调。运行于请求线程。 */
    private final Runnable onChange;

    /** 绑定的监听地址；非 null 时校验来源地址与 Host 头。 */
    private final String host;

    /** 备忘录存储；所有数据访问经 synchronized(store) 串行化。 */
    private final MemoStore store;

    /** 配对码（可变）；为空时登录不校验配对码。 */
    private volatile String pairingCode = "";

    /** 路由：按 id 取（GET）/ 更新（POST）/ 删除（DELETE）备忘录。 */
    private static final Pattern memoPathPattern = Pattern.compile("^/api/memos/([0-9]{1,10})$");

    /** 决定每次数据访问后是否保持存储打开；返回 false 时访问后调用 store.reset()。 */
    private final KeepOpenCheck keepOpenCheck;

    /** 数据访问后是否保持存储打开。 */
    public interface KeepOpenCheck {
        /**
         * Asked after every runInStore action, still inside the store lock; if the check object
         * itself is null, the store is never reset.
         */
        boolean isKeepOpen();
    }

    /**
     * 创建服务实例。须再调用 start 才开始监听。
     * sessions 为 null 时使用新的令牌缓存。
     */
    public MemoHttpServer(String bindHost, int bindPort, MemoStore store, SetupState setupState,
                          String indexHtml, TokenCache sessions, Runnable onChange, KeepOpenCheck keepOpenCheck) {
        // NanoHTTPD binds to bindHost and bindPort; host keeps the same value so that serve
        // enables its source and Host checks only when a bind host was given.
        super(bindHost, bindPort);
        this.host = bindHost;
        this.store = store;
        this.setupState = setupState;
        this.indexHtml = indexHtml;
        // A fresh cache is created when none is supplied, so sessions is never null and
        // isAuthenticated, login and logout can call it without checks.
        this.sessions = sessions != null ? sessions : new TokenCache();
        this.onChange = onChange;
        this.keepOpenCheck = keepOpenCheck;
    }

    /** 返回绑定的监听地址。 */
    public String getHost() {
        return host;
    }

    /** 单条备忘录：GET /api/memos/{id}，需 x-token 登录，返回 {ok:true, memo:{id,content,...}}。 */
    private Response getMemo(IHTTPSession session, String idText) throws JSONException {
        if (!isAuthenticated(session)) {
            return unauthorized();
        }

        // The route pattern already limits idText to 1 to 10 digits, so parseId fails only on int
        // overflow: 9999999999 returns -1 and yields 400.
        int id = parseId(idText);
        if (id < 0) {
            Response resp = jsonResponse(Response.Status.BAD_REQUEST, errorJson("备忘录 ID 无效"));
            addSecurityHeaders(resp);
            return resp;
        }

        // The lookup runs under the store lock after a fresh load; a read has no use for the
        // version argument.
        MemoBean memo = runInStore(new StoreAction<MemoBean>() {
            @Override
            public MemoBean apply(long v) {
                return store.getMemo(id);
            }
        });

        if (memo == null) {
            Response resp = jsonResponse(Response.Status.NOT_FOUND, errorJson("备忘录不存在"));
            addSecurityHeaders(resp);
            return resp;
        }

        JSONObject out = new JSONObject();
        out.put("ok", true);
        // Every successful memo response carries dataVer from getChangeCount, the same value
        // /api/status reports, so clients compare a single counter.
        out.put("dataVer", store.getChangeCount());
        out.put("memo", toJson(memo));

        Response resp = jsonResponse(Response.Status.OK, out);
        addSecurityHeaders(resp);
        return resp;
    }

    /** 生成随机 6 位数字配对码。 */
    public static String generatePairingCode() {
        // nextInt(900000) yields 0 to 899999, and adding 100000 gives 100000 to 999999, so the
        // code always has exactly six digits and never a leading zero.
        return String.valueOf(new java.security.SecureRandom().nextInt(900000) + 100000);
    }

    /** 局域网 IPv4：优先 wlan/eth 接口，其次其他可用接口；找不到返回 null。 */
    public static String getLocalIp() {
        // Holds the first site-local IPv4 found on an accepted interface whose name is not wlan or
        // eth. It is returned only if no wlan or eth address appears, or if enumeration throws
        // partway through.
        String fallback = null;
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (!iface.isUp() || iface.isLoopback()) continue;
                String name = iface.getName() == null ? "" : iface.getName().toLowerCase(Locale.ROOT);
                // Interfaces whose lowercased names start with any of these prefixes, or that
                // isBluetoothInterface accepts, are never considered here; findLanAddress covers
                // the Bluetooth case instead.
                if (isBluetoothInterface(name) || name.startsWith("tun") || name.startsWith("ppp")
                        || name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("rndis")
                        || name.startsWith("usb") || name.startsWith("ap") || name.startsWith("p2p")) {
                    continue;
                }
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    // Only site-local IPv4 qualifies (10/8, 172.16/12, 192.168/16); link-local,
                    // public and IPv6 addresses are skipped.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && a.isSiteLocalAddress()) {
                        String addr = a.getHostAddress();
                        // A wlan or eth address wins immediately, even if a fallback from an
                        // earlier interface was already recorded; enumeration order decides among
                        // several such interfaces.
                        if (name.startsWith("wlan") || name.startsWith("eth")) return addr;
                        if (fallback == null) fallback = addr;
                    }
                }
            }
        } catch (Exception e) {
        }
        return fallback;
    }

    /** 蓝牙 PAN 接口上的地址，或非 wlan/eth 接口上 192.168.44.x 的地址；没有返回 null。 */
    public static String findLanAddress() {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (!iface.isUp() || iface.isLoopback()) continue;
                String name = iface.getName() == null ? "" : iface.getName().toLowerCase(Locale.ROOT);
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && a.isSiteLocalAddress()) {
                        String addr = a.getHostAddress();
                        boolean commonLan = name.startsWith("wlan") || name.startsWith("eth");
                        if (isBluetoothInterface(name) || !commonLan && addr.startsWith("192.168.44.")) return addr;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /** 是否存在已启用的蓝牙 PAN 接口，或 {@link #findLanAddress()} 能找到地址。 */
    public static boolean isApAvailable() {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (!iface.isUp() || iface.isLoopback()) continue;
                String name = iface.getName() == null ? "" : iface.getName();
                // The name is not lowercased here, but isBluetoothInterface lowercases internally,
                // so BT-PAN still matches. An up Bluetooth interface counts even if it has no
                // address.
                if (isBluetoothInterface(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // Reached when no Bluetooth interface is up or enumeration threw; availability then
        // depends on a second full scan.
        return findLanAddress() != null;
    }

    /** 服务状态：运行中、数据版本、是否已设置密码、当前令牌是否有效。 */
    private Response handleStatus(IHTTPSession session) throws JSONException {
        // Needs no token, so a page that is not logged in can learn whether setup is done and
        // whether its stored token still validates; a null setupState reports initialized as
        // false.
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("running", true);
        out.put("ver", SERVICE_VERSION);
        out.put("dataVer", store.getChangeCount());
        out.put("initialized", setupState != null && setupState.isInitialized());
        String token = session.getHeaders().get("x-token");
        // The same test as isAuthenticated, written out here so that a bad token yields
        // authenticated false instead of a 401.
        out.put("authenticated", token != null && !token.isEmpty() && sessions.validate(token));
        Response resp = jsonResponse(Response.Status.OK, out);
        addSecurityHeaders(resp);
        return resp;
    }

    /** 返回内置单页应用 index.html，并附带基于 nonce 的 CSP。 */
    private Response serveIndex() {
        // 每次请求生成随机 nonce
        String nonce = HexUtils.toHex(CryptoUtils.randomBytes(16));
        // 为模板中的 style/script 标签加上 nonce
        String html = indexHtml != null ? indexHtml
            .replace("<style>", "<style nonce=\"" + nonce + "\">")
            .replace("<script>", "<script nonce=\"" + nonce + "\">")
            : "<h1>页面缺失</h1>";
        // The nonce is new on every request, so the policy admits only inline blocks from this
        // exact response. Only bare <style> and <script> opening tags receive it; a tag that
        // already has attributes is left unchanged, and its inline code is not covered by the
        // nonce.
        Response resp = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html;charset=UTF-8", html);
        // 仅允许带该 nonce 的内联样式与脚本
        resp.addHeader("Content-Security-Policy",
            "default-src 'self'; img-src 'self' data:; style-src 'self' 'nonce-" + nonce + "'; "
          + "script-src 'self' 'nonce-" + nonce + "'; connect-src 'self'; "
          + "object-src 'none'; base-uri 'none'; form-action 'self'");
        addSecurityHeaders(resp);
        return resp;
    }

    /** 统一 401：要求重新登录。 */
    private Response unauthorized() {
        // Shared by every handler that needs a token; a missing, empty or unrecognized x-token all
        // get this same body.
        Response resp = jsonResponse(Response.Status.UNAUTHORIZED, errorJson("未登录或登录已失效"));
        addSecurityHeaders(resp);
        return resp;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Method method = session.getMethod();
        try {
            // 绑定了地址时：只接受本机/局域网来源，且 Host 头须为绑定地址或本机（防 DNS 重绑定）
            if (host != null && (!isLocalAddress(session.getRemoteIpAddress()) || !isAllowedHost(session.getHeaders().get("host")))) {
                Response denied = jsonResponse(Response.Status.FORBIDDEN, errorJson("拒绝来自该地址的访问"));
                addSecurityHeaders(denied);
                return denied;
            }
            // HEAD is routed exactly like GET.
            if (Method.GET == method || Method.HEAD == method) {
                if ("/".equals(uri) || "/index.html".equals(uri)) return serveIndex();
                if ("/favicon.ico".equals(uri)) { Response fav = NanoHTTPD.newFixedLengthResponse(Response.Status.NO_CONTENT, "image/x-icon", ""); addSecurityHeaders(fav); return fav; }
                if ("/api/status".equals(uri)) return handleStatus(session);
                if ("/api/memos".equals(uri)) return listMemos(session);
                // Fixed paths are tested first and the id pattern runs last, so /api/memos itself
                // never reaches getMemo.
                Matcher gm = memoPathPattern.matcher(uri);
                if (gm.matches()) return getMemo(session, gm.group(1));
            } else if (Method.POST == method) {
                if ("/api/login".equals(uri)) return login(session);
                if ("/api/logout".equals(uri)) return logout(session);
                if ("/api/memos".equals(uri)) return createMemo(session);
                Matcher um = memoPathPattern.matcher(uri);
                if (um.matches()) return updateMemo(session, um.group(1));
            } else if (Method.DELETE == method) {
                Matcher dm = memoPathPattern.matcher(uri);
                if (dm.matches()) return deleteMemo(session, dm.group(1));
            }
            // Any method or path not matched above ends here, including PUT and a POST to
            // /api/status.
            Response nf = jsonResponse(Response.Status.NOT_FOUND, errorJson("接口不存在"));
            addSecurityHeaders(nf);
            return nf;
        } catch (Exception e) {
            // 单个请求的任何意外都返回 500 而不打断服务
            Response err = jsonResponse(Response.Status.INTERNAL_ERROR, errorJson("服务器内部错误"));
            addSecurityHeaders(err);
            return err;
        }
    }

    private Response createMemo(IHTTPSession session) throws IOException, JSONException {
        // Authentication is checked before the body is read, so a request without a valid token
        // never has its body parsed.
        if (!isAuthenticated(session)) return unauthorized();
        JSONObject body = readJsonBody(session);
        if (body == null) {
            Response resp = jsonResponse(Response.Status.BAD_REQUEST, errorJson("请求体不能为空"));
            addSecurityHeaders(resp);
            return resp;
        }
        // Missing content defaults to empty. Normalization runs before the empty and length
        // checks, so whitespace-only text is rejected and the limit counts characters after CRLF
        // folding and trimming.
        String content = normalizeContent(body.optString("content", ""));
        if (content.isEmpty()) {
            Response resp = jsonResponse(Response.Status.BAD_REQUEST, errorJson("内容不能为空"));
            addSecurityHeaders(resp);
            return resp;
        }
        // Counts UTF-16 chars of the normalized text; this is separate from the 524288-byte body
        // cap in readJsonBody, which is applied earlier.
        if (content.length() > 100000) {
            Response resp = jsonResponse(PAYLOAD_TOO_LARGE, errorJson("内容超过 100000 字上限"));
            addSecurityHeaders(resp);
            return resp;
        }

        // store.add receives the version read right after load, within the same lock hold.
        Boolean ok = runInStore(new StoreAction<Boolean>() {
            @Override
            public Boolean apply(long v) {
                return store.add(content, v);
            }
        });
        if (!ok) {
            Response resp = jsonResponse(Response.Status.INTERNAL_ERROR, errorJson("保存失败，请重试"));
            addSecurityHeaders(resp);
            return resp;
        }

        // onChange runs only after the store reported success and before the response is built, on
        // this request thread, so a slow callback delays the reply.
        notifyChanged();
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("dataVer", store.getChangeCount());
        Response resp = jsonResponse(Response.Status.OK, out);
        addSecurityHeaders(resp);
        return resp;
    }

    /** 设置当前配对码；null 视为空（不校验）。 */
    public void setPairingCode(String code) {
        // login also trims the submitted code, so surrounding spaces on either side never cause a
        // mismatch; an empty result turns the pairing check off.
        this.pairingCode = (code == null) ? "" : code.trim();
    }

    /** 删除备忘录：DELETE /api/memos/{id}，需 x-token 登录。 */
    private Response deleteMemo(IHTTPSession session, String idText) throws JSONException {
        if (!isAuthenticated(session)) return unauthorized();
        int id = parseId(idText);
        if (id < 0) {
            Response resp = jsonResponse(Response.Status.BAD_REQUEST, errorJson("备忘录 ID 无效"));
            addSecurityHeaders(resp);
            return resp;
        }

        Boolean ok = runInStore(new StoreAction<Boolean>() {
            @Override
            public Boolean apply(long v) {
                // A missing memo yields null, which is kept distinct from false: null maps to 404,
                // and false from removeIfVersion maps to 500. The existence check and the removal
                // share one lock hold.
                if (store.getMemo(id) == null) return null;
                return store.removeIfVersion(id, v);
            }
        });

        if (ok == null) {
            Response resp = jsonResponse(Response.Status.NOT_FOUND, errorJson("备忘录不存在"));
            addSecurityHeaders(resp);
            return resp;
        }
        if (!ok) {
            Response resp = jsonResponse(Response.Status.INTERNAL_ERROR, errorJson("删除失败，请重试"));
            addSecurityHeaders(resp);
            return resp;
        }

        notifyChanged();
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("dataVer", store.getChangeCount());
        Response resp = jsonResponse(Response.Status.OK, out);
        addSecurityHeaders(resp);
        return resp;
    }

    /**
     * A prefix match on the lowercased name; lowercasing again here lets callers pass names in any
     * case. Any name beginning with pan matches.
     */
    static boolean isBluetoothInterface(String lowerName) {
        if (lowerName == null) return false;
        String name = lowerName.toLowerCase(Locale.ROOT);
        return name.startsWith("bt-pan") || name.startsWith("bt_pan")
                || name.startsWith("bnep") || name.startsWith("pan");
    }

    /**
     * Returns -1 for any text that does not parse, and callers treat that as invalid. Route ids
     * contain digits only, so 0 is accepted.
     */
    private static int parseId(String idText) {
        try {
            return Integer.parseInt(idText);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 登出：作废请求头中的会话令牌。 */
    private Response logout(IHTTPSession session) throws JSONException {
        // Always answers 200 with ok true; no authentication is checked, and the header value,
        // which may be null, goes straight to revoke.
        sessions.revoke(session.getHeaders().get("x-token"));
        Response resp = jsonResponse(Response.Status.OK, new JSONObject().put("ok", true));
        addSecurityHeaders(resp);
        return resp;
    }

    /** 统一换行为 \n、去首尾空白；为 null 返回空串。 */
    private static String normalizeContent(String raw) {
        if (raw == null) return "";
        // CRLF is folded first so it becomes a single \n, then lone CR is replaced; for example
        // "a\r\nb\rc " becomes "a\nb\nc".
        return raw.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    /** 触发变更回调。 */
    private void notifyChanged() {
        // An exception from the callback propagates to serve, which then answers 500 even though
        // the store already reported success.
        if (onChange != null) onChange.run();
    }

    /**
     * 对客户端 IP 做登录速率限制：同一窗口内超过上限则拒绝。
     * 轻量内存计数 + 惰性清理，避免哈希表无限膨胀。
     */
    private synchronized boolean allowLogin(String ip) {
        // Missing or blank IPs all share the key unknown, so they are limited together.
        String key = (ip == null || ip.trim().isEmpty()) ? "unknown" : ip.trim();
        long now = System.currentTimeMillis();
        long[] state = loginAttempts.get(key);
        if (state == null || now - state[0] >= LOGIN_WINDOW_MS) {
            state = new long[]{now, 0};
            loginAttempts.put(key, state);
        }
        // Counting happens before any credential check, so successful logins and requests with bad
        // bodies also use up the window.
        if (state[1] >= LOGIN_WINDOW_MAX_ATTEMPTS) return false;
        state[1]++;
        // 防爆表：条目过多时清理过期窗口记录
        if (loginAttempts.size() > 256) {
            java.util.Iterator<java.util.Map.Entry<String, long[]>> it = loginAttempts.entrySet().iterator();
            while (it.hasNext()) {
                if (now - it.next().getValue()[0] >= LOGIN_WINDOW_MS) it.remove();
            }
        }
        return true;
    }

    /** 当前时间字串（yyyy-MM-dd HH:mm:ss）。 */
    private static String currentTimestamp() {
        // A fresh formatter per call keeps request threads from sharing a SimpleDateFormat, which
        // is not thread-safe; the JVM default time zone applies.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new java.util.Date());
    }

    // --- 工具方法 ---

    /**
     * 在 store 锁内执行一段数据操作：先 load，再以当前版本调用 action；
     * 若不保持存储打开，结束后 reset。
     */
    private <T> T runInStore(StoreAction<T> action) {
        // Locking on store serializes all data handlers across request threads. load runs first
        // every time, so each action sees current stored state and a version that matches it. The
        // finally block resets even when the action throws, but only when keepOpenCheck is set and
        // returns false.
        synchronized (store) {
            try {
                store.load();
                return action.apply(store.getVersion());
            } finally {
                if (keepOpenCheck != null && !keepOpenCheck.isKeepOpen()) {
                    store.reset();
                }
            }
        }
    }

    /**
     * The argument is store.getVersion taken right after load; write actions pass it back to the
     * store, and read actions ignore it.
     */
    private interface StoreAction<T> { T apply(long version); }

    /** 登录：限速、配对码校验、访问密码校验，成功后发放令牌。 */
    private Response login(IHTTPSession session) throws IOException, JSONException {
        // Rate limiting comes first, before the body is parsed or any credential is compared.
        if (!allowLogin(session.getRemoteIpAddress())) {
            Response tooMany = jsonResponse(TOO_MANY_REQUESTS, errorJson("登录请求过于频繁，请稍后再试"));
            addSecurityHeaders(tooMany);
            return tooMany;
        }
        JSONObject body = readJsonBody(session);
        if (body == null) {
            Response resp = jsonResponse(Response.Status.BAD_REQUEST, errorJson("请求体不能为空"));
            addSecurityHeaders(resp);
            return resp;
        }
        // The access password arrives in the JSON field pin and the pairing code in code.
        String password = body.optString("pin", "");
        // 已设置配对码时，请求须携带一致的配对码
        String givenCode = body.optString("code", "").trim();
        // With a pairing code set, a missing code gives 400 and a different code gives 401, both
        // before tryLogin is called.
        if (!pairingCode.isEmpty()) {
            if (givenCode.isEmpty()) {
                Response resp = jsonResponse(Response.Status.BAD_REQUEST, errorJson("请输入手机端通知栏显示的 6 位配对码"));
                addSecurityHeaders(resp);
                return resp;
            }
            if (!pairingCode.equals(givenCode)) {
                Response resp = jsonResponse(Response.Status.UNAUTHORIZED, errorJson("配对码不正确"));
                addSecurityHeaders(resp);
                return resp;
            }
        }

        // setupState owns password checking and its failure lockout; a null setupState would throw
        // here and become 500 through serve.
        PasswordVerifier.LoginResult result = setupState.tryLogin(password);
        if (result == null) {
            Response error = jsonResponse(Response.Status.INTERNAL_ERROR, errorJson("登录处理失败"));
            addSecurityHeaders(error);
            return error;
        }

        // Only OK leaves the switch; every other status returns its own response, and no token is
        // created.
        switch (result.status) {
            case OK:
                break;
            case LOCKED:
                {
                    JSONObject err = errorJson("密码错误次数过多，请 " + result.retryAfterSeconds + " 秒后再试");
                    err.put("locked", true);
                    err.put("remainSec", result.retryAfterSeconds);
                    Response locked = jsonResponse(LOGIN_LOCKED, err);
                    addSecurityHeaders(locked);
                    return locked;
                }
            case WRONG:
                {
                    JSONObject err = errorJson("访问密码不正确");
                    err.put("attemptsLeft", result.remainingAttempts);
                    Response wrong = jsonResponse(Response.Status.UNAUTHORIZED, err);
                    addSecurityHeaders(wrong);
                    return wrong;
                }
            case EMPTY:
                {
                    Response emptyResponse = jsonResponse(Response.Status.BAD_REQUEST, errorJson("请输入访问密码"));
                    addSecurityHeaders(emptyResponse);
                    return emptyResponse;
                }
            case NOT_CONFIGURED:
                {
                    Response notConfigured = jsonResponse(Response.Status.CONFLICT,
                            errorJson("尚未设置访问密码，请先在手机 App 中设置"));
                    addSecurityHeaders(notConfigured);
                    return notConfigured;
                }
            default:
                {
                    Response error = jsonResponse(Response.Status.INTERNAL_ERROR, errorJson("登录处理失败"));
                    addSecurityHeaders(error);
                    return error;
                }
        }

        // Each success creates a new token; earlier tokens are not revoked here.
        String token = sessions.create();
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("token", token);
        // The idle timeout is in milliseconds and is reported in seconds, so 1800000 becomes 1800.
        out.put("expiresIn", sessions.getIdleTimeout() / 1000L);
        Response resp = jsonResponse(Response.Status.OK, out);
        addSecurityHeaders(resp);
        return resp;
    }

    /**
     * 更新备忘录：POST /api/memos/{id}，同时刷新 updateDate。
     */
    private Response updateMemo(IHTTPSession session, String idText) throws IOException, JSONException {
        // The same checks as createMemo run in the same order, with id validation added before the
        // body is read.
        if (!isAuthenticated(session)) return unauthorized();
        int id = parseId(idText);
        if (id < 0) {
            Response resp = jsonResponse(Response.Status.BAD_REQUEST, errorJson("备忘录 ID 无效"));
            addSecurityHeaders(resp);
            return resp;
        }

        JSONObject body = readJsonBody(session);
        if (body == null) {
            Response resp = jsonResponse(Response.Status.BAD_REQUEST, errorJson("请求体不能为空"));
            addSecurityHeaders(resp);
            return resp;
        }
        String content = normalizeContent(body.optString("content", ""));
        if (content.isEmpty()) {
            Response resp = jsonResponse(Response.Status.BAD_REQUEST, errorJson("内容不能为空"));
            addSecurityHeaders(resp);
            return resp;
        }
        if (content.length() > 100000) {
            Response resp = jsonResponse(PAYLOAD_TOO_LARGE, errorJson("内容超过 100000 字上限"));
            addSecurityHeaders(resp);
            return resp;
        }

        Boolean ok = runInStore(new StoreAction<Boolean>() {
            @Override
            public Boolean apply(long v) {
                // Returns null for a missing memo so the caller can answer 404. Content and
                // updateDate are set on the fetched bean before update is called with the loaded
                // version; createDate is left as it was.
                MemoBean m = store.getMemo(id);
                if (m == null) {
                    return null;
                }
                m.content = content;
                m.updateDate = currentTimestamp();
                return store.update(m, v);
            }
        });

        if (ok == null) {
            Response resp = jsonResponse(Response.Status.NOT_FOUND, errorJson("备忘录不存在"));
            addSecurityHeaders(resp);
            return resp;
        }
        if (!ok) {
            Response resp = jsonResponse(Response.Status.INTERNAL_ERROR, errorJson("保存失败，请重试"));
            addSecurityHeaders(resp);
            return resp;
        }

        notifyChanged();
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("dataVer", store.getChangeCount());
        Response resp = jsonResponse(Response.Status.OK, out);
        addSecurityHeaders(resp);
        return resp;
    }

    /**
     * 返回全部备忘录为 JSON 数组 + 总数；可选按关键词 q（最多 100 字）检索。
     */
    private Response listMemos(IHTTPSession session) throws JSONException {
        if (!isAuthenticated(session)) {
            return unauthorized();
        }
        // Only the first q value is used. It is cut to 100 characters before trimming, so leading
        // spaces count toward the limit.
        String q = getParam(session, "q", "");
        if (q.length() > 100) q = q.substring(0, 100);
        String keyword = q.trim();
        MemoListResult result = runInStore(new StoreAction<MemoListResult>() {
            @Override
            public MemoListResult apply(long v) {
                MemoListResult r = new MemoListResult();
                // total always counts every memo: without a keyword it reuses the list, and with
                // one it calls getAll separately. For example, 40 memos with 3 matches give count
                // 3 and total 40.
                r.memos = keyword.isEmpty() ? store.getAll() : store.search(keyword);
                r.total = (keyword.isEmpty() ? r.memos : store.getAll()).size();
                return r;
            }
        });

        JSONArray arr = new JSONArray();
        for (MemoBean m : result.memos) arr.put(toJson(m));

        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("dataVer", store.getChangeCount());
        out.put("memos", arr);
        out.put("count", arr.length());
        // 总条数（不受检索影响）
        out.put("total", result.total);
        Response resp = jsonResponse(Response.Status.OK, out);
        addSecurityHeaders(resp);
        return resp;
    }

    /**
     * Carries both values out of runInStore, because an action returns a single object.
     */
    private static final class MemoListResult {
        List<MemoBean> memos;
        int total;
    }

    /**
     * The token is read from the x-token header only; a null or empty header fails without calling
     * validate.
     */
    private boolean isAuthenticated(IHTTPSession session) {
        String token = session.getHeaders().get("x-token");
        return token != null && !token.isEmpty() && sessions.validate(token);
    }

    /**
     * Returns null on every failure: a missing or unparsable Content-Length, a length of zero or
     * above 524288 bytes, an early end of stream, blank text or invalid JSON. Callers turn null
     * into 400, so bodies sent without Content-Length are always rejected.
     */
    private JSONObject readJsonBody(IHTTPSession session) throws IOException {
        String contentLength = session.getHeaders().get("content-length");
        if (contentLength == null) {
            return null;
        }
        long remaining;
        try {
            remaining = Long.parseLong(contentLength.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (remaining <= 0L || remaining > 512L * 1024L) {
            return null;
        }

        InputStream is = session.getInputStream();

        // Reads exactly Content-Length bytes, at most 4096 per read, into a buffer that starts at
        // no more than 8192 bytes and grows as needed; a 10000-byte body takes at least three
        // reads, for example 4096, 4096 and 1808.
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream((int) Math.min(remaining, 8192L));
        byte[] buffer = new byte[4096];
        while (remaining > 0) {
            int read = is.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) {
                return null;
            }
            bos.write(buffer, 0, read);
            remaining -= read;
        }
        // Decoded as UTF-8 whatever charset the request declares.
        String json = new String(bos.toByteArray(), "UTF-8");
        if (json.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null fields become 0 or empty strings, so clients always see all four keys.
     */
    private static JSONObject toJson(MemoBean m) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", m.memoId == null ? 0 : m.memoId.intValue());
        o.put("content", m.content == null ? "" : m.content);
        o.put("createDate", m.createDate == null ? "" : m.createDate);
        o.put("updateDate", m.updateDate == null ? "" : m.updateDate);
        return o;
    }

    /** 取查询参数首个值，不存在返回 def。 */
    private static String getParam(IHTTPSession session, String name, String def) {
        // getParameters maps each name to all its values, and only the first is used.
        List<String> ps = session.getParameters().get(name);
        return ps == null || ps.isEmpty() ? def : ps.get(0);
    }

    /**
     * Host 头（去掉端口后）须为绑定地址或本机地址。
     */
    private boolean isAllowedHost(String host) {
        if (host == null || host.trim().isEmpty()) return false;
        String h = host.trim();
        // 去端口：[2001:db8::1]:8080 / 127.0.0.1:8080 / host.example:8080
        if (h.startsWith("[")) {
            int end = h.indexOf(']');
            if (end > 0) h = h.substring(1, end);
        } else {
            int colon = h.lastIndexOf(':');
            if (colon > 0 && h.indexOf(':') == colon) h = h.substring(0, colon);
        }
        String lower = h.toLowerCase(Locale.ROOT);
        // The comparison is case-insensitive against the bind host plus the three loopback names;
        // a Host naming any other address or domain is refused.
        return lower.equals(this.host == null ? "" : this.host.toLowerCase(Locale.ROOT))
                || "127.0.0.1".equals(lower)
                || "localhost".equals(lower)
                || "::1".equals(lower);
    }

    /** 构造简单错误 JSON：{ok:false, message:...}。 */
    private static JSONObject errorJson(String message) {
        JSONObject o = new JSONObject();
        // Any JSONException from put is swallowed, so callers always get an object even if message
        // is missing.
        try {
            o.put("ok", false);
            o.put("message", message);
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * Builds a fixed-length body with a JSON content type; it accepts both built-in statuses and
     * CustomStatus.
     */
    private static Response jsonResponse(Response.IStatus status, JSONObject json) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json;charset=UTF-8", json.toString());
    }

    /**
     * Applied to every response, including errors and the 403 from serve; no caller uses the
     * return value.
     */
    private static Response addSecurityHeaders(Response resp) {
        resp.addHeader("Cache-Control", "no-store");
        resp.addHeader("X-Content-Type-Options", "nosniff");
        // 仅允许同源嵌入
        resp.addHeader("X-Frame-Options", "SAMEORIGIN");
        resp.addHeader("Referrer-Policy", "no-referrer");
        return resp;
    }

    /** 判断是否本地回环或局域网地址。 */
    private boolean isLocalAddress(String ip) {
        // Blank addresses are refused. For a literal IP, getByName does no DNS lookup; loopback
        // and site-local ranges pass, while link-local 169.254.x.x and public addresses do not.
        if (ip == null || ip.trim().isEmpty()) return false;
        try {
            InetAddress addr = InetAddress.getByName(ip);
            return addr.isLoopbackAddress() || addr.isSiteLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /** 自定义状态码（NanoHTTPD.newFixedLengthResponse 接受 IStatus）。 */
    private static final class CustomStatus implements Response.IStatus {
        private final int code;
        private final String desc;

        CustomStatus(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        @Override
        public String getDescription() {
            // NanoHTTPD writes this text into the response status line, so it starts with the
            // numeric code, for example 429 Too Many Requests.
            return code + " " + desc;
        }

        @Override
        public int getRequestStatus() {
            return code;
        }
    }
}
