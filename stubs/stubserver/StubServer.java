package stubserver;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's account/API server (stubs/: the real one can't be had). One HTTPS server
 * on 127.0.0.1:443 with the certificate build/prepare.sh made for the host names in stubs/hosts.
 * It holds accounts in memory (seeded: account "demo", password "demo1234", mobile 13800138000),
 * signs its own tokens, issues SMS codes and checks them, keeps which WeChat code is bound to which
 * account, and answers each endpoint of app.util.UserApi from the request's values.
 */
public class StubServer {
    public static final String BASE_URL = "https://manager-api.example";
    /** 2020-01-01 UTC: the time of every entry in the zips this server builds. */
    private static final long ZIP_TIME = 1577836800000L;
    /** The app version the upgrade check offers, and whether installing it is forced. */
    public volatile String latestAppVersion = "3.4.1";
    public volatile boolean forceUpgrade;
    /** account -> the password-reset code last sent; reset token -> its account. */
    public final Map<String, String> resetCodes = new ConcurrentHashMap<>();
    private final Map<String, String> resetTokens = new ConcurrentHashMap<>();
    /** Scan-login key -> the account that confirmed it ("" while waiting). */
    public final Map<String, String> scanLogins = new ConcurrentHashMap<>();
    /** Order sn -> the payment id it pays; orders are made by the pay requests. */
    public final Map<String, String> orders = new ConcurrentHashMap<>();
    private static StubServer instance;

    private final HttpsServer server;
    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final KeyPair rsa;
    /** account -> its data: password, mobile, paid, wechat openid. */
    public final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    /** mobile -> the SMS code last sent to it. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** push device token -> device id. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** WeChat code -> the account it is bound to. The stand-in takes a code as the WeChat user's id. */
    public final Map<String, String> wechatBindings = new ConcurrentHashMap<>();
    /** verify ticket from a passed SMS check -> its mobile. */
    private final Map<String, String> verifyTickets = new ConcurrentHashMap<>();
    /** refresh tokens that were already exchanged. */
    private final Map<String, Boolean> usedRefreshTokens = new ConcurrentHashMap<>();
    /** Seconds an access token lives. */
    public volatile long accessTokenSeconds = 3600;
    public volatile int webPackageVersion = 1;
    public final java.util.concurrent.atomic.AtomicInteger pdfsServed = new java.util.concurrent.atomic.AtomicInteger();

