// Stand-in for the app's catalog web API (not the real service): a small HTTP server on 127.0.0.1 that
// answers the app's .php requests (AES-encoded JSON) from catalog.txt and makes the cameras' images itself.
package catalogstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CatalogServer {
    static final byte[] KEY = "cyvarix-webcams!".getBytes(StandardCharsets.US_ASCII);
    static final byte[] IV = "catalog-api-iv16".getBytes(StandardCharsets.US_ASCII);
    static final Pattern MEDIA = Pattern.compile("/media/(thumb|snapshot|mjpeg|history|weather)/(\\w+)(?:/(\\d+))?(\\.jpg|\\.png)?");
    static final Pattern IPCAM = Pattern.compile("/ipcam/(secure/)?(snapshot\\.jpg|video\\.mjpg)");

    public final String base;
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public volatile int versionCode;

    static final class Cam {
        int id, country, category, likes;
        String city, protocols;
        double lat, lon;
        boolean[] hours = new boolean[24];
    }

    private final Map<String, String> config = new HashMap<>();
    private final Map<Integer, String> countries = new HashMap<>(), categories = new HashMap<>();
    private final Map<Integer, Cam> cams = new TreeMap<>();
    private final List<String[]> weather = new ArrayList<>();
    private final Set<String> liked = new HashSet<>(); // device uid + "\n" + camera id
    private final HttpServer http;
    private final ExecutorService pool;
    private final int port;
    private final long shuffleSeed = System.nanoTime(); // one random order per server, so pages of it do not overlap
    private volatile boolean running = true;

    private CatalogServer(int port, BufferedReader data) throws IOException {
        load(data);
        versionCode = Integer.parseInt(config.getOrDefault("version_code", "0"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        base = "http://127.0.0.1:" + this.port;
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "catalog-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with catalog.txt from the class path, or the file named by -Dcatalog.file. */
    public static CatalogServer start(int port) throws IOException {
        String file = System.getProperty("catalog.file");
        InputStream in = file != null ? new FileInputStream(file) : CatalogServer.class.getResourceAsStream("/catalog.txt");
        if (in == null) in = new FileInputStream("stubs/server/resources/catalog.txt");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return new CatalogServer(port, r);
        }
    }

    public void stop() {
        running = false;
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).base);
    }

    private void load(BufferedReader r) throws IOException {
        String section = "", line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) { section = line.substring(1, line.length() - 1); continue; }
            String[] f = line.split("\\|", -1);
            switch (section) {
                case "config": int eq = line.indexOf('='); config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim()); break;
                case "countries": countries.put(Integer.parseInt(f[0]), f[1]); break;
                case "categories": categories.put(Integer.parseInt(f[0]), f[1]); break;
                case "weather": weather.add(f); break;
                case "cameras":
                    Cam c = new Cam();
                    c.id = Integer.parseInt(f[0]); c.country = Integer.parseInt(f[1]); c.category = Integer.parseInt(f[2]);
                    c.city = f[3]; c.lat = Double.parseDouble(f[4]); c.lon = Double.parseDouble(f[5]);
                    c.likes = Integer.parseInt(f[6]); c.protocols = f[7];
                    for (String h : f[8].split(",")) {
                        if (h.equals("all")) Arrays.fill(c.hours, true);
                        else if (!h.isEmpty()) c.hours[Integer.parseInt(h.trim())] = true;
                    }
                    cams.put(c.id, c);
                    break;
                default: throw new IOException("unknown section " + section);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
        requests.add(path + "?" + (raw == null ? "" : raw));
        try {
            Map<String, String> q = query(raw);
            String json = null;
            switch (path) {
                case "/cameras/cameras.php": json = cameras(q); break;
                case "/cameras/countries.php": json = groups(q, countries, true); break;
                case "/cameras/categories.php": json = groups(q, categories, false); break;
                case "/cameras/camera.php": json = camera(q); break;
                case "/apps-configs.php":
                    json = "{\"days\":" + config.getOrDefault("days", "0") + ",\"version_name\":" + str(config.getOrDefault("version_name", ""))
                            + ",\"version_code\":" + versionCode + "}";
                    break;
                case "/stats.php": events.add(q.getOrDefault("event", "")); json = "{\"ok\":1}"; break;
                default:
            }
            if (json != null) { send(ex, 200, "text/plain", encrypt(json)); return; }
            Matcher m = MEDIA.matcher(path), ip = IPCAM.matcher(path);
            if (m.matches()) { media(ex, m.group(1), m.group(2), m.group(3), m.group(4)); return; }
            if (ip.matches()) { ipcam(ex, ip.group(1) != null, ip.group(2).endsWith(".mjpg")); return; }
            notFound(ex);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- .php answers ----

    private boolean hasProtocol(Cam c, String list) {
        if (list == null || list.isEmpty()) return true;
        for (String p : list.split(",")) {
            String code = p.trim().equals("mjpeg") ? "m" : p.trim().equals("mpeg") ? "p" : p.trim().equals("rtsp") ? "r" : "?";
            if (c.protocols.contains(code)) return true;
        }
        return false;
    }

    private synchronized String cameras(Map<String, String> q) {
        String uid = q.get("device_uid"), search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<Cam> list = new ArrayList<>();
        for (Cam c : cams.values()) {
            if (!hasProtocol(c, q.get("protocol"))) continue;
            if (q.containsKey("category_id") && c.category != num(q.get("category_id"), -1)) continue;
            if (q.containsKey("country_id") && c.country != num(q.get("country_id"), -1)) continue;
            if (!search.isEmpty() && !(c.city.toLowerCase(Locale.ROOT).contains(search)
                    || countries.get(c.country).toLowerCase(Locale.ROOT).contains(search))) continue;
            if (uid != null && !liked.contains(uid + "\n" + c.id)) continue;
            list.add(c);
        }
        if (q.containsKey("popular")) list.sort((a, b) -> b.likes - a.likes);
        if (q.containsKey("random")) Collections.shuffle(list, new Random(shuffleSeed));
        int pos = Math.max(0, num(q.get("pos"), 0)), len = num(q.get("len"), 64);
        StringBuilder sb = new StringBuilder("{\"total\":" + list.size() + ",\"items\":[");
        for (int i = pos; i < list.size() && i < pos + len; i++) {
            Cam c = list.get(i);
            sb.append(i > pos ? "," : "").append("{\"id\":").append(c.id).append(",\"likes\":").append(c.likes)
              .append(",\"country\":").append(str(countries.get(c.country))).append(",\"city\":").append(str(c.city))
              .append(",\"latitude\":").append(c.lat).append(",\"longitude\":").append(c.lon)
              .append(",\"thumbnail\":").append(str(base + "/media/thumb/" + c.id + ".jpg"))
              .append(",\"last_snapshot\":").append(str(base + "/media/snapshot/" + c.id + ".jpg"));
            if (c.protocols.contains("m")) sb.append(",\"url_mjpeg\":").append(str(base + "/media/mjpeg/" + c.id));
            if (c.protocols.contains("p")) sb.append(",\"url_mpeg\":").append(str(base + "/media/video/" + c.id + ".mp4"));
            if (c.protocols.contains("r")) sb.append(",\"url_rtsp\":").append(str("rtsp://127.0.0.1:" + port + "/" + c.id));
            sb.append("}");
        }
        return sb.append("]}").toString();
    }

    private String groups(Map<String, String> q, Map<Integer, String> names, boolean byCountry) {
        Map<Integer, Integer> count = new HashMap<>();
        for (Cam c : cams.values())
            if (hasProtocol(c, q.get("protocol"))) count.merge(byCountry ? c.country : c.category, 1, Integer::sum);
        List<Integer> ids = new ArrayList<>(count.keySet());
        ids.sort(Comparator.comparing(names::get));
        StringJoiner items = new StringJoiner(",", "{\"items\":[", "]}");
        for (int id : ids) items.add("{\"id\":" + id + ",\"name\":" + str(names.get(id)) + ",\"count\":" + count.get(id) + "}");
        return items.toString();
    }

    private synchronized String camera(Map<String, String> q) {
        Cam c = cams.get(num(q.get("id"), -1));
        if (c == null) return null;
        String key = q.getOrDefault("device_uid", "") + "\n" + c.id;
        if (q.containsKey("like")) {
            if (liked.remove(key)) c.likes--;
            else { liked.add(key); c.likes++; }
        }
        StringBuilder sb = new StringBuilder("{\"is_like\":" + (liked.contains(key) ? 1 : 0) + ",\"likes\":" + c.likes);
        for (int h = 0; h < 24; h++)
            if (c.hours[h]) sb.append(",\"history_utc_").append(h).append("\":").append(str(base + "/media/history/" + c.id + "/" + h + ".jpg"));
        sb.append(",\"weather\":[");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int i = 0; i < weather.size(); i++) {
            String[] w = weather.get(i);
            sb.append(i > 0 ? "," : "").append("{\"date\":").append(str(today.plusDays(i).toString()))
              .append(",\"icon\":").append(str(base + "/media/weather/" + w[0] + ".png")).append(",\"descr\":").append(str(w[1]))
              .append(",\"temp_min\":").append(w[2]).append(",\"temp_max\":").append(w[3]).append(",\"wind_speed\":").append(w[4])
              .append(",\"wind_direction\":").append(w[5]).append(",\"precipitation\":").append(w[6])
              .append(",\"icon_type\":").append(str(w[0])).append("}");
        }
        return sb.append("]}").toString();
    }

    // ---- media ----

    private void media(HttpExchange ex, String kind, String name, String hour, String ext) throws IOException {
        if (kind.equals("weather")) {
            if (!".png".equals(ext) || hour != null) { notFound(ex); return; }
            send(ex, 200, "image/png", Images.icon(name));
            return;
        }
        Cam c = name.matches("\\d+") ? cams.get(Integer.parseInt(name)) : null;
        boolean jpg = ".jpg".equals(ext);
        if (c == null) { notFound(ex); return; }
        String label = c.city + ", " + countries.get(c.country);
        if (kind.equals("thumb") && jpg && hour == null) send(ex, 200, "image/jpeg", Images.frame(c.id, label, "", -1, 1f));
        else if (kind.equals("snapshot") && jpg && hour == null)
            send(ex, 200, "image/jpeg", Images.frame(c.id, label, Images.utcTime() + " UTC", -1, 1f));
        else if (kind.equals("history") && jpg && hour != null && Integer.parseInt(hour) < 24 && c.hours[Integer.parseInt(hour)]) {
            int h = Integer.parseInt(hour);
            send(ex, 200, "image/jpeg", Images.frame(c.id, label, String.format("%02d:00 UTC", h), -1, 0.35f + 0.65f * (float) Math.sin(Math.PI * h / 24)));
        } else if (kind.equals("mjpeg") && ext == null && hour == null && c.protocols.contains("m")) mjpeg(ex, c.id, label);
        else notFound(ex);
    }

    private void ipcam(HttpExchange ex, boolean secure, boolean video) throws IOException {
        String login = config.getOrDefault("ipcam_user", "") + ":" + config.getOrDefault("ipcam_password", "");
        String expected = "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8));
        if (secure && !expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ipcam\"");
            send(ex, 401, "text/plain", "login required".getBytes(StandardCharsets.UTF_8));
        } else if (video) mjpeg(ex, 0, "IP camera");
        else send(ex, 200, "image/jpeg", Images.frame(0, "IP camera", Images.utcTime() + " UTC", (int) (System.currentTimeMillis() / 1000 % 1000), 1f));
    }

    /** multipart/x-mixed-replace, one part every 200 ms with a changing frame counter, until the client goes away. */
    private void mjpeg(HttpExchange ex, int id, String label) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            for (int n = 0; running; n++) {
                byte[] jpeg = Images.frame(id, label, "frame " + n, n, 1f);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException gone) {
            // the client disconnected or the server stops
        }
    }

    // ---- helpers ----

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String p : raw.split("&")) {
                if (p.isEmpty()) continue;
                int eq = p.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8),
                      eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    static int num(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static byte[] encrypt(String json) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return Base64.getEncoder().encode(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
