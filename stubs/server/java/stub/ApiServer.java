/*
 * Stand-in for the news portal's API server, which can't be had here (see README). It serves the
 * endpoints the app calls, under /webapi/v2/android/, over HTTPS on 127.0.0.1, from a folder of JSON
 * documents that the person running it writes (stubs/data/example is one). It computes what it
 * answers from that data: pages of lists, look-ups by id, search hints by prefix, poll and motto
 * votes counted, and it stores what the app posts (stats, push registrations, contest entries,
 * reports and their uploaded files). Images and pages in the folder's images/ and pages/ are
 * served too (a site path that the folder lacks is looked up under pages/, a folder gives its
 * index.html; a form posted to a page is stored under the page's path), the search service's
 * results page lists the news whose title holds the query, and ad zones from ads/ (the ad service
 * is a plain stand-in: it returns the zone and counts its impressions).
 *
 * Run: java stub.ApiServer <data folder> [port] (the start command and the tests start it in-process).
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer implements HttpHandler {
    public static final String API = "/webapi/v2/android/";

    private final Path data;
    private final HttpsServer server;
    private final Gson gson = new Gson();
    /** What the app posted, by endpoint (e.g. "queue/send", "contest/send/3"), in arrival order. */
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    /** Votes counted on top of the data: poll id -> option nr -> votes; motto id -> option -> votes. */
    private final Map<Integer, Map<Integer, Integer>> pollVotes = new ConcurrentHashMap<>();
    private final Map<Integer, Map<Integer, Integer>> mottoVotes = new ConcurrentHashMap<>();
    /** The option this client chose, by poll id and by motto id. */
    private final Map<Integer, Integer> pollAnswers = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> mottoAnswers = new ConcurrentHashMap<>();
    /** Resumable uploads: upload id -> bytes received so far, and its declared length. */
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final java.security.SecureRandom random = new java.security.SecureRandom();
    private final java.util.concurrent.atomic.AtomicInteger sessions = new java.util.concurrent.atomic.AtomicInteger();

    private ApiServer(Path data, InetSocketAddress address) throws Exception {
        this.data = data;
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts a server on the given data folder, at an address of this machine (127.0.0.1 and the like). */
    public static ApiServer start(Path data, InetSocketAddress address) throws Exception {
        if (!address.getAddress().isLoopbackAddress()) throw new IllegalArgumentException("not this machine: " + address);
        ApiServer s = new ApiServer(data, address);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The posts received at an endpoint (path below the API base), each as its form or JSON fields. */
    public List<Map<String, String>> received(String endpoint) {
        return received.getOrDefault(endpoint, List.of());
    }

    /** The bytes an upload holds, by the URL the client was given for it (null when unknown). */
    public byte[] uploaded(String url) {
        return Uploads.file(this, url);
    }

    /** Every request line served, as "METHOD path?query". */
    public List<String> requests() {
        return requests;
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(Paths.get(args[0]), new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 1 ? Integer.parseInt(args[1]) : 443));
        System.out.println("stub API server on 127.0.0.1:" + s.port() + " serving " + args[0]);
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "stubs/server/stub-server.p12")))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            if (path.startsWith(API)) {
                api(ex, URLDecoder.decode(path.substring(API.length()), StandardCharsets.UTF_8), query);
            } else if (path.startsWith("/ads/")) {
                ad(ex, path.substring("/ads/".length()), query);
            } else if (path.startsWith("/upload/")) {
                Uploads.handle(this, ex, path.substring("/upload/".length()));
            } else {
                if (ex.getRequestMethod().equals("POST")) record(path.substring(1), form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                if (!searchResults(ex, path.substring(1))) file(ex, path.substring(1));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String route, String query) throws IOException {
        String[] p = route.split("/");
        String post = ex.getRequestMethod().equals("POST") ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
        if (post != null) store(route, ex, post);
        switch (p[0]) {
            case "void":
                session(ex);
                json(ex, ok());
                return;
            case "config":
                config(ex, p);
                return;
            case "widget":
                widget(ex, p);
                return;
            case "news":
                JsonElement article = doc("articles/" + p[2] + ".json");
                if (article == null) notFound(ex); else json(ex, withPolls(article.getAsJsonObject()));
                return;
            case "canonical_link":
                canonical(ex, route.substring("canonical_link/".length()));
                return;
            case "search":
                hints(ex, p.length > 2 ? p[2] : "");
                return;
            case "poll":
                if (p[1].equals("vote")) pollVote(ex, Integer.parseInt(p[2]), form(post).get("option"));
                else poll(ex, Integer.parseInt(p[2]));
                return;
            case "motto":
                mottoVote(ex, Integer.parseInt(p[2]), form(post).get("option"));
                return;
            case "contest":
                contest(ex, form(post));
                return;
            case "report":
                if (p[1].equals("list")) page(ex, list("reports.json"), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
                else document(ex, "report_config.json");
                return;
            case "live":
                document(ex, "live.json");
                return;
            case "info":
                JsonElement traffic = doc("traffic.json");
                json(ex, traffic != null ? traffic : JsonParser.parseString("{\"post_allowed\":true,\"read_only\":false}"));
                return;
            case "queue":
                json(ex, ok());
                return;
            case "push":
                push(ex, p, form(post));
                return;
            default:
                notFound(ex);
        }
    }

    /** A new session for a client that has none: the nic, zero and PHPSESSID cookies the app keeps. */
    private void session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null && cookies.contains("nic=")) return;
        String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        ex.getResponseHeaders().add("Set-Cookie", "nic=" + System.currentTimeMillis() / 1000 + "%3A" + sessions.incrementAndGet() + "%3A"
                + String.format("%016x", random.nextLong()) + "; Path=/; Domain=.portal.example");
        ex.getResponseHeaders().add("Set-Cookie", "zero=" + String.format("%016x%016x", random.nextLong(), random.nextLong()) + "; Path=/; Domain=.portal.example");
        ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; Path=/");
    }

    private void config(HttpExchange ex, String[] p) throws IOException {
        JsonObject config = doc("config.json").getAsJsonObject();
        if (p.length > 2 && p[1].equals("push")) {
            JsonObject push = byId(list("pushes.json"), Integer.parseInt(p[2]), "push.id");
            if (push != null) for (String key : push.keySet()) config.add(key, push.get(key));
        }
        json(ex, config);
    }

    /** widget/list/<name>/<count>/<offset>, widget/item/<name>, widget/group/<name>. */
    private void widget(HttpExchange ex, String[] p) throws IOException {
        switch (p[1]) {
            case "list": {
                JsonArray news = list("news/" + p[2] + ".json");
                if (news == null) { notFound(ex); return; }
                int count = Integer.parseInt(p[3]), offset = Integer.parseInt(p[4]);
                JsonArray page = new JsonArray();
                for (int i = offset; i < Math.min(news.size(), offset + count); i++) page.add(news.get(i));
                json(ex, page);
                return;
            }
            case "item":
                if (p[2].equals("poll")) {
                    JsonArray polls = list("polls.json");
                    if (polls == null || polls.size() == 0) { notFound(ex); return; }
                    poll(ex, polls.get(polls.size() - 1).getAsJsonObject().get("id").getAsInt());
                } else if (p[2].equals("motto")) {
                    JsonElement motto = doc("widgets/motto.json");
                    if (motto == null) { notFound(ex); return; }
                    json(ex, withMottoVotes(motto.getAsJsonObject()));
                } else {
                    document(ex, "widgets/" + p[2] + ".json");
                }
                return;
            default:
                document(ex, "widgets/" + p[2] + ".json");
        }
    }

    private void poll(HttpExchange ex, int id) throws IOException {
        JsonObject poll = byId(list("polls.json"), id, "id");
        if (poll == null) { notFound(ex); return; }
        json(ex, withPollVotes(poll));
    }

    /** The poll with votes_number, and each option's votes, percent and answered, from data plus votes. */
    private JsonObject withPollVotes(JsonObject poll) {
        JsonObject out = poll.deepCopy();
        int id = poll.get("id").getAsInt();
        Map<Integer, Integer> votes = pollVotes.getOrDefault(id, Map.of());
        int total = 0;
        for (JsonElement e : out.getAsJsonArray("options")) {
            JsonObject o = e.getAsJsonObject();
            int nr = o.get("nr").getAsInt();
            int v = (o.has("votes") ? o.get("votes").getAsInt() : 0) + votes.getOrDefault(nr, 0);
            o.addProperty("votes", v);
            o.addProperty("answered", Integer.valueOf(nr).equals(pollAnswers.get(id)));
            total += v;
        }
        for (JsonElement e : out.getAsJsonArray("options")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("percent", total == 0 ? 0 : Math.round(o.get("votes").getAsInt() * 100f / total));
        }
        out.addProperty("votes_number", total);
        if (!out.has("closed")) out.addProperty("closed", false);
        if (!out.has("show_results")) out.addProperty("show_results", pollAnswers.containsKey(id));
        return out;
    }

    /** An article's polls (att.polls): one that names a poll of polls.json by id comes with its votes now. */
    private JsonObject withPolls(JsonObject article) throws IOException {
        JsonObject att = article.getAsJsonObject("att");
        if (att == null || !att.has("polls")) return article;
        JsonArray polls = new JsonArray();
        for (JsonElement e : att.getAsJsonArray("polls")) {
            JsonObject poll = byId(list("polls.json"), e.getAsJsonObject().get("id").getAsInt(), "id");
            polls.add(poll != null ? withPollVotes(poll) : e);
        }
        att.add("polls", polls);
        return article;
    }

    private void pollVote(HttpExchange ex, int id, String option) throws IOException {
        JsonObject poll = byId(list("polls.json"), id, "id");
        if (poll == null) { notFound(ex); return; }
        int nr = option == null ? -1 : Integer.parseInt(option);
        boolean known = false;
        for (JsonElement e : poll.getAsJsonArray("options")) known |= e.getAsJsonObject().get("nr").getAsInt() == nr;
        String refused = !known ? "Nie ma takiej odpowiedzi."
                : poll.has("closed") && poll.get("closed").getAsBoolean() ? "Ankieta jest zamknięta."
                : pollAnswers.containsKey(id) ? "Głos został już oddany." : null;
        if (refused == null) {
            pollVotes.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).merge(nr, 1, Integer::sum);
            pollAnswers.put(id, nr);
        }
        json(ex, result(refused == null, refused == null ? "Dziękujemy za oddanie głosu." : refused));
    }

    /** Motto votes: option 1 is an upvote, anything else a downvote. */
    private JsonObject withMottoVotes(JsonObject motto) {
        JsonObject out = motto.deepCopy();
        int id = motto.get("id").getAsInt();
        Map<Integer, Integer> votes = mottoVotes.getOrDefault(id, Map.of());
        out.addProperty("upvote", (motto.has("upvote") ? motto.get("upvote").getAsInt() : 0) + votes.getOrDefault(1, 0));
        out.addProperty("downvote", (motto.has("downvote") ? motto.get("downvote").getAsInt() : 0) + votes.getOrDefault(0, 0));
        Integer answer = mottoAnswers.get(id);
        out.addProperty("answered", answer == null ? 0 : 1);
        if (answer != null) out.addProperty("option", answer);
        return out;
    }

    private void mottoVote(HttpExchange ex, int id, String option) throws IOException {
        JsonElement motto = doc("widgets/motto.json");
        if (motto == null || motto.getAsJsonObject().get("id").getAsInt() != id) { notFound(ex); return; }
        int choice = "1".equals(option) ? 1 : 0;
        boolean first = mottoAnswers.putIfAbsent(id, choice) == null;
        if (first) mottoVotes.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).merge(choice, 1, Integer::sum);
        json(ex, result(first, first ? "Dziękujemy za głos." : "Głos został już oddany."));
    }

    private void contest(HttpExchange ex, Map<String, String> form) throws IOException {
        for (String field : new String[] {"imie", "nazwisko", "email"}) {
            if (form.getOrDefault(field, "").isBlank()) {
                json(ex, result(false, "Brak pola: " + field));
                return;
            }
        }
        json(ex, result(true, "Dziękujemy, zgłoszenie zostało przyjęte."));
    }

    /** The ad service: ads/<zone> answers the zone as the data holds it (ads/<zone>.json, or .xml for
     *  a VAST zone); ads/<zone>/impression?<banner's fields> counts a view of the zone, stored with
     *  those fields under received("ads/impression"). */
    private void ad(HttpExchange ex, String zone, String query) throws IOException {
        if (zone.endsWith("/impression")) {
            Map<String, String> view = new LinkedHashMap<>(Map.of("zone", zone.substring(0, zone.length() - "/impression".length())));
            view.putAll(form(query));
            record("ads/impression", view);
            send(ex, 200, "text/plain", new byte[0]);
        } else if (Files.isRegularFile(data.resolve("ads/" + zone + ".json"))) {
            file(ex, "ads/" + zone + ".json");
        } else {
            file(ex, "ads/" + zone + ".xml");
        }
    }

    private void push(HttpExchange ex, String[] p, Map<String, String> form) throws IOException {
        switch (p[1]) {
            case "registry": {
                boolean known = false;
                List<Map<String, String>> all = received("push/registry");
                for (int i = 0; i < all.size() - 1; i++) known |= all.get(i).get("app_id").equals(form.get("app_id"));
                JsonObject answer = new JsonObject();
                answer.addProperty("status", known ? "updated" : "added");
                json(ex, answer);
                return;
            }
            case "list": {
                JsonArray pushes = new JsonArray();
                JsonArray all = list("pushes.json");
                if (all != null) for (JsonElement e : all) {
                    JsonObject push = e.getAsJsonObject();
                    if (!push.has("app_id") || push.get("app_id").getAsString().equals(form.get("app_id"))) pushes.add(push);
                }
                // The app sends the number of rows it shows, less one, as where the page starts.
                List<JsonObject> newest = new ArrayList<>();
                for (JsonElement e : pushes) newest.add(e.getAsJsonObject());
                newest.sort(Comparator.comparingInt((JsonObject o) -> id(o, "push.id")).reversed());
                JsonArray out = new JsonArray();
                int count = Integer.parseInt(p[2]), from = Integer.parseInt(p[3]);
                for (int i = Math.max(0, from); i < Math.min(newest.size(), from + count); i++) out.add(newest.get(i));
                json(ex, out);
                return;
            }
            case "item": {
                JsonObject push = byId(list("pushes.json"), Integer.parseInt(p[2]), "push.id");
                if (push == null) notFound(ex); else json(ex, push);
                return;
            }
            default:
                notFound(ex);
        }
    }

    /** Items with an id below lastId (all when lastId is 0), newest first, at most count. */
    private void page(HttpExchange ex, JsonArray items, int count, int lastId) throws IOException {
        String key = "id";
        List<JsonObject> sorted = new ArrayList<>();
        if (items != null) for (JsonElement e : items) sorted.add(e.getAsJsonObject());
        sorted.sort(Comparator.comparingInt((JsonObject o) -> id(o, key)).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject o : sorted) {
            if (out.size() >= count) break;
            if (lastId <= 0 || id(o, key) < lastId) out.add(o);
        }
        json(ex, out);
    }

    /** Hints whose name, or a word of it, starts with the query, ignoring case; at most ten. */
    private void hints(HttpExchange ex, String query) throws IOException {
        String q = query.trim().toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        JsonArray all = list("search_hints.json");
        if (all != null && !q.isEmpty()) for (JsonElement e : all) {
            String name = e.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT);
            if ((name.startsWith(q) || name.contains(" " + q)) && out.size() < 10) out.add(e);
        }
        json(ex, out);
    }

    /** The canonical link of a page: the article whose url (or share_url, mobile_url) is the one asked for gives its canonical_url. */
    private void canonical(HttpExchange ex, String url) throws IOException {
        try (var files = Files.list(data.resolve("articles"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                JsonObject a = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                boolean same = false;
                for (String key : new String[] {"url", "share_url", "mobile_url"}) same |= a.has(key) && sameUrl(a.get(key).getAsString(), url);
                if (same && a.has("canonical_url")) {
                    JsonObject out = new JsonObject();
                    out.add("url", a.get("canonical_url"));
                    json(ex, out);
                    return;
                }
            }
        }
        notFound(ex);
    }

    private static boolean sameUrl(String a, String b) {
        return a.replaceFirst("^https?:/+", "").equals(b.replaceFirst("^https?:/+", ""));
    }

    /** A file of the folder; an image asked for at a size ("<image>/<width>/<height>") is served as it is. */
    private void file(HttpExchange ex, String rel) throws IOException {
        Path f = page(rel.replaceFirst("^(images/.+)/\\d+/\\d+$", "$1"));
        if (!Files.isRegularFile(f)) f = page("pages/" + rel);
        if (!f.startsWith(data) || !Files.isRegularFile(f)) {
            notFound(ex);
            return;
        }
        String name = f.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".xml") ? "text/xml; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f));
    }

    private Path page(String rel) {
        Path f = data.resolve(rel).normalize();
        return Files.isDirectory(f) ? f.resolve("index.html") : f;
    }

    /** "<search service's base path><query>/": a page listing the news whose title holds the query. */
    private boolean searchResults(HttpExchange ex, String rel) throws IOException {
        JsonElement config = doc("config.json");
        if (config == null || !config.getAsJsonObject().has("web_services")) return false;
        for (JsonElement e : config.getAsJsonObject().getAsJsonArray("web_services")) {
            JsonObject service = e.getAsJsonObject();
            String base = service.getAsJsonArray("base_url").get(0).getAsString().replaceFirst("^https?://[^/]+/", "");
            if (!service.get("type").getAsString().equals("search") || !rel.startsWith(base) || rel.length() == base.length()) continue;
            String query = URLDecoder.decode(rel.substring(base.length()).replaceFirst("/.*", ""), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Wyniki wyszukiwania</title></head><body><ul>");
            try (var files = Files.list(data.resolve("news"))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    for (JsonElement n : JsonParser.parseString(Files.readString(f)).getAsJsonArray()) {
                        String title = n.getAsJsonObject().get("title").getAsString();
                        if (title.toLowerCase(Locale.ROOT).contains(query)) page.append("<li><a href=\"").append(n.getAsJsonObject().get("url").getAsString())
                                .append("\">").append(title.replace("&", "&amp;").replace("<", "&lt;")).append("</a></li>");
                    }
                }
            }
            send(ex, 200, "text/html; charset=utf-8", page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        return false;
    }

    private void document(HttpExchange ex, String rel) throws IOException {
        JsonElement doc = doc(rel);
        if (doc == null) notFound(ex); else json(ex, doc);
    }

    JsonElement doc(String rel) throws IOException {
        Path f = data.resolve(rel);
        return Files.isRegularFile(f) ? JsonParser.parseString(Files.readString(f)) : null;
    }

    private JsonArray list(String rel) throws IOException {
        JsonElement doc = doc(rel);
        return doc == null ? null : doc.getAsJsonArray();
    }

    private static JsonObject byId(JsonArray items, int id, String key) {
        if (items != null) for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (id(o, key) == id) return o.deepCopy();
        }
        return null;
    }

    /** The int at a key, or at a dotted path such as "push.id"; -1 when absent. */
    private static int id(JsonObject o, String path) {
        JsonElement e = o;
        for (String k : path.split("\\.")) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has(k)) return -1;
            e = e.getAsJsonObject().get(k);
        }
        return e.getAsInt();
    }

    private void store(String route, HttpExchange ex, String body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = new LinkedHashMap<>();
        if (type != null && type.startsWith("application/json")) {
            fields.put("json", body);
        } else {
            fields.putAll(form(body));
        }
        received.computeIfAbsent(route, k -> new CopyOnWriteArrayList<>()).add(fields);
    }

    void record(String endpoint, Map<String, String> fields) {
        received.computeIfAbsent(endpoint, k -> new CopyOnWriteArrayList<>()).add(fields);
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body != null && !body.isEmpty()) for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    static JsonObject result(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        return o;
    }

    void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "application/json; charset=utf-8", "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
