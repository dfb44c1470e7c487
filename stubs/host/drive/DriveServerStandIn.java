/*
 * Every request goes through one synchronized handler, so calls run one at a time. Create, update
 * and finished uploads all pass through write, which rewrites index.json after each change.
 * Resumable uploads keep their metadata and the bytes received so far only in memory between
 * calls, so an unfinished upload does not outlive the server.
 */
package host.drive;

// Stand-in for the Google Drive v3 server, which can't be had here. A small HTTP server on loopback
// that keeps files in a folder (content in <folder>/<id>, metadata in <folder>/index.json) and
// answers the Drive v3 calls that app.drivesync.DriveSync makes through the real Drive client:
// files.list with the queries it sends ('X' in parents, name, mimeType, modifiedTime >, trashed),
// files.create with and without content (multipart and resumable uploads), files.update (PATCH,
// also as POST with X-HTTP-Method-Override), files.get with alt=media, and files.delete.
// The client's root URL is pointed at rootUrl() by a setting (see README).

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class DriveServerStandIn {

    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

    private final File folder;
    private final HttpServer server;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public DriveServerStandIn(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        File index = new File(folder, "index.json");
        if (index.exists()) {
            JsonObject saved = JsonParser.parseString(new String(Files.readAllBytes(index.toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : saved.entrySet()) {
                files.put(entry.getKey(), entry.getValue().getAsJsonObject());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL to give the Drive client (Drive.Builder.setRootUrl). */
    public String rootUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The files kept, as the server answers them (for reading back). */
    public synchronized List<JsonObject> list() {
        return new ArrayList<>(files.values());
    }

    public synchronized byte[] content(String id) throws IOException {
        File file = new File(folder, id);
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    /**
     * No Authorization header is read, so any request is answered, whereas Drive needs an OAuth
     * token.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = readAll(in);
            String id = null;
            int filesAt = path.indexOf("/files");
            if (filesAt < 0) {
                send(exchange, 404, error("No such endpoint"));
                return;
            }
            String rest = path.substring(filesAt + "/files".length());
            if (rest.startsWith("/")) {
                id = rest.substring(1);
            }
            boolean upload = path.startsWith("/upload/");
            if (query.containsKey("upload_id")) {
                finishUpload(exchange, query.get("upload_id"), body);
            } else if (method.equals("GET") && id == null) {
                listFiles(exchange, query.get("q"));
            } else if (method.equals("GET")) {
                getFile(exchange, id, "media".equals(query.get("alt")));
            } else if (method.equals("DELETE")) {
                deleteFile(exchange, id);
            } else if ((method.equals("POST") || method.equals("PATCH")) && upload
                    && "resumable".equals(query.get("uploadType"))) {
                startUpload(exchange, id, body);
            } else if (method.equals("POST") || method.equals("PATCH")) {
                JsonObject metadata;
                byte[] content = null;
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (upload && type != null && type.startsWith("multipart/")) {
                    List<byte[]> parts = multipart(body, type);
                    metadata = parseJson(parts.get(0));
                    content = parts.size() > 1 ? parts.get(1) : new byte[0];
                } else if (upload) {
                    metadata = new JsonObject();
                    content = body;
                } else {
                    metadata = parseJson(body);
                }
                send(exchange, 200, gson.toJson(write(id, metadata, content)));
            } else {
                send(exchange, 405, error("Method not allowed"));
            }
        } catch (RuntimeException e) {
            // Any failure here becomes a 400 whose body has only error.message, whereas Drive's
            // error body also carries a code and an errors list. An update of an unknown id gets
            // 400 here, where Drive answers 404.
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /**
     * All matches come back in one response with no nextPageToken, and pageSize, orderBy and
     * fields are not read, whereas Drive pages its results.
     */
    private void listFiles(HttpExchange exchange, String q) throws IOException {
        List<String[]> clauses = parseClauses(q == null ? "" : q);
        JsonArray result = new JsonArray();
        for (JsonObject file : files.values()) {
            if (matches(file, clauses)) {
                result.add(file);
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("kind", "drive#fileList");
        list.add("files", result);
        send(exchange, 200, gson.toJson(list));
    }

    private void getFile(HttpExchange exchange, String id, boolean media) throws IOException {
        JsonObject file = files.get(id);
        if (file == null) {
            send(exchange, 404, error("File not found: " + id));
        } else if (media) {
            byte[] content = content(id);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        } else {
            // The whole stored object is returned whatever fields asks for, whereas Drive returns
            // only the requested fields or a small default set.
            send(exchange, 200, gson.toJson(file));
        }
    }

    private void deleteFile(HttpExchange exchange, String id) throws IOException {
        if (files.remove(id) == null) {
            send(exchange, 404, error("File not found: " + id));
            return;
        }
        // A folder goes with all it holds.
        List<String> gone = new ArrayList<>();
        gone.add(id);
        for (int i = 0; i < gone.size(); i++) {
            for (Map.Entry<String, JsonObject> entry : new ArrayList<>(files.entrySet())) {
                if (parents(entry.getValue()).contains(gone.get(i))) {
                    files.remove(entry.getKey());
                    gone.add(entry.getKey());
                }
            }
        }
        for (String child : gone.subList(1, gone.size())) {
            new File(folder, child).delete();
        }
        new File(folder, id).delete();
        save();
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private void startUpload(HttpExchange exchange, String id, byte[] body) throws IOException {
        String session = UUID.randomUUID().toString();
        JsonObject pending = new JsonObject();
        pending.add("metadata", body.length == 0 ? new JsonObject() : parseJson(body));
        if (id != null) {
            pending.addProperty("id", id);
        }
        uploads.put(session, pending);
        exchange.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private void finishUpload(HttpExchange exchange, String session, byte[] body) throws IOException {
        JsonObject pending = uploads.get(session);
        if (pending == null) {
            send(exchange, 404, error("No such upload"));
            return;
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        if (pending.has("received")) {
            received.write(java.util.Base64.getDecoder().decode(pending.get("received").getAsString()));
        }
        received.write(body);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long total = received.size();
        if (range != null && range.contains("/") && !range.endsWith("/*")) {
            total = Long.parseLong(range.substring(range.indexOf('/') + 1));
        }
        if (received.size() < total) {
            pending.addProperty("received", java.util.Base64.getEncoder().encodeToString(received.toByteArray()));
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
            return;
        }
        uploads.remove(session);
        String id = pending.has("id") ? pending.get("id").getAsString() : null;
        JsonObject file = write(id, pending.getAsJsonObject("metadata"), received.toByteArray());
        send(exchange, 200, gson.toJson(file));
    }

    /** Creates (id null) or updates a file from the metadata and, when given, its content. */
    private JsonObject write(String id, JsonObject metadata, byte[] content) throws IOException {
        JsonObject file;
        if (id == null) {
            file = new JsonObject();
            file.addProperty("kind", "drive#file");
            file.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
            file.addProperty("mimeType", "application/octet-stream");
            // A file created without parents has none here, so it matches no 'root' in parents
            // query, whereas Drive puts such a file in My Drive.
            file.add("parents", new JsonArray());
            file.addProperty("trashed", false);
        } else {
            file = files.get(id);
            if (file == null) {
                throw new IllegalArgumentException("File not found: " + id);
            }
        }
        // Every metadata key is copied as given, parents included, and addParents and
        // removeParents are not read, whereas Drive's files.update changes parents only through
        // those parameters.
        for (Map.Entry<String, JsonElement> entry : metadata.entrySet()) {
            file.add(entry.getKey(), entry.getValue());
        }
        if (!metadata.has("modifiedTime")) {
            file.addProperty("modifiedTime", formatTime(System.currentTimeMillis()));
        }
        String fileId = file.get("id").getAsString();
        if (content != null) {
            Files.write(new File(folder, fileId).toPath(), content);
            file.addProperty("size", String.valueOf(content.length));
        }
        files.put(fileId, file);
        save();
        return file;
    }

    private void save() throws IOException {
        JsonObject index = new JsonObject();
        for (Map.Entry<String, JsonObject> entry : files.entrySet()) {
            index.add(entry.getKey(), entry.getValue());
        }
        Files.write(new File(folder, "index.json").toPath(), gson.toJson(index).getBytes(StandardCharsets.UTF_8));
    }

    // ---- queries: clauses joined by "and" ----

    private static List<String[]> parseClauses(String q) {
        List<String[]> clauses = new ArrayList<>();
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char ch = q.charAt(i);
            if (quoted && ch == '\\' && i + 1 < q.length()) {
                token.append(q.charAt(++i));
            } else if (ch == '\'') {
                quoted = !quoted;
                token.append(ch);
            } else if (!quoted && Character.isWhitespace(ch)) {
                if (token.length() > 0) {
                    tokens.add(token.toString());
                    token.setLength(0);
                }
            } else {
                token.append(ch);
            }
        }
        if (token.length() > 0) {
            tokens.add(token.toString());
        }
        List<String> clause = new ArrayList<>();
        for (String t : tokens) {
            // Only clauses joined by and are understood, and or, not and parentheses, which
            // Drive's query language allows, are rejected with a 400.
            if (t.equalsIgnoreCase("and")) {
                clauses.add(clause.toArray(new String[0]));
                clause = new ArrayList<>();
            } else {
                clause.add(t);
            }
        }
        if (!clause.isEmpty()) {
            clauses.add(clause.toArray(new String[0]));
        }
        for (String[] c : clauses) {
            if (c.length != 3) {
                throw new IllegalArgumentException("Invalid query clause: " + String.join(" ", c));
            }
        }
        return clauses;
    }

    private boolean matches(JsonObject file, List<String[]> clauses) {
        for (String[] c : clauses) {
            String left = c[0], op = c[1], right = unquote(c[2]);
            boolean ok;
            if (op.equals("in") && c[2].equals("parents")) {
                ok = parents(file).contains(unquote(left));
            } else if (left.equals("trashed")) {
                // The operator is not read here, so trashed != false is tested as trashed = false.
                ok = String.valueOf(file.has("trashed") && file.get("trashed").getAsBoolean()).equals(right);
            } else if (left.equals("name") || left.equals("mimeType")) {
                String value = file.has(left) ? file.get(left).getAsString() : "";
                ok = op.equals("=") ? value.equals(right) : op.equals("!=") && !value.equals(right);
            } else if (left.equals("modifiedTime")) {
                long value = parseTime(file.get("modifiedTime").getAsString());
                long limit = parseTime(right);
                ok = op.equals(">") ? value > limit : op.equals("<") ? value < limit
                        : op.equals(">=") ? value >= limit : op.equals("<=") ? value <= limit : value == limit;
            } else {
                // Other terms Drive supports, such as fullText or starred, are rejected here, and
                // an operator other than = or != on name or mimeType, such as contains, matches no
                // file.
                throw new IllegalArgumentException("Unsupported query term: " + left);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static List<String> parents(JsonObject file) {
        List<String> parents = new ArrayList<>();
        if (file.has("parents")) {
            for (JsonElement parent : file.getAsJsonArray("parents")) {
                parents.add(parent.getAsString());
            }
        }
        return parents;
    }

    private static String unquote(String value) {
        return value.length() >= 2 && value.startsWith("'") && value.endsWith("'")
                ? value.substring(1, value.length() - 1) : value;
    }

    private static SimpleDateFormat rfc3339() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatTime(long millis) {
        return rfc3339().format(new Date(millis));
    }

    private static long parseTime(String value) {
        return new com.google.api.client.util.DateTime(value).getValue();
    }

    // ---- HTTP helpers ----

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }

    private static JsonObject parseJson(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /** The parts of a multipart/related body: metadata, then content. */
    private static List<byte[]> multipart(byte[] body, String contentType) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length())
                .replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // the CRLF before the delimiter
            byte[] part = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, part, 0, part.length);
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        JsonObject inner = new JsonObject();
        inner.addProperty("message", message);
        error.add("error", inner);
        return error.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
