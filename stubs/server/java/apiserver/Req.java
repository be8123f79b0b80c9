// Part of the local API server that stands in for the app's backend (config/ApiUrls.BASE_URL); see ApiServer.
package apiserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request to the local API server: the path, the query and body parameters and the uploaded files. Reads the
 * multipart bodies the app writes (config/MultipartRequest: "multipart/form-data;boundary=B", parts
 * "Content-Disposition: form-data;name=\"k\"[;filename=\"f\"]", a file that could not be read has headers and no
 * body, not even the CRLF), url-encoded bodies and query strings.
 */
final class Req {

    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    final String method;
    /** Without the leading slash, e.g. "user/login.json". */
    final String path;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileNames = new LinkedHashMap<>();
    final String authorization;

    private Req(String method, String path, String authorization) {
        this.method = method;
        this.path = path;
        this.authorization = authorization;
    }

    static Req read(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        Req r = new Req(ex.getRequestMethod(), URLDecoder.decode(raw, StandardCharsets.UTF_8).replaceFirst("^/+", ""),
                ex.getRequestHeaders().getFirst("Authorization"));
        r.form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = BOUNDARY.matcher(type);
            if (m.find()) r.multipart(body, m.group(1));
        } else if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            r.form(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private void form(String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void multipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int at = pos + delim.length;
            if (at + 1 < body.length && body[at] == '-' && body[at + 1] == '-') break;
            if (at + 1 < body.length && body[at] == '\r' && body[at + 1] == '\n') at += 2;
            int headEnd = indexOf(body, blank, at);
            if (headEnd < 0) break;
            String head = new String(body, at, headEnd - at, StandardCharsets.UTF_8);
            int start = headEnd + 4;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            Matcher n = NAME.matcher(head);
            if (n.find()) {
                byte[] content = java.util.Arrays.copyOfRange(body, start, end);
                Matcher f = FILENAME.matcher(head);
                if (f.find()) {
                    files.put(n.group(1), content);
                    fileNames.put(n.group(1), f.group(1));
                } else {
                    params.put(n.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int k = Math.max(from, 0); k <= data.length - pat.length; k++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[k + j] != pat[j]) continue outer;
            }
            return k;
        }
        return -1;
    }

    /** The parameter as sent, or "" when absent. */
    String get(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The parameter trimmed; "" when absent or when the app sent a Java null (the text "null"). */
    String id(String name) {
        String v = get(name).trim();
        return "null".equals(v) ? "" : v;
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    /** The uploaded file, or null when the part is absent or empty (the app could not read the file). */
    byte[] file(String name) {
        byte[] b = files.get(name);
        return b == null || b.length == 0 ? null : b;
    }
}
