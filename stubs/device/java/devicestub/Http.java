package devicestub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Request parameters, the JSON envelope and multipart bodies, in the forms the app sends and reads. */
final class Http {
    private Http() { }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String JSON = "application/json"; // exactly this: the app's thumbnail code compares it verbatim

    /** An API error, answered as HTTP 200 with {"success":false,"error":{"code":N}}. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    static Fail fail(int code, String message) {
        return new Fail(code, message);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The app JSON-encodes every value ("\"abc\"", 1, true); values that are not a JSON string stay as sent. */
    static String jsonValue(String raw) {
        if (raw != null && raw.length() >= 2 && raw.charAt(0) == '"') {
            try {
                return GSON.fromJson(raw, String.class);
            } catch (RuntimeException notJson) {
                return raw;
            }
        }
        return raw;
    }

    static String urlDecode(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Query and form fields (or, for the upload, the request headers), each JSON-decoded. */
    static Map<String, String> params(HttpExchange ex, boolean fromHeaders) throws IOException {
        Map<String, String> m = new HashMap<>();
        addForm(ex.getRequestURI().getRawQuery(), m);
        if (fromHeaders) {
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                if (!e.getValue().isEmpty()) m.put(e.getKey().toLowerCase(Locale.ROOT), jsonValue(e.getValue().get(0)));
            }
        } else {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                addForm(new String(body, StandardCharsets.ISO_8859_1), m);
            }
        }
        return m;
    }

    private static void addForm(String form, Map<String, String> m) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : urlDecode(pair.substring(eq + 1));
            m.put(k, jsonValue(v));
        }
    }

    static void ok(HttpExchange ex, Object data) throws IOException {
        sendJson(ex, 200, map("success", true, "data", data));
    }

    static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        sendJson(ex, status, map("success", false, "error", map("code", code, "message", message)));
    }

    static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The JDK server reads 0 as "chunked" and -1 as "no body, Content-Length: 0".
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A parameter of a header such as Content-Disposition or Content-Type: name="x" or name=x. */
    static String headerParam(String header, String name) {
        if (header == null) return null;
        Matcher m = Pattern.compile("(?:^|;)\\s*" + Pattern.quote(name) + "=(?:\"([^\"]*)\"|([^;\\s]*))",
                Pattern.CASE_INSENSITIVE).matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /** Reads a multipart/form-data body one part at a time, without holding it in memory. */
    static final class Multipart {
        private final InputStream in;
        private final byte[] delimiter;
        private byte[] buf = new byte[1 << 16];
        private int pos;
        private int end;
        private boolean inPart = true; // the preamble counts as a part to skip
        private boolean done;

        Multipart(InputStream in, String boundary) {
            this.in = in;
            this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            buf[0] = '\r'; // the first boundary line has no CRLF before it
            buf[1] = '\n';
            end = 2;
        }

        /** Moves to the next part and returns its headers (lower-case names), or null after the last one. */
        Map<String, String> next() throws IOException {
            if (done) return null;
            if (inPart) body(OutputStream.nullOutputStream());
            if (line().startsWith("--")) {
                done = true;
                in.transferTo(OutputStream.nullOutputStream()); // the epilogue, so the whole body is read
                return null;
            }
            Map<String, String> headers = new HashMap<>();
            for (String l = line(); !l.isEmpty(); l = line()) {
                int c = l.indexOf(':');
                if (c > 0) headers.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
            inPart = true;
            return headers;
        }

        /** Copies the current part's content to out. */
        void body(OutputStream out) throws IOException {
            while (true) {
                int i = indexOf(delimiter, pos, end);
                if (i >= 0) {
                    out.write(buf, pos, i - pos);
                    pos = i + delimiter.length;
                    inPart = false;
                    return;
                }
                int safe = Math.max(pos, end - delimiter.length + 1);
                out.write(buf, pos, safe - pos);
                pos = safe;
                if (!fill()) throw new EOFException("multipart body ends inside a part");
            }
        }

        private String line() throws IOException {
            while (true) {
                for (int i = pos; i + 1 < end; i++) {
                    if (buf[i] == '\r' && buf[i + 1] == '\n') {
                        String s = new String(buf, pos, i - pos, StandardCharsets.UTF_8);
                        pos = i + 2;
                        return s;
                    }
                }
                if (!fill()) throw new EOFException("multipart body ends inside a header");
            }
        }

        private boolean fill() throws IOException {
            if (pos > 0) {
                System.arraycopy(buf, pos, buf, 0, end - pos);
                end -= pos;
                pos = 0;
            }
            if (end == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
            int n = in.read(buf, end, buf.length - end);
            if (n < 0) return false;
            end += n;
            return true;
        }

        private int indexOf(byte[] needle, int from, int to) {
            outer:
            for (int i = from; i <= to - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (buf[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
