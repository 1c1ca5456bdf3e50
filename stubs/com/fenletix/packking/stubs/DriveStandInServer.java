// Stand-in for the Google Drive v3 REST service at https://www.googleapis.com (own code, not Google's).
// Serves only the calls BackupActivity makes through the Drive client, keeps files in memory.
package com.fenletix.packking.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS server answering:
 * <ul>
 * <li>GET /drive/v3/files?spaces=..&amp;orderBy=..&amp;fields=.. (files.list)</li>
 * <li>GET /drive/v3/files/{id}?alt=media (files.get media download, Range supported)</li>
 * <li>POST /upload/drive/v3/files?uploadType=resumable, then PUT to the returned Location
 * (files.create with media; the Drive client uploads resumable by default)</li>
 * </ul>
 * Everything else gets 404. The Authorization header is not checked.
 *
 * System properties: drive.standin.keystore (PKCS12 file, default target/drive-standin.p12),
 * drive.standin.storepass (store and key password, default changeit), drive.standin.port (port for
 * main, default 443), drive.standin.log (true prints each request).
 */
public final class DriveStandInServer {
    public static final String KEYSTORE_PROPERTY = "drive.standin.keystore";
    public static final String PASSWORD_PROPERTY = "drive.standin.storepass";
    public static final String PORT_PROPERTY = "drive.standin.port";
    public static final String LOG_PROPERTY = "drive.standin.log";

    private static final String APP_DATA_FOLDER = "appDataFolder";
    private static final String FILES_PATH = "/drive/v3/files";
    private static final String UPLOAD_PATH = "/upload/drive/v3/files";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final boolean log = Boolean.getBoolean(LOG_PROPERTY);

    // Guarded by this. Insertion order breaks ties between equal sort keys.
    private final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    private final Map<String, UploadSession> uploads = new HashMap<String, UploadSession>();

    private static final class StoredFile {
        String id;
        String name;
        String mimeType;
        List<String> parents;
        byte[] content;
        long modifiedTime;
    }

