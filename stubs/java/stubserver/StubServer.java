// Stand-in for the app's own server, which can't be had: a JDK HTTP server on localhost.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers the api_* URLs (res/values/api.xml). It keeps each user's shopping centre and push
 * tokens, serves that centre's places, offers and map floors from the app's bundled raw data,
 * shop mobs and their history from a data file (Vilnius times, relative to server start or absolute),
 * placeholder PNG photos, and stores shared carts behind a page URL.
 *
 * main arguments: [port [projectDir [shopMobFile]]], defaults 8765, ".", projectDir/stubs/shopmobs.json.
 */
public class StubServer {
    /** ShopMob.DATE_TIME_FORMAT. */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The shopping centres' zone, in which the app reads the times. */
    private static final ZoneId VILNIUS = ZoneId.of("Europe/Vilnius");
    private static final Pattern RELATIVE = Pattern.compile("([+-])(\\d+)([mhd])");

    /** One shop mob of the data file, times resolved. */
    private record Mob(int id, int photoId, String token, String terms, LocalDateTime start, LocalDateTime end,
            boolean available) {}

    /** A posted cart (list share or share form) with the poster's centre at that time. */
    private record Share(String body, String city) {}

    private final HttpServer server;
    private final File rawDir;
    private final Map<String, List<Mob>> mobs = new HashMap<>();
    private final Map<String, String> cities = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();
    private final List<Share> shares = new ArrayList<>();

