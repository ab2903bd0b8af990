// Stand-in for the service's backend (the real one cannot be had): a small HTTP server on
// 127.0.0.1 answering the app's /api/v3 calls from the in-memory state in Store.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class BackendServer {
    private static final String PREFIX = "/api/v3";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;

    private BackendServer(HttpServer http, ExecutorService executor) {
        this.http = http;
        this.executor = executor;
        this.store = new Store(baseUrl());
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(8);
        BackendServer server = new BackendServer(http, executor);
        http.createContext(PREFIX + "/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last login code sent to that phone, or null. */
    public String lastCode(String phone) {
        synchronized (store) {
            return store.lastCode(phone);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port);
        System.out.println("Stand-in backend listening at " + server.baseUrl());
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(PREFIX.length() + 1);
            String method = ex.getRequestMethod();
            if (method.equals("GET") && name.startsWith("getQrCode/")) {
                sendQrCode(ex, name.substring("getQrCode/".length()));
            } else if (method.equals("GET") && name.startsWith("image/") && name.endsWith(".png")) {
                String image = name.substring("image/".length(), name.length() - ".png".length());
                send(ex, 200, "image/png", placeholderPng(image));
            } else if (method.equals("POST") || method.equals("GET")) {
                JsonObject answer = new JsonObject();
                try {
                    List<Map.Entry<String, String>> fields = readFields(ex);
                    JsonElement data;
                    synchronized (store) {
                        data = call(name, fields);
                    }
                    answer.addProperty("code", 0);
                    answer.add("data", data);
                    answer.addProperty("message", "success");
                } catch (UnknownCall e) {
                    send(ex, 404, "application/json; charset=UTF-8",
                            "{\"code\":404,\"data\":null,\"message\":\"unknown call\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                } catch (Store.Refused e) {
                    answer.addProperty("code", e.code);
                    answer.add("data", null);
                    answer.addProperty("message", e.getMessage());
                }
                send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static final class UnknownCall extends RuntimeException {
    }

    /** Runs one call; the caller holds the store's lock. */
    private JsonElement call(String name, List<Map.Entry<String, String>> f) {
        switch (name) {
            case "getAppSetting":
                return store.appSetting();
            case "getLoginCode":
                checkToken(f);
                store.sendLoginCode(get(f, "phone"));
                return null;
            case "login":
                checkToken(f);
                return store.login(get(f, "phone"), get(f, "code"));
            case "memberInfo":
                checkToken(f);
                return store.memberInfo(get(f, "phone"));
            case "updateNameGender":
                checkToken(f);
                return store.updateNameGender(get(f, "phone"), get(f, "name"), get(f, "gender"));
            case "historyOrder":
                checkToken(f);
                return store.historyOrder(get(f, "phone"), get(f, "page"), get(f, "limit"));
            case "queryNearDrivers":
                checkToken(f);
                return store.nearDrivers(get(f, "latitude"), get(f, "longitude"), get(f, "type"));
            case "customerOrder":
                checkToken(f);
                return store.customerOrder(get(f, "phone"), get(f, "longitude"), get(f, "latitude"),
                        get(f, "driverId"), get(f, "type"));
            case "queryCurrentOrder":
                checkToken(f);
                return store.currentOrders(get(f, "phone"));
            case "rateOrder":
                checkToken(f);
                store.rateOrder(get(f, "phone"), get(f, "orderID"), get(f, "starLevel"), get(f, "content"));
                return null;
            case "pageRateByDriver":
                checkToken(f);
                return store.driverReviews(get(f, "driverId"), get(f, "page"), get(f, "limit"));
            case "queryMemberAlreadyMoney":
                checkToken(f);
                return GSON.toJsonTree(store.invoiceableMoney(get(f, "phone")));
            case "createReceipt":
                checkToken(f);
                return store.createReceipt(get(f, "phone"), get(f, "money"), get(f, "type"), get(f, "desc"));
            case "queryReceipt":
                checkToken(f);
                return store.receipts(get(f, "phone"), get(f, "page"), get(f, "limit"));
            default:
                throw new UnknownCall();
        }
    }

    /** The token must be the MD5 of "name=value&..." over the fields received before it. */
    private static void checkToken(List<Map.Entry<String, String>> fields) {
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : fields) {
            if (e.getKey().equals("token")) {
                if (md5Hex(signed.toString()).equalsIgnoreCase(e.getValue().trim())) {
                    return;
                }
                break;
            }
            if (signed.length() > 0) {
                signed.append('&');
            }
            signed.append(e.getKey()).append('=').append(e.getValue());
        }
        throw new Store.Refused(2, "token error");
    }

    static String md5Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String get(List<Map.Entry<String, String>> fields, String name) {
        for (Map.Entry<String, String> e : fields) {
            if (e.getKey().equals(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The query string's fields, then the body's (url-encoded form or multipart), in order. */
    private static List<Map.Entry<String, String>> readFields(HttpExchange ex) throws IOException {
        List<Map.Entry<String, String>> fields = new ArrayList<>();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), fields);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type, fields);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), fields);
        }
        return fields;
    }

    private static void parseUrlEncoded(String text, List<Map.Entry<String, String>> fields) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                fields.add(new SimpleEntry<>(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException e) {
                throw new Store.Refused("请求格式不正确");
            }
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** Text parts of a multipart/form-data body; the bytes go through ISO-8859-1 to stay intact. */
    private static void parseMultipart(byte[] body, String contentType, List<Map.Entry<String, String>> fields) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) {
            throw new Store.Refused("请求格式不正确");
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + bm.group(2);
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int next = text.indexOf(delimiter, start);
            if (next < 0) {
                break;
            }
            String part = text.substring(start, next);
            part = part.startsWith("\r\n") ? part.substring(2) : part;
            part = part.endsWith("\r\n") ? part.substring(0, part.length() - 2) : part;
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                Matcher nm = PART_NAME.matcher(part.substring(0, headerEnd));
                if (nm.find()) {
                    fields.add(new SimpleEntry<>(utf8(nm.group(1)), utf8(part.substring(headerEnd + 4))));
                }
            }
            pos = next;
        }
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    // ---- images ----

    private void sendQrCode(HttpExchange ex, String id) throws IOException {
        String link;
        synchronized (store) {
            link = id.matches("\\d{1,18}") ? store.shareLink(Long.parseLong(id)) : null;
        }
        if (link == null) {
            send(ex, 404, "text/plain; charset=UTF-8", "no such member".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 2));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(matrix, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 96x96 PNG of one colour taken from the name's hash; nothing is fetched anywhere. */
    static byte[] placeholderPng(String name) throws IOException {
        int rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
