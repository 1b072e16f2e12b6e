// Stand-in for the game's servers (time, user id, presents, campaign codes), the ad server (the popup's
// version), the push registration server (the ids push messages go to), the billing servers (age check, user id,
// item list, payment check and registration, purchase verification, the legal notice), the web dialog's page and the
// cloud backup server (save upload and download), which are not rebuilt: a small HTTP server on this machine that answers in the format the client code parses, from the data
// a test or run gives it. The code's own URLs reach it through the standard proxy settings
// (http.proxyHost/http.proxyPort, and https.proxyHost/https.proxyPort for the backup's https URLs: the tunnel
// ends in this server's own TLS, with a certificate made at start that this JVM's https connections trust),
// which start() sets; without them the code's URLs stand.
package standin.server;

import com.android.vending.billing.StoreBillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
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
    // the store stand-in made (its order id and token), 0 for any other.
    private String ageCheck = null;
    private String itemList = "ERR";
    private final Map<String, List<String>> paid = new HashMap<>();
    private final Map<String, List<String>> registered = new HashMap<>();
    private final Map<String, List<String>> entitled = new HashMap<>();
    private int nextBillingUser = 1;
    // Cloud backup, per account id: the normal save and its revision, the device-change save and its version.
    private final Map<String, byte[]> normalSaves = new HashMap<>();
    private final Map<String, Integer> revisions = new HashMap<>();
    private final Map<String, byte[]> changeSaves = new HashMap<>();
    private final Map<String, String> changeVersions = new HashMap<>();
    private final Map<String, String> changeDevices = new HashMap<>();
    private final List<String> backupRequests = new ArrayList<>();
    private int pageStatus = 200;
    private HttpServer server;
    private HttpsServer secureServer;
    private ServerSocket tunnel;
    private int nextUser = 1;
    private int nextPost = 1;

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        startSecure();
    }

    public synchronized void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.stop(0);
        secureServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // The https side: a TLS server with a new self-signed certificate for the .example hosts, reached
    // through a CONNECT tunnel on the https proxy port. The JDK's own TLS is used on both ends.
    private void startSecure() throws IOException {
        SSLContext context = tls();
        // From here on, every HttpsURLConnection in this JVM that sets no factory of its own
        // trusts only this certificate, since the trust store holds just its key.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(context));
        secureServer.createContext("/", this::answer);
        secureServer.start();
        tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels, "standin-tunnel");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    private static SSLContext tlsContext;

    // The certificate is made once (keytool), and both ends of the tunnel trust it; the JDK's own providers are
    // named, whatever provider a test installs first.
    private static synchronized SSLContext tls() throws IOException {
        if (tlsContext != null) {
            return tlsContext;
        }
        try {
            File store = File.createTempFile("standin", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=www.publisher.example",
                    "-ext", "SAN=dns:www.publisher.example,dns:www.vendor.example,dns:www.game-publisher.example,dns:billing.example,dns:api.billing.example,dns:api.example,dns:items.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            keytool.waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, "standin".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            tlsContext = context;
            return context;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // Each CONNECT is answered and its bytes are passed to and from the TLS server.
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                int last = 0;
                for (int c; (c = in.read()) != -1; ) {      // the CONNECT request ends with a blank line
                    last = (last << 8 | c) & 0xFFFFFFFF;
                    if (last == 0x0D0A0D0A) {
                        break;
                    }
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Every tunnel goes to this server's TLS port, whatever host and port the CONNECT
                // names, where a proxy would connect to the named host; so https works only for
                // hosts named in the certificate, because the connection checks the host name
                // against them.
                Socket target = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort());
                pipe(in, target.getOutputStream(), target);
                pipe(target.getInputStream(), client.getOutputStream(), client);
            } catch (IOException e) {
                // the tunnel was closed
            }
        }
    }

    private static void pipe(InputStream from, OutputStream to, Socket closeAtEnd) {
        Thread t = new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException e) {
                // the other end went away
            }
            try {
                closeAtEnd.close();
            } catch (IOException e) {
                // already closed
            }
        }, "standin-pipe");
        t.setDaemon(true);
        t.start();
    }

    // The backup server holds a device-change save for the account (as another device uploaded it).
    public synchronized void putChangeSave(String accountId, byte[] save, String saveVersion, String deviceName) {
        changeSaves.put(accountId, save);
        changeVersions.put(accountId, saveVersion);
        changeDevices.put(accountId, deviceName);
    }

    public synchronized byte[] normalSaveOf(String accountId) {
        return normalSaves.get(accountId);
    }

    public synchronized byte[] changeSaveOf(String accountId) {
        return changeSaves.get(accountId);
    }

    // The backup requests so far, each as "path?type" (save_type or load_type).
    public synchronized List<String> backupRequests() {
        return new ArrayList<>(backupRequests);
    }

    // The status the web dialog's page answers with.
    public synchronized void setPageStatus(int status) {
        pageStatus = status;
    }

    // The age check's brackets, each "flag,text,limit" (flag 1 adds a confirmation dialog); none: no age check.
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

    public synchronized Map<String, String> registrations() {
        return new LinkedHashMap<>(registrations);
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

    private synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        byte[] upload = exchange.getRequestBody().readAllBytes();
        // The backup's uploads are raw save bytes; the billing posts carry their parameters as a form.
        Map<String, String> form = path.contains("/cloud_backup/") ? new HashMap<>() : parse(new String(upload, StandardCharsets.UTF_8));
        if (exchange.getRequestMethod().equals("POST")) {
            query.putAll(form);
        }
        String body;
        if (path.endsWith("/cloud_backup/save_upload.php") || path.endsWith("/cloud_backup/save_download.php")) {
            respond(exchange, 200, backup(path, query, upload));
            return;
        } else if (path.endsWith("/asct/asct.html") && pageStatus != 200) {
            respond(exchange, pageStatus, new byte[0]);
            return;
        } else if (path.endsWith("/asct/asct.html")) {
            body = "<html><body>Legal notice</body></html>";
        } else if (path.endsWith("/get_date.php")) {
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
            body = StoreBillingService.isGranted(query.get("order_id"), query.get("token")) ? "1" : "0";
        } else {
            body = null;
        }
        respond(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
    }

    // An empty answer is sent without a body.
    private static void respond(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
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

    // The backup server: an account's normal save (upload "normal", confirm gives its revision), and its
    // device-change save ("change"/"change_rewrite" uploads it, confirm describes it, download hands it over,
    // commit ends it). An upload is stored only when the md5 sent matches the bytes; the md5 is the answer.
    private byte[] backup(String path, Map<String, String> query, byte[] upload) {
        String account = query.getOrDefault("kemcoid", "");
        String type = query.containsKey("save_type") ? query.get("save_type") : query.getOrDefault("load_type", "");
        backupRequests.add(path.substring(path.lastIndexOf('/') + 1) + "?" + type);
        String body;
        if (account.isEmpty()) {
            body = "9999";
        } else if (path.endsWith("/save_upload.php") && type.equals("confirm")) {
            body = String.valueOf(revisions.getOrDefault(account, 0));
        } else if (path.endsWith("/save_upload.php")) {
            String md5 = md5(upload);
            if (!md5.equalsIgnoreCase(query.get("md5"))) {
                body = "9999";
            } else if (type.equals("normal")) {
                normalSaves.put(account, upload);
                revisions.merge(account, 1, Integer::sum);
                body = md5;
            } else if (type.equals("change") || type.equals("change_rewrite")) {
                putChangeSave(account, upload, query.getOrDefault("savedata_ver", "1"), query.getOrDefault("device_name", ""));
                body = md5;
            } else {
                body = "9999";
            }
        } else if (!changeSaves.containsKey(account)) {
            body = "0";
        } else if (type.equals("confirm")) {
            byte[] save = changeSaves.get(account);
            body = account + "," + changeDevices.get(account) + "," + md5(save) + "," + changeVersions.get(account) + ",save_download.php";
        } else if (type.equals("download")) {
            return changeSaves.get(account);
        } else if (type.equals("commit")) {
            changeSaves.remove(account);
            changeVersions.remove(account);
            body = "0";
        } else {
            body = "9999";
        }
        return body.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            return "";
        }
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