    private StubServer(int port, File projectDir, File shopMobFile) throws IOException {
        rawDir = new File(projectDir, "src/main/res/raw");
        LocalDateTime now = LocalDateTime.now(VILNIUS);
        JsonObject data = JsonParser.parseString(read(shopMobFile)).getAsJsonObject();
        for (String city : data.keySet()) {
            List<Mob> list = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray(city)) {
                JsonObject o = e.getAsJsonObject();
                list.add(new Mob(o.get("id").getAsInt(), o.get("photoId").getAsInt(),
                        o.get("token").getAsString(), o.get("terms").getAsString(),
                        time(o.get("start").getAsString(), now), time(o.get("end").getAsString(), now),
                        !o.has("available") || o.get("available").getAsBoolean()));
            }
            mobs.put(city, list);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", x -> {
            try {
                handle(x);
            } catch (Exception e) {
                e.printStackTrace();
                send(x, 500, "text/plain", e.toString());
            }
        });
        server.start();
    }

    public static StubServer start(int port, File projectDir, File shopMobFile) throws IOException {
        return new StubServer(port, projectDir, shopMobFile);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 1 ? args[1] : ".");
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, dir,
                args.length > 2 ? new File(args[2]) : new File(dir, "stubs/shopmobs.json"));
    }

    public void stop() {
        server.stop(0);
    }

    /** The shopping centre last posted for the user, or null. */
    public String cityOf(String uid) {
        return cities.get(uid);
    }

    /** The user's push tokens now kept. */
    public Set<String> tokens(String uid) {
        return new HashSet<>(tokens.getOrDefault(uid, Set.of()));
    }

    /** Bodies posted to the cart share URL, oldest first; body n is served at /carts/n+1. */
    public synchronized List<String> carts() {
        List<String> list = new ArrayList<>();
        for (Share s : shares) {
            list.add(s.body());
        }
        return list;
    }

    private void handle(HttpExchange x) throws IOException {
        String method = x.getRequestMethod();
        String[] p = x.getRequestURI().getPath().substring(1).split("/");
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("StubServer: " + method + " " + x.getRequestURI());

        if (p.length == 2 && p[0].equals("carts") && method.equals("GET")) {
            send(x, 200, "text/html; charset=utf-8", cartPage(Integer.parseInt(p[1])));
        } else if (p.length == 3 && p[0].equals("api") && p[1].equals("photos") && method.equals("GET")) {
            String q = x.getRequestURI().getQuery();
            int width = Integer.parseInt(q.substring(q.indexOf("width=") + 6).split("&")[0]);
            send(x, 200, "image/png", photo(Integer.parseInt(p[2]), width));
        } else if (p.length >= 4 && p[0].equals("api") && p[1].equals("users")) {
            String uid = p[2];
            String city = cities.get(uid);
            String what = p[3] + (p.length > 4 ? "/" + p[4] : "");
            String key = method + " " + (what.startsWith("tokens/") ? "tokens/" : what);
            switch (key) {
                case "POST city":
                    cities.put(uid, JsonParser.parseString(body).getAsJsonObject().get("shoppingCenter").getAsString());
                    send(x, 200, "application/json", "{}");
                    return;
                case "POST tokens":
                    tokens.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet())
                            .add(JsonParser.parseString(body).getAsJsonObject().get("token").getAsString());
                    send(x, 200, "application/json", "{}");
                    return;
                case "DELETE tokens/":
                    tokens.getOrDefault(uid, new HashSet<>()).remove(p[4]);
                    send(x, 200, "application/json", "{}");
                    return;
                case "POST carts":
                    int n;
                    synchronized (this) {
                        shares.add(new Share(body, city));
                        n = shares.size();
                    }
                    JsonObject answer = new JsonObject();
                    answer.addProperty("url", "http://localhost:" + server.getAddress().getPort() + "/carts/" + n);
                    send(x, 200, "application/json", answer.toString());
                    return;
            }
            if (method.equals("GET") && p.length == 6 && p[3].equals("maps")) {
                sendFile(x, p[4] + "_map_" + p[5] + ".json");
            } else if (method.equals("GET") && city != null) {
                switch (what) {
                    case "places":
                        sendFile(x, city + "_places.json");
                        return;
                    case "offers":
                        sendFile(x, "entertainment_offers_" + city + ".json");
                        return;
                    case "shopmobs":
                        send(x, 200, "application/json", shopMobs(city, false));
                        return;
                    case "shopmobs/history":
                        send(x, 200, "application/json", shopMobs(city, true));
                        return;
                    default:
                        send(x, 404, "text/plain", "Not found");
                }
            } else {
                send(x, 404, "text/plain", city == null ? "No shopping centre for " + uid : "Not found");
            }
        } else {
            send(x, 404, "text/plain", "Not found");
        }
    }

    /**
     * Current and coming shop mobs (not ended, soonest first; available unless the file says not), or the
     * history (ended, latest first).
     */
    private String shopMobs(String city, boolean history) {
        LocalDateTime now = LocalDateTime.now(VILNIUS);
        List<Mob> list = new ArrayList<>();
        for (Mob m : mobs.getOrDefault(city, List.of())) {
            if (m.end().isAfter(now) != history) {
                list.add(m);
            }
        }
        Comparator<Mob> byStart = Comparator.comparing(Mob::start);
        list.sort(history ? byStart.reversed() : byStart);
        JsonArray json = new JsonArray();
        for (Mob m : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id());
            o.addProperty("photoId", m.photoId());
            o.addProperty("startTime", m.start().format(FORMAT));
            o.addProperty("endTime", m.end().format(FORMAT));
            if (!history) {
                o.addProperty("token", m.token());
                o.addProperty("terms", m.terms());
                o.addProperty("available", m.available());
            }
            json.add(o);
        }
        return json.toString();
    }

    /** A square PNG of one colour worked out from the photo id. */
    private static byte[] photo(int id, int width) throws IOException {
        BufferedImage img = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * width];
        Arrays.fill(pixels, 0x404040 | (id * 0x3a5f2b & 0xbfbfbf));
        img.setRGB(0, 0, width, width, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The shared cart as a page: each item with a done mark and its shops' names. */
    private String cartPage(int n) throws IOException {
        Share s;
        synchronized (this) {
            s = shares.get(n - 1);
        }
        Map<Integer, String> names = new HashMap<>();
        File places = new File(rawDir, s.city() + "_places.json");
        if (places.exists()) {
            for (JsonElement e : JsonParser.parseString(read(places)).getAsJsonArray()) {
                names.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().get("title").getAsString());
            }
        }
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Pirkini\u0173 s\u0105ra\u0161as</title></head><body><h1>Pirkini\u0173 s\u0105ra\u0161as</h1><ul>");
        for (JsonElement e : JsonParser.parseString(s.body()).getAsJsonObject().getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            sb.append("<li>").append(item.get("isDone").getAsBoolean() ? "\u2713 " : "").append(html(item.get("title").getAsString()));
            List<String> shops = new ArrayList<>();
            for (JsonElement id : item.getAsJsonArray("shops")) {
                shops.add(html(names.getOrDefault(id.getAsInt(), "#" + id.getAsInt())));
            }
            sb.append(shops.isEmpty() ? "" : " (" + String.join(", ", shops) + ")").append("</li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    private void sendFile(HttpExchange x, String name) throws IOException {
        File f = new File(rawDir, name);
        if (f.exists()) {
            send(x, 200, "application/json; charset=utf-8", Files.readAllBytes(f.toPath()));
        } else {
            send(x, 404, "text/plain", "No " + name);
        }
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }

    /** "+2h", "-30m", "+1d" from the given now, or absolute "yyyy-MM-dd HH:mm:ss". */
    private static LocalDateTime time(String s, LocalDateTime now) {
        Matcher m = RELATIVE.matcher(s);
        if (!m.matches()) {
            return LocalDateTime.parse(s, FORMAT);
        }
        long v = Long.parseLong(m.group(2)) * (m.group(1).equals("-") ? -1 : 1);
        switch (m.group(3)) {
            case "m":
                return now.plusMinutes(v);
            case "h":
                return now.plusHours(v);
            default:
                return now.plusDays(v);
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
