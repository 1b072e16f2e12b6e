// Stand-in for the game's servers (time, user id, presents, campaign codes), the ad server (the popup's
// version) and the push registration server (the ids push messages go to), which are not rebuilt: a small
// HTTP server on this machine that answers in the format the client code parses, from the data a test or run
// gives it. The code's own URLs reach it through the standard proxy setting (http.proxyHost/http.proxyPort),
// which start() sets; without it the code's URLs stand.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {
    // A present: "postid,type,id,amount,start_s,expiry_s,title" (type 0 Kirari, 1 item, 2 points).
    private final Map<String, List<String>> presents = new HashMap<>();
    private final Map<String, String> campaigns = new HashMap<>();   // code -> present line
    private final Map<String, List<String>> usedCodes = new HashMap<>();
    private String adVersion = "";
    private String adAnswer = "OK";
    private final Map<String, String> registrations = new LinkedHashMap<>();   // push registration id -> package
    private HttpServer server;
    private int nextUser = 1;
    private int nextPost = 1;

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public synchronized void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    // A present for the user, open from an hour ago for a day.
    public synchronized void addPresent(String userId, int type, int id, int amount, String title) {
        long now = System.currentTimeMillis() / 1000;
        presents.computeIfAbsent(userId, u -> new ArrayList<>())
                .add((nextPost++) + "," + type + "," + id + "," + amount + "," + (now - 3600) + "," + (now + 86400) + "," + title);
    }

    // A campaign code that gives the present once per user.
    public synchronized void addCampaign(String code, int type, int id, int amount, String title) {
        campaigns.put(code, type + "," + id + "," + amount + "," + title);
    }

    // The ad popup the ad server hands out: a client holding another version is told to update.
    public synchronized void setAd(String version, int height, String page) {
        adVersion = version;
        adAnswer = "UPDATE," + version + "," + height + "," + page;
    }

    public synchronized List<String> presentsOf(String userId) {
        return new ArrayList<>(presents.getOrDefault(userId, new ArrayList<>()));
    }

    // The push registration ids the game has posted, each with its package.
    public synchronized Map<String, String> registrations() {
        return new LinkedHashMap<>(registrations);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.endsWith("/get_date.php")) {
            body = String.valueOf(System.currentTimeMillis() / 1000);
        } else if (path.endsWith("/get_userid.php")) {
            body = "user" + (nextUser++);
        } else if (path.endsWith("/get_post_list.php")) {
            body = String.join("\n", presents.getOrDefault(query.get("u_id"), new ArrayList<>()));
        } else if (path.endsWith("/get_post_data.php")) {
            List<String> list = presents.getOrDefault(query.get("u_id"), new ArrayList<>());
            for (String id : query.getOrDefault("postid", "").split(",")) {
                list.removeIf(line -> line.startsWith(id + ","));
            }
            body = "0";
        } else if (path.endsWith("/ad/get_ver.php")) {
            body = adVersion.equals(query.get("v")) ? "OK" : adAnswer;
        } else if (path.endsWith("/campaign.php")) {
            body = campaign(query.get("u_id"), query.get("c_code"));
        } else if (path.endsWith("/gcm/gcm_add.php") && form.get("current_regid") != null) {
            // The new id replaces the one the app held before.
            registrations.remove(form.get("stored_regid"));
            registrations.put(form.get("current_regid"), form.get("package_name"));
            body = "OK";
        } else if (path.endsWith("/gcm/gcm_delete.php")) {
            registrations.remove(form.get("current_regid"));
            registrations.remove(form.get("stored_regid"));
            body = "OK";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // 0: accepted (its present is added), -2: no such code, -3: already used by this user.
    private String campaign(String userId, String code) {
        String present = campaigns.get(code);
        if (present == null) {
            return "-2";
        }
        List<String> used = usedCodes.computeIfAbsent(userId, u -> new ArrayList<>());
        if (used.contains(code)) {
            return "-3";
        }
        used.add(code);
        String[] f = present.split(",", 4);
        addPresent(userId, Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
        return "0";
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
