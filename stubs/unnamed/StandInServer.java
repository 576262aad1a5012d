/*
 * Serves answers built from the data file, one request at a time under a lock. Its Graph paths
 * skip Graph's rules on tokens, limit and paging, which are noted where each answer is built.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in, on this machine, for every server the app talks to: Graph's /me/posts and /me/photos,
 * the backend's login.php, updateGCMToken.php and promotions.php and the IP echo (/ip), seeded
 * from standin-data.json; point the app at it with the system property
 * TextRequest.SERVER_PROPERTY. On proxyPort it stands in for the internet check's site: plain HTTP
 * reaches it with http.proxyHost 127.0.0.1 and http.proxyPort, and every request there gets 200.
 */
public final class StandInServer implements HttpHandler {
    /** The data file's content; what the backend stores goes into it too. */
    public final JSONObject data;
    private final HttpServer server;
    private final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));

    private StandInServer(final int port) throws IOException, JSONException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        final Thread check = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!proxy.isClosed()) {
                    try (Socket client = proxy.accept()) {
                        final BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                        for (String line = request.readLine(); null != line && !line.isEmpty(); line = request.readLine()) {
                            // the request's headers are read and ignored
                        }
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok"
                                .getBytes("UTF-8"));
                    } catch (IOException e) {
                        // closed by stop(), or the client went away
                    }
                }
            }
        });
        check.setDaemon(true);
        check.start();
    }

    public static StandInServer start(final int port) throws IOException, JSONException {
        return new StandInServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        proxy.close();
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
        Object answer;
        try {
            synchronized (this) {
                answer = answer(path, params, exchange);
            }
        } catch (JSONException e) {
            answer = null;
        }
        final byte[] body = String.valueOf(answer).getBytes("UTF-8");
        exchange.sendResponseHeaders(null == answer ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * No access_token is checked for /me/posts or /me/photos, unlike Graph, which rejects a
     * request without a valid token.
     */
    private Object answer(final String path, final Map<String, String> params, final HttpExchange exchange)
            throws JSONException {
        final JSONObject users = data.getJSONObject("users");
        final JSONObject user = users.optJSONObject(String.valueOf(params.get("user_id")));
        final boolean signedIn = null != user && user.getString("secret").equals(params.get("login_secret"));
        switch (path) {
            case "/ip":
                return exchange.getRemoteAddress().getAddress().getHostAddress();
            case "/login.php":
                return login(users, params.get("facebook_id"));
            case "/updateGCMToken.php":
                if (signedIn) {
                    user.put("gcm_token", params.get("gcm_token"));
                }
                return new JSONObject().put("code", signedIn ? "200" : "403");
            case "/promotions.php":
                return signedIn ? new JSONObject().put("code", "200").put("data", data.getJSONArray("promotions"))
                        : new JSONObject().put("code", "403");
            case "/me/posts":
            case "/me/photos":
                return page(path, params);
            default:
                return null;
        }
    }

    /** Finds or creates the backend user of a Facebook id. */
    private JSONObject login(final JSONObject users, final String facebookId) throws JSONException {
        if (null == facebookId || facebookId.isEmpty()) {
            return new JSONObject().put("code", "400");
        }
        JSONObject user = null;
        for (int id = 1; null == user; id++) {
            if (!users.has(String.valueOf(id))) {
                user = new JSONObject().put("id", String.valueOf(id)).put("facebook_id", facebookId)
                        .put("secret", RandomStringGenerator.generate())
                        .put("last_secret_update", format("yyyy-MM-dd HH:mm:ss", new Date()))
                        .put("credits", data.getInt("new_user_credits"));
                users.put(String.valueOf(id), user);
            } else if (facebookId.equals(users.getJSONObject(String.valueOf(id)).getString("facebook_id"))) {
                user = users.getJSONObject(String.valueOf(id));
            }
        }
        final JSONObject answer = new JSONObject(user.toString()).put("credits", String.valueOf(user.getInt("credits")));
        if (data.has("version")) {
            answer.put("version", data.getInt("version"));
        }
        return new JSONObject().put("code", "200").put("data", answer);
    }

    /**
     * One page of the posts or photos created since the since date; paging.next points at the
     * next page, and the last page has none.
     */
    private JSONObject page(final String path, final Map<String, String> params) throws JSONException {
        final JSONArray all = data.getJSONArray(path.substring(4));
        final JSONArray matching = new JSONArray();
        final long now = System.currentTimeMillis();
        for (int i = 0; i < all.length(); i++) {
            final JSONObject post = new JSONObject(all.getJSONObject(i).toString());
            post.put("created_time", format("yyyy-MM-dd'T'HH:mm:ssZ", new Date(now - post.getLong("age_hours") * 3600000L)));
            post.remove("age_hours");
            // since is compared as text with created_time, so only a value in this same UTC format
            // filters as meant, unlike Graph, which also takes a Unix timestamp.
            if (null == params.get("since") || post.getString("created_time").compareTo(params.get("since")) >= 0) {
                matching.put(post);
            }
        }
        // A limit parameter is ignored and the page size always comes from the data file, unlike
        // Graph, which honors limit.
        final int size = data.getInt("page_size");
        final int offset = null == params.get("offset") ? 0 : Integer.parseInt(params.get("offset"));
        final JSONArray pageData = new JSONArray();
        for (int i = offset; i < Math.min(offset + size, matching.length()); i++) {
            pageData.put(matching.get(i));
        }
        final JSONObject paging = new JSONObject();
        // Pages go by an offset parameter and no previous link is ever given, unlike Graph's feed
        // paging, which gives both previous and next links.
        if (offset + size < matching.length()) {
            params.put("offset", String.valueOf(offset + size));
            final StringBuilder next = new StringBuilder(url()).append(path);
            for (final Map.Entry<String, String> param : params.entrySet()) {
                next.append(next.indexOf("?") < 0 ? '?' : '&').append(param.getKey()).append('=')
                        .append(android.net.Uri.encode(param.getValue()));
            }
            paging.put("next", next.toString());
        }
        return new JSONObject().put("data", pageData).put("paging", paging);
    }

    private static String format(final String pattern, final Date date) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Map<String, String> parse(final String form) throws IOException {
        final Map<String, String> params = new HashMap<>();
        for (final String pair : null == form || form.isEmpty() ? new String[0] : form.split("&")) {
            final int equals = pair.indexOf('=');
            params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return params;
    }
}
