package devicestub;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.util.encoders.Hex;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static devicestub.Http.fail;
import static devicestub.Http.map;

/**
 * The files the device holds: everything under the data folder, which is its one root folder, except
 * the stand-in's own state folder. A file id is the path relative to the root in URL-safe base64, so
 * ids never contain "/" and need no index (a moved file gets a new id).
 */
final class Store {
    static final String STATE_DIR = ".devicestub";
    static final String ROOT_ID = "root";
    static final int NOT_FOUND = 1003, NAME_EXISTS = 1022, NAME_INVALID = 1032, PATH_TOO_LONG = 1034,
            NAME_TOO_LONG = 1035, OP_FAILED = 1000;

    private static final Set<String> PHOTO = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "dng", "tif", "tiff");
    private static final Set<String> VIDEO = Set.of("mp4", "mov", "m4v", "3gp", "mkv", "avi", "webm", "wmv", "mts");

    final Path root;
    final Path state;
    final Object nameLock = new Object(); // held while a free name is picked and taken

    private record Hashed(long size, FileTime modified, String md4) { }

    private final Map<Path, Hashed> hashes = new ConcurrentHashMap<>();

    Store(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.state = this.root.resolve(STATE_DIR);
        Files.createDirectories(state.resolve("tmp"));
        Files.createDirectories(state.resolve("thumbs"));
    }

    // ---- ids and paths ----

    String rel(Path p) {
        return root.relativize(p).toString().replace('\\', '/');
    }

    String id(Path p) {
        String rel = rel(p);
        return rel.isEmpty() ? ROOT_ID : "f" + Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    private Path fromId(String id) {
        if (ROOT_ID.equals(id)) return root;
        try {
            if (id.startsWith("f")) {
                String rel = new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8);
                return walk(root, split(rel), false);
            }
        } catch (IllegalArgumentException badId) { /* falls through */ }
        throw fail(NOT_FOUND, "no such file id: " + id);
    }

    /** The folder (or file) a path names and the names below it: "id:<file_id>[/names]", or names from the root. */
    record Loc(Path base, List<String> names) { }

    Loc locate(String path) {
        if (path == null) throw fail(101, "path is missing");
        if (!path.startsWith("id:")) return new Loc(root, split(path));
        int slash = path.indexOf('/');
        String id = slash < 0 ? path.substring(3) : path.substring(3, slash);
        return new Loc(fromId(id), split(slash < 0 ? "" : path.substring(slash + 1)));
    }

    /** Splits a relative path into names, dropping empty and "." segments (so "a//b/", "/a" and "" are fine). */
    static List<String> split(String rel) {
        List<String> names = new ArrayList<>();
        for (String n : rel.split("/")) if (!n.isEmpty() && !n.equals(".")) names.add(n);
        return names;
    }

    /** The existing file or folder a path names, or error 1003. */
    Path existing(String path) {
        Loc loc = locate(path);
        return walk(loc.base(), loc.names(), false);
    }

    /** Walks names below dir; missing folders are made when create is set, and fail with 1003 otherwise. */
    Path walk(Path dir, List<String> names, boolean create) {
        Path p = dir;
        for (String n : names) {
            if (create) checkName(n);
            if (n.equals("..")) throw fail(NOT_FOUND, "'..' is not allowed");
            p = p.resolve(n);
            if (p.getParent().equals(root) && n.equals(STATE_DIR)) throw fail(NOT_FOUND, "no such file");
            if (create && !Files.exists(p)) {
                try {
                    Files.createDirectories(p);
                } catch (IOException e) {
                    throw fail(OP_FAILED, "cannot create " + rel(p) + ": " + e);
                }
            }
        }
        if (!Files.exists(p)) throw fail(NOT_FOUND, "no such file: " + rel(p));
        if (create && !Files.isDirectory(p)) throw fail(NAME_EXISTS, "not a folder: " + rel(p));
        if (rel(p).length() > 4000) throw fail(PATH_TOO_LONG, "path too long");
        return p;
    }

    static void checkName(String n) {
        if (n.isEmpty() || n.equals(".") || n.equals("..") || n.chars().anyMatch(c -> c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0)) {
            throw fail(NAME_INVALID, "invalid name: " + n);
        }
        if (n.getBytes(StandardCharsets.UTF_8).length > 255) throw fail(NAME_TOO_LONG, "name too long");
    }

    /** dir/name, or "name (1).ext", "name (2).ext", ... when that is taken. Call while holding nameLock. */
    static Path freeName(Path dir, String name) {
        Path p = dir.resolve(name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; Files.exists(p); i++) p = dir.resolve(base + " (" + i + ")" + ext);
        return p;
    }

    List<Path> children(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> !isHidden(p)).collect(Collectors.toList());
        }
    }

    boolean isHidden(Path p) {
        return p.startsWith(state);
    }

    // ---- file models ----

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** "photo", "video", or null for other files. */
    static String mediaType(String name) {
        String ext = extension(name);
        return PHOTO.contains(ext) ? "photo" : VIDEO.contains(ext) ? "video" : null;
    }

    static long seconds(FileTime t) {
        return t.to(TimeUnit.SECONDS);
    }

    Map<String, Object> model(Path p) throws IOException {
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        boolean dir = a.isDirectory();
        String name = p.equals(root) ? root.getFileName().toString() : p.getFileName().toString();
        String media = mediaType(name);
        String contentType = dir ? "dir" : media == null ? "file" : media.equals("photo") ? "image" : "video";
        String id = id(p);
        long mtime = seconds(a.lastModifiedTime());
        return map("file_id", id, "permanent_link", id, "name", name, "path", "/" + rel(p), "display_path", "/" + rel(p),
                "type", dir ? "dir" : "file", "content_type", contentType, "size", dir ? 0L : a.size(),
                "modified_time", mtime, "created_time", seconds(a.creationTime()), "change_time", mtime,
                "access_time", seconds(a.lastAccessTime()), "hash", dir ? "" : md4(p), "version_id", versionId(p),
                "parent_id", p.equals(root) ? "" : id(p.getParent()), "dsm_path", "", "content_snippet", "",
                "encrypted", false, "removed", false, "revisions", 0, "change_id", 0, "max_id", 0, "sync_id", 0,
                "sync_to_device", false, "support_remote", false, "transient", false,
                "image_metadata", map("time", mtime), "app_properties", map(), "properties", map(),
                "owner", map("uid", 1, "name", "owner", "display_name", "owner", "nickname", "owner"),
                "capabilities", map("can_read", true, "can_write", true, "can_delete", true, "can_rename", true,
                        "can_preview", true, "can_share", false, "can_comment", false, "can_encrypt", false, "can_organize", true));
    }

    /** Changes whenever the content does: taken from the MD4 for files, from the modification time for folders. */
    String versionId(Path p) throws IOException {
        if (Files.isDirectory(p)) return "d" + Files.getLastModifiedTime(p).toMillis();
        return "v" + md4(p).substring(0, 16);
    }

    /** Lower-case hex MD4 of the content, cached while size and modification time stay the same. */
    String md4(Path p) throws IOException {
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        Hashed h = hashes.get(p);
        if (h != null && h.size() == a.size() && h.modified().equals(a.lastModifiedTime())) return h.md4();
        Md4Out out = new Md4Out(OutputStream.nullOutputStream());
        try (InputStream in = Files.newInputStream(p)) {
            in.transferTo(out);
        }
        remember(p, out.hex());
        return out.hex();
    }

    void remember(Path p, String md4) throws IOException {
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        hashes.put(p, new Hashed(a.size(), a.lastModifiedTime(), md4));
    }

    void moved(Path from, Path to) {
        Hashed h = hashes.remove(from);
        if (h != null) hashes.put(to, h);
    }

    /** Passes bytes through while computing their MD4. */
    static final class Md4Out extends FilterOutputStream {
        private final MD4Digest digest = new MD4Digest();
        private String hex;

        Md4Out(OutputStream out) {
            super(out);
        }

        @Override public void write(int b) throws IOException {
            digest.update((byte) b);
            out.write(b);
        }

        @Override public void write(byte[] b, int off, int len) throws IOException {
            digest.update(b, off, len);
            out.write(b, off, len);
        }

        String hex() {
            if (hex == null) {
                byte[] d = new byte[digest.getDigestSize()];
                digest.doFinal(d, 0);
                hex = Hex.toHexString(d);
            }
            return hex;
        }
    }

    Path tempFile() {
        return state.resolve("tmp").resolve(UUID.randomUUID().toString());
    }

    void move(Path from, Path to, boolean replace) throws IOException {
        if (replace) Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        else Files.move(from, to);
        moved(from, to);
    }

    // ---- thumbnails ----

    /** Keeps an image the app uploaded with a file, for files javax.imageio cannot read (HEIC, videos). */
    void saveThumbnail(String md4, byte[] image) throws IOException {
        Files.write(state.resolve("thumbs").resolve(md4), image);
    }

    byte[] thumbnail(Path p, String size, String format) throws IOException {
        if (Files.isDirectory(p)) throw fail(OP_FAILED, "a folder has no thumbnail");
        BufferedImage src = null;
        try {
            src = ImageIO.read(p.toFile());
        } catch (IOException | RuntimeException unreadable) { /* try the uploaded thumbnail */ }
        Path kept = state.resolve("thumbs").resolve(md4(p));
        if (src == null && Files.exists(kept)) src = ImageIO.read(kept.toFile());
        if (src == null) throw fail(OP_FAILED, "cannot make a thumbnail of " + p.getFileName());
        int w = src.getWidth(), h = src.getHeight(), longest = Math.max(w, h);
        int edge = switch (size == null ? "" : size) {
            case "small" -> 120;
            case "small-medium" -> 240;
            case "medium" -> 320;
            case "big" -> 640;
            case "large", "xlarge" -> 1280;
            default -> longest; // origin, original
        };
        double f = Math.min(1.0, edge / (double) longest);
        int tw = Math.max(1, (int) Math.round(w * f)), th = Math.max(1, (int) Math.round(h * f));
        BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, tw, th, java.awt.Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "png".equalsIgnoreCase(format) ? "png" : "jpg", out);
        return out.toByteArray();
    }
}
