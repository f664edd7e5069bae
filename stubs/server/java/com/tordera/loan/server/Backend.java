// A stand-in of the app's server for tests and the start command, not the real server (see the README).
package com.tordera.loan.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Listens on 127.0.0.1 only. Paths: /api/&lt;action&gt; (GET with a query, or POST multipart),
 * /img/** (a blank PNG for any .png/.jpg), /web/** (a tiny HTML page), /apk/&lt;name&gt; (files of the
 * directory in system property {@code backend.apk.dir}, default target/stub-apk, with Range support).
 * The replies themselves are computed by {@link Api}.
 */
public final class Backend {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)(,.*)?");
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static Backend instance;

    private final HttpServer server;
    private final int port;
    private final Api api;
    private final byte[] png;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        this.port = server.getAddress().getPort();
        api = new Api(loadData(), "http://127.0.0.1:" + this.port);
        png = blankPng();
        context("/api/", this::serveApi);
        context("/img/", this::serveImage);
        context("/web/", this::serveWeb);
        context("/apk/", this::serveApk);
        context("/", ex -> send(ex, 404, "text/plain; charset=utf-8", bytes("not found")));
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server once per JVM (port 0 picks a free one); later calls return the running one. */
    public static synchronized Backend start(int port) {
        if (instance == null) {
            try {
                instance = new Backend(port);
            } catch (IOException e) {
                throw new UncheckedIOException("stand-in server: cannot listen on 127.0.0.1:" + port, e);
            }
            System.out.println("[backend] stand-in server listening on http://127.0.0.1:" + instance.port + "/");
        }
        return instance;
    }

    /** The running instance, or null before {@link #start(int)}. */
    public static synchronized Backend get() {
        return instance;
    }

    /** The port actually bound (useful after start(0) or when start was first called elsewhere). */
    public int port() {
        return port;
    }

    /** The last SMS code "sent" to that phone, or null if none was. */
    public String lastCode(String phone) {
        return api.lastCode(phone);
    }

    /** Every /api call received, oldest first, as action + " " + sorted decoded k=v&amp;k=v. */
    public List<String> calls() {
        return calls;
    }

    private void context(String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (IOException e) {
                // the client went away (e.g. DownloadTask reads only the headers); nothing to do
            } catch (RuntimeException e) {
                e.printStackTrace();
                try {
                    send(ex, 500, "text/plain; charset=utf-8", bytes("stand-in server error: " + e));
                } catch (IOException | RuntimeException ignored) {
                    // headers already sent
                }
            } finally {
                ex.close();
            }
        });
    }

    private void serveApi(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring("/api/".length());
        while (action.endsWith("/")) action = action.substring(0, action.length() - 1);
        Map<String, String> params = new HashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), params);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, params);
            } else if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
        }
        StringJoiner line = new StringJoiner("&", action + " ", "");
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) line.add(e.getKey() + "=" + e.getValue());
        calls.add(line.toString());
        JsonObject reply = api.handle(action, params);
        // Non-ASCII goes out as JSON unicode escapes: the app decodes the body in the platform charset.
        send(ex, 200, "application/json; charset=utf-8", bytes(asciiOnly(GSON.toJson(reply))));
    }

    private void serveImage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().toLowerCase();
        boolean image = path.endsWith(".png") || path.endsWith(".jpg");
        send(ex, image ? 200 : 404, image ? "image/png" : "text/plain; charset=utf-8", image ? png : bytes("not an image"));
    }

    private void serveWeb(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path + "</title></head>"
                + "<body><h1>Stand-in page</h1><p>" + path + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", bytes(html));
    }

    private void serveApk(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/apk/".length());
        File file = new File(Api.apkDir(), name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", bytes("no such apk: " + name));
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", "application/vnd.android.package-archive");
        headers.set("Accept-Ranges", "bytes");
        headers.set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")).trim());
        if (range.matches() && !(range.group(1) + range.group(2)).isEmpty()) {   // bytes=a-b, bytes=a- or bytes=-n
            if (range.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(range.group(2)));
            } else {
                start = Long.parseLong(range.group(1));
                end = range.group(2).isEmpty() ? end : Math.min(Long.parseLong(range.group(2)), end);
            }
            if (start >= length || start > end) {
                headers.set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        ex.sendResponseHeaders(status, count <= 0 ? -1 : count);
        if (count <= 0 || "HEAD".equalsIgnoreCase(ex.getRequestMethod())) return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[16384];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private static void parseQuery(String raw, Map<String, String> out) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            out.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** multipart/form-data as httpmime's BROWSER_COMPATIBLE mode writes it; part values are URL-encoded. */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> out) {
        String boundary = null;
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring("boundary=".length()).replace("\"", "");
        }
        if (boundary == null || boundary.isEmpty()) return;
        // ISO-8859-1 keeps one char per byte, so the split is byte-exact
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || sep < 0) continue;   // preamble or closing delimiter
            Matcher m = PART_NAME.matcher(part.substring(0, sep));
            if (!m.find()) continue;
            String value = part.substring(sep + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            out.put(name, decode(new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s; // not URL-encoded after all (e.g. a hand-made curl -F)
        }
    }

    private static JsonObject loadData() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend-data.json")) {
            if (in == null) throw new IOException("backend-data.json is not on the class path (stubs/server/resources)");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static byte[] blankPng() throws IOException {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) img.setRGB(i % 8, i / 8, 0xDDDDDD);   // light grey
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String asciiOnly(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            sb.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
