/*
 * A stand-in for the collector server, for tests and tries. It is not the collector and not part
 * of the agent jar: the real collector cannot be had here, so this small program answers the
 * requests the agent sends to <apm.host>/arh/<operation>, records every one of them, and can hand
 * the agent the commands a collector puts into its answers.
 *
 * Licences are judged by the collector, so the stand-in always refuses them: every connect gets
 * response-code 701 (licence refused) and no instance id. It never makes or accepts a key.
 *
 * Run (JDK 11+ source launcher, no other classes needed):
 *   java stubs/collector/CollectorStub.java --port 8099 --dir /tmp/collector [--update-zip FILE]
 * See README.md beside this file for the endpoints.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Runs a loopback HTTP server on eight worker threads and routes each request by path and method.
 * Agent POSTs under /arh/ are unzipped when the header or the gzip magic bytes call for it, parsed
 * with the inner Json class or kept as text, answered with result true and a data map, and
 * appended as one JSON line to requests.jsonl. Objects posted to /stub/next wait in
 * pendingCommands, which the worker threads share under its own lock. The port actually bound is
 * written to stub.port and also goes into the download and checksum URLs sent in reply to the
 * update request.
 */
public class CollectorStub {

    /** The licence-refused code (ResponseCode.LICENSE_EXPIRED) every connect gets. */
    static final int LICENSE_REFUSED = 701;

    private final File dir;
    private final File requestsFile;
    // Commands placed with POST /stub/next, each merged into one later answer.
    private final LinkedList<Map<String, Object>> pendingCommands = new LinkedList<>();
    // The agent-update zip, served at /stub/files/<name> (and <name>.sha256).
    private File updateZip;
    private int port;

    CollectorStub(File dir) {
        this.dir = dir;
        this.requestsFile = new File(dir, "requests.jsonl");
    }

