// Stands in for the app's HTTPS backend hosts api.server.example, prod.mathtool.example, prod.app.example and
// api.example (all on 127.0.0.1:443 through stubs/hosts): one JDK HttpsServer that reads the request the way the
// app's loopj client sends it (query, form body, multipart body or JSON body) and hands it to Backend by path.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiServer {
    private final Backend backend;
    private HttpsServer server;
    private ExecutorService executor;

    ApiServer(Backend backend) {
        this.backend = backend;
    }

    void start(String host, int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (!path.startsWith("/api/")) {
                throw new ApiError(404, "RESOURCE_NOT_FOUND", "No route for " + path);
            }
            Params params = new Params();
            params.addQuery(exchange.getRequestURI().getRawQuery());
            params.addBody(exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody()));
            // URLDecoder follows form encoding, so a '+' in the path becomes a space here, whereas
            // in a URI path a '+' stands for itself and only %2B-style escapes are decoded.
            String route = URLDecoder.decode(path.substring("/api/".length()), "UTF-8");
            Object result = backend.call(exchange.getRequestMethod(), route, params);
            if (result instanceof Backend.Image) {
                type = ((Backend.Image) result).type;
                body = ((Backend.Image) result).bytes;
            } else {
                body = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            body = e.toJson().toString().getBytes(StandardCharsets.UTF_8);
        } catch (org.json.JSONException | NumberFormatException e) {
            status = 422;
            body = new ApiError(422, "INVALID_ARGUMENTS", String.valueOf(e)).toJson().toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = new ApiError(500, "INTERNAL_SERVER_ERROR", String.valueOf(e)).toJson().toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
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

    /** An error answer in the shape the app reads: top-level code and message, and the same under "error". */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        JSONObject toJson() {
            try {
                JSONObject error = new JSONObject();
                error.put("statusCode", status);
                error.put("name", "Error");
                error.put("code", code);
                error.put("message", getMessage());
                JSONObject json = new JSONObject();
                json.put("statusCode", status);
                json.put("code", code);
                json.put("message", getMessage());
                json.put("error", error);
                return json;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** One uploaded file of a multipart body. */
    static final class FilePart {
        String fileName;
        String type;
        byte[] bytes;
    }

    /** Request parameters from the query and the body; loopj sends lists as name[0], name[1], ... */
    static final class Params {
        final Map<String, String> values = new LinkedHashMap<>();
        final Map<String, FilePart> files = new LinkedHashMap<>();

        String get(String name) {
            return values.get(name);
        }

        String require(String name) {
            String value = values.get(name);
            if (value == null) {
                throw new ApiError(422, "INVALID_ARGUMENTS", "Missing parameter " + name);
            }
            return value;
        }

        /** name[0], name[1], ... in order; or a JSON array text; or a single value. */
        List<String> list(String name) {
            TreeMap<Integer, String> indexed = new TreeMap<>();
            String prefix = name + "[";
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(prefix) && key.endsWith("]")) {
                    try {
                        indexed.put(Integer.parseInt(key.substring(prefix.length(), key.length() - 1)), entry.getValue());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            List<String> result = new ArrayList<>(indexed.values());
            String single = values.get(name);
            if (single != null) {
                if (single.trim().startsWith("[")) {
                    try {
                        JSONArray array = new JSONArray(single);
                        for (int i = 0; i < array.length(); i++) {
                            result.add(array.getString(i));
                        }
                        return result;
                    } catch (Exception ignored) {
                    }
                }
                result.add(single);
            }
            return result;
        }

        void addQuery(String rawQuery) throws IOException {
            if (rawQuery == null || rawQuery.isEmpty()) {
                return;
            }
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }

        void addBody(String contentType, byte[] body) throws Exception {
            if (body.length == 0 || contentType == null) {
                return;
            }
            String lower = contentType.toLowerCase();
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                addQuery(new String(body, StandardCharsets.UTF_8));
            } else if (lower.startsWith("application/json")) {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                Iterator<?> keys = json.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    values.put(key, String.valueOf(json.get(key)));
                }
            } else if (lower.startsWith("multipart/form-data")) {
                // The boundary is taken as everything after "boundary=" with the quotes removed.
                // The multipart standard allows further parameters after it in the Content-Type
                // header, and such a parameter would end up inside the boundary, so no delimiter
                // would be found.
                addMultipart(contentType.substring(lower.indexOf("boundary=") + "boundary=".length()).replace("\"", ""), body);
            }
        }

        private void addMultipart(String boundary, byte[] body) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int partStart = start + delimiter.length;
                if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                    break;
                }
                // Exactly two bytes are skipped here, as if CRLF always came right after the
                // delimiter. The multipart standard also allows spaces or tabs before that CRLF,
                // and in that case the two skipped bytes would not be the CRLF.
                partStart += 2; // CRLF after the delimiter
                int next = indexOf(body, delimiter, partStart);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                byte[] data = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
                System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                String name = headerParam(headers, "name");
                String fileName = headerParam(headers, "filename");
                if (fileName != null) {
                    FilePart file = new FilePart();
                    file.fileName = fileName;
                    file.bytes = data;
                    file.type = "application/octet-stream";
                    for (String line : headers.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) {
                            file.type = line.substring("content-type:".length()).trim();
                        }
                    }
                    files.put(name, file);
                } else if (name != null) {
                    values.put(name, new String(data, StandardCharsets.UTF_8));
                }
                start = next;
            }
        }

        /**
         * Only quoted values are found. A Content-Disposition parameter written as an unquoted
         * token, which the header syntax allows, gives null here, so that part is dropped, or
         * stored as a plain field when only its filename is unquoted.
         */
        private static String headerParam(String headers, String param) {
            String marker = " " + param + "=\"";
            int at = headers.indexOf(marker);
            if (at < 0) {
                marker = ";" + param + "=\"";
                at = headers.indexOf(marker);
            }
            if (at < 0) {
                return null;
            }
            int from = at + marker.length();
            return headers.substring(from, headers.indexOf('"', from));
        }

        private static int indexOf(byte[] haystack, byte[] needle, int from) {
            outer:
            for (int i = from; i <= haystack.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (haystack[i + j] != needle[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
