/*
 * STAND-IN: the app's content API (AppConfig.serviceBaseUrl) and the Brightcove catalog cannot be
 * had here, so this small server stands in for both. It serves every ApiService endpoint and the
 * catalog look-up from one data file, stubs/server/content.json, and works each reply out from the
 * request and that data. A request for an unknown item gets HTTP 200 with "responseCode":"404",
 * which is how the app's screens detect a failure; an unknown path gets HTTP 404, bad parameters
 * HTTP 400 (Retrofit then hands the app a null body). "{base}" in the data becomes baseUrl().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject data;
    private final byte[] placeholderPng;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();

    /** Starts on the given port (0 = any free port) with stubs/server/content.json from the working dir. */
    public static ContentServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "server", "content.json"));
    }

    /** Starts with the given data file; placeholder.png is read from the same directory. */
    public static ContentServer start(int port, Path dataFile) throws IOException {
        return new ContentServer(port, dataFile);
    }

    private ContentServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, JsonObject.class);
        }
        placeholderPng = Files.readAllBytes(dataFile.resolveSibling("placeholder.png"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Form fields of every postFeedBackData request received, in order. */
    public List<Map<String, String>> feedback() {
        return feedback;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Serves until killed. Arguments: [port [data file]]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ContentServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("Content API stand-in at " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", placeholderPng);
                return;
            }
            // Catalog look-ups need no account or policy key here and answer only id, duration and
            // stillImageUri. Brightcove's Playback API requires a policy key and names its image
            // fields poster and thumbnail.
            if (path.startsWith("/catalog/videos/")) {
                JsonObject v = video(path.substring("/catalog/videos/".length()));
                sendJson(ex, v == null ? 404 : 200, v == null ? failure("unknown video") : catalogEntry(v));
                return;
            }
            JsonObject reply;
            switch (path) {
                case "/getHomePageContent": reply = homePage(); break;
                case "/getBrightcoveData": reply = brightcove(q); break;
                case "/getArticleListByTag": reply = articlesByTag(q); break;
                case "/getSearchResults": reply = search(q); break;
                case "/getArticleDetails": reply = articleDetails(q); break;
                case "/getNextArticle": reply = nextArticle(q); break;
                case "/getPrivacyTnC": reply = privacyPage(q); break;
                case "/postFeedBackData": reply = postFeedback(ex); break;
                default: sendJson(ex, 404, failure("no such endpoint " + path)); return;
            }
            sendJson(ex, 200, reply);
        } catch (RuntimeException e) {
            JsonObject bad = new JsonObject();
            bad.addProperty("responseCode", "400");
            bad.addProperty("message", e.toString());
            sendJson(ex, 400, bad);
        } finally {
            ex.close();
        }
    }

    // ---- endpoints

    private JsonObject homePage() {
        JsonObject home = data.getAsJsonObject("home");
        JsonArray articles = new JsonArray();
        JsonObject hero = summary(article(home.get("hero").getAsString()));
        hero.addProperty("isHeroBanner", true);
        articles.add(hero);
        for (JsonElement path : home.getAsJsonArray("articles")) {
            JsonObject a = summary(article(path.getAsString()));
            a.addProperty("isHeroBanner", false);
            articles.add(a);
        }
        JsonArray videos = new JsonArray();
        for (JsonElement id : home.getAsJsonArray("videos")) {
            videos.add(video(id.getAsString()));
        }
        JsonArray themes = new JsonArray();
        for (JsonElement tag : home.getAsJsonArray("themes")) {
            for (JsonElement t : data.getAsJsonArray("themes")) {
                if (tag.equals(t.getAsJsonObject().get("theme_category"))) themes.add(t);
            }
        }
        JsonObject r = ok();
        r.add("articles_data", articles);
        r.add("videos_data", videos);
        r.add("themes_data", themes);
        return r;
    }

    private JsonObject brightcove(Map<String, String> q) {
        String type = q.get("assetType");
        if (!"videos".equals(type) && !"podcasts".equals(type)) return failure("unknown assetType " + type);
        JsonArray all = data.getAsJsonArray(type);
        JsonObject r = ok();
        r.add("videos_data", page(all, intParam(q, "startIndex", 0), intParam(q, "limit", 10)));
        r.addProperty("totalResult", String.valueOf(all.size()));
        return r;
    }

    private JsonObject articlesByTag(Map<String, String> q) {
        String tag = q.get("topic");
        if (tag == null || !knownTag(tag)) return failure("unknown tag " + tag);
        JsonArray hits = taggedSummaries(tag);
        JsonObject r = ok();
        r.add("articles", page(hits, intParam(q, "startIndex", 0), intParam(q, "limit", 10)));
        r.addProperty("totalMatches", String.valueOf(hits.size()));
        return r;
    }

    private JsonObject search(Map<String, String> q) {
        String query = q.get("query");
        if (query == null) return failure("no query");
        String needle = query.trim().toLowerCase(Locale.ROOT);
        JsonArray hits = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            String text = a.get("article_title").getAsString() + "\n" + a.get("article_description").getAsString();
            if (text.toLowerCase(Locale.ROOT).contains(needle)) hits.add(summary(a));
        }
        JsonObject r = ok();
        r.add("articles_data", page(hits, intParam(q, "offset", 0), intParam(q, "limit", 10)));
        r.addProperty("totalMatches", String.valueOf(hits.size()));
        return r;
    }

    private JsonObject articleDetails(Map<String, String> q) {
        JsonObject a = article(q.get("article_path"));
        if (a == null) return failure("unknown article " + q.get("article_path"));
        JsonObject r = details(a);
        r.addProperty("responseCode", "200");
        return r;
    }

    /** The article after currentindex in the topic's list (all articles if no topic), wrapping round. */
    private JsonObject nextArticle(Map<String, String> q) {
        String topic = q.get("topic");
        JsonArray list = topic == null || topic.isEmpty() ? data.getAsJsonArray("articles") : taggedSummaries(topic);
        if (list.size() == 0) return failure("no articles for " + topic);
        int next = Math.floorMod(intParam(q, "currentindex", -1) + 1, list.size());
        JsonObject r = details(article(list.get(next).getAsJsonObject().get("article_path").getAsString()));
        r.addProperty("totalMatches", String.valueOf(list.size()));
        r.addProperty("currentArticleIndex", String.valueOf(next));
        r.addProperty("responseCode", "200");
        return r;
    }

    private JsonObject privacyPage(Map<String, String> q) {
        String type = q.get("pageType");
        JsonArray page = type == null ? null : data.getAsJsonObject("pages").getAsJsonArray(type.toLowerCase(Locale.ROOT));
        if (page == null) return failure("unknown pageType " + type);
        JsonObject r = ok();
        r.add("page_info", page);
        return r;
    }

    private JsonObject postFeedback(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) return failure("postFeedBackData takes a POST");
        feedback.add(Collections.unmodifiableMap(params(readAll(ex.getRequestBody()))));
        JsonObject r = ok();
        r.addProperty("message", "Feedback received");
        return r;
    }

    private JsonObject catalogEntry(JsonObject v) {
        JsonObject c = new JsonObject();
        c.add("id", v.get("video_id"));
        c.addProperty("duration", Long.parseLong(v.get("video_duration").getAsString()));
        c.add("stillImageUri", v.get("video_thumbnail_image_path"));
        return c;
    }

    // ---- data helpers

    private JsonObject article(String path) {
        for (JsonElement e : data.getAsJsonArray("articles")) {
            if (e.getAsJsonObject().get("article_path").getAsString().equals(path)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject video(String id) {
        for (String type : new String[]{"videos", "podcasts"}) {
            for (JsonElement e : data.getAsJsonArray(type)) {
                if (e.getAsJsonObject().get("video_id").getAsString().equals(id)) return e.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean knownTag(String tag) {
        for (JsonElement t : data.getAsJsonArray("themes")) if (tag.equals(t.getAsJsonObject().get("theme_category").getAsString())) return true;
        for (JsonElement t : data.getAsJsonArray("topics")) if (tag.equals(t.getAsJsonObject().get("topic_category").getAsString())) return true;
        return false;
    }

    /** Listing entries of the articles carrying the tag as a theme or a topic, in data order. */
    private JsonArray taggedSummaries(String tag) {
        JsonArray hits = new JsonArray();
        JsonPrimitive t = new JsonPrimitive(tag);
        for (JsonElement e : data.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            if (a.getAsJsonArray("themes").contains(t) || a.getAsJsonArray("topics").contains(t)) hits.add(summary(a));
        }
        return hits;
    }

    /** The listing fields of an article: every "article_*" key except the content. */
    private static JsonObject summary(JsonObject a) {
        JsonObject s = new JsonObject();
        for (Map.Entry<String, JsonElement> e : a.entrySet()) {
            if (e.getKey().startsWith("article_") && !e.getKey().equals("article_content")) s.add(e.getKey(), e.getValue());
        }
        return s;
    }

    /** Summary plus content items, authors (looked up by id) and videos as {"video_id"} entries. */
    private JsonObject details(JsonObject a) {
        JsonObject d = summary(a);
        d.add("article_content", a.get("article_content"));
        JsonArray authors = new JsonArray();
        for (JsonElement id : a.getAsJsonArray("authors")) authors.add(data.getAsJsonObject("authors").get(id.getAsString()));
        d.add("authors", authors);
        JsonArray videos = new JsonArray();
        for (JsonElement id : a.getAsJsonArray("videos")) {
            JsonObject v = new JsonObject();
            v.add("video_id", id);
            videos.add(v);
        }
        d.add("videos", videos);
        return d;
    }

    private static JsonArray page(JsonArray all, int start, int limit) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(start, 0); i < all.size() && i < (long) Math.max(start, 0) + limit; i++) out.add(all.get(i));
        return out;
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("responseCode", "200");
        return r;
    }

    private static JsonObject failure(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("responseCode", "404");
        r.addProperty("message", message);
        return r;
    }

    // ---- HTTP helpers

    private static int intParam(Map<String, String> q, String name, int fallback) {
        String v = q.get(name);
        return v == null ? fallback : Integer.parseInt(v.trim());
    }

    static Map<String, String> params(String raw) throws UnsupportedEncodingException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            m.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        String json = GSON.toJson(body).replace("{base}", baseUrl());
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
