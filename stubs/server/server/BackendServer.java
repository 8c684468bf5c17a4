// Stands in for the app's backend: the HTTP JSON API the app reaches at Server.domain + Server.api ("/api/v1").
// It serves every endpoint the app calls from an in-memory store loaded from a JSON data file given at start.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves a JSON API from one in-memory JSONObject store. The constructor reads the data file and
 * fills in its address and date placeholders. It also adds empty arrays for absent tables and
 * raises seq to the largest id, so new ids go past it. handle answers image and video paths with a
 * generated PNG. For other paths it builds a Req and runs route under a lock on the server, so the
 * store and the session maps see one request at a time. route checks method and path patterns in
 * order and returns JSON, or throws Fail, whose status and body handle sends back. Logins swap a
 * code from sendCode for a bearer token.
 */
public class BackendServer {
    static final String API = "/api/v1";
    static final String EMAIL = "[^@\\s/]+@[^@\\s/]+\\.[^@\\s/]+", PHONE = "\\+?[0-9]{10,14}";
    static final String[] TABLES = {"sources", "events", "categories", "news", "headlines", "slides", "ads", "versions",
            "teams", "seasons", "fixtures", "lotteries", "users", "forecasts", "comments"};
    static final Set<String> FINISHED = new HashSet<>(Arrays.asList("FT", "FT_PEN", "AET"));
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Map<String, String> LAST_CODES = new ConcurrentHashMap<>();

    final HttpServer http;
    final JSONObject db;
    final Map<String, String> codes = new HashMap<>();
    final Map<String, JSONObject> tokens = new HashMap<>();
    final Map<String, Set<String>> bookmarks = new HashMap<>();
    final Map<String, Map<String, Integer>> feedbacks = new HashMap<>();
    final Map<String, byte[]> avatars = new HashMap<>();
    final Random random = new Random();
    int seq = 100;

    static class Fail extends RuntimeException {
        final int code;
        final JSONObject body;

        Fail(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    public static BackendServer start(int port, String dataFile) throws IOException {
        return new BackendServer(port, dataFile);
    }

    /** The last one-time password issued for a phone number or email (the code the server "sends"). */
    public static String lastCode(String input) {
        return LAST_CODES.get(input);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length > 0 ? args[0] : "stubs/server/sample-data.json");
        System.out.println("BackendServer listening on http://127.0.0.1:" + server.port() + API);
    }

