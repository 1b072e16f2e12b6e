// Stand-in for the game's servers (time, user id, presents, campaign codes), the ad server (the popup's
// version), the push registration server (the ids push messages go to) and the billing servers (age check, user id,
// item list, payment check and registration, purchase verification, the legal notice), which are not rebuilt: a small
// HTTP server on this machine that answers in the format the client code parses, from the data a test or run
// gives it. The code's own URLs reach it through the standard proxy setting (http.proxyHost/http.proxyPort),
// which start() sets; without it the code's URLs stand. The billing URLs are https: the https proxy setting points at
// a tunnel (CONNECT) to the same answers over TLS, with a certificate made on this machine that start() has the
// process trust (HttpsURLConnection's default socket factory).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class GameServer {
    // A present: "postid,type,id,amount,start_s,expiry_s,title" (type 0 Kirari, 1 item, 2 points).
    private final Map<String, List<String>> presents = new HashMap<>();
    private final Map<String, String> campaigns = new HashMap<>();   // code -> present line
    private final Map<String, List<String>> usedCodes = new HashMap<>();
    private String adVersion = "";
    private String adAnswer = "OK";
    private final Map<String, String> registrations = new LinkedHashMap<>();   // push registration id -> package
    // Billing: the age check's JSON, the item list (sku=price=qty,...), per user the items paid in the browser
    // (paymentcheck's answer) and the items the app registered (paymentreg). Verification answers 1 for a purchase
    // that carries an order id and a token.
    private String ageCheck = null;
    private String itemList = "ERR";
    private final Map<String, List<String>> paid = new HashMap<>();
    private final Map<String, List<String>> registered = new HashMap<>();
    private final Map<String, List<String>> entitled = new HashMap<>();
    private int nextBillingUser = 1;
    private static KeyStore tlsKeys;
    private HttpsServer tlsServer;
    private ServerSocket tunnel;
    private SSLSocketFactory oldFactory;
    private HttpServer server;
    private int nextUser = 1;
    private int nextPost = 1;

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            SSLContext serverSide = SSLContext.getInstance("TLS");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(tlsKeys(), "standin".toCharArray());
            serverSide.init(keys.getKeyManagers(), null, null);
            tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(serverSide));
            tlsServer.createContext("/", this::answer);
            tlsServer.start();
            SSLContext clientSide = SSLContext.getInstance("TLS");
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(tlsKeys());
            clientSide.init(null, trust.getTrustManagers(), null);
            oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.getSocketFactory());
        } catch (Exception e) {
            throw new IOException(e);
        }
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels, "standin-tunnel");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    // A key and certificate for the billing hosts, made once a process by the JDK's keytool.
    private static synchronized KeyStore tlsKeys() throws Exception {
        if (tlsKeys == null) {
            File file = File.createTempFile("standin", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=billing.example",
                    "-ext", "SAN=dns:billing.example,dns:api.billing.example,dns:api.example,dns:items.example",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, "standin".toCharArray());
            }
            tlsKeys = store;
        }
        return tlsKeys;
    }

    // The https proxy's side: answers CONNECT, then carries the bytes to and from the TLS server.
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> openTunnel(client), "standin-tunnel-c").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void openTunnel(Socket client) {
        try (Socket c = client; Socket target = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            Thread back = new Thread(() -> pump(target, c));
            back.start();
            pump(c, target);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    public synchronized void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
        tlsServer.stop(0);
        server.stop(0);
    }

    // The age check's answer: age brackets, each "flag,age_text,p_limit" (flag 1 asks yes/no first); none: the
    // age check is not found.
    public synchronized void setAgeCheck(String... brackets) {
        StringBuilder json = new StringBuilder("{\"age_title\":\"Age\",\"text\":\"How old are you?\",\"date\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\",\"button\":[");
        for (int i = 0; i < brackets.length; i++) {
            String[] f = brackets[i].split(",", 3);
            json.append(i == 0 ? "" : ",").append("{\"flag\":").append(f[0]).append(",\"age_text\":\"").append(f[1])
                    .append("\",\"age_min\":0,\"age_max\":99,\"p_limit\":").append(f[2])
                    .append(",\"p_limit_text\":\"").append(f[2]).append("\"");
            if (f[0].equals("1")) {
                json.append(",\"d_title\":\"Sure?\",\"d_text\":\"Ask a parent\",\"d_button_y\":\"Yes\",\"d_button_n\":\"No\"");
            }
            json.append("}");
        }
        ageCheck = brackets.length == 0 ? null : json.append("]}").toString();
    }

    // The billing server's item list: "sku=price=qty,..." (qty > 0: points, consumed).
    public synchronized void setItemList(String list) {
        itemList = list;
    }

    // An item the user paid for in the browser: the next payment check reports it once.
    public synchronized void addPaid(String userId, String sku) {
        paid.computeIfAbsent(userId, u -> new ArrayList<>()).add(sku);
    }

    // Items the app registered for the user (paymentreg), in order.
    public synchronized List<String> registeredOf(String userId) {
        return new ArrayList<>(registered.getOrDefault(userId, new ArrayList<>()));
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
        if (exchange.getRequestMethod().equals("POST")) {
            query.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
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
        } else if (path.endsWith("/avs.php")) {
            body = ageCheck;
        } else if (path.endsWith("/item/getuuid.php")) {
            body = String.format("%032d", nextBillingUser++);
        } else if (path.endsWith("/item/getitemlist.php")) {
            body = itemList;
        } else if (path.endsWith("/item/paymentcheck.php")) {
            body = paymentCheck(query.get("u_id"));
        } else if (path.endsWith("/item/paymentreg.php")) {
            List<String> list = registered.computeIfAbsent(query.get("u_id"), u -> new ArrayList<>());
            for (String sku : query.getOrDefault("item_code", "").split(",")) {
                if (!sku.isEmpty()) {
                    list.add(sku);
                    paid.computeIfAbsent(query.get("u_id"), u -> new ArrayList<>()).add(sku);
                }
            }
            body = "OK";
        } else if (path.endsWith("/item/verify.php")) {
            body = query.getOrDefault("order_id", "").isEmpty() || query.getOrDefault("token", "").isEmpty() ? "0" : "1";
        } else if (path.endsWith("/asct/asct.html")) {
            body = "<html><body>Legal notice</body></html>";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (body == null) {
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

    // "points:DATAOK1entitled:DATAOK2new" when items were paid since the last check (points: the item list's
    // quantities of the new ones); "0:DATAOK1entitled" when nothing is new; "0" when the user has nothing.
    private String paymentCheck(String userId) {
        List<String> fresh = paid.getOrDefault(userId, new ArrayList<>());
        List<String> owned = entitled.computeIfAbsent(userId, u -> new ArrayList<>());
        int points = 0;
        for (String sku : fresh) {
            for (String entry : itemList.split(",")) {
                String[] f = entry.split("=");
                if (f.length == 3 && f[0].equals(sku)) {
                    points += Integer.parseInt(f[2]);
                }
            }
            owned.add(sku);
        }
        String answer = owned.isEmpty() ? "0" : points + ":DATAOK1" + String.join(",", owned)
                + (fresh.isEmpty() ? "" : ":DATAOK2" + String.join(",", fresh));
        fresh.clear();
        return answer;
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
