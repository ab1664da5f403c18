/*
 * Serves, on a loopback HTTP port, the paths the app's settings are pointed at during tests. Every
 * request goes through handle, which routes by path: form commands and H5 pages go to Commands,
 * downloads from the data folder's files/ go to sendFile, and upload requests go to Uploads. Any
 * exception there becomes an empty 500, and the exchange is closed in every case. Commands and
 * Uploads are handed this server, whose record method keeps each received command in memory and
 * appends it to a JSON-lines file in the work folder.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, which can't be had here: the one PHP endpoint the app POSTs its
 * form commands to ("cmd" field), the H5 help pages, the presigned multipart upload store, the
 * social multimedia upload API and the file host behind every URL these hand out.
 *
 * Paths: /index.php (commands and ?cmd=html pages), /files/NAME (downloads from the data folder's
 * files/), /fds/OBJECT (upload PUTs), /wb/open_init.json and /wb/open_upload.json (social upload).
 * Replies are computed from the data folder's JSON files and the request; what the app sends is
 * kept in memory and appended to JSON-lines files in the work folder. URLs handed out point back
 * at this server, by the host name the request used.
 *
 * Usage: java standin.backend.BackendServer [port 8999] [data folder] [work folder]
 */
public class BackendServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final File dataDir;
    private final File workDir;
    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final Commands commands;
    private final Uploads uploads;
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();

    private BackendServer(int port, File dataDir, File workDir) throws IOException {
        this.dataDir = dataDir;
        this.workDir = workDir;
        workDir.mkdirs();
        uploads = new Uploads(this);
        commands = new Commands(this, uploads);
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        httpServer.setExecutor(executor);
        httpServer.createContext("/", this::handle);
    }

    /**
     * Starts a server on the port (0 = a free one) serving dataDir and storing into workDir.
     */
    public static BackendServer start(int port, File dataDir, File workDir) throws IOException {
        BackendServer server = new BackendServer(port, dataDir, workDir);
        server.httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return httpServer.getAddress().getPort();
    }

    /** The API URL the app's madv.api.url / madv.h5.url settings take. */
    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/index.php";
    }

    /** The base the app's madv.wb.url setting takes. */
    public String socialUploadUrl() {
        return "http://127.0.0.1:" + port() + "/wb/";
    }

    /** Every request of this command (or "upload") received so far, its fields in order. */
    public synchronized List<Map<String, String>> received(String cmd) {
        List<Map<String, String>> list = received.get(cmd);
        return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<>(list);
    }

    synchronized void record(String cmd, Map<String, String> fields) {
        List<Map<String, String>> list = received.get(cmd);
        if (list == null) {
            list = new ArrayList<>();
            received.put(cmd, list);
        }
        list.add(new LinkedHashMap<>(fields));
        try {
            Files.write(new File(workDir, cmd + ".jsonl").toPath(),
                    (GSON.toJson(fields) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Parses a JSON file of the data folder; null when it is missing. */
    JsonElement data(String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    File dataFile(String relative) {
        return new File(dataDir, relative);
    }

    File workFile(String relative) {
        File file = new File(workDir, relative);
        file.getParentFile().mkdirs();
        return file;
    }

    static String fileUrl(String base, String name) {
        return base + "/files/" + encode(name);
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            if (path.startsWith("/index.php")) {
                Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
                if ("POST".equals(exchange.getRequestMethod())) {
                    params.putAll(parseForm(new String(readBody(exchange), StandardCharsets.UTF_8)));
                }
                if ("html".equals(params.get("cmd"))) {
                    byte[] page = commands.page(params.get("type"), params.get("lang"));
                    send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8", page);
                } else {
                    sendJson(exchange, 200, commands.run(params, base));
                }
            } else if (path.startsWith("/files/") && "GET".equals(exchange.getRequestMethod())) {
                sendFile(exchange, decode(path.substring("/files/".length())));
            } else if (path.startsWith("/fds/")) {
                JsonObject reply = uploads.fds(decode(path.substring("/fds/".length())),
                        parseForm(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders().getFirst("Content-Type"),
                        readBody(exchange));
                sendJson(exchange, reply == null ? 400 : 200, reply);
            } else if (path.startsWith("/wb/")) {
                sendJson(exchange, 200, uploads.social(path.substring("/wb/".length()),
                        parseForm(exchange.getRequestURI().getRawQuery()), readBody(exchange)));
            } else {
                send(exchange, 404, "text/plain", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", null);
        } finally {
            exchange.close();
        }
    }

    /** Sends a data file, from the offset of a "Range: bytes=N-" header when one is given. */
    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(dataFile("files"), name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", null);
            return;
        }
        long length = file.length();
        long offset = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            offset = Long.parseLong(range.substring(6, range.length() - 1));
            if (offset >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "text/plain", null);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(offset > 0 ? 206 : 200, length - offset);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skip(offset);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                body == null ? null : GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8999;
        File data = new File(args.length > 1 ? args[1] : "stubs/data/backend");
        File work = new File(args.length > 2 ? args[2] : "target/backend-work");
        BackendServer server = start(port, data, work);
        Writer out = new java.io.PrintWriter(System.out, true);
        out.write("Backend stand-in at " + server.apiUrl() + " (social upload base " + server.socialUploadUrl()
                + "), data " + data.getAbsolutePath() + ", work " + work.getAbsolutePath() + "\n");
        out.flush();
    }
}
