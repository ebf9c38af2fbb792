/*
 * Answers HTTP requests through one handler. handle rejects unknown paths with 404, parses the
 * parameters and routes on the path plus the method. Server listing, info, pair and upload skip
 * the up-front check, and every other call must pass auth, which needs a paired access token and
 * the matching ds_id. The ds_id and the pairings are rewritten to state.properties on each change
 * to the pairings, while pairing tokens, sessions and reorg tasks live only in memory. An upload
 * reads its whole multipart body into a temp file before auth, then places the file under
 * store.nameLock. An Http.Fail becomes a 200 reply carrying its code and any other failure a 500,
 * each only while no response has been sent.
 */
package devicestub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static devicestub.Http.fail;
import static devicestub.Http.map;
import static devicestub.Http.ok;

/**
 * The device's web API: one handler for every path, dispatching on the path and the "method" value.
 * The "api" value is not checked. Pairings are kept in the state folder; sessions and tasks in memory.
 */
final class Api implements HttpHandler {
    static final int BAD_PARAMETER = 101, NO_SUCH_METHOD = 103, QR_EXPIRED = 114, SESSION_EXISTS = 119,
            UNKNOWN_PAIRING_TOKEN = 401, TOKEN_INVALID = 1031;

    private static final SecureRandom RANDOM = new SecureRandom();

    final Store store;
    final String dsId;
    volatile String compatMajor = "3", compatMinor = "0";
    volatile long reorgDelayMillis;
    /** While set, each upload waits here before it reads its body (a slow link), until the latch opens. */
    volatile java.util.concurrent.CountDownLatch uploadGate;
    volatile boolean log;

    private final Path stateFile;
    private final Map<String, Boolean> pairingTokens = new ConcurrentHashMap<>(); // token -> still valid
    private volatile String pairingToken;
    private final Map<String, String[]> paired = new ConcurrentHashMap<>(); // access token -> {mobile id, name}
    private final Map<String, Session> sessions = new ConcurrentHashMap<>(); // "mobileId/sessType"
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger taskCount = new AtomicInteger();
    private volatile int port;

    static final class Session {
        volatile String destination;
        volatile long lastCompleteTime;
    }

    static final class Task {
        final String id, path;
        final int total;
        volatile int processed;
        volatile boolean finished;
        final List<String> errors = Collections.synchronizedList(new ArrayList<>());

        Task(String id, String path, int total) {
            this.id = id;
            this.path = path;
            this.total = total;
        }
    }