    public static void main(String[] args) throws Exception {
        int port = 8099;
        String dirName = "collector-stub";
        String updateZip = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("--port".equals(arg) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--dir".equals(arg) && i + 1 < args.length) {
                dirName = args[++i];
            } else if ("--update-zip".equals(arg) && i + 1 < args.length) {
                updateZip = args[++i];
            } else {
                System.err.println("Usage: java CollectorStub.java [--port N (0 = any free port)] [--dir DIR] [--update-zip FILE]");
                System.exit(2);
            }
        }
        File dir = new File(dirName).getAbsoluteFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        CollectorStub stub = new CollectorStub(dir);
        if (updateZip != null) {
            stub.updateZip = new File(updateZip).getAbsoluteFile();
            if (!stub.updateZip.isFile()) {
                throw new IOException("No such file: " + stub.updateZip);
            }
        }
        stub.start(port);
    }

    void start(int requestedPort) throws IOException {
        // Loopback only: nothing outside this machine can reach the stand-in.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Throwable th) {
                th.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(th).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        port = server.getAddress().getPort();
        Files.write(new File(dir, "stub.port").toPath(), String.valueOf(port).getBytes(StandardCharsets.US_ASCII));
        System.out.println("Collector stand-in listening on http://127.0.0.1:" + port + " recording to " + requestsFile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/arh/") && "POST".equals(method)) {
            handleAgentRequest(exchange, path.substring("/arh/".length()));
        } else if ("/stub/next".equals(path) && "POST".equals(method)) {
            placeCommand(exchange);
        } else if (path.startsWith("/stub/files/") && "GET".equals(method)) {
            serveFile(exchange, path.substring("/stub/files/".length()));
        } else {
            send(exchange, 404, "text/plain", ("Not found: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** POST /arh/<operation>?instance_id=..&license.key=..: record it and answer in the collector's envelope. */
    private void handleAgentRequest(HttpExchange exchange, String operation) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String contentEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");

        Map<String, Object> record = new LinkedHashMap<>();
        record.put("time", System.currentTimeMillis());
        record.put("operation", operation);
        record.put("query", new LinkedHashMap<String, Object>(parseQuery(exchange.getRequestURI().getRawQuery())));
        record.put("contentType", contentType);
        record.put("contentEncoding", contentEncoding);
        record.put("length", raw.length);

        // Data and traces come gzip-compressed (Content-Encoding: gzip); the magic bytes are checked too.
        byte[] body = raw;
        boolean gzip = (contentEncoding != null && contentEncoding.toLowerCase(Locale.ROOT).contains("gzip"))
                || (raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b);
        if (gzip) {
            try {
                body = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
            } catch (IOException e) {
                record.put("gzipError", e.toString());
            }
        }
        record.put("gzip", gzip);

        // JSON, whatever the content type (the agent sends uncompressed JSON as application/octet-stream);
        // anything else (e.g. a multipart body) is kept as text.
        Object parsedBody = null;
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            parsedBody = new Json(text).parseDocument();
            record.put("body", parsedBody);
        } catch (RuntimeException e) {
            record.put("bodyText", text);
        }

        Map<String, Object> data = new LinkedHashMap<>();
        if ("connect".equals(operation)) {
            // Licence refused: no instance-info, so the agent registers nothing and retries later.
            data.put("response-code", LICENSE_REFUSED);
        } else if ("downloadupdate".equals(operation) && parsedBody instanceof Map
                && "AGENT_REQUEST".equals(((Map<?, ?>) parsedBody).get("status-code"))) {
            // The update request is read by the upgrader alone, so it gets no placed command.
            if (updateZip != null) {
                String base = "http://127.0.0.1:" + port + "/stub/files/" + updateZip.getName();
                data.put("download_url", base);
                data.put("checksum_url", base + ".sha256");
            }
        } else {
            Map<String, Object> command;
            synchronized (pendingCommands) {
                command = pendingCommands.poll();
            }
            if (command != null) {
                data.putAll(command);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", true);
        answer.put("data", data);
        record.put("answer", answer);

        store(record);
        sendJson(exchange, 200, answer);
    }

    /**
     * POST /stub/next with a JSON object: it is merged into the "data" of the next answer to an
     * operation other than connect (and other than the update request). Several placed commands
     * are handed out one per answer, in order.
     */
    private void placeCommand(HttpExchange exchange) throws IOException {
        Object command;
        try {
            command = new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).parseDocument();
        } catch (RuntimeException e) {
            command = null;
        }
        if (!(command instanceof Map)) {
            send(exchange, 400, "text/plain", "Body must be a JSON object".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int pending;
        synchronized (pendingCommands) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) command;
            pendingCommands.add(map);
            pending = pendingCommands.size();
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", true);
        answer.put("pending", pending);
        sendJson(exchange, 200, answer);
    }

    /** GET /stub/files/<name> serves the update zip; <name>.sha256 serves "<hex>  <name>". */
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = updateZip;
        if (file != null && name.equals(file.getName())) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
            return;
        }
        if (file != null && name.equals(file.getName() + ".sha256")) {
            send(exchange, 200, "text/plain", (sha256(file) + "  " + file.getName() + "\n").getBytes(StandardCharsets.US_ASCII));
            return;
        }
        send(exchange, 404, "text/plain", ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
    }

    private void store(Map<String, Object> record) throws IOException {
        String line = Json.write(record) + "\n";
        synchronized (requestsFile) {
            Files.write(requestsFile.toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        System.out.println("<- " + record.get("operation") + " " + record.get("length") + " bytes, answered " + Json.write(record.get("answer")));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            query.put(decode(key), decode(value));
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String sha256(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Minimal JSON: objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parseDocument() {
            Object value = parseValue();
            skipSpace();
            if (i != s.length()) {
                throw error("trailing characters");
            }
            return value;
        }

        private Object parseValue() {
            skipSpace();
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            switch (c) {
                case '{': {
                    i++;
                    Map<String, Object> map = new LinkedHashMap<>();
                    skipSpace();
                    if (peek('}')) {
                        i++;
                        return map;
                    }
                    while (true) {
                        skipSpace();
                        String key = parseString();
                        skipSpace();
                        expect(':');
                        map.put(key, parseValue());
                        skipSpace();
                        if (peek(',')) {
                            i++;
                        } else {
                            expect('}');
                            return map;
                        }
                    }
                }
                case '[': {
                    i++;
                    List<Object> list = new ArrayList<>();
                    skipSpace();
                    if (peek(']')) {
                        i++;
                        return list;
                    }
                    while (true) {
                        list.add(parseValue());
                        skipSpace();
                        if (peek(',')) {
                            i++;
                        } else {
                            expect(']');
                            return list;
                        }
                    }
                }
                case '"':
                    return parseString();
                case 't':
                    return literal("true", Boolean.TRUE);
                case 'f':
                    return literal("false", Boolean.FALSE);
                case 'n':
                    return literal("null", null);
                default:
                    return parseNumber();
            }
        }

        private Object literal(String word, Object value) {
            if (!s.startsWith(word, i)) {
                throw error("bad literal");
            }
            i += word.length();
            return value;
        }

        private Object parseNumber() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw error("unexpected character");
            }
            if (num.contains(".") || num.contains("e") || num.contains("E")) {
                return Double.parseDouble(num);
            }
            try {
                return Long.parseLong(num);
            } catch (NumberFormatException e) {
                return new java.math.BigInteger(num);
            }
        }

        private String parseString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        private boolean peek(char c) {
            return i < s.length() && s.charAt(i) == c;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw error("expected '" + c + "'");
            }
            i++;
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON " + what + " at " + i);
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        private static void write(Object value, StringBuilder sb) {
            if (value == null) {
                sb.append("null");
            } else if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    writeString(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) value) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else {
                writeString(value.toString(), sb);
            }
        }

        // Non-ASCII is escaped, so the output reads the same in any charset.
        private static void writeString(String str, StringBuilder sb) {
            sb.append('"');
            for (int k = 0; k < str.length(); k++) {
                char c = str.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20 || c > 0x7e) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}
