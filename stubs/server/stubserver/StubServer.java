// Stand-in for the app's HTTP API server, its sign-in (ID) service, image resizer and ad feeds, used by tests and the start command.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** The secret EdaRegistry.getSessionSecret() returns. */
    static final String SESSION_SECRET = "SESSION_SECRET_PLACEHOLDER";
    private static final String SESSION_REQUEST = "X-Bribelia-Session-Request";

    private final HttpServer http;
    private final ExecutorService executor;
    private final String base;
    private final Api api;
    private final SecureRandom random = new SecureRandom();
    /** Session id (sha1 of nonce + secret) to user id, 0 = anonymous. Valid until expireSessions. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
    /** Keys issued by the ID service to user id; the app sends one as X-Bribelia-Auth-Key at getSession. */
    private final Map<String, Long> authKeys = new ConcurrentHashMap<String, Long>();

    /** The port the app's resources config_resizer_url, adfox_otherapps and adfox_recipe_list name. */
    private static final int PORT = 28473;

    /** Binds 127.0.0.1 on PORT with a fresh copy of the data set. */
    @SuppressWarnings("unchecked")
    public static StubServer start() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json");
        if (in == null) {
            throw new IOException("/stubserver/data.json is not on the class path");
        }
        Map<String, Object> data;
        try {
            data = (Map<String, Object>) Json.parse(new String(readAll(in), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        return new StubServer(data);
    }

    private StubServer(Map<String, Object> data) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        api = new Api(base, data);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Forgets every issued session, as a server restart would; with keys, the sign-in keys too, so renewing one fails. */
    public void expireSessions(boolean keys) {
        sessions.clear();
        if (keys) {
            authKeys.clear();
        }
    }

    /** Main API base; the client appends "/method?params". */
    public String apiUrl() {
        return base + "/api";
    }

    /** ID (sign-in) service base, with scheme. */
    public String idUrl() {
        return base + "/id";
    }

    /** ID service base without the scheme, for protocol + host concatenation. */
    public String idHost() {
        return idUrl().substring("http://".length());
    }

    /** The user a session id is bound to (0 = anonymous), or null when the server never issued it. */
    public Long sessionUser(String sessionId) {
        return sessions.get(sessionId);
    }

    /** Image resizer base, no trailing slash: requests are <base>/<signature>/c<W>x<H>/<host><path>. */
    public String resizerUrl() {
        return base + "/resizer";
    }

    /** AdFox banner XML feed; the client appends the screen width. */
    public String adfoxUrl() {
        return base + "/ads/adfox?p1=stub&pfc=a&puid13=";
    }

    /** Other-apps XML feed; contains '?' since the client appends &puid… params. */
    public String otherAppsUrl() {
        return base + "/ads/otherapps?p1=apps";
    }

    /** The recipe ids the server keeps in this user's cookbook. */
    public Set<Long> favourites(long userId) {
        return api.favourites(userId);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = StubServer.start();
        System.out.println("api      " + server.apiUrl());
        System.out.println("id       " + server.idUrl());
        System.out.println("resizer  " + server.resizerUrl());
        System.out.println("adfox    " + server.adfoxUrl());
        System.out.println("otherapps " + server.otherAppsUrl());
        System.out.println("Users: anna@example.com / anna123 (see stubserver/data.json). Stop with Ctrl+C.");
    }

    // ---- dispatch ------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(params(new String(body, StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/api/")) {
                serveApi(ex, path.substring("/api/".length()), params, body);
            } else if (path.startsWith("/id/")) {
                serveId(ex, path.substring("/id/".length()), params);
            } else if (path.startsWith("/resizer/") || path.startsWith("/img/")) {
                serveImage(ex, path, params);
            } else if (path.equals("/ads/adfox")) {
                send(ex, 200, "text/xml; charset=utf-8", adfoxXml(params.get("puid13")));
            } else if (path.equals("/ads/otherapps")) {
                send(ex, 200, "text/xml; charset=utf-8", otherAppsXml());
            } else if (path.equals("/ads/pixel")) {
                send(ex, 200, "text/plain", "OK");
            } else {
                send(ex, 200, "text/html; charset=utf-8", page(path));
            }
        } catch (Api.ApiError e) {
            sendJson(ex, e.status, status("error", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, status("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** The session handshake, then the API method for the session's user. */
    private void serveApi(HttpExchange ex, String method, Map<String, String> params, byte[] body) throws IOException {
        if (method.equals("getSession")) {
            String nonce = newToken();
            String authKey = ex.getRequestHeaders().getFirst("X-Bribelia-Auth-Key");
            Long user = authKey == null ? null : authKeys.get(authKey);
            if (user == null && authKey != null && !authKey.isEmpty()) {
                throw new Api.ApiError(403, "sign-in key not known");
            }
            sessions.put(sha1Hex(nonce + SESSION_SECRET), user == null ? 0L : user);
            ex.getResponseHeaders().set(SESSION_REQUEST, nonce);
            sendJson(ex, 200, status("ok", "session issued"));
            return;
        }
        String sessionId = ex.getRequestHeaders().getFirst("X-Bribelia-Session-Id");
        Long user = sessionId == null ? null : sessions.get(sessionId);
        if (user == null) {
            ex.getResponseHeaders().set(SESSION_REQUEST, newToken());
            sendJson(ex, 200, status("error", "session required"));
            return;
        }
        sendJson(ex, 200, api.call(method, params, body, user));
    }

    // ---- ID service ------------------------------------------------------------------------------

    /** ID methods are matched by their last path segment, so a path resource such as "api" before them does not matter. */
    private void serveId(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String method = path.startsWith("web/") ? path : path.substring(path.lastIndexOf('/') + 1);
        if (method.equals("mconfig")) {
            Map<String, Object> services = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : api.idServices.entrySet()) {
                Map<String, Object> service = new LinkedHashMap<String, Object>();
                service.put("scope", e.getValue());
                service.put("url", idUrl() + "/web/" + e.getKey().toLowerCase());
                services.put(e.getKey(), service);
            }
            sendJson(ex, 200, services);
        } else if (method.equals("mpasswordlogin")) {
            Long user = api.login(value(p, "email"), value(p, "password"));
            sendJson(ex, 200, loginResult(user, "Wrong e-mail or password"));
        } else if (method.equals("mgooglelogin") || method.equals("mfacebooklogin")) {
            String token = value(p, "accessToken");
            sendJson(ex, 200, loginResult(token.isEmpty() ? null : api.socialLogin(token), "No access token"));
        } else if (method.equals("web/login")) {
            Long user = api.login(value(p, "email"), value(p, "password"));
            redirect(ex, user == null ? idUrl() + "/fail?error=wrong_credentials" : idUrl() + "/success?key=" + newKey(user));
        } else if (method.equals("web/deny")) {
            redirect(ex, idUrl() + "/fail?denied=access_denied");
        } else if (method.startsWith("web/")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Sign in: " + method.substring(4) + "</h1>"
                    + "<form method=\"post\" action=\"" + idUrl() + "/web/login\">"
                    + "<p>E-mail <input name=\"email\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                    + "<p><input type=\"submit\" value=\"Sign in\"></p></form>"
                    + "<p><a href=\"" + idUrl() + "/web/deny\">Cancel</a></p></body></html>");
        } else if (method.equals("success") || method.equals("fail")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Sign-in " + method + ".</p></body></html>");
        } else {
            sendJson(ex, 404, status("error", "unknown ID method " + method));
        }
    }

    /** The answer AuthorizationProvider.ApiResult reads: success, key, error. */
    private Map<String, Object> loginResult(Long user, String failure) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("success", user != null);
        json.put("key", user == null ? "" : newKey(user));
        json.put("error", user == null ? failure : "");
        return json;
    }

    private String newKey(long user) {
        String key = newToken();
        authKeys.put(key, user);
        return key;
    }

    // ---- images, ads and pages -----------------------------------------------------------------

    private static final Pattern RESIZE = Pattern.compile("/c(\\d+|-)x(\\d+|-)/");
    private static final Pattern PHOTO = Pattern.compile("/img/photos/(\\d+)\\.jpg$");

    /** An uploaded photo's bytes, else a small generated PNG sized as the resizer path or w/h params ask. */
    private void serveImage(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        Matcher photo = PHOTO.matcher(path);
        byte[] uploaded = photo.find() ? api.photoBytes(Long.parseLong(photo.group(1))) : null;
        if (uploaded != null) {
            send(ex, 200, "image/jpeg", uploaded);
            return;
        }
        String w = p.get("w"), h = p.get("h");
        Matcher size = RESIZE.matcher(path);
        if (size.find()) {
            w = size.group(1);
            h = size.group(2);
        }
        int width = w == null || w.equals("-") ? 0 : Math.min(1024, Integer.parseInt(w));
        int height = h == null || h.equals("-") ? 0 : Math.min(1024, Integer.parseInt(h));
        if (width == 0) {
            width = height == 0 ? 320 : height * 4 / 3;
        }
        if (height == 0) {
            height = width * 3 / 4;
        }
        String key = path.substring(path.indexOf("/img/") >= 0 ? path.indexOf("/img/") : 0);
        send(ex, 200, "image/png", Png.solid(Math.max(1, width), Math.max(1, height), key.hashCode()));
    }

    /** AdFox banner XML from the data set's banner; the image fits the width the client sends. URLs carry bare '&', which the client escapes before parsing. */
    @SuppressWarnings("unchecked")
    private String adfoxXml(String width) {
        Map<String, Object> banner = (Map<String, Object>) api.ads.get("banner");
        int w = 320;
        try {
            w = Math.min(1024, Integer.parseInt(width));
        } catch (RuntimeException e) {
            // no width: keep the default
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>"
                + "<AdImageStatic>" + base + "/img/ads/banner.png?w=" + w + "&h=" + (w / 5) + "</AdImageStatic>"
                + "<AdClickURL>" + base + "/ads/click?banner=" + escape(urlEncode(banner.get("name"))) + "</AdClickURL>"
                + "<LoadControl>" + base + "/ads/pixel?event=load</LoadControl>"
                + "<CloseControl>" + base + "/ads/pixel?event=close</CloseControl>"
                + "<ListOffset>" + banner.get("listOffset") + "</ListOffset>"
                + "<ListRepeatInterval>" + banner.get("listRepeatInterval") + "</ListRepeatInterval>"
                + "<SpecialSectionName>" + escape(banner.get("name")) + "</SpecialSectionName>"
                + "<AdShowInterval>" + banner.get("showInterval") + "</AdShowInterval>"
                + "<IsInternal>" + banner.get("internal") + "</IsInternal>"
                + "</root>";
    }

    /** Other-apps XML: one Item per entry of the data set, numbered in order. */
    @SuppressWarnings("unchecked")
    private String otherAppsXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>");
        sb.append("<LoadControl>").append(base).append("/ads/pixel?event=apps</LoadControl>");
        int number = 0;
        for (Object o : (List<Object>) api.ads.get("apps")) {
            Map<String, Object> app = (Map<String, Object>) o;
            number++;
            sb.append("<Item><Number>").append(number).append("</Number>");
            sb.append("<Name>").append(escape(app.get("name"))).append("</Name>");
            if (Boolean.TRUE.equals(app.get("header"))) {
                sb.append("<IsHeader>true</IsHeader>");
            } else {
                sb.append("<IsHeader>false</IsHeader>");
                sb.append("<AppId>").append(escape(app.get("appId"))).append("</AppId>");
                sb.append("<Image>").append(base).append("/img/apps/").append(number).append(".png</Image>");
                sb.append("<Link>").append(base).append("/apps/").append(escape(app.get("appId"))).append("</Link>");
                sb.append("<Description>").append(escape(app.get("description"))).append("</Description>");
            }
            sb.append("</Item>");
        }
        return sb.append("</root>").toString();
    }

    /** A plain page for any other link the app opens (ad click, share, video, profile, other app). */
    private static String page(String path) {
        return "<html><head><meta charset=\"utf-8\"><title>Stand-in page</title></head><body><h1>Stand-in page</h1><p>"
                + escape(path) + "</p></body></html>";
    }

    // ---- HTTP helpers ----------------------------------------------------------------------------

    private static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "text/json; charset=utf-8", Json.write(json));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/html; charset=utf-8", "<html><body><a href=\"" + location + "\">continue</a></body></html>");
    }

    private static Map<String, Object> status(String status, String message) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("status", status);
        json.put("message", message);
        return json;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (query == null) {
            return result;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new Api.ApiError(400, "bad parameter " + pair);
            }
        }
        return result;
    }

    private static String urlEncode(Object text) {
        try {
            return URLEncoder.encode(String.valueOf(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static String escape(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    static String sha1Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
