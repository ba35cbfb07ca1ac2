/*
 * Part of the stand-in API server (see ApiServer): the report upload. init takes the report form
 * as a multipart POST and gives it an id unless it has no message, subject or media; files/ speaks the resumable upload protocol (tus 1.0:
 * creation POST with Upload-Length, HEAD for the offset, PATCH or POST with
 * X-HTTP-Method-Override: PATCH to append at Upload-Offset); finish takes the report id with the
 * upload URLs of its attachments, each of which must be complete. Everything received is stored and
 * can be read back.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class Uploads {
    private static final AtomicInteger ids = new AtomicInteger(1000);

    private Uploads() {
    }

    static void handle(ApiServer server, HttpExchange ex, String route) throws IOException {
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        byte[] body = ex.getRequestBody().readAllBytes();
        ex.getResponseHeaders().set("Tus-Resumable", "1.0.0");
        if (route.equals("init") || route.equals("finish") || route.equals("cancel")) {
            Map<String, String> fields = multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
            server.record("upload/" + route, fields);
            JsonObject answer = new JsonObject();
            JsonArray errors = new JsonArray();
            if (route.equals("init")) {
                boolean media = !"0".equals(fields.getOrDefault("log_photo_count", "0")) || !"0".equals(fields.getOrDefault("log_video_count", "0"));
                if (fields.getOrDefault("message", "").isBlank() && fields.getOrDefault("subject", "").isBlank() && !media) errors.add("Puste zgłoszenie.");
                else {
                    fields.put("id_report", String.valueOf(ids.incrementAndGet()));
                    answer.addProperty("id_report", fields.get("id_report"));
                }
            } else if (route.equals("finish")) {
                String id = fields.get("id_report");
                boolean known = false;
                for (Map<String, String> init : server.received("upload/init")) known |= id != null && id.equals(init.get("id_report"));
                if (!known) errors.add("Nieznane zgłoszenie.");
                for (int i = 0; fields.containsKey("attachments[" + i + "]"); i++) {
                    String url = fields.get("attachments[" + i + "]");
                    String upload = url.substring(url.lastIndexOf('/') + 1);
                    if (!server.uploads.containsKey(upload)) errors.add("Nieznany plik: " + url);
                    else if (server.uploads.get(upload).length != lengths.get(upload)) errors.add("Niepełny plik: " + url);
                }
            }
            answer.addProperty("success", errors.size() == 0);
            answer.add("errors", errors);
            server.json(ex, answer);
            return;
        }
        if (!route.startsWith("files")) {
            ApiServer.notFound(ex);
            return;
        }
        String id = route.startsWith("files/") ? route.substring("files/".length()) : "";
        if (id.isEmpty() && method.equals("POST")) {
            long length = Long.parseLong(ex.getRequestHeaders().getFirst("Upload-Length"));
            String upload = String.valueOf(ids.incrementAndGet());
            server.uploads.put(upload, new byte[0]);
            lengths.put(upload, length);
            ex.getResponseHeaders().set("Location", "/upload/files/" + upload);
            ex.sendResponseHeaders(201, -1);
            return;
        }
        byte[] stored = server.uploads.get(id);
        if (stored == null) {
            ApiServer.notFound(ex);
            return;
        }
        if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Upload-Offset", String.valueOf(stored.length));
            ex.getResponseHeaders().set("Upload-Length", String.valueOf(lengths.get(id)));
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("PATCH")) {
            long offset = Long.parseLong(ex.getRequestHeaders().getFirst("Upload-Offset"));
            if (offset != stored.length || stored.length + body.length > lengths.get(id)) {
                ex.sendResponseHeaders(409, -1);
                return;
            }
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            joined.write(stored);
            joined.write(body);
            server.uploads.put(id, joined.toByteArray());
            ex.getResponseHeaders().set("Upload-Offset", String.valueOf(joined.size()));
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.sendResponseHeaders(405, -1);
        }
    }

    private static final Map<String, Long> lengths = new java.util.concurrent.ConcurrentHashMap<>();

    /** The fields of a multipart/form-data body; a repeated name gets its values joined by commas. */
    static Map<String, String> multipart(byte[] body, String contentType) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return fields;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.UTF_8);
        List<String> parts = new ArrayList<>(List.of(text.split(java.util.regex.Pattern.quote(boundary))));
        for (String part : parts) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt < 0) continue;
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            String value = part.substring(headersEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            fields.merge(name, value, (a, b) -> a + "," + b);
        }
        return fields;
    }

    /** A finished upload's bytes, by the URL the client was given for it. */
    static byte[] file(ApiServer server, String url) {
        return server.uploads.get(url.substring(url.lastIndexOf('/') + 1));
    }
}