    BackendServer(int port, String dataFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // "{base}" in the data stands for this server's address, "{day+N}" for the date N days from today
        String text = Files.readString(Path.of(dataFile), UTF_8).replace("{base}", "http://127.0.0.1:" + port());
        text = Pattern.compile("\\{day([+-]\\d+)\\}").matcher(text)
                .replaceAll(m -> LocalDate.now().plusDays(Integer.parseInt(m.group(1))).toString());
        try {
            db = new JSONObject(text);
            for (String table : TABLES) {
                if (!db.has(table)) db.put(table, new JSONArray());
                for (JSONObject o : list(table)) seq = Math.max(seq, o.optInt("id"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    class Req {
        final HttpExchange ex;
        final String method;
        final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final byte[] raw;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            seg = ex.getRequestURI().getPath().substring(API.length()).replaceAll("^/+|/+$", "").split("/");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                query.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
            }
            raw = ex.getRequestBody().readAllBytes();
        }

        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != seg.length) return false;
            for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(seg[i])) return false;
            return true;
        }

        String q(String key) {
            return query.containsKey(key) ? URLDecoder.decode(query.get(key), UTF_8) : "";
        }

        int num(String key, int def) {
            try {
                return Math.max(1, Integer.parseInt(q(key)));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        // "filters=type:video,keyword:K" -> {type=video, keyword=K}; the raw text is split before decoding
        Map<String, String> filters() {
            Map<String, String> f = new LinkedHashMap<>();
            String v = query.get("filters");
            if (v != null && !v.isEmpty()) for (String kv : v.split(",")) {
                int i = kv.indexOf(':');
                f.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            return f;
        }

        JSONObject body() throws JSONException {
            String s = new String(raw, UTF_8).trim();
            return s.startsWith("{") ? new JSONObject(s) : new JSONObject();
        }

        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + port());
        }

        String pageUrl(int page) {
            StringBuilder b = new StringBuilder(base() + ex.getRequestURI().getRawPath() + "?page=" + page);
            for (Map.Entry<String, String> e : query.entrySet())
                if (!e.getKey().equals("page")) b.append('&').append(e.getKey()).append('=').append(e.getValue());
            return b.toString();
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Object out;
        int code = 200;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/images/") || path.startsWith("/videos/")) { // a video: its generated placeholder bytes
                send(ex, 200, "image/png", png(path));
                return;
            }
            if (!path.startsWith(API + "/")) throw fail(404, "Not Found");
            synchronized (this) {
                out = route(new Req(ex));
            }
            if (out == null) return;
        } catch (Fail f) {
            code = f.code;
            out = f.body;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = new JSONObject(Collections.singletonMap("message", "Server Error"));
        }
        send(ex, code, "application/json; charset=utf-8", out.toString().getBytes(UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }

    Object route(Req r) throws Exception {
        JSONObject me = user(r);
        Map<String, String> f = r.filters();
        if (r.is("GET", "app/android/versions/last")) return o("data", versions().get(0));
        if (r.is("GET", "app/android/versions/summary")) return o("data", new JSONArray(versions()));
        if (r.is("GET", "app/homepage/teams")) {
            JSONArray a = new JSONArray();
            for (JSONObject t : list("teams"))
                if (t.optBoolean("homepage")) a.put(o("team_id", t.opt("id"), "season_id", t.opt("season_id"),
                        "logo_path", t.opt("logo_path"), "name", t.opt("name"), "persian_name", t.opt("persian_name")));
            return o("data", a);
        }
        if (r.is("PUT", "users/*/password")) return sendCode(r.seg[1].trim());
        if (r.is("POST", "sessions")) return login(r.body());
        if (r.is("DELETE", "sessions")) {
            auth(me);
            tokens.remove(token(r));
            return o("message", "Successfully logged out");
        }
        // the app reads id "null" as "no valid session" and then clears its profile and token
        if (r.is("GET", "user")) return userJson(me);
        if (r.is("PUT", "user/profile")) return profile(auth(me), r.body());
        if (r.is("POST", "user/avatar")) return avatar(auth(me), r);
        if (r.is("GET", "users/*/avatar")) {
            byte[] b = avatars.get(r.seg[1]);
            if (b == null) throw fail(404, "Not Found");
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(b));
            send(r.ex, 200, type != null ? type : "application/octet-stream", b);
            return null;
        }
        if (r.is("GET", "user/comments")) {
            List<JSONObject> l = new ArrayList<>();
            String uid = auth(me).optString("id");
            for (JSONObject c : list("comments"))
                if (c.optString("user_id").equals(uid))
                    l.add(0, comment(c).put("news_title", need("news", c.optString("news_id")).opt("title")));
            return page(r, l);
        }
        if (r.is("GET", "user/comments/feedbacks")) {
            List<JSONObject> l = new ArrayList<>();
            for (Map.Entry<String, Integer> e : votes(auth(me)).entrySet())
                l.add(o("comment_id", e.getKey(), "type", e.getValue()));
            return page(r, l);
        }
        if (r.is("GET", "categories")) {
            List<JSONObject> l = select("categories", f);
            l.sort(Comparator.comparingInt(c -> c.optInt("position")));
            return array(l, "id name position created_at updated_at");
        }
        if (r.is("GET", "slides")) {
            List<JSONObject> l = select("slides", f);
            l.sort(Comparator.comparingInt(s -> s.optInt("priority")));
            JSONArray a = array(l, "id title link image_path priority publish_at publish_until");
            for (int i = 0; i < l.size(); i++) a.getJSONObject(i).put("is_video", l.get(i).optBoolean("is_video"));
            return a;
        }
        if (r.is("GET", "news")) return o("news", page(r, news(r, list("news"), me)), "ads", listAds(r));
        if (r.is("GET", "headlines")) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject h : byDate(select("headlines", f))) l.add(headline(h, me));
            return page(r, l);
        }
        if (r.is("GET", "news/*")) {
            JSONObject n = need("news", r.seg[1]);
            n.put("seen", n.optInt("seen") + 1);
            JSONObject item = newsItem(n, me).put("content", n.opt("content"));
            if (n.has("video_size")) item.put("video_size", n.opt("video_size"));
            JSONObject res = o("new", item), ad = find("ads", n.optString("ad_id"));
            if (ad != null) res.put("ad", pick(ad, "id title image_path buttons"));
            return res;
        }
        if (r.is("GET", "news/*/comments")) {
            String id = need("news", r.seg[1]).optString("id");
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject c : list("comments"))
                if (c.optString("news_id").equals(id) && c.isNull("reply_to")) l.add(0, comment(c));
            return page(r, l);
        }
        if (r.is("POST", "news/*/comments")) return postComment(need("news", r.seg[1]), r.body(), me);
        if (r.is("GET", "comments/*")) return o("data", comment(need("comments", r.seg[1])));
        if (r.is("POST", "news/*/comments/*/feedbacks") || r.is("DELETE", "news/*/comments/*/feedbacks")) {
            Map<String, Integer> votes = votes(auth(me));
            String id = need("comments", r.seg[3]).optString("id");
            if (r.method.equals("DELETE")) votes.remove(id);
            else {
                int type = r.body().optInt("type", -1);
                if (type != 0 && type != 1) throw invalid("type", "The type must be 0 or 1.");
                votes.put(id, type);
            }
            return o("message", "successful");
        }
        if (r.is("GET", "ads/*/url")) {
            JSONObject ad = need("ads", r.seg[1]);
            ad.put("clicks", ad.optInt("clicks") + 1);
            r.ex.getResponseHeaders().set("Location", ad.optString("url"));
            send(r.ex, 302, "text/plain", new byte[0]);
            return null;
        }
        if (r.is("POST", "user/bookmarks/*")) return addBookmarks(auth(me), kind(r.seg[2]), r.body());
        if (r.is("DELETE", "user/bookmarks/*/*")) {
            marks(auth(me), kind(r.seg[2])).remove(need(r.seg[2], r.seg[3]).optString("id"));
            return o("message", "Bookmark removed successfully");
        }
        if (r.is("GET", "user/bookmarks/*")) {
            List<JSONObject> l = new ArrayList<>();
            for (String id : marks(auth(me), kind(r.seg[2]))) {
                JSONObject x = find(r.seg[2], id);
                if (x != null) l.add(0, r.seg[2].equals("news") ? newsItem(x, me) : headline(x, me));
            }
            return page(r, l);
        }
        if (r.is("GET", "user/forecasts")) {
            List<JSONObject> l = new ArrayList<>();
            String uid = auth(me).optString("id");
            for (JSONObject fc : list("forecasts"))
                if (fc.optString("user_id").equals(uid))
                    l.add(0, forecast(fc, r.q("include").contains("fixture")));
            return page(r, l);
        }
        if (r.is("GET", "user/scores")) return scores(auth(me));
        if (r.is("POST", "forecasts")) return saveForecast(auth(me), null, r.body());
        if (r.is("PATCH", "forecasts/*")) {
            JSONObject fc = need("forecasts", r.seg[1]);
            if (!fc.optString("user_id").equals(auth(me).optString("id"))) throw fail(404, "No query results");
            return saveForecast(me, fc, r.body());
        }
        if (r.is("GET", "lotteries")) {
            JSONArray a = new JSONArray();
            for (JSONObject l : select("lotteries", f)) {
                JSONObject x = pick(l, "id title image_path start_at start_at_georgian end_at end_at_georgian");
                JSONArray w = l.optJSONArray("winners");
                if (w != null && w.length() > 0) {
                    JSONObject winners = new JSONObject();
                    for (int i = 0; i < w.length(); i++)
                        winners.put(String.valueOf(i), pick(w.getJSONObject(i), "id username fullname avatar_path score"));
                    x.put("winners", winners);
                }
                a.put(x);
            }
            return o("data", a);
        }
        if (r.is("GET", "seasons")) {
            JSONArray a = new JSONArray();
            for (JSONObject s : select("seasons", f))
                a.put(pick(s, "id name league_id league_name league_persian_name league_image_path description slug stages rounds")
                        .put("active", s.optBoolean("active")));
            return o("data", a);
        }
        if (r.is("GET", "seasons/*/fixtures")) {
            String id = need("seasons", r.seg[1]).optString("id");
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject x : select("fixtures", f)) if (x.optString("season_id").equals(id)) l.add(x);
            l.sort(Comparator.comparing(x -> x.optString("start")));
            JSONArray a = new JSONArray();
            for (JSONObject x : l) a.put(fixture(x, r.q("include")));
            return a;
        }
        if (r.is("GET", "seasons/*/standing/playoffs")) {
            JSONObject rounds = new JSONObject();
            JSONArray nodes = need("seasons", r.seg[1]).optJSONArray("playoffs");
            for (int i = 0; nodes != null && i < nodes.length(); i++) {
                JSONObject n = nodes.getJSONObject(i), m = pick(n, "node_id child parent");
                m.put("fixture", fixture(need("fixtures", n.optString("fixture")), "teams"));
                if (n.has("fixture'")) m.put("fixture'", fixture(need("fixtures", n.optString("fixture'")), "teams"));
                if (!rounds.has(n.optString("round"))) rounds.put(n.optString("round"), new JSONObject());
                rounds.getJSONObject(n.optString("round")).put(n.optString("node_id"), m);
            }
            return rounds;
        }
        if (r.is("GET", "teams/*/honors")) {
            JSONArray ids = need("teams", r.seg[1]).optJSONArray("honors");
            List<JSONObject> l = new ArrayList<>();
            for (int i = 0; ids != null && i < ids.length(); i++) l.add(need("news", ids.optString(i)));
            return page(r, news(r, l, me));
        }
        if (r.is("GET", "teams/*/members/*")) {
            JSONObject m = need("teams", r.seg[1]).optJSONObject("members");
            if (m == null || !m.has(r.seg[3])) throw fail(404, "No query results");
            return o("data", m.getJSONObject(r.seg[3]));
        }
        if (r.is("GET", "*/*/news") && Arrays.asList("categories", "teams", "events", "sources").contains(r.seg[0])) {
            String id = need(r.seg[0], r.seg[1]).optString("id");
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject n : list("news"))
                if (r.seg[0].equals("sources") ? n.optString("source_id").equals(id) : has(n.optJSONArray(r.seg[0]), id)) l.add(n);
            return page(r, news(r, l, me)).put("ads", listAds(r));
        }
        throw fail(404, "Not Found");
    }

    // ---- users and sessions

    JSONObject sendCode(String input) throws JSONException {
        boolean email = input.contains("@");
        if (!input.matches(email ? EMAIL : PHONE)) throw invalid(email ? "email" : "tell", "The format is invalid.");
        JSONObject u = userBy(input);
        if (u == null) {
            u = o("id", ++seq, email ? "email" : "tell", input, "active", false);
            db.getJSONArray("users").put(u);
        }
        String code = String.format("%05d", random.nextInt(100000));
        codes.put(input, code);
        LAST_CODES.put(input, code);
        System.out.println("[BackendServer] one-time password for " + input + ": " + code);
        return o("status", "successful", "active", u.optBoolean("active"));
    }

    JSONObject login(JSONObject b) throws JSONException {
        String input = null;
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("password")) input = b.optString(k).trim();
        }
        String code = input == null ? null : codes.get(input);
        if (code == null || !code.equals(b.optString("password").trim())) throw fail(401, "Invalid credentials.");
        codes.remove(input);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userBy(input));
        return o("access_token", token, "token_type", "Bearer");
    }

    static String token(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    JSONObject user(Req r) {
        return tokens.get(token(r));
    }

    static JSONObject auth(JSONObject me) {
        if (me == null) throw fail(401, "Unauthenticated.");
        return me;
    }

    JSONObject userBy(String input) {
        for (JSONObject u : list("users"))
            if (input.equalsIgnoreCase(u.optString("email")) || input.equals(u.optString("tell"))) return u;
        return null;
    }

    static JSONObject userJson(JSONObject u) throws JSONException {
        return pick(u, "id fullname birthdate username email gender tell avatar_path")
                .put("active", u != null && u.optBoolean("active"));
    }

    JSONObject profile(JSONObject me, JSONObject b) throws JSONException {
        String[][] rules = {{"username", ".{1,30}"}, {"gender", "male|female"}, {"email", EMAIL}, {"tell", PHONE},
                {"fullname", ".{1,60}"}, {"birthdate", "\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}"}};
        JSONObject errors = new JSONObject();
        for (String[] rule : rules) {
            if (!b.has(rule[0])) continue;
            String v = b.optString(rule[0]).trim();
            String error = !v.matches(rule[1]) ? "The " + rule[0] + " format is invalid."
                    : rule[0].matches("username|email|tell") && taken(rule[0], v, me) ? "The " + rule[0] + " has already been taken." : null;
            if (error != null) errors.put(rule[0], new JSONArray().put(error));
        }
        if (errors.length() > 0) throw new Fail(422, o("message", "The given data was invalid.", "errors", errors));
        for (String[] rule : rules) if (b.has(rule[0])) me.put(rule[0], b.optString(rule[0]).trim());
        if (!me.isNull("username")) me.put("active", true);
        return o("code", 200, "message", "successful");
    }

    boolean taken(String field, String value, JSONObject me) {
        for (JSONObject u : list("users")) if (u != me && value.equalsIgnoreCase(u.optString(field))) return true;
        return false;
    }

    JSONObject avatar(JSONObject me, Req r) throws JSONException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type")));
        byte[] file = m.find() ? part(r.raw, m.group(1), "avatar") : null;
        if (file == null || file.length == 0) throw invalid("avatar", "The avatar must be an image.");
        avatars.put(me.optString("id"), file);
        String path = r.base() + API + "/users/" + me.optString("id") + "/avatar?v=" + (++seq);
        me.put("avatar_path", path);
        return o("message", "successful", "avatar_path", path);
    }

    // the content of the multipart part with the given name
    static byte[] part(byte[] body, String boundary, String name) {
        String s = new String(body, ISO_8859_1), d = "--" + boundary;
        for (int i = s.indexOf(d), next; i >= 0 && (next = s.indexOf(d, i + d.length())) >= 0; i = next) {
            String p = s.substring(i + d.length(), next);
            int h = p.indexOf("\r\n\r\n");
            if (h >= 0 && p.substring(0, h).contains("name=\"" + name + "\"")) {
                String c = p.substring(h + 4);
                return (c.endsWith("\r\n") ? c.substring(0, c.length() - 2) : c).getBytes(ISO_8859_1);
            }
        }
        return null;
    }

    // ---- news, headlines, comments, bookmarks

    List<JSONObject> news(Req r, List<JSONObject> from, JSONObject me) throws JSONException {
        Map<String, String> f = r.filters();
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject n : from) if (keep(n, f)) l.add(n);
        if ("seen".equals(f.get("sort"))) l.sort(Comparator.comparingInt(n -> -n.optInt("seen")));
        else l = byDate(l);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : l) out.add(newsItem(n, me));
        return out;
    }

    static List<JSONObject> byDate(List<JSONObject> l) {
        l.sort(Comparator.comparing((JSONObject x) -> x.optString("publish_at")).reversed());
        return l;
    }

    JSONObject newsItem(JSONObject n, JSONObject me) throws JSONException {
        String id = n.optString("id");
        JSONObject o = pick(n, "id title images seen special_tag publish_at created_at updated_at persian_date source_id video video_length emotions");
        int count = 0;
        for (JSONObject c : list("comments")) if (c.optString("news_id").equals(id)) count++;
        o.put("comments", count).put("bookmarked", me != null && marks(me, "news").contains(id));
        o.put("source", pick(find("sources", n.optString("source_id")), "id name logo_path url"));
        JSONArray events = new JSONArray(), ids = n.optJSONArray("events");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject e = find("events", ids.optString(i));
            if (e != null) events.put(pick(e, "id name image").put("pivot", o("eventable_id", n.opt("id"), "event_id", e.opt("id"))));
        }
        return o.put("events", events);
    }

    JSONObject headline(JSONObject h, JSONObject me) throws JSONException {
        return pick(h, "id title images publish_at created_at updated_at persian_date")
                .put("bookmarked", me != null && marks(me, "headlines").contains(h.optString("id")));
    }

    JSONArray listAds(Req r) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        if (r.num("page", 1) == 1) for (JSONObject a : list("ads")) if (a.has("position")) l.add(a);
        return array(l, "id image_path url position clicks");
    }

    JSONObject comment(JSONObject c) throws JSONException {
        String id = c.optString("id");
        int likes = c.optInt("likes"), dislikes = c.optInt("dislikes");
        for (Map<String, Integer> votes : feedbacks.values()) {
            Integer t = votes.get(id);
            if (t != null && t == 1) likes++;
            if (t != null && t == 0) dislikes++;
        }
        JSONObject o = pick(c, "id news_id reply_to nick_name content date").put("likes", likes).put("dislikes", dislikes);
        JSONObject u = find("users", c.optString("user_id"));
        if (u != null) o.put("user", pick(u, "fullname username avatar_path"));
        JSONArray replies = new JSONArray();
        for (JSONObject x : list("comments")) if (id.equals(x.optString("reply_to"))) replies.put(comment(x));
        return o.put("replies", replies);
    }

    JSONObject postComment(JSONObject n, JSONObject b, JSONObject me) throws JSONException {
        String text = b.optString("content").trim();
        if (text.isEmpty()) throw invalid("content", "The content field is required.");
        Object replyTo = null;
        if (!b.isNull("reply_to")) {
            JSONObject parent = need("comments", b.optString("reply_to"));
            if (!parent.optString("news_id").equals(n.optString("id"))) throw invalid("reply_to", "The comment is not on this news.");
            replyTo = parent.opt("id");
        }
        String nick = b.optString("nick_name").trim();
        db.getJSONArray("comments").put(o("id", ++seq, "news_id", n.opt("id"), "reply_to", replyTo,
                "user_id", me == null ? null : me.opt("id"), "nick_name", nick.isEmpty() ? "unknown" : nick,
                "content", text, "date", LocalDateTime.now().format(TIME), "likes", 0, "dislikes", 0));
        return o("message", "successful");
    }

    Map<String, Integer> votes(JSONObject me) {
        return feedbacks.computeIfAbsent(me.optString("id"), k -> new LinkedHashMap<>());
    }

    static String kind(String s) {
        if (!s.equals("news") && !s.equals("headlines")) throw fail(404, "Not Found");
        return s;
    }

    Set<String> marks(JSONObject me, String kind) {
        return bookmarks.computeIfAbsent(me.optString("id") + "/" + kind, k -> new LinkedHashSet<>());
    }

    // body {"id": "5"} or the batch form {"id": "1,2,3", "batch": "true"} (unknown ids in a batch are skipped)
    JSONObject addBookmarks(JSONObject me, String kind, JSONObject b) throws JSONException {
        boolean batch = b.optString("batch").equals("true");
        for (String id : b.optString("id").split(",")) {
            JSONObject x = find(kind, id.trim());
            if (x == null && !batch) throw fail(404, "No query results");
            if (x != null) marks(me, kind).add(x.optString("id"));
        }
        return o("message", batch ? "Bookmarks saved successfully" : "Bookmarked successfully");
    }

    // ---- fixtures, forecasts, scores

    JSONObject fixture(JSONObject f, String include) throws JSONException {
        JSONObject o = pick(f, "id season_id stage_id round_id group start status minute extra_minute injury_minute localteam_id visitorteam_id");
        o.put("starting_at", f.opt("start")).put("league_id", pick(find("seasons", f.optString("season_id")), "league_id").opt("league_id"));
        o.put("scores", pick(f.optJSONObject("scores"), "localteam_score visitorteam_score localteam_pen_score visitorteam_pen_score ht_score ft_score et_score"));
        int[] votes = new int[3];
        for (JSONObject fc : list("forecasts"))
            if (fc.optString("fixture_id").equals(f.optString("id")))
                votes[1 + Integer.compare(fc.optInt("localteam_score"), fc.optInt("visitorteam_score"))]++;
        o.put("forecasting_statistics", o("localteam", votes[2], "draw", votes[1], "visitorteam", votes[0]).toString());
        for (String k : new String[]{"goals", "cards"})
            if (include.contains(k)) o.put(k, f.has(k) ? f.get(k) : new JSONArray());
        if (include.contains("teams"))
            o.put("local_team", team(f.optString("localteam_id"))).put("visitor_team", team(f.optString("visitorteam_id")));
        return o;
    }

    // the team with its last five results (oldest first, null where it played fewer)
    JSONObject team(String id) throws JSONException {
        List<JSONObject> played = new ArrayList<>();
        for (JSONObject f : list("fixtures"))
            if (FINISHED.contains(f.optString("status")) && (f.optString("localteam_id").equals(id) || f.optString("visitorteam_id").equals(id)))
                played.add(f);
        played.sort(Comparator.comparing(f -> f.optString("start")));
        JSONArray last = new JSONArray();
        for (int i = played.size(); i < 5; i++) last.put(JSONObject.NULL);
        for (JSONObject f : played.subList(Math.max(0, played.size() - 5), played.size())) {
            int d = outcome(f.optJSONObject("scores")) * (f.optString("localteam_id").equals(id) ? 1 : -1);
            last.put(d > 0 ? "Win" : d < 0 ? "Lose" : "Draw");
        }
        return pick(find("teams", id), "id name persian_name logo_path").put("last_results", last);
    }

    // 1 local team won, -1 visitor team won, 0 draw (penalties decide a drawn tie)
    static int outcome(JSONObject s) {
        if (s == null) return 0;
        int c = Integer.compare(s.optInt("localteam_score"), s.optInt("visitorteam_score"));
        return c != 0 ? c : Integer.compare(s.optInt("localteam_pen_score"), s.optInt("visitorteam_pen_score"));
    }

    // 3 for the exact score, 1 for the right result, 1 more for the right penalty winner
    static int points(JSONObject fc, JSONObject f) {
        JSONObject s = f.optJSONObject("scores");
        if (!FINISHED.contains(f.optString("status")) || s == null) return 0;
        int l = s.optInt("localteam_score"), v = s.optInt("visitorteam_score"), pl = fc.optInt("localteam_score"), pv = fc.optInt("visitorteam_score");
        int p = l == pl && v == pv ? 3 : Integer.compare(l, v) == Integer.compare(pl, pv) ? 1 : 0;
        if (f.optString("status").equals("FT_PEN") && fc.optString("penalty_winner").equals(outcome(s) > 0 ? "localteam" : "visitorteam")) p++;
        return p;
    }

    JSONObject forecast(JSONObject fc, boolean withFixture) throws JSONException {
        JSONObject f = need("fixtures", fc.optString("fixture_id"));
        JSONObject o = pick(fc, "id fixture_id localteam_score visitorteam_score penalty_winner created_at");
        JSONObject fx = fixture(f, withFixture ? "teams" : "");
        for (String k : new String[]{"league_id", "season_id", "stage_id", "localteam_id", "visitorteam_id"}) o.put(k, fx.opt(k));
        if (withFixture) o.put("local_team", fx.remove("local_team")).put("visitor_team", fx.remove("visitor_team")).put("fixture", fx);
        return o;
    }

    JSONObject saveForecast(JSONObject me, JSONObject fc, JSONObject b) throws JSONException {
        JSONObject f = fc != null ? need("fixtures", fc.optString("fixture_id")) : find("fixtures", b.optString("fixture_id"));
        if (f == null) throw invalid("fixture_id", "The selected fixture id is invalid.");
        for (String k : new String[]{"localteam_score", "visitorteam_score"})
            if (!b.optString(k).matches("\\d{1,2}")) throw invalid(k, "The " + k + " must be a number.");
        if (!b.isNull("penalty_winner") && !b.optString("penalty_winner").matches("localteam|visitorteam"))
            throw invalid("penalty_winner", "The selected penalty winner is invalid.");
        if (!f.optString("status").matches("NS|TBA") || !LocalDateTime.parse(f.optString("start"), TIME).isAfter(LocalDateTime.now()))
            throw invalid("fixture_id", "The forecast time of this fixture is over.");
        if (fc == null) {
            for (JSONObject x : list("forecasts"))
                if (x.optString("user_id").equals(me.optString("id")) && x.optString("fixture_id").equals(f.optString("id")))
                    throw invalid("fixture_id", "This fixture has already been forecast.");
            fc = o("id", ++seq, "user_id", me.opt("id"), "fixture_id", f.opt("id"), "created_at", LocalDateTime.now().format(TIME));
            db.getJSONArray("forecasts").put(fc);
        }
        fc.put("localteam_score", b.optInt("localteam_score")).put("visitorteam_score", b.optInt("visitorteam_score"))
                .put("penalty_winner", b.isNull("penalty_winner") ? JSONObject.NULL : b.opt("penalty_winner"));
        return o("forecast_id", fc.optString("id"), "message", "successful");
    }

    // one entry per season the user forecast in: points summed over finished fixtures, rank among all forecasters
    JSONArray scores(JSONObject me) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : list("seasons")) {
            Map<String, Integer> total = new HashMap<>();
            for (JSONObject fc : list("forecasts")) {
                JSONObject f = find("fixtures", fc.optString("fixture_id"));
                if (f != null && f.optString("season_id").equals(s.optString("id")))
                    total.merge(fc.optString("user_id"), points(fc, f), Integer::sum);
            }
            Integer mine = total.get(me.optString("id"));
            if (mine == null) continue;
            int rank = 1;
            for (int v : total.values()) if (v > mine) rank++;
            out.put(o("score", mine, "rank", rank, "season_id", s.opt("id"), "name", s.opt("name"),
                    "league_name", s.opt("league_name"), "league_persian_name", s.opt("league_persian_name")));
        }
        return out;
    }

    // ---- store helpers

    List<JSONObject> versions() {
        List<JSONObject> l = list("versions");
        l.sort(Comparator.comparingInt((JSONObject v) -> v.optInt("major_version") * 1000000 + v.optInt("minor_version") * 1000 + v.optInt("patch_version")).reversed());
        if (l.isEmpty()) throw fail(404, "No query results");
        return l;
    }

    List<JSONObject> list(String table) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = db.optJSONArray(table);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    List<JSONObject> select(String table, Map<String, String> f) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : list(table)) if (keep(o, f)) l.add(o);
        return l;
    }

    // filters: keyword (title/content), time (today/yesterday/tomorrow on "start"), type:video (has a video),
    // sort (ordering only), otherwise field k or k_id equals (or, for a list field, contains) the value
    static boolean keep(JSONObject o, Map<String, String> f) {
        for (Map.Entry<String, String> e : f.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            Object x = o.has(k) ? o.opt(k) : o.opt(k + "_id");
            int day = Arrays.asList("yesterday", "today", "tomorrow").indexOf(v) - 1;
            boolean ok = k.equals("sort") ? true
                    : k.equals("keyword") ? (o.optString("title") + " " + o.optString("content")).toLowerCase().contains(v.toLowerCase())
                    : k.equals("time") ? day >= -1 && o.optString("start").startsWith(LocalDate.now().plusDays(day).toString())
                    : k.equals("type") && v.equals("video") && o.has("video") ? !o.isNull("video")
                    : x instanceof JSONArray ? has((JSONArray) x, v) : x != null && String.valueOf(x).equals(v);
            if (!ok) return false;
        }
        return true;
    }

    static boolean has(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(v)) return true;
        return false;
    }

    JSONObject find(String table, String id) {
        for (JSONObject o : list(table)) if (o.optString("id").equals(id)) return o;
        return null;
    }

    JSONObject need(String table, String id) {
        JSONObject o = find(table, id);
        if (o == null) throw fail(404, "No query results");
        return o;
    }

    // Laravel-style page (data, next_page_url: the text "null" on the last page) plus meta.pagination
    static JSONObject page(Req r, List<JSONObject> items) throws JSONException {
        int per = Math.min(r.num("per_page", 5), 100), p = r.num("page", 1), total = items.size();
        int last = Math.max(1, (total + per - 1) / per);
        JSONArray data = new JSONArray();
        for (int i = (p - 1) * per; i < Math.min(p * per, total); i++) data.put(items.get(i));
        return o("current_page", p, "data", data, "per_page", per, "total", total, "last_page", last,
                "next_page_url", p < last ? r.pageUrl(p + 1) : "null",
                "meta", o("pagination", o("total", total, "count", data.length(), "per_page", per, "current_page", p, "total_pages", last)));
    }

    static JSONObject pick(JSONObject src, String keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys.split(" ")) o.put(k, src == null || src.isNull(k) ? JSONObject.NULL : src.opt(k));
        return o;
    }

    static JSONArray array(List<JSONObject> l, String keys) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject x : l) a.put(pick(x, keys));
        return a;
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return o;
    }

    static Fail fail(int code, String message) {
        return new Fail(code, new JSONObject(Collections.singletonMap("message", message)));
    }

    static Fail invalid(String field, String message) throws JSONException {
        return new Fail(422, o("message", "The given data was invalid.", "errors", o(field, new JSONArray().put(message))));
    }

    // a plain square in a colour taken from the name, for the image paths in the data
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, name.hashCode() & 0x7f7f7f | 0x404040);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