    Api(Store store) throws IOException {
        this.store = store;
        this.stateFile = store.state.resolve("state.properties");
        Properties p = new Properties();
        if (Files.exists(stateFile)) {
            try (InputStream in = Files.newInputStream(stateFile)) {
                p.load(in);
            }
        }
        dsId = p.getProperty("ds_id", "ds-" + randomHex(8));
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("paired.")) paired.put(k.substring(7), p.getProperty(k).split("\n", 2));
        }
        saveState();
        renewPairingToken();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private synchronized void saveState() throws IOException {
        Properties p = new Properties();
        p.setProperty("ds_id", dsId);
        paired.forEach((token, who) -> p.setProperty("paired." + token, who[0] + "\n" + who[1]));
        try (OutputStream out = Files.newOutputStream(stateFile)) {
            p.store(out, "device stand-in state");
        }
    }

    // ---- test controls (used by DeviceStub) ----

    void setPort(int port) {
        this.port = port;
    }

    String pairingToken() {
        return pairingToken;
    }

    String renewPairingToken() {
        pairingTokens.replaceAll((t, valid) -> false);
        String t = randomHex(16);
        pairingTokens.put(t, true);
        pairingToken = t;
        return t;
    }

    void expirePairingToken() {
        pairingTokens.put(pairingToken, false);
    }

    Map<String, String> pairedMobiles() {
        Map<String, String> m = new LinkedHashMap<>();
        paired.values().forEach(who -> m.put(who[0], who[1]));
        return m;
    }

    void unpairAll() throws IOException {
        paired.clear();
        sessions.clear();
        saveState();
    }

    String sessionDestination(String mobileId, int sessType) {
        Session s = sessions.get(mobileId + "/" + sessType);
        return s == null ? null : s.destination;
    }

    // ---- dispatch ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String what = path;
        try {
            boolean upload = path.equals("/upload");
            Map<String, String> p = Http.params(ex, upload);
            String method = upload ? "upload" : p.getOrDefault("method", "");
            what = ex.getRequestMethod() + " " + path + " " + method;
            switch (path) {
                case "/util", "/info", "/team-folder", "/device", "/file", "/photo", "/mobile", "/upload", "/tasks" -> { }
                default -> {
                    Http.error(ex, 404, 102, "no such path");
                    return;
                }
            }
            switch (path + " " + method) {
                case "/util list_server" -> ok(ex, List.of(listServer()));
                case "/info get" -> ok(ex, map("mobile_compatibility", map("major", compatMajor, "minor", compatMinor),
                        "version", map("build", 1, "major", 3, "minor", 0), "support_reorg_media_by_date", true));
                case "/mobile pair" -> ok(ex, pair(p));
                case "/upload upload" -> upload(ex, p);
                default -> authorized(ex, path + " " + method, p);
            }
            if (log) System.err.println(what + " -> " + ex.getResponseCode());
        } catch (Http.Fail f) {
            if (log) System.err.println(what + " -> error " + f.code + " " + f.getMessage());
            if (ex.getResponseCode() < 0) Http.error(ex, 200, f.code, f.getMessage());
        } catch (IOException | RuntimeException e) {
            System.err.println(what + " -> failed: " + e);
            if (ex.getResponseCode() < 0) Http.error(ex, 500, Store.OP_FAILED, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The access token and ds_id must belong to a pairing; otherwise 1031, which makes the app unpair. */
    private String[] auth(Map<String, String> p) {
        String[] who = paired.get(String.valueOf(p.get("access_token")));
        if (who == null || !dsId.equals(p.get("ds_id"))) throw fail(TOKEN_INVALID, "not paired");
        return who;
    }

    private void authorized(HttpExchange ex, String op, Map<String, String> p) throws IOException {
        String[] who = auth(p);
        switch (op) {
            case "/team-folder list" -> ok(ex, map("total", 1, "items", List.of(map("file_id", Store.ROOT_ID,
                    "name", store.root.getFileName().toString(), "team_id", "team-1", "enable_versioning", false,
                    "keep_versions", 0, "capabilities", map("can_read", true, "can_write", true, "can_delete", true,
                            "can_rename", true, "can_preview", true, "can_share", false, "can_comment", false,
                            "can_encrypt", false, "can_organize", true)))));
            case "/device health" -> ok(ex, health());
            case "/file list" -> ok(ex, list(p));
            case "/file get" -> ok(ex, store.model(store.existing(p.get("path"))));
            case "/file get_thumbnail" -> Http.send(ex, 200, "png".equalsIgnoreCase(p.get("format")) ? "image/png" : "image/jpeg",
                    store.thumbnail(store.existing(p.get("path")), p.get("size"), p.get("format")));
            case "/file create" -> ok(ex, createFolder(p));
            case "/file download" -> download(ex, p);
            case "/file reorg_media_by_date" -> ok(ex, map("async_task_id", startReorg(p.get("path"))));
            case "/photo list" -> ok(ex, photos(p));
            case "/mobile create_session", "/mobile update_session" -> ok(ex, session(p, who, op.endsWith("create_session")));
            case "/mobile get_session" -> ok(ex, getSession(p, who));
            case "/mobile delete" -> {
                paired.entrySet().removeIf(e -> e.getValue()[0].equals(who[0]));
                sessions.keySet().removeIf(k -> k.startsWith(who[0] + "/"));
                saveState();
                ok(ex, map());
            }
            case "/tasks get" -> ok(ex, taskStatus(p.get("task_id")));
            default -> throw fail(NO_SUCH_METHOD, "no such method: " + op);
        }
    }

    // ---- pairing, info, sessions ----

    private Map<String, Object> listServer() {
        return map("drive_letter", "", "name", "Test Device", "serial", "SN-" + dsId,
                "server_info", map("database_id", dsId, "domain_socket", "", "host_name", "127.0.0.1", "ip", "127.0.0.1",
                        "package", map("build", 1, "major", 3, "minor", 0), "port", port, "restore_id", "",
                        "server_alias", "", "server_id", dsId, "unique", dsId));
    }

    private Map<String, Object> pair(Map<String, String> p) throws IOException {
        Boolean valid = pairingTokens.get(String.valueOf(p.get("token")));
        if (valid == null || !dsId.equals(p.get("ds_id"))) throw fail(UNKNOWN_PAIRING_TOKEN, "unknown pairing token or ds_id");
        if (!valid) throw fail(QR_EXPIRED, "pairing token expired");
        String mobileId = p.get("mobile_id");
        if (mobileId == null || mobileId.isEmpty()) throw fail(BAD_PARAMETER, "mobile_id is missing");
        paired.entrySet().removeIf(e -> e.getValue()[0].equals(mobileId));
        String accessToken = randomHex(20);
        paired.put(accessToken, new String[] {mobileId, p.getOrDefault("name", "")});
        saveState();
        return map("access_token", accessToken);
    }

    private Session sessionOf(Map<String, String> p, String[] who, String type) {
        String mobileId = p.getOrDefault("mobile_id", who[0]);
        return sessions.get(mobileId + "/" + type);
    }

    private Map<String, Object> session(Map<String, String> p, String[] who, boolean create) throws IOException {
        String type = p.getOrDefault("sess_type", "0"), destination = p.get("destination");
        String key = p.getOrDefault("mobile_id", who[0]) + "/" + type;
        if (destination == null) throw fail(BAD_PARAMETER, "destination is missing");
        if (create && sessions.containsKey(key)) throw fail(SESSION_EXISTS, "session exists");
        Path folder = destinationFolder(destination);
        Session s = sessions.computeIfAbsent(key, k -> new Session());
        s.destination = destination;
        return map("file_id", store.id(folder), "node_id", 0);
    }

    /** A session destination is a folder path below the root (or an "id:" path); missing folders are made. */
    private Path destinationFolder(String destination) {
        Store.Loc loc = destination.startsWith("id:") ? store.locate(destination) : new Store.Loc(store.root, Store.split(destination));
        return store.walk(loc.base(), loc.names(), true);
    }

    private Map<String, Object> getSession(Map<String, String> p, String[] who) {
        Session s = sessionOf(p, who, p.getOrDefault("sess_type", "0"));
        if (s == null) throw fail(Store.NOT_FOUND, "no session");
        return map("destination", s.destination, "status", 0, "lastCompleteTime", s.lastCompleteTime,
                "unfinishedFiles", 0, "usedStorage", 0);
    }

    private Map<String, Object> health() {
        File f = store.root.toFile();
        long total = f.getTotalSpace(), free = f.getUsableSpace(), used = Math.max(0, total - free);
        double gb = 1024.0 * 1024 * 1024;
        return map("status", "good", "free_size_in_gb_display", String.format(Locale.ROOT, "%.1f", free / gb),
                "used_size_in_gb_display", String.format(Locale.ROOT, "%.1f", used / gb),
                "total_size_in_gb_display", String.format(Locale.ROOT, "%.1f", total / gb),
                "free_size_in_kb", free / 1024, "total_size_in_kb", total / 1024,
                "percentage_used", total == 0 ? 0 : Math.round(used * 100.0 / total), "critial_warning", List.of());
    }

    // ---- files ----

    private record Entry(Path path, String name, boolean dir, long size, long modified) { }

    private static int intParam(Map<String, String> p, String name, int dflt) {
        try {
            return p.containsKey(name) ? Integer.parseInt(p.get(name).trim()) : dflt;
        } catch (NumberFormatException e) {
            throw fail(BAD_PARAMETER, "bad " + name);
        }
    }

    /** items[offset, offset + limit) and the total; a limit of 0 or less means all. */
    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int offset = Math.max(0, intParam(p, "offset", 0)), limit = intParam(p, "limit", 0);
        int from = Math.min(offset, all.size()), to = limit <= 0 ? all.size() : (int) Math.min(all.size(), (long) from + limit);
        return all.subList(from, to);
    }

    private Map<String, Object> list(Map<String, String> p) throws IOException {
        Path dir = store.existing(p.get("path"));
        if (!Files.isDirectory(dir)) throw fail(Store.NOT_FOUND, "not a folder");
        List<Entry> entries = new ArrayList<>();
        for (Path c : store.children(dir)) {
            boolean d = Files.isDirectory(c);
            entries.add(new Entry(c, c.getFileName().toString(), d, d ? 0 : Files.size(c), Files.getLastModifiedTime(c).toMillis()));
        }
        Comparator<Entry> byName = Comparator.comparing((Entry e) -> e.name().toLowerCase(Locale.ROOT)).thenComparing(Entry::name);
        Comparator<Entry> order = switch (p.getOrDefault("sort_by", "name")) {
            case "modified_time" -> Comparator.comparingLong(Entry::modified);
            case "size" -> Comparator.comparingLong(Entry::size);
            case "type" -> Comparator.comparing((Entry e) -> e.dir() ? "" : "." + Store.extension(e.name()));
            default -> byName;
        };
        order = order.thenComparing(byName);
        entries.sort("desc".equalsIgnoreCase(p.get("sort_direction")) ? order.reversed() : order);
        List<Object> items = new ArrayList<>();
        for (Entry e : page(entries, p)) items.add(store.model(e.path()));
        return map("items", items, "total", entries.size());
    }

    private Map<String, Object> createFolder(Map<String, String> p) throws IOException {
        Store.Loc loc = store.locate(p.get("path"));
        if (loc.names().isEmpty()) throw fail(Store.NAME_INVALID, "no folder name");
        List<String> names = loc.names();
        Path parent = store.walk(loc.base(), names.subList(0, names.size() - 1), false);
        String name = names.get(names.size() - 1);
        Store.checkName(name);
        synchronized (store.nameLock) {
            Path target = parent.resolve(name);
            if (Files.exists(target)) {
                String action = p.getOrDefault("conflict_action", "stop");
                if (action.equals("autorename")) target = Store.freeName(parent, name);
                else if (!(action.equals("overwrite") && Files.isDirectory(target))) throw fail(Store.NAME_EXISTS, "name exists");
            }
            Files.createDirectories(target);
            return store.model(target);
        }
    }

    private void download(HttpExchange ex, Map<String, String> p) throws IOException {
        String target = p.get("path");
        String files = p.get("files");
        if (files != null) {
            JsonElement e = JsonParser.parseString(files);
            target = e.isJsonArray() && ((JsonArray) e).size() > 0 ? ((JsonArray) e).get(0).getAsString() : e.getAsString();
        }
        Path f = store.existing(target);
        if (Files.isDirectory(f)) throw fail(Store.OP_FAILED, "folders are not downloaded here");
        String name = f.getFileName().toString();
        String type = Files.probeContentType(f);
        String ascii = name.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_");
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''"
                + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        long size = Files.size(f);
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f, out);
        }
    }

    private Map<String, Object> photos(Map<String, String> p) throws IOException {
        Path dir = store.existing(p.get("path"));
        Set<String> types = new HashSet<>(List.of("photo", "video"));
        String t = p.get("types");
        if (t != null && t.startsWith("[")) {
            types.clear();
            JsonParser.parseString(t).getAsJsonArray().forEach(x -> types.add(x.getAsString()));
        }
        List<Entry> media = new ArrayList<>();
        for (Path f : mediaBelow(dir)) {
            if (types.contains(Store.mediaType(f.getFileName().toString()))) {
                media.add(new Entry(f, f.getFileName().toString(), false, 0, Files.getLastModifiedTime(f).toMillis()));
            }
        }
        media.sort(Comparator.comparingLong(Entry::modified).reversed().thenComparing(Entry::name));
        List<Object> items = new ArrayList<>();
        for (Entry e : page(media, p)) {
            String name = e.name();
            items.add(map("file_id", store.id(e.path()), "name", name, "modified_time", e.modified() / 1000,
                    "file_type", Store.mediaType(name), "version_id", store.versionId(e.path()), "parent_id", store.id(e.path().getParent())));
        }
        return map("items", items, "total", media.size());
    }

    /** Photos and videos anywhere below dir (dir itself when it is one). */
    private List<Path> mediaBelow(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(f -> !store.isHidden(f) && Files.isRegularFile(f) && Store.mediaType(f.getFileName().toString()) != null)
                    .sorted().collect(Collectors.toList());
        }
    }

    // ---- upload ----

    private static final List<String> THUMB_PARTS = List.of("small", "small-medium", "medium", "large");

    private void upload(HttpExchange ex, Map<String, String> p) throws IOException {
        java.util.concurrent.CountDownLatch gate = uploadGate;
        if (gate != null) {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String boundary = Http.headerParam(ex.getRequestHeaders().getFirst("Content-Type"), "boundary");
        if (boundary == null) throw fail(BAD_PARAMETER, "not a multipart body");
        Path tmp = store.tempFile();
        try {
            // The whole body is read before anything is checked, so the client never sees an early close.
            String md4 = null, partName = null;
            byte[] thumb = null;
            int thumbRank = -1;
            Http.Multipart body = new Http.Multipart(ex.getRequestBody(), boundary);
            for (Map<String, String> h; (h = body.next()) != null; ) {
                String cd = h.getOrDefault("content-disposition", "");
                String name = Http.headerParam(cd, "name");
                int rank = THUMB_PARTS.indexOf(name);
                if ("origin".equals(name) && md4 == null) {
                    try (Store.Md4Out out = new Store.Md4Out(Files.newOutputStream(tmp))) {
                        body.body(out);
                        md4 = out.hex();
                    }
                    partName = Http.headerParam(cd, "filename");
                } else if (rank >= 0) {
                    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                    body.body(b);
                    if (rank > thumbRank && b.size() > 0) {
                        thumb = b.toByteArray();
                        thumbRank = rank;
                    }
                } else {
                    body.body(OutputStream.nullOutputStream());
                }
            }
            String[] who = auth(p);
            if (md4 == null) throw fail(BAD_PARAMETER, "no origin part");
            String name = Http.urlDecode(p.getOrDefault("filename", partName));
            if (name == null) throw fail(BAD_PARAMETER, "no file name");
            Store.checkName(name);
            String sessType = p.getOrDefault("sess_type", "0");
            Path dir;
            String filePath = p.get("file_path");
            if (filePath != null && !filePath.isEmpty()) { // "id:<folder id>/<name>": the folder is what counts
                Store.Loc loc = store.locate(filePath);
                List<String> names = loc.names();
                dir = store.walk(loc.base(), names.isEmpty() ? names : names.subList(0, names.size() - 1), false);
            } else {
                Session s = sessionOf(p, who, sessType);
                if (s == null) throw fail(Store.NOT_FOUND, "no session of type " + sessType + " for this mobile");
                dir = destinationFolder(s.destination);
                String rel = Http.urlDecode(p.get("session_relative_path"));
                if (rel != null) dir = store.walk(dir, Store.split(rel), true);
            }
            if (!Files.isDirectory(dir)) throw fail(Store.NOT_FOUND, "not a folder");
            if (store.rel(dir).length() + name.length() > 4000) throw fail(Store.PATH_TOO_LONG, "path too long");
            Path target;
            synchronized (store.nameLock) {
                target = dir.resolve(name);
                String action = p.getOrDefault("conflict_action", "autorename");
                boolean exists = Files.exists(target);
                if (exists && action.equals("stop")) throw fail(Store.NAME_EXISTS, "name exists");
                if (exists && !action.equals("overwrite")) target = Store.freeName(dir, name);
                if (Files.isDirectory(target)) throw fail(Store.NAME_EXISTS, "a folder has that name");
                store.move(tmp, target, true);
            }
            long mtime = p.containsKey("modified_time") ? Long.parseLong(p.get("modified_time").trim()) : 0;
            if (mtime > 0) Files.setLastModifiedTime(target, FileTime.fromMillis(mtime * 1000));
            store.remember(target, md4);
            if (thumb != null) store.saveThumbnail(md4, thumb);
            Session s = sessionOf(p, who, sessType);
            if (s != null) s.lastCompleteTime = System.currentTimeMillis() / 1000;
            ok(ex, store.model(target));
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    // ---- reorganising media into year/month folders ----

    private String startReorg(String path) throws IOException {
        Path folder = store.existing(path);
        if (!Files.isDirectory(folder)) throw fail(Store.NOT_FOUND, "not a folder");
        List<Path> media = mediaBelow(folder);
        Task task = new Task("task-" + taskCount.incrementAndGet(), path, media.size());
        tasks.put(task.id, task);
        Thread worker = new Thread(() -> {
            for (Path f : media) {
                try {
                    if (reorgDelayMillis > 0) Thread.sleep(reorgDelayMillis);
                    ZonedDateTime t = Files.getLastModifiedTime(f).toInstant().atZone(ZoneId.systemDefault());
                    Path dest = folder.resolve(String.format("%04d", t.getYear())).resolve(String.format("%02d", t.getMonthValue()));
                    if (!f.getParent().equals(dest)) {
                        Files.createDirectories(dest);
                        synchronized (store.nameLock) {
                            store.move(f, Store.freeName(dest, f.getFileName().toString()), false);
                        }
                        for (Path d = f.getParent(); !d.equals(folder) && d.startsWith(folder); d = d.getParent()) {
                            try (Stream<Path> s = Files.list(d)) {
                                if (s.findAny().isPresent()) break;
                            }
                            Files.delete(d);
                        }
                    }
                } catch (InterruptedException e) {
                    task.errors.add("interrupted");
                    break;
                } catch (IOException | RuntimeException e) {
                    task.errors.add(store.rel(f) + ": " + e);
                }
                task.processed++;
            }
            task.finished = true;
        }, "reorg " + task.id);
        worker.setDaemon(true);
        worker.start();
        return task.id;
    }

    private Map<String, Object> taskStatus(String taskId) {
        Task t = taskId == null ? null : tasks.get(taskId);
        if (t == null) throw fail(Store.NOT_FOUND, "no such task");
        int processed = t.processed;
        boolean finished = t.finished;
        return map("task_id", t.id, "status", finished ? "finished" : "in_progress",
                "progress", t.total == 0 ? 100 : processed * 100 / t.total,
                "result", map("action", "reorg_media_by_date", "errors", t.errors.isEmpty() ? null : new ArrayList<>(t.errors),
                        "params", map("path", t.path), "processed_size", processed, "total_size", t.total));
    }
}