    private static final class UploadSession {
        String name;
        String mimeType;
        List<String> parents;
        String fields;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private DriveStandInServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the server on all interfaces at the given port (0 picks a free one). */
    public static DriveStandInServer start(int port) throws IOException, GeneralSecurityException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(loadSslContext()));
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "drive-standin");
                t.setDaemon(true);
                return t;
            }
        });
        final DriveStandInServer drive = new DriveStandInServer(https, executor);
        https.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                drive.handle(exchange);
            }
        });
        https.setExecutor(executor);
        https.start();
        return drive;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, 443);
        DriveStandInServer drive = start(port);
        System.out.println("Drive stand-in listening on https port " + drive.getPort());
        Thread.currentThread().join();
    }

    private static SSLContext loadSslContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty(KEYSTORE_PROPERTY, "target/drive-standin.p12");
        char[] password = System.getProperty(PASSWORD_PROPERTY, "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // --- Dispatch ----------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = dispatch(exchange);
        } catch (BadRequest e) {
            status = sendError(exchange, 400, e.getMessage());
        } catch (RuntimeException e) {
            status = sendError(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
        if (log) {
            System.out.println("[drive-standin] " + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI() + " -> " + status);
        }
    }

    private int dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

        if (path.equals(FILES_PATH) && method.equals("GET")) {
            return list(exchange, query);
        }
        if (path.startsWith(FILES_PATH + "/") && method.equals("GET") && "media".equals(query.get("alt"))) {
            return download(exchange, path.substring(FILES_PATH.length() + 1));
        }
        if (path.equals(UPLOAD_PATH) && "resumable".equals(query.get("uploadType"))) {
            if (method.equals("POST") && !query.containsKey("upload_id")) {
                return startUpload(exchange, query);
            }
            if (method.equals("PUT") && query.containsKey("upload_id")) {
                return continueUpload(exchange, query.get("upload_id"));
            }
        }
        readBody(exchange);
        return sendError(exchange, 404, "Not served by the Drive stand-in: " + method + " " + path);
    }

    // --- files.list --------------------------------------------------------------------------

    private int list(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.containsKey("q") || query.containsKey("pageToken")) {
            throw new BadRequest("q and pageToken are not supported by the Drive stand-in");
        }
        String spacesParam = query.get("spaces");
        List<String> spaces = splitList(spacesParam == null ? "drive" : spacesParam);
        Comparator<StoredFile> order = parseOrderBy(query.get("orderBy"));

        // pageSize is ignored, so every match comes back in one response; Drive caps a page at
        // pageSize (100 by default) and gives nextPageToken for the rest.
        List<StoredFile> found = new ArrayList<StoredFile>();
        synchronized (this) {
            for (StoredFile file : files.values()) {
                boolean inAppData = file.parents.contains(APP_DATA_FOLDER);
                if (spaces.contains(inAppData ? APP_DATA_FOLDER : "drive")) {
                    found.add(file);
                }
            }
        }
        if (order != null) {
            Collections.sort(found, order); // stable, so equal keys keep upload order
        }

        Map<String, Object> selection = query.containsKey("fields")
                ? parseFields(query.get("fields"))
                : parseFields("kind, incompleteSearch, files(kind, id, name, mimeType)");
        JsonObject result = new JsonObject();
        if (selection.containsKey("kind") || selection.containsKey("*")) {
            result.addProperty("kind", "drive#fileList");
        }
        if (selection.containsKey("incompleteSearch") || selection.containsKey("*")) {
            result.addProperty("incompleteSearch", false);
        }
        // nextPageToken is left out: every result fits on one page.
        if (selection.containsKey("files") || selection.containsKey("*")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> fileSelection = (Map<String, Object>) selection.get("files");
            JsonArray array = new JsonArray();
            for (StoredFile file : found) {
                array.add(fileJson(file, fileSelection));
            }
            result.add("files", array);
        }
        return sendJson(exchange, 200, result);
    }

    private static Comparator<StoredFile> parseOrderBy(String orderBy) {
        if (orderBy == null) {
            return null;
        }
        Comparator<StoredFile> combined = null;
        for (String item : splitList(orderBy)) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length == 2 && parts[1].equalsIgnoreCase("desc");
            if (parts.length > 2 || (parts.length == 2 && !desc)) {
                throw new BadRequest("Invalid orderBy: " + orderBy);
            }
            Comparator<StoredFile> key;
            if (parts[0].equals("modifiedTime")) {
                key = new Comparator<StoredFile>() {
                    @Override
                    public int compare(StoredFile a, StoredFile b) {
                        return Long.compare(a.modifiedTime, b.modifiedTime);
                    }
                };
            } else if (parts[0].equals("name")) {
                key = new Comparator<StoredFile>() {
                    @Override
                    public int compare(StoredFile a, StoredFile b) {
                        return a.name.compareTo(b.name);
                    }
                };
            } else {
                throw new BadRequest("orderBy key not supported by the Drive stand-in: " + parts[0]);
            }
            if (desc) {
                key = Collections.reverseOrder(key);
            }
            combined = combined == null ? key : thenComparing(combined, key);
        }
        return combined;
    }

    private static Comparator<StoredFile> thenComparing(final Comparator<StoredFile> first,
                                                        final Comparator<StoredFile> second) {
        return new Comparator<StoredFile>() {
            @Override
            public int compare(StoredFile a, StoredFile b) {
                int c = first.compare(a, b);
                return c != 0 ? c : second.compare(a, b);
            }
        };
    }

    // --- files.get?alt=media -----------------------------------------------------------------

    private int download(HttpExchange exchange, String id) throws IOException {
        StoredFile file;
        synchronized (this) {
            file = files.get(id);
        }
        if (file == null) {
            return sendError(exchange, 404, "File not found: " + id + ".");
        }
        byte[] content = file.content;
        int start = 0;
        int end = content.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only a single bytes=first-last or bytes=first- range is honoured. A suffix range such as
        // bytes=-500, or a comma list of ranges, falls through to the whole file with 200, where
        // Drive serves the requested bytes.
        if (range != null && range.startsWith("bytes=") && content.length > 0) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            if (bounds.length == 2 && !bounds[0].isEmpty()) {
                start = Integer.parseInt(bounds[0].trim());
                if (!bounds[1].trim().isEmpty()) {
                    end = (int) Math.min((long) end, Long.parseLong(bounds[1].trim()));
                }
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                    return sendBytes(exchange, 416, "text/plain", new byte[0]);
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + end + "/" + content.length);
            }
        }
        byte[] part = new byte[Math.max(0, end - start + 1)];
        System.arraycopy(content, start, part, 0, part.length);
        return sendBytes(exchange, status, file.mimeType, part);
    }

    // --- files.create, resumable upload ------------------------------------------------------

    private int startUpload(HttpExchange exchange, Map<String, String> query) throws IOException {
        byte[] body = readBody(exchange);
        UploadSession session = new UploadSession();
        JsonObject metadata = body.length == 0
                ? new JsonObject()
                : new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        session.name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        String headerType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
        session.mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString()
                : headerType != null ? headerType : "application/octet-stream";
        session.parents = new ArrayList<String>();
        // Parent ids are stored exactly as sent, aliases root and appDataFolder included, and are
        // never checked. Drive rejects a parent it cannot find and reports the real folder id in
        // parents rather than the alias.
        if (metadata.has("parents")) {
            for (JsonElement parent : metadata.getAsJsonArray("parents")) {
                session.parents.add(parent.getAsString());
            }
        }
        if (session.parents.isEmpty()) {
            session.parents.add("root");
        }
        session.fields = query.get("fields");
        if (session.fields != null) {
            parseFields(session.fields); // reject a bad selection now rather than after the upload
        }

        String uploadId = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) {
            uploads.put(uploadId, session);
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "www.googleapis.com";
        }
        exchange.getResponseHeaders().set("Location",
                "https://" + host + UPLOAD_PATH + "?uploadType=resumable&upload_id=" + uploadId);
        return sendBytes(exchange, 200, null, new byte[0]);
    }

    /**
     * Takes one chunk. Content-Range is "bytes first-last/total", "bytes first-last/*" or
     * "bytes * /total" (without the space); no header means the body is the whole file.
     */
    private int continueUpload(HttpExchange exchange, String uploadId) throws IOException {
        byte[] body = readBody(exchange);
        UploadSession session;
        synchronized (this) {
            session = uploads.get(uploadId);
        }
        if (session == null) {
            return sendError(exchange, 404, "Upload session not found: " + uploadId);
        }

        long total;
        String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
        synchronized (session) {
            if (contentRange == null) {
                session.received.reset();
                session.received.write(body);
                total = body.length;
            } else {
                if (!contentRange.startsWith("bytes ") || contentRange.indexOf('/') < 0) {
                    throw new BadRequest("Invalid Content-Range: " + contentRange);
                }
                String spec = contentRange.substring("bytes ".length());
                String rangePart = spec.substring(0, spec.indexOf('/'));
                String totalPart = spec.substring(spec.indexOf('/') + 1);
                total = totalPart.equals("*") ? -1 : Long.parseLong(totalPart);
                if (!rangePart.equals("*")) {
                    long first = Long.parseLong(rangePart.substring(0, rangePart.indexOf('-')));
                    if (first != session.received.size()) {
                        throw new BadRequest("Chunk starts at " + first + ", expected "
                                + session.received.size());
                    }
                    session.received.write(body);
                }
            }

            if (total < 0 || session.received.size() < total) {
                if (session.received.size() > 0) {
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.received.size() - 1));
                }
                return sendBytes(exchange, 308, null, new byte[0]);
            }
        }

        StoredFile file = new StoredFile();
        file.id = UUID.randomUUID().toString().replace("-", "");
        file.name = session.name;
        file.mimeType = session.mimeType;
        file.parents = session.parents;
        file.content = session.received.toByteArray();
        // The time is set on the server when the last chunk arrives; a modifiedTime in the upload
        // metadata is ignored, while Drive lets files.create set it. Other metadata, such as
        // description, is also dropped.
        file.modifiedTime = System.currentTimeMillis();
        synchronized (this) {
            uploads.remove(uploadId);
            files.put(file.id, file);
        }
        Map<String, Object> selection = parseFields(
                session.fields != null ? session.fields : "kind, id, name, mimeType");
        return sendJson(exchange, 200, fileJson(file, selection));
    }

    // --- JSON and fields selection -----------------------------------------------------------

    /** selection null means every property. */
    private static JsonObject fileJson(StoredFile file, Map<String, Object> selection) {
        JsonObject json = new JsonObject();
        if (selected(selection, "kind")) {
            json.addProperty("kind", "drive#file");
        }
        if (selected(selection, "id")) {
            json.addProperty("id", file.id);
        }
        if (selected(selection, "name")) {
            json.addProperty("name", file.name);
        }
        if (selected(selection, "mimeType")) {
            json.addProperty("mimeType", file.mimeType);
        }
        if (selected(selection, "parents")) {
            JsonArray parents = new JsonArray();
            for (String parent : file.parents) {
                parents.add(parent);
            }
            json.add("parents", parents);
        }
        if (selected(selection, "modifiedTime")) {
            json.addProperty("modifiedTime", formatTime(file.modifiedTime));
        }
        if (selected(selection, "size")) {
            // Drive sends int64 values as JSON strings.
            json.addProperty("size", String.valueOf(file.content.length));
        }
        return json;
    }

    private static boolean selected(Map<String, Object> selection, String name) {
        return selection == null || selection.containsKey(name) || selection.containsKey("*");
    }

    /**
     * Parses a fields expression such as "nextPageToken, files(id, name)" into name -> nested
     * selection (a map of the same kind, or null when the whole value is selected).
     */
    private static Map<String, Object> parseFields(String fields) {
        int[] pos = {0};
        Map<String, Object> result = parseFieldList(fields, pos);
        if (pos[0] != fields.length()) {
            throw new BadRequest("Invalid field selection: " + fields);
        }
        return result;
    }

    /**
     * The a/b path form of Drive's fields syntax is not parsed. For example, files/id becomes one
     * name that matches no key, so list then leaves out the files array entirely.
     */
    private static Map<String, Object> parseFieldList(String s, int[] pos) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        while (true) {
            int start = pos[0];
            while (pos[0] < s.length() && ",()".indexOf(s.charAt(pos[0])) < 0) {
                pos[0]++;
            }
            String name = s.substring(start, pos[0]).trim();
            if (name.isEmpty()) {
                throw new BadRequest("Invalid field selection: " + s);
            }
            Object nested = null;
            if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
                pos[0]++;
                nested = parseFieldList(s, pos);
                if (pos[0] >= s.length() || s.charAt(pos[0]) != ')') {
                    throw new BadRequest("Invalid field selection: " + s);
                }
                pos[0]++;
                while (pos[0] < s.length() && s.charAt(pos[0]) == ' ') {
                    pos[0]++;
                }
            }
            result.put(name, nested);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
                pos[0]++;
                continue;
            }
            return result;
        }
    }

    private static String formatTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // --- HTTP helpers ------------------------------------------------------------------------

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            query.put(key, value);
        }
        return query;
    }

    private static List<String> splitList(String value) {
        List<String> items = new ArrayList<String>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /**
     * Reads the request body, undoing Content-Encoding: gzip (the Drive client gzips JSON bodies).
     * The raw body is read to its end before unzipping: GZIPInputStream stops at the gzip trailer,
     * and a chunked body left unfinished makes the server miss the next request on the connection.
     */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] raw = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            return readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        }
        return raw;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        return sendBytes(exchange, status, "application/json; charset=UTF-8",
                json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Drive's error body also holds an errors array with domain, reason and message entries; this
     * one carries only code and message.
     */
    private static int sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return sendJson(exchange, status, json);
    }

    private static int sendBytes(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        return status;
    }

    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }
}