    private StubServer(String keyStore) throws Exception {
        random.nextBytes(secret);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
        addAccount("demo", "demo1234", "13800138000");
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server once per JVM; the key store is target/stub-server-key.jks unless set. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer(System.getProperty("stub.keystore", "target/stub-server-key.jks"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stub server on https://127.0.0.1:443 for " + BASE_URL);
    }

    public void addAccount(String account, String password, String mobile) {
        Map<String, String> data = new ConcurrentHashMap<>();
        data.put("password", password);
        data.put("mobile", mobile);
        data.put("paid", "false");
        accounts.put(account, data);
    }

    public String accountOfMobile(String mobile) {
        for (Map.Entry<String, Map<String, String>> entry : accounts.entrySet()) {
            if (mobile.equals(entry.getValue().get("mobile"))) {
                return entry.getKey();
            }
        }
        return null;
    }

    // ---- HTTP ----

    private static class Reply extends Exception {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(int status, String key, String message) {
        return new Reply(status, json("error", key, "message", message));
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Request request = new Request(exchange);
            Object answer = route(request);
            if (answer instanceof byte[]) {
                body = (byte[]) answer;
                type = request.path.endsWith(".png") ? "image/png" : request.path.endsWith(".pdf") ? "application/pdf"
                        : request.path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/zip";
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
                if (answer.toString().startsWith("<?xml")) {
                    type = "text/xml; charset=utf-8";
                }
            }
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = json("error", "server/error", "message", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class Request {
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final JSONObject body;
        final String authorization;
        /** The older router screens' client (Volley) sends no channel header and reads {code, data}. */
        final boolean olderClient;

        Request(HttpExchange exchange) throws IOException, JSONException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            olderClient = exchange.getRequestHeaders().getFirst("X-Channel") == null;
            parseForm(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(out);
            String text = out.toString(StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/json") && !text.isEmpty()) {
                body = new JSONObject(text);
            } else {
                parseForm(text);
                body = new JSONObject();
            }
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }

        String get(String key) {
            String value = body.optString(key, null);
            return value != null && !value.equals("null") ? value : params.get(key);
        }

        String require(String key) throws Reply {
            String value = get(key);
            if (value == null || value.isEmpty()) {
                throw error(400, "parameter/invalid", key + " is missing");
            }
            return value;
        }
    }

    private Object route(Request r) throws Exception {
        if (r.olderClient && ROUTER_PATHS.contains(r.path)) {
            return routerApi(r);
        }
        if (r.authorization != null) {
            account(r);
        }
        switch (r.path) {
            case "/authorize":
                return authorize(r);
            case "/authorize/sms":
                return loginWithSms(r);
            case "/authorize/refreshing":
                return refresh(r);
            case "/seccode/send":
                return sendCode(r);
            case "/product/service":
                return json("typeid", Boolean.parseBoolean(account(r).get("paid")) ? 1 : 0);
            case "/push/register":
                pushTokens.put(r.require("token"), r.require("deviceid"));
                return json("code", 0);
            case "/user/publickey":
                return json("publickey", Base64.getEncoder().encodeToString(("-----BEGIN PUBLIC KEY-----\n"
                        + Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded())
                        + "\n-----END PUBLIC KEY-----").getBytes(StandardCharsets.UTF_8)));
            case "/user/register/code":
                r.require("account");
                return sendCode(r);
            case "/user/register":
                return register(r);
            case "/wechat/mobile/check":
                return checkMobile(r);
            case "/wechat/bind":
            case "/wechat/register":
                return bindWechatToMobile(r, r.path.endsWith("register"));
            case "/wechat/account/bind":
                return bindWechatToAccount(r);
            case "/wechat/account/register":
                return setPasswordAfterWechat(r);
            case "/campaign/materials":
                return campaign(r.require("placement"));
            case "/campaign/image.png":
                return png();
            case "/upgrade/check":
                return upgrade(r);
            case "/web/package":
                return webPackage();
            case "/web/mobile.zip":
                return webZip(webPackageVersion);
            case "/pay/alipay/create":
                return createAlipayOrder(r);
            case "/pay/alipay":
                return alipayOrder(r);
            case "/pay/weixin":
                return weixinOrder(r);
            case "/docs/guide.pdf":
                pdfsServed.incrementAndGet();
                return pdf("PgyManager guide");
            case "/password/find":
                return passwordFind(r);
            case "/password/code":
                return passwordCode(r);
            case "/password/verify":
                return passwordVerify(r);
            case "/password/reset":
                return passwordReset(r);
            case "/qr/confirm":
                return confirmScanLogin(r);
            default:
                if (r.path.startsWith("/qr/")) {
                    return scanLogin(r.path.substring(4));
                }
                if (r.path.startsWith("/app/") && r.path.endsWith(".apk")) {
                    return apk(r.path);
                }
                throw error(404, "api/not_found", r.path);
        }
    }

    // ---- tokens ----

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return base64Url(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** A JWT with the claims the app reads: "isa" (issued at) and "exp", both in seconds. */
    private String token(String account, String kind, long seconds) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String header = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = base64Url(json("sub", account, "kind", kind, "isa", now, "exp", now + seconds,
                "jti", Long.toHexString(random.nextLong())).toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + sign(header + "." + payload);
    }

    /** The claims of a token this server signed that has not run out, or null. */
    private JSONObject verify(String token, String kind) throws Exception {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) {
            return null;
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        boolean live = claims.getLong("exp") > System.currentTimeMillis() / 1000;
        return live && kind.equals(claims.optString("kind")) && accounts.containsKey(claims.optString("sub")) ? claims : null;
    }

    /** A login answer for the account, as /authorize gives it. */
    public String issueTokens(String account) {
        try {
            return tokens(account).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject tokens(String account) throws Exception {
        return json("access_token", token(account, "access", accessTokenSeconds),
                "refresh_token", token(account, "refresh", 30L * 24 * 3600),
                "expires_in", accessTokenSeconds);
    }

    /** The account of the request's bearer token; 401 without a valid one. A request that
     * carries a token must carry a valid one, whatever it asks for. */
    private Map<String, String> account(Request r) throws Exception {
        return accounts.get(accountName(r));
    }

    // ---- endpoints ----

    private JSONObject authorize(Request r) throws Exception {
        String type = r.require("type");
        if ("password".equals(type)) {
            String account = r.require("account");
            Map<String, String> data = accounts.get(account);
            if (data == null) {
                throw error(400, "user/not_exists", "the account does not exist");
            }
            if (!data.get("password").equals(r.require("password"))) {
                throw error(400, "user/wrong_password", "wrong account or password");
            }
            return tokens(account);
        }
        if ("external".equals(type)) {
            JSONObject extra = r.body.optJSONObject("authorize");
            if (extra != null && "wechat".equals(extra.optString("type"))) {
                String account = wechatBindings.get(extra.optString("code"));
                if (account == null) {
                    throw error(202, "wechat/unbound", "this WeChat is not bound to an account");
                }
                return tokens(account);
            }
            if (extra != null && "oauth".equals(extra.optString("type"))) {
                String mobile = PhoneNumberAuthHelper.numberOfToken(extra.optString("oauth-token"));
                if (mobile == null) {
                    throw error(400, "oauth/invalid_token", "the one-tap token is not valid");
                }
                String account = accountOfMobile(mobile);
                if (account == null) {
                    account = mobile;
                    addAccount(account, "", mobile);
                }
                return tokens(account);
            }
        }
        throw error(400, "parameter/invalid", "unknown login type " + type);
    }

    private JSONObject sendCode(Request r) throws Exception {
        String mobile = r.require("mobile");
        if (!mobile.matches("1\\d{10}")) {
            throw error(400, "parameter/invalid", "invalid mobile");
        }
        r.require("captcha");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[stub server] SMS code for " + mobile + ": " + code);
        return json("code", 0);
    }

    private JSONObject loginWithSms(Request r) throws Exception {
        String mobile = r.require("mobile");
        String code = smsCodes.get(mobile);
        if (code == null) {
            throw error(400, "verify/invalid_code", "no code was sent to this number");
        }
        String given = r.get("code");
        if (given == null || given.isEmpty()) {
            throw error(400, "user/code_verify_fail", "shield/verify_empty_code");
        }
        if (!code.equals(given)) {
            throw error(400, "user/code_verify_fail", "shield/verify_code_error");
        }
        smsCodes.remove(mobile);
        String account = accountOfMobile(mobile);
        if (account == null) {
            account = mobile;
            addAccount(account, "", mobile);
        }
        return tokens(account);
    }

    private JSONObject register(Request r) throws Exception {
        String mobile = r.require("mobile");
        String given = r.get("code");
        if (given == null || given.isEmpty()) {
            throw error(400, "verify/empty_code", "missing verify code");
        }
        if (!given.equals(smsCodes.get(mobile))) {
            throw error(400, "verify/invalid_code", "invalid verify code");
        }
        String account = r.require("account");
        if (accounts.containsKey(account)) {
            String reCode = Long.toHexString(random.nextLong());
            throw new Reply(400, json("error", "user/duplicate_account", "message", "account " + account + " exists",
                    "data", json("re_code", reCode)));
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        String password = new String(cipher.doFinal(fromHex(r.require("password"))), StandardCharsets.UTF_8);
        if (password.length() < 6) {
            throw error(400, "user/invalid_password", "invalid password");
        }
        smsCodes.remove(mobile);
        addAccount(account, password, mobile);
        return json("code", 0, "account", account);
    }

    /** The SMS check of a WeChat user's number: a ticket, and the account the number has, if any. */
    private JSONObject checkMobile(Request r) throws Exception {
        String mobile = r.require("mobile");
        String given = r.get("code");
        if (given == null || given.isEmpty()) {
            throw error(400, "verify/empty_code", "missing verify code");
        }
        if (!given.equals(smsCodes.remove(mobile))) {
            throw error(400, "verify/code_error", "invalid verify code");
        }
        String ticket = verifyTicketFor(mobile);
        String account = accountOfMobile(mobile);
        if (account == null) {
            throw new Reply(404, json("error", "user/not_exists", "account", mobile, "verifycode", ticket));
        }
        return json("account", account, "verifycode", ticket);
    }

    /** A ticket saying the number passed an SMS check. */
    public String verifyTicketFor(String mobile) {
        String ticket = Long.toHexString(random.nextLong());
        verifyTickets.put(ticket, mobile);
        return ticket;
    }

    private String redeemTicket(Request r, String mobile, String key) throws Reply {
        String ticket = r.require(key);
        if (!mobile.equals(verifyTickets.remove(ticket))) {
            throw error(400, "verify/invalid_code", "the verification has expired");
        }
        return ticket;
    }

    private JSONObject bindWechatToMobile(Request r, boolean register) throws Exception {
        String mobile = r.require("mobile");
        String account = r.require("account");
        redeemTicket(r, mobile, "verifycode");
        if (register) {
            if (accounts.containsKey(account)) {
                throw error(400, "user/duplicate_account", "account " + account + " exists");
            }
            addAccount(account, "", mobile);
        } else if (!accounts.containsKey(account) || !mobile.equals(accounts.get(account).get("mobile"))) {
            throw error(400, "user/not_exists", "no such account for this number");
        }
        wechatBindings.put(r.require("code"), account);
        return json("code", 0, "account", account);
    }

    /** Binds the WeChat to an account proven by its password; another WeChat is replaced only when not exclusive. */
    private JSONObject bindWechatToAccount(Request r) throws Exception {
        String account = r.require("account");
        Map<String, String> data = accounts.get(account);
        if (data == null || !md5(data.get("password")).equalsIgnoreCase(r.require("password"))) {
            throw error(400, "user/wrong_password", "wrong account or password");
        }
        JSONObject wechat = r.body.getJSONObject("authorize");
        String code = wechat.getString("code");
        boolean bound = wechatBindings.containsValue(account) && !account.equals(wechatBindings.get(code));
        if (bound && wechat.optBoolean("exclusive")) {
            throw error(403, "wechat/account_bound", "the account is bound to another WeChat");
        }
        wechatBindings.values().removeIf(account::equals);
        wechatBindings.put(code, account);
        return json("external", json("nick", "WeChat " + code));
    }

    /** After a WeChat registration: the password of the number's account, with the WeChat bound. */
    private JSONObject setPasswordAfterWechat(Request r) throws Exception {
        String mobile = r.require("mobile");
        String password = r.require("password");
        if (!password.matches("(?=.*[A-Za-z])(?=.*\\d).{6,16}")) {
            throw error(400, "parameter/error", "invalid password");
        }
        redeemTicket(r, mobile, "code");
        String account = accountOfMobile(mobile);
        if (account == null) {
            account = mobile;
            addAccount(account, password, mobile);
        }
        accounts.get(account).put("password", password);
        wechatBindings.put(r.body.getJSONObject("authorize").getString("code"), account);
        return json("code", 0, "account", account);
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private JSONObject refresh(Request r) throws Exception {
        String refreshToken = r.require("refresh_token");
        JSONObject claims = verify(refreshToken, "refresh");
        if (claims == null || usedRefreshTokens.putIfAbsent(refreshToken, Boolean.TRUE) != null) {
            throw error(401, "token/invalid", "the refresh token is not valid");
        }
        return tokens(claims.getString("sub"));
    }

    private JSONObject campaign(String placement) throws Exception {
        JSONArray campaigns = new JSONArray();
        if (placement.startsWith("PGYMGR_ANDROID_STARTUP")) {
            boolean paid = placement.endsWith("_ADV");
            JSONObject ad = json("title", paid ? "Thanks for being a member" : "Try the paid plan",
                    "landing_url", BASE_URL + "/campaign/" + placement.toLowerCase(),
                    "medias", new JSONArray().put(json("media_url", BASE_URL + "/campaign/image.png")));
            campaigns.put(json("placement", placement, "advertisements", new JSONArray().put(ad)));
        }
        return json("campaigns", campaigns);
    }

    private JSONObject upgrade(Request r) throws Exception {
        String version = r.require("version");
        String expected = md5("android" + version + "*=checkupgrade=*");
        if (!expected.equalsIgnoreCase(r.require("auth"))) {
            throw error(403, "upgrade/bad_sign", "the request is not signed");
        }
        String latest = latestAppVersion;
        if (compareVersions(version, latest) >= 0) {
            throw error(404, "upgrade/latest", "this is the latest version");
        }
        String path = "/app/pgymanager-" + latest + ".apk";
        JSONObject info = json("versionno", latest, "downloadurl", BASE_URL + path,
                "md5", md5(apk(path)), "logs", new JSONArray().put(json("logs", "<ol><li>Version " + latest + "</li></ol>")));
        return json("isforce", forceUpgrade, "version", info);
    }

    /** The package file of a download path: a zip holding a manifest entry named after it. */
    private static byte[] apk(String path) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(entry("AndroidManifest.xml"));
            zip.write(path.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    // ---- payments (the orders of the signed-in account) ----

    /** Alipay's order string for an order, as the app hands it to the Alipay SDK. */
    private static String alipayOrderString(String sn, String paymentId) {
        // The string carries no sign or sign_type, unlike a real order string for Alipay's app
        // payment, which is signed.
        return "app_id=stub&method=alipay.trade.app.pay&biz_content=" + URLEncoder.encode(
                "{\"out_trade_no\":\"" + sn + "\",\"subject\":\"" + paymentId + "\"}", StandardCharsets.UTF_8);
    }

    private JSONObject createAlipayOrder(Request r) throws Exception {
        String paymentId = r.require("orderid");
        account(r);
        String sn = addOrder(paymentId);
        return json("code", 100, "datas", json("info", alipayOrderString(sn, paymentId)));
    }

    private JSONObject alipayOrder(Request r) throws Exception {
        account(r);
        String sn = r.require("sn");
        String paymentId = r.get("orderid");
        if (!orders.containsKey(sn) || paymentId != null && !paymentId.isEmpty() && !paymentId.equals(orders.get(sn))) {
            return json("code", 404, "message", "no such order");
        }
        return json("code", 100, "datas", json("parameter", alipayOrderString(sn, orders.get(sn))));
    }

    private JSONObject weixinOrder(Request r) throws Exception {
        account(r);
        String sn = r.require("sn");
        if (!orders.containsKey(sn)) {
            return json("datas", json("return_code", "FAIL", "return_msg", "no such order"));
        }
        // Here paysign is this server's HMAC-SHA256 of the sn alone, unlike WeChat Pay, whose sign
        // covers the payment fields with the merchant's key.
        return json("datas", json("return_code", "SUCCESS", "appid", "wxstub", "mch_id", "1900000109",
                "prepay_id", "wx" + sn, "nonce_str", Long.toHexString(random.nextLong()),
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "paysign", sign(sn)));
    }

    // ---- native password reset: answers in the XML form the old screens read ----

    private static String xml(int code, String... data) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><response><code>")
                .append(code).append("</code><message>").append(code == 0 ? "ok" : "failed").append("</message>");
        for (int i = 0; i < data.length; i += 2) {
            out.append("<data name=\"").append(data[i]).append("\">").append(data[i + 1]).append("</data>");
        }
        return out.append("</response>").toString();
    }

    /** The ways to reach the account: its mobile and, if it has one, its email. */
    private String passwordFind(Request r) throws Exception {
        Map<String, String> data = accounts.get(r.require("account"));
        if (data == null) {
            return xml(6001);
        }
        String mobile = data.get("mobile");
        String masked = mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
        return data.containsKey("email") ? xml(0, "mobile", masked, "email", data.get("email")) : xml(0, "mobile", masked);
    }

    private String passwordCode(Request r) throws Exception {
        String account = r.require("account");
        String type = r.require("type");
        String time = r.require("time");
        if (!md5(account + type + time + "verify.example").equalsIgnoreCase(r.require("sign"))) {
            return xml(6002);
        }
        if (!accounts.containsKey(account) || !accounts.get(account).containsKey(type)) {
            return xml(6001);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(account, code);
        System.out.println("[stub server] password reset code for " + account + " (" + type + "): " + code);
        return xml(0);
    }

    private String passwordVerify(Request r) throws Exception {
        String account = r.require("account");
        String sent = resetCodes.get(account);
        if (sent == null) {
            return xml(6015);
        }
        if (!sent.equals(r.get("code"))) {
            return xml(6014);
        }
        resetCodes.remove(account);
        String token = Long.toHexString(random.nextLong());
        resetTokens.put(token, account);
        return xml(0, "token", token, "timeout", "600");
    }

    private String passwordReset(Request r) throws Exception {
        String account = r.require("account");
        if (!account.equals(resetTokens.get(r.require("token")))) {
            return xml(6013);
        }
        Map<String, String> data = accounts.get(account);
        if ("true".equals(data.get("blocked"))) {
            return xml(6016);
        }
        resetTokens.remove(r.require("token"));
        data.put("password", r.require("password"));
        return xml(0);
    }

    /** A login page on another device (a browser's part): the URL its QR code shows. */
    public String newScanLogin() {
        String key = Long.toHexString(random.nextLong());
        scanLogins.put(key, "");
        return "https://login.vendor.example/qr/" + key;
    }

    private JSONObject scanLogin(String key) {
        if (!"".equals(scanLogins.get(key))) {
            return json("code", 404, "message", "this login code has expired");
        }
        return json("code", 0, "data", json("redirect", "https://login.vendor.example/qr/confirm", "key", key));
    }

    /** The signed-in user confirms the other device's login. */
    private JSONObject confirmScanLogin(Request r) throws Exception {
        Map<String, String> user = account(r);
        String key = r.require("key");
        if (!"".equals(scanLogins.get(key))) {
            return json("code", 404, "message", "this login code has expired");
        }
        for (Map.Entry<String, Map<String, String>> entry : accounts.entrySet()) {
            if (entry.getValue() == user) {
                scanLogins.put(key, entry.getKey());
            }
        }
        return json("code", 0);
    }

    /** An order for a payment (made by a pay request, or by the web shop's part in a run): its sn. */
    public String addOrder(String paymentId) {
        String sn = String.format("%016x", random.nextLong());
        orders.put(sn, paymentId);
        return sn;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private JSONObject webPackage() throws Exception {
        int version = webPackageVersion;
        return json("version", "1.0." + version, "downloadurl", BASE_URL + "/web/mobile.zip", "md5", md5(webZip(version)));
    }

    /**
     * The web package: the files of the server's web folder (stubs/stubserver/web, or -Dstub.web)
     * at the zip's root, with web.json's version set to the version it serves.
     */
    private static byte[] webZip(int version) throws Exception {
        java.io.File folder = new java.io.File(System.getProperty("stub.web", "stubs/stubserver/web"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            java.io.File[] files = folder.listFiles();
            java.util.Arrays.sort(files);
            for (java.io.File file : files) {
                byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
                if (file.getName().equals("web.json")) {
                    data = new JSONObject(new String(data, StandardCharsets.UTF_8)).put("version", "1.0." + version)
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(entry(file.getName()));
                zip.write(data);
            }
        }
        return bytes.toByteArray();
    }

    /** A zip entry with a fixed time, so that a file built again has the MD5 announced for it. */
    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ZIP_TIME);
        return entry;
    }

    private static String md5(String text) throws Exception {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A one-page PDF showing the text. */
    private static byte[] pdf(String text) {
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 100] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >>",
                null};
        String stream = "BT /F1 18 Tf 20 40 Td (" + text + ") Tj ET";
        objects[3] = "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream";
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A small blue square, the start-up ad's image. */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            raw.write(0);
            for (int x = 0; x < 16; x++) {
                raw.write(new byte[]{0x1E, (byte) 0x88, (byte) 0xE5});
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(deflated)) {
            raw.writeTo(out);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- the older router API: every reply {code, data}; 2006 = the session is not valid ----

    /** sn -> router: owner (account, "" when unbound), name, mac, ip, network (id or ""), online, model, inited. */
    public final Map<String, Map<String, String>> routers = new ConcurrentHashMap<>();
    /** network id -> owner, name, type (0 peer to peer, 1 hub and spoke). */
    public final Map<String, Map<String, String>> networks = new ConcurrentHashMap<>();
    /** sn -> the devices on its LAN: mac -> hostname, ip, brand, type. */
    public final Map<String, Map<String, Map<String, String>>> lanDevices = new ConcurrentHashMap<>();
    /** account -> the feedback it sent. */
    public final Map<String, java.util.List<String>> feedback = new ConcurrentHashMap<>();
    /** router session ("AccessToken/Secret") -> the router's sn. */
    private final Map<String, String> routerSessions = new ConcurrentHashMap<>();

    public Map<String, String> addRouter(String account, String sn, String name, boolean online) {
        Map<String, String> router = new ConcurrentHashMap<>(Map.of("owner", account, "name", name, "online", String.valueOf(online),
                "mac", "02:00:00:" + sn.substring(sn.length() - 6).replaceAll("(..)(?!$)", "$1:"), "ip", "192.168.1." + (routers.size() + 1),
                "network", "", "model", "R300", "inited", "true"));
        routers.put(sn, router);
        return router;
    }

    public String addNetwork(String account, String name, int type, String... sns) {
        String id = String.valueOf(networks.size() + 1);
        networks.put(id, new ConcurrentHashMap<>(Map.of("owner", account, "name", name, "type", String.valueOf(type))));
        for (String sn : sns) {
            routers.get(sn).put("network", id);
        }
        return id;
    }

    private static final java.util.Set<String> ROUTER_PATHS = java.util.Set.of("/upgrade/check", "/router/list", "/router/status",
            "/passport/login", "/passport/logout", "/network/list", "/feedback/save", "/router-mgr/info", "/router-mgr/reboot",
            "/router-mgr/reset", "/router-mgr/unbind", "/router-mgr/bind", "/cloud-network/", "/cloud-network/status", "/device/",
            "/device/memo", "/device/send-code", "/device/init");

    private static JSONObject ok(Object data) {
        return data == null ? json("code", 0) : json("code", 0, "data", data);
    }

    private static JSONObject speed(int speed) {
        return json("speed", speed, "unit", "KB/s");
    }

    private Object routerApi(Request r) throws Exception {
        try {
            switch (r.path) {
                case "/upgrade/check": {
                    String version = r.require("version");
                    boolean newer = compareVersions(version, latestAppVersion) < 0;
                    return ok(json("isupgrade", newer ? 1 : 0, "version", latestAppVersion, "updatetime", "2026-12-01",
                            "downloadurl", BASE_URL + "/app/pgymanager-" + latestAppVersion + ".apk"));
                }
                case "/router/list": {
                    String account = accountName(r);
                    JSONArray list = new JSONArray();
                    for (Map.Entry<String, Map<String, String>> e : routers.entrySet()) {
                        Map<String, String> router = e.getValue();
                        if (account.equals(router.get("owner"))) {
                            Map<String, String> network = networks.get(router.get("network"));
                            list.put(json("sn", e.getKey(), "name", router.get("name"), "mac", router.get("mac"), "ip", router.get("ip"),
                                    "isnetworked", network != null, "networkname", network == null ? "" : network.get("name")));
                        }
                    }
                    return ok(list);
                }
                case "/router/status": {
                    String account = accountName(r);
                    JSONObject status = new JSONObject();
                    for (Map.Entry<String, Map<String, String>> e : routers.entrySet()) {
                        if (account.equals(e.getValue().get("owner"))) {
                            status.put(e.getKey(), Boolean.parseBoolean(e.getValue().get("online")) ? "ONLINE" : "OFFLINE");
                        }
                    }
                    return ok(status);
                }
                case "/passport/login": {
                    String sn = r.require("sn");
                    Map<String, String> router = routers.get(sn);
                    if (router == null || !accountName(r).equals(router.get("owner"))) {
                        return json("code", 1003, "message", "not your router");
                    }
                    String accessToken = base64Url(random.generateSeed(12));
                    String secret = base64Url(random.generateSeed(12));
                    routerSessions.put(accessToken + "/" + secret, sn);
                    return ok(json("AccessToken", accessToken, "Secret", secret));
                }
                case "/passport/logout":
                    routerSessions.remove(bearer(r));
                    return ok(null);
                case "/network/list": {
                    String account = accountName(r);
                    JSONArray list = new JSONArray();
                    for (Map.Entry<String, Map<String, String>> e : networks.entrySet()) {
                        if (!account.equals(e.getValue().get("owner"))) {
                            continue;
                        }
                        int amount = 0;
                        for (Map<String, String> router : routers.values()) {
                            amount += e.getKey().equals(router.get("network")) ? 1 : 0;
                        }
                        list.put(json("networkid", Integer.parseInt(e.getKey()), "name", e.getValue().get("name"),
                                "type", Integer.parseInt(e.getValue().get("type")), "amount", amount, "visitoramount", 0, "memo", "",
                                "userid", account, "createtime", "2026-12-01 10:00:00", "updatetime", "2026-12-01 10:00:00"));
                    }
                    return ok(list);
                }
                case "/feedback/save":
                    feedback.computeIfAbsent(accountName(r), a -> new java.util.concurrent.CopyOnWriteArrayList<>())
                            .add(r.require("feedback") + (r.get("mobile") == null ? "" : " / " + r.get("mobile")));
                    return ok(null);
                default:
                    return routerMode(r, routerSn(r));
            }
        } catch (Reply reply) {
            if (reply.status == 401) {
                return json("code", 2006, "message", "login timeout");
            }
            throw reply;
        }
    }

    /** The router's own endpoints, for the router a router session was opened on. */
    private JSONObject routerMode(Request r, String sn) throws Exception {
        Map<String, String> router = routers.get(sn);
        switch (r.path) {
            case "/router-mgr/info": {
                // A reboot takes until the next look at the router.
                String status = router.remove("rebooting") != null ? "rebooting" : "online";
                return ok(json("sn", sn, "name", router.get("name"), "ip", router.get("ip"), "pic", "", "model_type", router.get("model"),
                        "ownerid", router.get("owner").isEmpty() ? JSONObject.NULL : router.get("owner"), "status", status));
            }
            case "/router-mgr/reboot":
                router.put("rebooting", "true");
                return ok(null);
            case "/router-mgr/reset":
                router.put("inited", "false");
                return ok(null);
            case "/router-mgr/unbind":
                router.put("owner", "");
                return ok(null);
            case "/router-mgr/bind": {
                String account = r.require("account");
                if (!accounts.containsKey(account)) {
                    return json("code", 1001, "message", "no such account");
                }
                router.put("owner", account);
                return ok(null);
            }
            case "/cloud-network/":
            case "/cloud-network/status": {
                String network = router.get("network");
                if (router.get("owner").isEmpty()) {
                    return ok(json("status", "unbinded"));
                }
                if (!networks.containsKey(network)) {
                    return ok(json("status", "no cloudvpn"));
                }
                JSONObject clients = new JSONObject();
                JSONObject online = new JSONObject();
                for (Map.Entry<String, Map<String, String>> e : routers.entrySet()) {
                    Map<String, String> member = e.getValue();
                    if (network.equals(member.get("network"))) {
                        online.put(e.getKey(), Boolean.parseBoolean(member.get("online")) ? "ONLINE" : "OFFLINE");
                        clients.put(member.get("name"), json("clientid", clients.length() + 1, "connect_type", "p2p", "devicetype", 0,
                                "ip", member.get("ip"), "iscurrent", e.getKey().equals(sn), "sn", e.getKey(), "mac", member.get("mac"),
                                "networkid", Integer.parseInt(network), "p2p_recv_speed", speed(0), "p2p_send_speed", speed(0),
                                "trans_recv_speed", speed(0), "trans_send_speed", speed(0)));
                    }
                }
                return r.path.endsWith("status") ? ok(json("status", "has cloudvpn", "onlinestatus", online))
                        : ok(json("status", "has cloudvpn", "networkname", networks.get(network).get("name"),
                        "speed", json("up", speed(0), "down", speed(0)), "clients", clients));
            }
            case "/device/": {
                JSONObject devices = new JSONObject();
                for (Map.Entry<String, Map<String, String>> e : lanDevices.getOrDefault(sn, Map.of()).entrySet()) {
                    Map<String, String> device = e.getValue();
                    devices.put(e.getKey(), json("mac", e.getKey(), "ip", device.get("ip"), "hostname", device.get("hostname"),
                            "brand", device.get("brand"), "alias", "", "type", device.get("type"), "up", speed(0), "down", speed(0)));
                }
                return ok(devices);
            }
            case "/device/memo": {
                String memo = r.get("memo");
                if (memo == null || memo.trim().isEmpty()) {
                    return json("code", 1014);
                }
                if (memo.length() > 32) {
                    return json("code", 1015);
                }
                router.put("name", memo);
                return ok(null);
            }
            case "/device/send-code": {
                String mobile = r.require("target");
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(mobile, code);
                System.out.println("[stub server] router set-up code for " + mobile + ": " + code);
                return ok(null);
            }
            case "/device/init": {
                if (!"POST".equals(r.method)) {
                    throw error(405, "api/method_not_allowed", r.method);
                }
                if (!r.require("code").equals(smsCodes.get(r.require("mobile")))) {
                    return json("code", 1002, "message", "wrong code");
                }
                router.put("password", r.require("pwd"));
                router.put("email", r.require("email"));
                router.put("mobile", r.require("mobile"));
                router.put("inited", "true");
                return ok(null);
            }
            default:
                throw error(404, "api/not_found", r.path);
        }
    }

    /** The router of the request's router session. */
    private String routerSn(Request r) throws Reply {
        String sn = routerSessions.get(bearer(r));
        if (sn == null) {
            throw error(401, "token/invalid", "no router session");
        }
        return sn;
    }

    private String bearer(Request r) {
        return r.authorization != null && r.authorization.startsWith("Bearer ") ? r.authorization.substring(7) : "";
    }

    /** The account of the request's session. */
    private String accountName(Request r) throws Exception {
        JSONObject claims = r.authorization != null && r.authorization.startsWith("Bearer ") ? verify(bearer(r), "access") : null;
        if (claims == null) {
            throw error(401, "token/invalid", "the access token is missing, wrong or expired");
        }
        return claims.getString("sub");
    }
}
