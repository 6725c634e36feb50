/*
 * A stand-in for the watch service (the ASP.NET web service at HttpConfig.WS_ADDR that commands
 * the watches), for the tests and for starting the app locally. It is not the real service: it
 * was written from what the app's callers send and parse, and keeps plain per-account/per-tsn
 * state in memory, seeded from watch-seed.json.
 *
 * The app reaches it over HTTPS through the JVM proxy settings (https.proxyHost/https.proxyPort,
 * set by start()): the proxy port answers each CONNECT with a tunnel to the HTTPS server, whose
 * self-signed certificate for the service's host (watchstub.p12, beside the seed) start() makes
 * the JVM's HttpsURLConnection trust, as a device would trust the real service's certificate.
 * The method is the last path segment of the request. Every answer is {"d": value}: a JSON
 * string for texts and for objects/lists (serialized, ASP.NET style), a JSON number where the app
 * reads optInt, JSON null for an unknown tsn or a missing location/zone, and a seeded text as it
 * is (a watch whose "Location" is a text answers with that plain message). An unknown method
 * answers HTTP 500, like an asmx.
 */
package watchstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class WatchServiceStub {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String APK_URL = "https://api.watchservice.example/Download/app-%d.apk";
    /** Methods that take a tsn (or MemberName); for a tsn without state they answer {"d":null}. */
    private static final Set<String> WATCH_METHODS = Set.of("GetLoactionLastNyTsn", "GetTerminalDetail",
            "GetBatteryBytsn", "GettTerminalDetailState", "GetWatchPhone", "SetWatchPhone", "HandGPS",
            "GetAlarm4MNew", "GetPostAndroidAlarm", "GetAlarm4MNewForIOSInfoList", "GetRailBytsn", "InsertRail",
            "GetRailStateBytsn", "UpdateRailStateBytsn", "GetTrajectoryLocation", "DeleteTrack",
            "GetBluetoothAropAlarm", "setBluetoothAropAlarm", "GetBluetooth", "setBluetooth", "SetAlarmPush",
            "SetCallingPatterns", "SetWorkingMode", "GetUploadingIntervalByTSN", "UpdateUploadingIntervalByTSN",
            "SetCloseWatch", "ResetBytsn", "GetMemberInfo", "UpdateMember", "GetSosByTSN", "NewsSOSPhone",
            "GetWhiteList", "SetWhiteList", "GetFlower", "SetFlower");
    /** The settings ResetBytsn restores from the seed. */
    private static final List<String> RESET_KEYS = List.of("Modes", "AntiDrop", "Bluetooth", "Interval", "RailState");

    private static WatchServiceStub shared;

    private final HttpsServer server;
    /** The port the JVM's proxy setting names: it tunnels each CONNECT to the HTTPS server. */
    private final ServerSocket proxy;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "watchstub");
        t.setDaemon(true);
        return t;
    });
    private final String seedText;
    // All state below is guarded by this.
    private JsonObject seed;
    private JsonObject accounts;
    private JsonObject watches;
    private final Map<String, List<String>> commands = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();

    private WatchServiceStub(String seedText, SSLContext tls) throws IOException {
        this.seedText = seedText;
        reset();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        threads.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    threads.execute(() -> tunnel(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** Starts a stand-in on loopback ephemeral ports and points the JVM's HTTPS proxy at it. */
    public static WatchServiceStub start() {
        try {
            String file = System.getProperty("watchstub.seed");
            String text;
            if (file != null && !file.isEmpty()) {
                text = Files.readString(Paths.get(file), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = WatchServiceStub.class.getResourceAsStream("/watch-seed.json")) {
                    if (in == null) throw new IOException("watch-seed.json is not on the class path");
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            SSLContext tls = tls();
            WatchServiceStub stub = new WatchServiceStub(text, tls);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(stub.port()));
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stand-in's key for the server side, and its certificate as the one trusted. */
    private static SSLContext tls() throws IOException {
        try (InputStream in = WatchServiceStub.class.getResourceAsStream("/watchstub.p12")) {
            if (in == null) throw new IOException("watchstub.p12 is not on the class path");
            char[] pass = "watchstub".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, pass);
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(store, pass);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trust.init(store);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Reads a proxy request's head; a CONNECT gets a byte tunnel to the HTTPS server, anything else 405. */
    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; ) head.append((char) b);
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Future<?> back = threads.submit(() -> pipe(upstream, client));
            pipe(client, upstream);
            back.get();
        } catch (IOException | InterruptedException | ExecutionException e) {
            // the app or the server closed the connection
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed first
        }
    }

    /** One started instance per JVM; also re-points the proxy at it. */
    public static synchronized WatchServiceStub shared() {
        if (shared == null) shared = start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(shared.port()));
        return shared;
    }

    public int port() {
        return proxy.getLocalPort();
    }

    /** Reloads the seed (route and location times relative to now) and forgets commands and counts. */
    public synchronized void reset() {
        seed = JsonParser.parseString(seedText).getAsJsonObject();
        resolveTimes(seed, LocalDateTime.now().withNano(0));
        accounts = seed.getAsJsonObject("accounts").deepCopy();
        watches = seed.getAsJsonObject("watches").deepCopy();
        commands.clear();
        counts.clear();
    }

    public void stop() {
        int port = port();
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (WatchServiceStub.class) {
            if (shared == this) shared = null;
        }
        if (String.valueOf(port).equals(System.getProperty("https.proxyPort"))) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /** Method names of the successful commands/settings sent for a tsn, oldest first. */
    public synchronized List<String> commands(String tsn) {
        return new ArrayList<>(commands.getOrDefault(tsn, List.of()));
    }

    /** Requests received for a method name (known or not) since the last reset. */
    public synchronized int requestCount(String method) {
        return counts.getOrDefault(method, 0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
                if (path.startsWith("/Download/") && name.endsWith(".apk")) {
                    send(ex, 200, "application/vnd.android.package-archive",
                            ("PK\3\4 stand-in apk " + name).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            // The request's Content-Type is never checked here: any POST body is parsed as JSON
            // and answered in JSON. An ASP.NET script service answers with the {"d": …} JSON
            // wrapper only when the request is sent as application/json.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            if (!body.isBlank()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    // A JSON null parameter becomes "" here, where an ASP.NET script service would
                    // pass null to a string parameter. Every other value is read as a string,
                    // whatever its JSON type.
                    params.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
                }
            }
            JsonObject reply = new JsonObject();
            synchronized (this) {
                counts.merge(name, 1, Integer::sum);
                reply.add("d", call(name, params));
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            JsonObject fault = new JsonObject();
            fault.addProperty("Message", String.valueOf(e.getMessage()));
            fault.addProperty("ExceptionType", e.getClass().getName());
            send(ex, 500, "application/json; charset=utf-8", GSON.toJson(fault).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private JsonElement call(String m, Map<String, String> p) {
        switch (m) {
            case "UserLoginStr": {
                String pwd = password(p(p, "userName"));
                return text(pwd != null && pwd.equals(p(p, "psw")) ? "登录成功" : "用户名或密码错误");
            }
            case "UserRegister": {
                String user = p(p, "userName"), psw = p(p, "psw");
                if (user.isEmpty() || psw.isEmpty()) return text("注册失败");
                if (accounts.has(user)) return text("该账号已存在");
                accounts.addProperty(user, psw);
                if (!watches.has(user)) watches.add(user, seed.getAsJsonObject("newWatch").deepCopy());
                return text("注册成功");
            }
            case "UpdatePassword": {
                String user = p(p, "username"), pwd = password(user);
                if (pwd == null || !pwd.equals(p(p, "formerpassword"))) return text("原密码错误");
                if (p(p, "newspassword").isEmpty()) return text("更新失败");
                accounts.addProperty(user, p(p, "newspassword"));
                return text("更新成功");
            }
            case "ApkCheckUpdate": {
                int latest = seed.get("latestVersion").getAsInt();
                return text(Integer.parseInt(p(p, "currentVersion").trim()) < latest
                        ? String.format(APK_URL, latest) : "已是最新版本");
            }
            default:
                if (!WATCH_METHODS.contains(m)) throw new UnsupportedOperationException("Unknown web method " + m + ".");
                String tsn = p.containsKey("tsn") ? p(p, "tsn") : p(p, "MemberName");
                JsonObject w = watches.getAsJsonObject(tsn);
                return w == null ? JsonNull.INSTANCE : watchCall(m, p, tsn, w);
        }
    }

    private JsonElement watchCall(String m, Map<String, String> p, String tsn, JsonObject w) {
        switch (m) {
            case "GetLoactionLastNyTsn": return serialized(w.get("Location"));
            case "GetTerminalDetail": return text("{\"Tsn\":\"" + tsn + "\",\"IsOnline\":" + w.get("IsOnline").getAsInt() + "}");
            case "GetBatteryBytsn": return w.get("Battery");
            case "GettTerminalDetailState": return w.get("Modes");
            case "GetWatchPhone": return w.get("WatchPhone");
            case "SetWatchPhone": w.addProperty("WatchPhone", p(p, "watchPhone")); return done(tsn, m, "设置成功");
            case "HandGPS": return done(tsn, m, "发送成功");
            case "GetAlarm4MNew": return messages(w, false);
            case "GetAlarm4MNewForIOSInfoList": return messages(w, true);
            case "GetPostAndroidAlarm": {
                List<String> ids = Arrays.asList(p(p, "arrIDS").split(","));
                for (JsonElement e : w.getAsJsonArray("Messages")) {
                    JsonObject msg = e.getAsJsonObject();
                    if (ids.contains(msg.get("ID").getAsString())) msg.addProperty("Acked", true);
                }
                return text("成功");
            }
            case "GetRailBytsn": return serialized(w.get("Rail"));
            case "InsertRail": {
                JsonObject rail = new JsonObject();
                rail.addProperty("Efname", p(p, "title"));
                rail.addProperty("Eptype", p(p, "type"));
                rail.addProperty("Loandlastr", p(p, "loandlastr"));
                w.add("Rail", rail);
                return done(tsn, m, "成功");
            }
            case "GetRailStateBytsn": return w.get("RailState");
            case "UpdateRailStateBytsn":
                if (!p(p, "state").matches("[01]")) return text("更新失败");
                w.addProperty("RailState", Integer.parseInt(p(p, "state")));
                return done(tsn, m, "更新成功");
            case "GetTrajectoryLocation": {
                LocalDateTime from = LocalDateTime.parse(p(p, "starttime"), TIME);
                LocalDateTime to = LocalDateTime.parse(p(p, "endtime"), TIME);
                JsonArray found = new JsonArray();
                for (JsonElement e : w.getAsJsonArray("Routes")) {
                    LocalDateTime start = LocalDateTime.parse(e.getAsJsonObject().get("StartTime").getAsString(), TIME);
                    if (!start.isBefore(from) && !start.isAfter(to)) found.add(e);
                }
                return text(GSON.toJson(found));
            }
            case "DeleteTrack":
                for (Iterator<JsonElement> it = w.getAsJsonArray("Routes").iterator(); it.hasNext(); ) {
                    JsonObject route = it.next().getAsJsonObject();
                    if (route.get("StartTime").getAsString().equals(p(p, "starttime"))
                            && route.get("EndTime").getAsString().equals(p(p, "endtime"))) {
                        it.remove();
                        return done(tsn, m, "删除成功");
                    }
                }
                return text("删除失败");
            case "GetBluetoothAropAlarm": return w.get("AntiDrop");
            case "setBluetoothAropAlarm": return setInt(tsn, m, w, "AntiDrop", p(p, "on"), 0, 1);
            case "GetBluetooth": return w.get("Bluetooth");
            case "setBluetooth": return setInt(tsn, m, w, "Bluetooth", p(p, "on"), 0, 1);
            case "SetAlarmPush": return setMode(tsn, m, w, 0, p(p, "alarmPushType"));
            case "SetWorkingMode": return setMode(tsn, m, w, 1, p(p, "workingModeType"));
            case "SetCallingPatterns": return setMode(tsn, m, w, 2, p(p, "callingPatternsType"));
            case "GetUploadingIntervalByTSN": return text(w.get("Interval").getAsString());
            case "UpdateUploadingIntervalByTSN":
                return setInt(tsn, m, w, "Interval", p(p, "uploadingInterval"), 1, Integer.MAX_VALUE);
            case "SetCloseWatch": return done(tsn, m, "设置成功");
            case "ResetBytsn": {
                JsonObject seeded = seed.getAsJsonObject("watches").getAsJsonObject(tsn);
                if (seeded == null) seeded = seed.getAsJsonObject("newWatch");
                for (String key : RESET_KEYS) w.add(key, seeded.get(key).deepCopy());
                return done(tsn, m, "设置成功");
            }
            case "GetMemberInfo": return serialized(w.get("Member"));
            case "UpdateMember": {
                JsonObject member = new JsonObject();
                try {
                    member.addProperty("Name", p(p, "Name"));
                    member.addProperty("Sex", p(p, "Sex"));
                    member.addProperty("Age", number(p(p, "Age")));
                    member.addProperty("Height", number(p(p, "height")));
                    member.addProperty("Weight", number(p(p, "Weight")));
                    member.addProperty("Phone", p(p, "Phone"));
                } catch (NumberFormatException e) {
                    return text("更新失败");
                }
                w.add("Member", member);
                return done(tsn, m, "更新成功");
            }
            case "GetSosByTSN": return w.get("Sos");
            case "NewsSOSPhone":
                w.addProperty("Sos", p(p, "sos1") + "," + p(p, "sos2") + "," + p(p, "sos3"));
                return done(tsn, m, "设置成功");
            case "GetWhiteList": return w.get("WhiteList");
            case "SetWhiteList":
                w.addProperty("WhiteList", p(p, "Sos4") + "," + p(p, "Sos5") + "," + p(p, "Sos6"));
                return done(tsn, m, "设置成功");
            case "GetFlower": return w.get("Flowers");
            case "SetFlower": return setInt(tsn, m, w, "Flowers", p(p, "count"), 0, 5);
            default: throw new UnsupportedOperationException("Unknown web method " + m + ".");
        }
    }

    /** Stores an int setting within [min, max]: "设置成功", else "设置失败". */
    private JsonElement setInt(String tsn, String m, JsonObject w, String key, String value, int min, int max) {
        try {
            int v = Integer.parseInt(value.trim());
            if (v < min || v > max) return text("设置失败");
            w.addProperty(key, v);
            return done(tsn, m, "设置成功");
        } catch (NumberFormatException e) {
            return text("设置失败");
        }
    }

    /** Sets one index of the "alarm,work,talk" modes. */
    private JsonElement setMode(String tsn, String m, JsonObject w, int slot, String value) {
        try {
            String[] modes = w.get("Modes").getAsString().split(",");
            modes[slot] = String.valueOf(Integer.parseInt(value.trim()));
            w.addProperty("Modes", String.join(",", modes));
            return done(tsn, m, "设置成功");
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return text("设置失败");
        }
    }

    private JsonElement messages(JsonObject w, boolean all) {
        JsonArray list = new JsonArray();
        for (JsonElement e : w.getAsJsonArray("Messages")) {
            JsonObject msg = e.getAsJsonObject();
            if (all || !msg.has("Acked")) {
                JsonObject out = new JsonObject();
                out.add("ID", msg.get("ID"));
                out.add("AlarmStr", msg.get("AlarmStr"));
                list.add(out);
            }
        }
        return text(GSON.toJson(list));
    }

    private JsonElement done(String tsn, String method, String answer) {
        commands.computeIfAbsent(tsn, k -> new ArrayList<>()).add(method);
        return text(answer);
    }

    private String password(String user) {
        JsonElement pwd = accounts.get(user);
        return pwd == null || pwd.isJsonNull() ? null : pwd.getAsString();
    }

    /**
     * A missing parameter reads as "" here, so calls lacking a field still succeed or fall to the
     * stub's own failure texts. An ASP.NET script service instead rejects a call without a
     * declared parameter with an HTTP 500 fault.
     */
    private static String p(Map<String, String> params, String key) {
        return params.getOrDefault(key, "");
    }

    private static int number(String s) {
        return s.isBlank() ? 0 : Integer.parseInt(s.trim());
    }

    private static JsonElement text(String s) {
        return new JsonPrimitive(s);
    }

    /** An object as a JSON string in "d", JSON null when there is none, a seeded text as that plain message. */
    private static JsonElement serialized(JsonElement e) {
        if (e != null && e.isJsonPrimitive()) return e;
        return e == null || e.isJsonNull() ? JsonNull.INSTANCE : text(GSON.toJson(e));
    }

    /** Turns every "XMinutesAgo": n into "XTime": now - n minutes. */
    private static void resolveTimes(JsonElement e, LocalDateTime now) {
        if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) resolveTimes(child, now);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String key : new ArrayList<>(o.keySet())) {
                if (key.endsWith("MinutesAgo")) {
                    long minutes = o.remove(key).getAsLong();
                    o.addProperty(key.replace("MinutesAgo", "Time"), now.minusMinutes(minutes).format(TIME));
                } else {
                    resolveTimes(o.get(key), now);
                }
            }
        }
    }
}
