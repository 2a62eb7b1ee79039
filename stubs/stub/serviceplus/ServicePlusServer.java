/*
 * Stand-in for the Service Plus backend, which cannot be reached from here. A small HTTP server on
 * this machine that serves the v5 API the app's BackendService calls from the catalogue in
 * stubs/data/catalogue.json ("{server}" in it becomes this server's address), covers as generated
 * PNGs, and issue content from stubs/data/content/ with HTTP Range support. A request for X.zip where
 * X.zip is a folder gets a zip of that folder built on the fly, its ".zip" sub-folders nested the
 * same way. Purchase verification answers unpaid (402) unless a test marked the SKU paid; verified
 * purchases, subscription cancels and download notifications change what it serves next.
 */
package stub.serviceplus;

import com.google.gson.Gson;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class ServicePlusServer {
    static final File DATA = new File("stubs/data");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final JsonObject catalogue;
    private final Set<String> paidSkus = ConcurrentHashMap.newKeySet();
    private final Set<String> downloads = ConcurrentHashMap.newKeySet();

    private ServicePlusServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String text = new String(Files.readAllBytes(new File(DATA, "catalogue.json").toPath()), StandardCharsets.UTF_8);
        catalogue = JsonParser.parseString(text.replace("{server}", "http://127.0.0.1:" + server.getAddress().getPort())).getAsJsonObject();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static ServicePlusServer start(int port) throws IOException {
        return new ServicePlusServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests only: verification of a purchase of this store SKU succeeds from now on. */
    public void markPaid(String sku) {
        paidSkus.add(sku);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String route = ex.getRequestMethod() + " " + path.replaceFirst("^/v5/", "/");
        try {
            Matcher m;
            if (route.matches("(GET|HEAD) /covers/.+")) {
                ranged(ex, cover(path.hashCode()), "image/png");
                return;
            } else if ((m = Pattern.compile("(GET|HEAD) /content/(.+)").matcher(route)).matches()) {
                content(ex, m.group(2));
                return;
            }
            synchronized (catalogue) {
                if (route.equals("GET /config")) {
                    json(ex, 200, catalogue.get("config"));
                } else if (route.equals("GET /library")) {
                    json(ex, 200, catalogue.get("library"));
                } else if (route.equals("GET /categories")) {
                    json(ex, 200, catalogue.get("categories"));
                } else if ((m = Pattern.compile("GET /(issues|subscriptions)/([^/]+)").matcher(route)).matches()) {
                    JsonArray found = new JsonArray();
                    String[] ids = m.group(2).split(",");
                    if (m.group(1).equals("issues") && ids.length > catalogue.getAsJsonObject("config").get("max_issue_request_size").getAsInt()) {
                        throw new IllegalArgumentException("more ids than max_issue_request_size");
                    }
                    for (String id : ids) {
                        JsonObject item = find(m.group(1), "id", Long.parseLong(id));
                        if (item != null) {
                            found.add(item);
                        }
                    }
                    ex.getResponseHeaders().set("Cache-Control", "max-age=300");
                    json(ex, 200, found);
                } else if (route.equals("POST /purchases/google")) {
                    String receipt = body(ex).get("google_receipt").getAsString();
                    send(ex, purchase("google", JsonParser.parseString(receipt).getAsJsonObject().get("productId").getAsString()), null, new byte[0]);
                } else if (route.equals("POST /purchases/google/cancel")) {
                    send(ex, cancel(body(ex).get("google_subscription_id").getAsString()), null, new byte[0]);
                } else if ((m = Pattern.compile("POST /purchases/amazon/(issues|subscriptions)/([^/]+)").matcher(route)).matches()) {
                    JsonObject receipt = decode(body(ex).get("receipt").getAsString());
                    boolean known = m.group(2).equals(receipt.get("sku").getAsString()) && item(m.group(1), "amazon", m.group(2)) != null;
                    send(ex, known ? purchase("amazon", m.group(2)) : 404, null, new byte[0]);
                } else if (route.equals("POST /purchases/amazon/updates")) {
                    int code = 200;
                    for (JsonElement receipt : decode(body(ex).get("updates").getAsString()).getAsJsonArray("receipts")) {
                        int result = purchase("amazon", decode(receipt.getAsString()).get("sku").getAsString());
                        code = result >= 300 ? result : code;
                    }
                    send(ex, code, null, new byte[0]);
                } else if ((m = Pattern.compile("POST /downloads/(\\d+)/(\\d+)").matcher(route)).matches()) {
                    boolean known = find("issues", "id", Long.parseLong(m.group(1))) != null;
                    String record = ex.getRequestURI().getQuery() + " " + m.group(1) + "/" + m.group(2);
                    send(ex, !known ? 404 : downloads.add(record) ? 201 : 200, null, new byte[0]);
                } else {
                    send(ex, 404, null, new byte[0]);
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** 402 unless the SKU was marked paid; else it enters the library: 201 when new, 200 when held. */
    private int purchase(String store, String sku) {
        JsonObject library = catalogue.getAsJsonObject("library");
        JsonObject issue = item("issues", store, sku);
        JsonObject subscription = item("subscriptions", store, sku);
        if (issue == null && subscription == null) {
            return 404;
        } else if (!paidSkus.contains(sku)) {
            return 402;
        } else if (issue != null) {
            JsonArray entitlements = library.getAsJsonArray("entitlements");
            return entitlements.contains(issue.get("id")) ? 200 : add(entitlements, issue.get("id"));
        }
        JsonArray active = library.getAsJsonArray("active_subscription_products");
        JsonObject product = new JsonObject();
        product.add("id", subscription.get("id"));
        product.addProperty("expires_at", "2099-12-31T00:00:00Z");
        return find(active, "id", subscription.get("id").getAsLong()) != null ? 200 : add(active, product);
    }

    private static int add(JsonArray array, JsonElement element) {
        array.add(element);
        return 201;
    }

    /** Removes an active subscription given its Google identifier; 404 when none is active. */
    private int cancel(String googleId) {
        JsonObject subscription = item("subscriptions", "google", googleId);
        JsonArray active = catalogue.getAsJsonObject("library").getAsJsonArray("active_subscription_products");
        JsonObject product = subscription == null ? null : find(active, "id", subscription.get("id").getAsLong());
        return product != null && active.remove(product) ? 200 : 404;
    }

    private JsonObject item(String kind, String store, String sku) {
        for (JsonElement e : catalogue.getAsJsonArray(kind)) {
            JsonElement id = e.getAsJsonObject().getAsJsonObject("product_identifiers").get(store);
            if (id != null && id.getAsString().equals(sku)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject find(String kind, String key, long value) {
        return find(catalogue.getAsJsonArray(kind), key, value);
    }

    private static JsonObject find(JsonArray array, String key, long value) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get(key).getAsLong() == value) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject decode(String base64) {
        return JsonParser.parseString(new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void content(HttpExchange ex, String name) throws IOException {
        File file = new File(DATA, "content/" + name);
        if (name.contains("..") || !file.exists()) {
            send(ex, 404, null, new byte[0]);
        } else {
            ranged(ex, file.isDirectory() ? zip(file) : Files.readAllBytes(file.toPath()), "application/octet-stream");
        }
    }

    /** A stored (uncompressed) zip with sizes and CRCs in every header; same folder, same bytes. */
    static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addFolder(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory() && !name.endsWith(".zip")) {
                addFolder(zip, file, name + "/");
                continue;
            }
            byte[] data = file.isDirectory() ? zip(file) : Files.readAllBytes(file.toPath());
            CRC32 crc = new CRC32();
            crc.update(data);
            ZipEntry entry = new ZipEntry(name);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            entry.setTime(1262304000000L);
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
    }

    private static byte[] cover(int seed) throws IOException {
        BufferedImage image = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 30 * 40; i++) {
            image.setRGB(i % 30, i / 30, i < 30 * 8 ? 0xffffff : seed);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Answers "bytes=a-b", "bytes=a-" and "bytes=-n" with 206; other Range forms get the whole body. */
    private static void ranged(HttpExchange ex, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            send(ex, 200, type, body);
            return;
        }
        long n = body.length;
        long from = m.group(1).isEmpty() ? Math.max(0, n - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
        long to = m.group(1).isEmpty() || m.group(2).isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(m.group(2)));
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
            send(ex, 416, null, new byte[0]);
        } else {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + n);
            send(ex, 206, type, Arrays.copyOfRange(body, (int) from, (int) to + 1));
        }
    }

    private void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
