// A stand-in for the app's market server, for runs and tests on this machine only.
// It answers the app's form posts to /server/market from the entries in market-data.tsv and from
// what the app has sent while it runs (users, comments, error reports and download counts are kept
// in memory), draws icons and screenshots as small PNGs, and serves made-up .apk bytes.
// It listens on the loopback address only.
//
// Standalone, from the repo root:  java stubs/market/MarketServer.java PORT   (0 = a free port)
// From tests:  MarketServer s = MarketServer.start(0); ... s.port() ... s.stop();
// Data file: stubs/market/market-data.tsv (relative to the working directory), or -Dmarket.data=FILE.
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class MarketServer {

    record Category(int id, int flag, String name, String icon, String remark) {}

    record Comment(int score, String niceName, String time, String text) {}

    record User(int id, String loginName, String password, String niceName, String email) {}

    record ErrorReport(int softId, int userId, String message, String time) {}

    /** One software entry. Only downloads and comments change, always under the server's lock. */
    static final class Soft {
        int id, downloads, typeId, resId;
        String name, developer, version, time, size, pkg, icon, lists, remark;
        List<String> shots;
        final List<Comment> comments = new ArrayList<>(); // newest first

        double mean() {
            return comments.stream().mapToInt(Comment::score).average().orElse(0);
        }

        int avg() {
            return (int) Math.round(mean());
        }
    }

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DOWNLOAD = Pattern.compile("/client/download/(\\d{1,9})\\.apk");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

    private final Object lock = new Object();
    private final Map<Integer, Soft> softs = new LinkedHashMap<>(); // in file order
    private final List<Category> categories = new ArrayList<>();
    private final Set<String> images = new HashSet<>();
    private final List<User> users = new ArrayList<>();
    private final List<ErrorReport> errorReports = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService pool;

    private MarketServer(Path data, int port) throws IOException {
        load(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "market-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", ex -> guard(ex, () -> sendText(ex, 404, "not found")));
        server.createContext("/server/market", ex -> guard(ex, () -> api(ex)));
        server.createContext("/client/upload/icon/", ex -> guard(ex, () -> icon(ex)));
        server.createContext("/client/download/", ex -> guard(ex, () -> download(ex)));
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with the data from market.data. */
    public static MarketServer start(int port) throws IOException {
        return new MarketServer(Path.of(System.getProperty("market.data", "stubs/market/market-data.tsv")), port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's market.server property, e.g. http://127.0.0.1:8080/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Error reports received so far, as "softId|userId|message" (userId 0 when none was sent). */
    public List<String> errorReports() {
        synchronized (lock) {
            return errorReports.stream().map(r -> r.softId() + "|" + r.userId() + "|" + r.message()).toList();
        }
    }

    public static void main(String[] args) throws IOException {
        MarketServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("market server stand-in listening on " + s.baseUrl() + " (port " + s.port() + ")");
    }

    // ---------------------------------------------------------------- data file

    private void load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, UTF_8);
        List<String[]> comments = new ArrayList<>();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            String where = file + ":" + (n + 1) + ": ";
            try {
                switch (f[0]) {
                    case "C" -> {
                        need(f, 6);
                        Category c = new Category(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f[4], f[5]);
                        if (categories.stream().anyMatch(o -> o.id() == c.id())) throw new IllegalArgumentException("duplicate category id");
                        categories.add(c);
                        images.add(c.icon());
                    }
                    case "S" -> {
                        need(f, 15);
                        Soft s = new Soft();
                        s.id = Integer.parseInt(f[1]);
                        s.name = f[2]; s.developer = f[3]; s.version = f[4]; s.time = f[5]; s.size = f[6];
                        s.pkg = f[7]; s.icon = f[8];
                        s.shots = f[9].equals("-") ? List.of() : List.of(f[9].split(","));
                        s.downloads = Integer.parseInt(f[10]);
                        s.lists = f[11];
                        s.typeId = Integer.parseInt(f[12]);
                        s.resId = f[13].equals("-") ? 0 : Integer.parseInt(f[13]);
                        s.remark = f[14];
                        sizeInBytes(s.size);
                        if (softs.containsKey(s.id)) throw new IllegalArgumentException("duplicate software id");
                        if (softs.values().stream().anyMatch(o -> o.pkg.equals(s.pkg))) throw new IllegalArgumentException("duplicate package");
                        softs.put(s.id, s);
                        images.add(s.icon);
                        images.addAll(s.shots);
                    }
                    case "M" -> {
                        need(f, 6);
                        comments.add(f);
                    }
                    default -> throw new IllegalArgumentException("unknown record kind " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(where + e.getMessage(), e);
            }
        }
        for (Soft s : softs.values()) {
            if (category(s.typeId, 1, 2) == null) throw new IllegalArgumentException("software " + s.id + ": no category " + s.typeId);
            if (s.resId != 0 && category(s.resId, 4) == null) throw new IllegalArgumentException("software " + s.id + ": no resource category " + s.resId);
        }
        for (String[] f : comments) {
            Soft s = softs.get(Integer.parseInt(f[1]));
            int score = Integer.parseInt(f[2]);
            if (s == null || score < 1 || score > 5) throw new IllegalArgumentException("bad comment row " + String.join(" ", f));
            s.comments.add(new Comment(score, f[3], f[4], f[5]));
        }
        for (Soft s : softs.values()) s.comments.sort(Comparator.comparing(Comment::time).reversed());
    }

    private static void need(String[] f, int n) {
        if (f.length != n) throw new IllegalArgumentException("expected " + n + " fields, found " + f.length);
    }

    private Category category(int id, int... flags) {
        for (Category c : categories)
            if (c.id() == id) for (int fl : flags) if (c.flag() == fl) return c;
        return null;
    }

    /** Size text such as "1.2M", "860K" or "5000" in bytes (1K = 1024). */
    public static long sizeInBytes(String text) {
        String t = text.trim().toUpperCase(Locale.ROOT);
        long unit = t.endsWith("M") ? 1024 * 1024 : t.endsWith("K") ? 1024 : 1;
        if (unit > 1) t = t.substring(0, t.length() - 1);
        long n = Math.round(Double.parseDouble(t) * unit);
        if (n <= 0) throw new IllegalArgumentException("bad size " + text);
        return n;
    }

    /** Byte number offset of the .apk file served for an entry. */
    public static int fileByte(int softId, long offset) {
        return (int) ((offset * 7 + (offset >>> 8) * 13 + softId * 31L) & 0xFF);
    }

    // ---------------------------------------------------------------- /server/market

    private void api(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/server/market")) {
            sendText(ex, 404, "not found");
            return;
        }
        Map<String, String> p = new HashMap<>();
        try {
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (ex.getRequestMethod().equals("POST")) parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
        } catch (IllegalArgumentException e) {
            sendText(ex, 400, "bad form encoding");
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) host = "127.0.0.1:" + port();
        Object answer;
        synchronized (lock) {
            answer = answer(p, host);
        }
        send(ex, 200, "application/json; charset=utf-8", json(answer).getBytes(UTF_8));
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private Object answer(Map<String, String> p, String host) {
        int type = num(p.get("type"), -1);
        switch (type) {
            case 1: return login(p);
            case 2: return register(p);
            case 3: {
                String letter = switch (num(p.get("flag"), 0)) { case 1 -> "T"; case 2 -> "R"; case 3 -> "H"; default -> null; };
                return page(softsWhere(s -> letter != null && s.lists.contains(letter)), p, this::softRow);
            }
            case 4: return page(categoriesWithFlag(4), p, MarketServer::categoryRow);
            case 5: {
                Comparator<Soft> order = switch (num(p.get("sort"), 0)) {
                    case 1 -> Comparator.comparingInt((Soft s) -> s.downloads).reversed();
                    case 2 -> Comparator.comparingDouble(Soft::mean).reversed();
                    case 3 -> Comparator.comparing((Soft s) -> s.time).reversed();
                    default -> null;
                };
                if (order == null) return fail("未知的排序方式");
                List<Soft> all = softsWhere(s -> true);
                all.sort(order.thenComparingInt(s -> s.id));
                return page(all, p, this::softRow);
            }
            case 6: return page(categoriesWithFlag(num(p.get("flag"), 0)), p, MarketServer::categoryRow);
            case 7: {
                int typeId = num(p.get("typeId"), -1);
                return page(softsWhere(s -> s.typeId == typeId), p, this::softRow);
            }
            case 8: {
                Soft s = soft(p);
                if (s == null) return fail("软件不存在");
                return obj("data", obj("name", s.name, "version", s.version, "time", s.time, "size", s.size,
                        "count", s.downloads, "comment", s.comments.size(), "avg", s.avg(), "remark", s.remark,
                        "icon", s.icon, "package", s.pkg));
            }
            case 9: {
                String kw = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
                return page(softsWhere(s -> !kw.isEmpty() && s.name.toLowerCase(Locale.ROOT).contains(kw)), p, this::softRow);
            }
            case 10: {
                Soft s = soft(p);
                return s == null ? fail("软件不存在") : obj("data", s.shots);
            }
            case 11: return reportError(p);
            case 12: return addComment(p);
            case 13: {
                int resId = num(p.get("resId"), -1);
                return page(softsWhere(s -> s.resId != 0 && s.resId == resId), p, this::softRow);
            }
            case 14: {
                Soft s = soft(p);
                if (s == null) return fail("软件不存在");
                s.downloads++;
                return obj("result", 1, "data", "http://" + host + "/client/download/" + s.id + ".apk");
            }
            case 15: {
                Soft s = soft(p);
                return page(s == null ? List.<Comment>of() : s.comments, p,
                        c -> obj("info", c.text(), "niceName", c.niceName(), "score", c.score(), "time", c.time()));
            }
            default: return fail("未知的接口类型: " + p.getOrDefault("type", "(无)"));
        }
    }

    private Object login(Map<String, String> p) {
        String name = p.getOrDefault("loginName", ""), password = p.getOrDefault("password", "");
        if (name.isEmpty() || password.isEmpty()) return fail("请输入用户名和密码");
        User u = users.stream().filter(x -> x.loginName().equals(name)).findFirst().orElse(null);
        if (u == null) return fail("用户名不存在");
        if (!u.password().equalsIgnoreCase(password)) return fail("密码错误");
        return obj("result", 1, "data", obj("id", u.id(), "email", u.email(), "niceName", u.niceName()));
    }

    private Object register(Map<String, String> p) {
        String name = p.getOrDefault("loginName", "").trim(), password = p.getOrDefault("password", "");
        String nice = p.getOrDefault("niceName", "").trim(), email = p.getOrDefault("email", "").trim();
        if (name.isEmpty() || password.isEmpty() || nice.isEmpty() || email.isEmpty()) return fail("注册信息不完整");
        if (users.stream().anyMatch(u -> u.loginName().equals(name))) return fail("用户名已被注册");
        if (users.stream().anyMatch(u -> u.email().equalsIgnoreCase(email))) return fail("该邮箱已被注册");
        users.add(new User(users.size() + 1, name, password.toLowerCase(Locale.ROOT), nice, email));
        return obj("result", 1);
    }

    private Object reportError(Map<String, String> p) {
        Soft s = soft(p);
        String message = p.getOrDefault("message", "").trim();
        if (s == null) return fail("软件不存在");
        if (message.isEmpty()) return fail("请填写错误描述");
        errorReports.add(new ErrorReport(s.id, num(p.get("userId"), 0), message, now()));
        return obj("result", 1);
    }

    private Object addComment(Map<String, String> p) {
        Soft s = soft(p);
        String message = p.getOrDefault("message", "").trim();
        int score = num(p.get("avg"), 0);
        if (s == null) return fail("软件不存在");
        if (message.isEmpty()) return fail("请填写评论内容");
        if (score < 1 || score > 5) return fail("评分必须在1到5之间");
        int userId = num(p.get("userId"), 0);
        String nice = users.stream().filter(u -> u.id() == userId).map(User::niceName).findFirst().orElse("游客");
        s.comments.add(0, new Comment(score, nice, now(), message));
        return obj("result", 1);
    }

    private Soft soft(Map<String, String> p) {
        return softs.get(num(p.get("softId"), -1));
    }

    private List<Soft> softsWhere(java.util.function.Predicate<Soft> test) {
        return new ArrayList<>(softs.values().stream().filter(test).toList());
    }

    private List<Category> categoriesWithFlag(int flag) {
        return categories.stream().filter(c -> c.flag() == flag).toList();
    }

    private Map<String, Object> softRow(Soft s) {
        return obj("id", s.id, "name", s.name, "icon", s.icon, "develope", s.developer, "avg", s.avg());
    }

    private static Map<String, Object> categoryRow(Category c) {
        return obj("id", c.id(), "name", c.name(), "icon", c.icon(), "remark", c.remark());
    }

    /** {"size": total, "data": [rows of page pageNo (1-based) of pageSize rows]} */
    private static <T> Map<String, Object> page(List<T> all, Map<String, String> p, Function<T, Object> row) {
        int size = Math.max(1, num(p.get("pageSize"), 10)), no = Math.max(1, num(p.get("pageNo"), 1));
        long from = (long) (no - 1) * size;
        List<Object> rows = new ArrayList<>();
        for (long i = from; i < Math.min(all.size(), from + size); i++) rows.add(row.apply(all.get((int) i)));
        return obj("size", all.size(), "data", rows);
    }

    private static Map<String, Object> fail(String msg) {
        return obj("result", 0, "msg", msg);
    }

    private static int num(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    // ---------------------------------------------------------------- icons and downloads

    private void icon(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/client/upload/icon/".length());
        if (!ex.getRequestMethod().equals("GET") || !images.contains(name)) {
            sendText(ex, 404, "no such image");
            return;
        }
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0xFFFFFF).getRGB();
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private void download(HttpExchange ex) throws IOException {
        Matcher m = DOWNLOAD.matcher(ex.getRequestURI().getPath());
        Soft s = m.matches() ? softs.get(Integer.parseInt(m.group(1))) : null;
        if (s == null || !ex.getRequestMethod().equals("GET")) {
            sendText(ex, 404, "no such file");
            return;
        }
        long length = sizeInBytes(s.size), from = 0, to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : RANGE.matcher(range.trim());
        if (r != null && r.matches()) {
            from = Long.parseLong(r.group(1));
            if (!r.group(2).isEmpty()) to = Math.min(to, Long.parseLong(r.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                sendText(ex, 416, "range not satisfiable");
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[64 * 1024];
            for (long pos = from; pos <= to; ) {
                int n = (int) Math.min(buf.length, to - pos + 1);
                for (int i = 0; i < n; i++) buf[i] = (byte) fileByte(s.id, pos + i);
                out.write(buf, 0, n);
                pos += n;
            }
        }
    }

    // ---------------------------------------------------------------- HTTP and JSON helpers

    private interface Action {
        void run() throws IOException;
    }

    private static void guard(HttpExchange ex, Action action) {
        try {
            action.run();
        } catch (Exception e) {
            try {
                sendText(ex, 500, "server error: " + e);
            } catch (Exception ignored) {
                // headers were already sent; nothing more to do
            }
        } finally {
            ex.close();
        }
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** JSON text for maps, collections, numbers, booleans, null and (as strings) everything else. */
    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object o : c) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        sb.append('"');
    }
}
