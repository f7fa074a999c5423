package unnamed;

import com.drarobex.main.util.Signature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the app's API server (accounts, billing, node list), which can't be had: a small HTTP
 * server on a free loopback port. The app reaches it through its own server-URL setting
 * (AccountManager.customBaseUrl with privacyAccepted). Every POST must carry its params sealed with the
 * app's Signature scheme (else 403); a signed request gets the session of its account (found by token, else
 * by device; a new guest account otherwise) in the envelope the client parses, {code, msg, data}, under the
 * keys as the client reads them: hidden in the client, so blank here too. Billing answers unpaid.
 * GET serves what was published with publish(), else 404.
 * Tests: ApiServer s = ApiServer.start(); point customBaseUrl at s.url(); s.requests(); s.stop().
 */
public class ApiServer {
    // The client's keys: hidden (blank) in its code, so blank here
    public static final String CODE = "", MSG = "", DATA = "", TOKEN = "", UID = "", ENCRYPTION_KEY = "",
            TOKEN_DURATION = "", SUBSCRIBED = "", VIP_ACTIVE = "", TRIAL_END_TIME = "";
    public static final long TOKEN_DURATION_MS = 24 * 3600 * 1000L;

    /** A request as received; params is null when its signature did not check out. */
    public static class Received {
        public final String method, path;
        public final Map<String, String> form;
        public final Map<String, String> params;

        Received(String method, String path, Map<String, String> form, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.form = form;
            this.params = params;
        }
    }

    public static class Account {
        public final String uid, token, encryptionKey, device;
        public final long loginTime = System.currentTimeMillis();

        Account(String uid, String device) {
            this.uid = uid;
            this.device = device;
            this.token = UUID.randomUUID().toString();
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            this.encryptionKey = java.util.Base64.getEncoder().encodeToString(key);
        }
    }

    public final HttpServer server;
    public final List<Received> received = new CopyOnWriteArrayList<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start() throws IOException {
        return new ApiServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Received> requests() {
        return Collections.unmodifiableList(received);
    }

    public void publish(String path, byte[] content) {
        files.put(path, content);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            received.add(new Received(exchange.getRequestMethod(), path, Collections.emptyMap(), null));
            byte[] file = files.get(path);
            reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        Map<String, String> params = null;
        for (String value : form.values()) {
            params = open(value);
            if (params != null) {
                break;
            }
        }
        received.add(new Received("POST", path, form, params));
        if (params == null) {
            reply(exchange, 403, new byte[0]);
            return;
        }
        try {
            reply(exchange, 200, envelope(1, "", session(params)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            reply(exchange, 500, new byte[0]);
        }
    }

    // The params a sealed value carries, null when it is no sealed JSON or its digest fails
    private static Map<String, String> open(String value) {
        try {
            JSONObject json = new JSONObject(new String(Signature.getDrarobexContent(value), StandardCharsets.UTF_8));
            Map<String, String> params = new ConcurrentHashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, json.optString(key));
            }
            return params;
        } catch (RuntimeException | JSONException e) {
            return null;
        }
    }

    // The account the request speaks for: by its token, else by its device, else a new guest
    private Account account(Map<String, String> params) {
        Account byToken = accounts.get(String.valueOf(params.get(TOKEN)));
        if (byToken != null) {
            return byToken;
        }
        String device = params.get("device");
        for (Account account : accounts.values()) {
            if (device != null && device.equals(account.device)) {
                return account;
            }
        }
        Account guest = new Account(String.valueOf(100000 + accounts.size()), device);
        accounts.put(guest.token, guest);
        return guest;
    }

    private JSONObject session(Map<String, String> params) throws JSONException {
        Account account = account(params);
        return new JSONObject()
                .put(TOKEN, account.token)
                .put(UID, account.uid)
                .put(ENCRYPTION_KEY, account.encryptionKey)
                .put(TOKEN_DURATION, TOKEN_DURATION_MS - (System.currentTimeMillis() - account.loginTime))
                .put(SUBSCRIBED, false)
                .put(VIP_ACTIVE, false)
                .put(TRIAL_END_TIME, 0L);
    }

    private static JSONObject envelope(int code, String msg, JSONObject data) throws JSONException {
        return new JSONObject().put(CODE, code).put(MSG, msg).put(DATA, data);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new ConcurrentHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
