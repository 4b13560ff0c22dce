// Stand-in for the publisher's JSON web service (a server that can't be had here): a small working server on
// 127.0.0.1 that reads its issues, articles and users from data.json (class-path root) and answers the app's
// requests for real, keeping every change (sessions, passwords, favourites, My Filters, push ids) in memory.
// The protocol is documented in stubs/README.md.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStub {
    private static final int PAGE_SIZE = 10;

    private final HttpServer server;
    private final List<JSONObject> articles = new ArrayList<>(); // newest first
    private final Map<Integer, JSONObject> issues = new LinkedHashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> pushIds = new LinkedHashMap<>(); // udid -> push id
    private final List<JSONObject> requests = new ArrayList<>();
    private long sessionLifetimeMs = 24 * 3600 * 1000L;
    private int pageSize = PAGE_SIZE;

    private static class User {
        int id;
        String email;
        String password;
        JSONObject account;
        Set<Integer> favourites = new LinkedHashSet<>();
        JSONObject myFilters = new JSONObject();
    }

    private static class Session {
        User user;
        long expires;
    }

    private WebServiceStub() throws IOException, JSONException {
        JSONObject data;
        try (InputStream in = WebServiceStub.class.getResourceAsStream("/data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray list = data.getJSONArray("issues");
        for (int i = 0; i < list.length(); i++) {
            JSONObject issue = list.getJSONObject(i);
            issue.put("date", seconds(issue.getString("date")));
            issues.put(issue.getInt("id"), issue);
        }
        list = data.getJSONArray("articles");
        for (int i = 0; i < list.length(); i++) {
            JSONObject article = list.getJSONObject(i);
            article.put("date", seconds(article.getString("date")));
            articles.add(article);
        }
        articles.sort((a, b) -> a.optLong("date") != b.optLong("date") ? Long.compare(b.optLong("date"), a.optLong("date"))
                : Integer.compare(b.optInt("id"), a.optInt("id")));
        list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject js = list.getJSONObject(i);
            User user = new User();
            user.id = js.getInt("id");
            user.email = js.getString("email");
            user.password = js.getString("password");
            user.account = new JSONObject().put("username", js.getString("username")).put("email", user.email)
                    .put("firstName", js.getString("firstName")).put("surname", js.getString("surname"))
                    .put("subscriptions", js.getJSONObject("subscriptions"));
            JSONArray favourites = js.getJSONArray("favourites");
            for (int j = 0; j < favourites.length(); j++) {
                user.favourites.add(favourites.getInt(j));
            }
            user.myFilters = keyed(js.getJSONArray("myFilters"));
            users.add(user);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/service", this::handleService);
        server.createContext("/image/", this::handleImage);
    }

    /** Starts a server on 127.0.0.1 and an ephemeral port. */
    public static WebServiceStub start() {
        try {
            WebServiceStub stub = new WebServiceStub();
            stub.server.start();
            return stub;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The web service stand-in could not start", e);
        }
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) {
        System.out.println(start().url());
    }

    /** The service URL, the value for SettingsManager.webService. */
    public String url() {
        return base() + "/service";
    }

    public void stop() {
        server.stop(0);
    }

    /** Ends every session: the next request carrying a token gets "session_expired". */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Articles per page of the list requests (default 10). */
    public synchronized void setPageSize(int size) {
        pageSize = size;
    }

    /** Every request body received so far, oldest first. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    /** The push ids registered so far. */
    public synchronized Collection<String> pushIds() {
        return new ArrayList<>(pushIds.values());
    }

    /** Moves an issue to another date (epoch seconds), as its articles then tell too. */
    public synchronized void setIssueDate(int idIssue, long seconds) throws JSONException {
        issues.get(idIssue).put("date", seconds);
    }

    /** The ids of a user's favourite articles. */
    public synchronized List<Integer> favourites(String email) {
        return new ArrayList<>(userWithEmail(email).favourites);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handleService(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            answer = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            answer = error("The request could not be read.");
        }
        send(exchange, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Any /image/<name>.png: a small cover-sized PNG in a colour taken from the name. */
    private void handleImage(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(150, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((exchange.getRequestURI().getPath().hashCode() & 0xff) / 255f, 0.5f, 0.7f)));
        g.fillRect(0, 0, 150, 200);
        g.setColor(Color.WHITE);
        g.fillRect(15, 20, 120, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized JSONObject answer(JSONObject rq) throws JSONException {
        requests.add(rq);
        User user = null;
        // Whatever the request, an unknown or expired token ends the session.
        if (rq.has("token")) {
            Session session = sessions.get(rq.getString("token"));
            if (session == null || session.expires < System.currentTimeMillis()) {
                sessions.remove(rq.getString("token"));
                return new JSONObject().put("status", "session_expired");
            }
            user = session.user;
        }
        boolean full = user != null;
        String appType = rq.optString("appType", "");
        JSONObject js = new JSONObject().put("status", "ok");

        switch (rq.optString("request")) {
            case "get_latest": {
                List<JSONObject> list = select(appType, null, null);
                int latestArticleId = rq.optInt("latestArticleId", -1);
                // A refresh (latestArticleId >= 0) answers with the newest page and counts the newer articles.
                if (latestArticleId >= 0) {
                    int newArticles = 0;
                    for (JSONObject article : list) {
                        if (article.getInt("id") > latestArticleId)
                            newArticles++;
                    }
                    js.put("newArticles", newArticles);
                }
                putPage(js, list, latestArticleId >= 0 ? 0 : rq.optInt("page", 0), full);
                return js;
            }
            case "get_filtered_list":
                putPage(js, select(appType, rq.optString("filterType"), rq.optString("filterName")), rq.optInt("page", 0), full);
                return js;
            case "search": {
                List<JSONObject> list = search(select(appType, null, null), rq);
                js.put("nbArticles", list.size());
                putPage(js, list, rq.optInt("page", 0), full);
                return js;
            }
            case "get_article":
                for (JSONObject article : articles) {
                    if (article.getInt("id") == rq.optInt("idArticle", -1))
                        return js.put("article", articleJSON(article, full));
                }
                return error("This article could not be found.");
            case "get_issues": {
                Set<Integer> ids = new LinkedHashSet<>();
                JSONArray array = rq.optJSONArray("issues");
                for (int i = 0; array != null && i < array.length(); i++) {
                    ids.add(array.getInt(i));
                }
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject article : articles) {
                    if (ids.contains(article.optInt("issueId", -1)))
                        list.add(article);
                }
                return js.put("articles", keyedArticles(list, full));
            }
            case "get_all_issues_information": {
                JSONObject list = new JSONObject();
                for (JSONObject issue : issues.values()) {
                    if (issue.getString("type").equals(rq.optString("articleType")))
                        list.put(Integer.toString(list.length() + 1), issueJSON(issue.getInt("id")));
                }
                return js.put("issues", list);
            }
            case "login": {
                User found = userWithEmail(rq.optString("email"));
                if (found == null || !found.password.equals(rq.optString("password")))
                    return error("The e-mail address or the password is not correct.");
                Session session = new Session();
                session.user = found;
                session.expires = System.currentTimeMillis() + sessionLifetimeMs;
                String token = UUID.randomUUID().toString();
                sessions.put(token, session);
                List<JSONObject> favourites = new ArrayList<>();
                for (JSONObject article : select(appType, null, null)) {
                    if (found.favourites.contains(article.getInt("id")))
                        favourites.add(article);
                }
                return js.put("token", token).put("idUser", found.id).put("account", found.account)
                        .put("favourites", keyedArticles(favourites, true));
            }
            case "password_recovery": {
                User found = userWithEmail(rq.optString("email"));
                if (found == null)
                    return error("No account uses this e-mail address.");
                System.out.println("WebServiceStub: password reminder sent to " + found.email);
                return js;
            }
            case "register_push":
                pushIds.put(rq.optString("udid"), rq.getString("pushId"));
                return js;
            default:
                break;
        }

        // The remaining requests act on the logged-in user's account.
        if (user == null)
            return error("Please log in first.");
        switch (rq.optString("request")) {
            case "change_password":
                if (!user.password.equals(rq.optString("oldPassword")))
                    return error("The current password is not correct.");
                user.password = rq.getString("newPassword");
                return js;
            case "get_my_filters":
                return js.put("filters", user.myFilters);
            case "set_my_filters":
                user.myFilters = rq.optJSONObject("filters") != null ? rq.getJSONObject("filters") : new JSONObject();
                return js;
            case "favourite_operation": {
                JSONArray add = rq.optJSONArray("add");
                JSONArray remove = rq.optJSONArray("remove");
                for (int i = 0; add != null && i < add.length(); i++) {
                    user.favourites.add(add.getInt(i));
                }
                for (int i = 0; remove != null && i < remove.length(); i++) {
                    user.favourites.remove(remove.getInt(i));
                }
                return js;
            }
            default:
                return error("Unknown request.");
        }
    }

    /** Articles of the app's type (all when none is given), optionally only one category or region. */
    private List<JSONObject> select(String appType, String filterType, String filterName) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject article : articles) {
            if ((appType.isEmpty() || article.optString("type").equals(appType))
                    && (filterType == null || article.optString(filterType).equals(filterName)))
                list.add(article);
        }
        return list;
    }

    /** Every keyword (case-insensitive, in title, resume or text), the date range and the category/region lists. */
    private static List<JSONObject> search(List<JSONObject> candidates, JSONObject rq) throws JSONException {
        JSONArray keywords = rq.optJSONArray("keywords");
        JSONArray categories = rq.optJSONArray("categories");
        JSONArray regions = rq.optJSONArray("regions");
        long from = rq.optLong("dateFrom", -1);
        long to = rq.optLong("dateTo", -1);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject article : candidates) {
            String words = (article.optString("title") + " " + article.optString("resume") + " " + article.optString("text"))
                    .replaceAll("<[^>]*>", " ").toLowerCase(Locale.UK);
            boolean match = (from == -1 || article.getLong("date") >= from) && (to == -1 || article.getLong("date") <= to)
                    && contains(categories, article.optString("category")) && contains(regions, article.optString("region"));
            for (int i = 0; match && keywords != null && i < keywords.length(); i++) {
                match = words.contains(keywords.getString(i).toLowerCase(Locale.UK));
            }
            if (match)
                list.add(article);
        }
        return list;
    }

    /** True when the list is empty or holds the value. */
    private static boolean contains(JSONArray array, String value) throws JSONException {
        if (array == null || array.length() == 0)
            return true;
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value))
                return true;
        }
        return false;
    }

    private void putPage(JSONObject js, List<JSONObject> list, int page, boolean full) throws JSONException {
        int from = Math.min(page * pageSize, list.size());
        js.put("articles", keyedArticles(list.subList(from, Math.min(from + pageSize, list.size())), full));
        js.put("endReached", (page + 1) * pageSize >= list.size());
    }

    private JSONObject keyedArticles(List<JSONObject> list, boolean full) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject article : list) {
            array.put(articleJSON(article, full));
        }
        return keyed(array);
    }

    /**
     * The article as the app parses it. The full text goes only to a valid session; daily (GMT) articles
     * then come without their resume, as the app keeps those two exclusive.
     */
    private JSONObject articleJSON(JSONObject article, boolean full) throws JSONException {
        JSONObject js = new JSONObject().put("id", article.getInt("id")).put("date", article.getLong("date"))
                .put("title", article.getString("title")).put("type", article.getString("type"))
                .put("category", article.getString("category")).put("region", article.getString("region"))
                .put("resume", full && article.getString("type").equals("GMT") ? "" : article.getString("resume"))
                .put("text", full ? article.getString("text").replace("{server}", base()) : "");
        if (article.has("issueId")) {
            JSONObject issue = issueJSON(article.getInt("issueId"));
            for (String key : new String[] {"issueId", "issueDate", "issueTitle", "issueCover", "nbArticles"}) {
                js.put(key, issue.get(key));
            }
        }
        JSONArray references = article.optJSONArray("references");
        js.put("references", keyed(references != null ? references : new JSONArray()));
        return js;
    }

    private JSONObject issueJSON(int idIssue) throws JSONException {
        int nbArticles = 0;
        for (JSONObject article : articles) {
            if (article.optInt("issueId", -1) == idIssue)
                nbArticles++;
        }
        JSONObject issue = issues.get(idIssue);
        return new JSONObject().put("issueId", idIssue).put("issueDate", issue.getLong("date"))
                .put("issueTitle", issue.getString("title")).put("issueCover", base() + "/image/cover-" + idIssue + ".png")
                .put("nbArticles", nbArticles);
    }

    /** A list as the protocol sends it: an object keyed "1", "2", ... */
    private static JSONObject keyed(JSONArray array) throws JSONException {
        JSONObject js = new JSONObject();
        for (int i = 0; i < array.length(); i++) {
            js.put(Integer.toString(i + 1), array.get(i));
        }
        return js;
    }

    private User userWithEmail(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email.trim()))
                return user;
        }
        return null;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** data.json dates are days; the protocol uses epoch seconds, at 08:00 UTC of that day. */
    private static long seconds(String day) {
        return LocalDate.parse(day).atTime(8, 0).toEpochSecond(ZoneOffset.UTC);
    }
}
