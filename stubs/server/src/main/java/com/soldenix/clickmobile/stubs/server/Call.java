/*
 * Stand-in for the app's server: one HTTP request and its answer, read from and written to the
 * client's socket (HTTP/1.1, one request per connection, "Connection: close"). Reads the path the
 * way the app writes it (the app joins "http://127.0.0.1:8089/" with "/SO/api/..." and "/rest/...",
 * so paths arrive with a doubled slash, which is folded here), the query, the request headers the
 * app puts its values in, the cookies, and a form body; writes the answer and the request's log line.
 */
package com.soldenix.clickmobile.stubs.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Call {

    final String method;
    /** The request target as sent, e.g. "//SO/api/Push?&DeviceToken=x". */
    final String target;
    /** The path with runs of slashes folded to one ("//SO/api/User" -> "/SO/api/User"). */
    final String path;
    /** Query parameters; the app does not always encode them and sometimes leaves an empty one ("Push?&DeviceToken="). */
    final Map<String, String> query;
    private final Map<String, List<String>> headers;   // lower-case names
    private final byte[] body;
    private final OutputStream out;
    private final int localPort;
    private final List<String> responseHeaders = new ArrayList<>();
    private final StringBuilder note = new StringBuilder();

    private Call(String method, String target, Map<String, List<String>> headers, byte[] body, OutputStream out, int localPort) {
        this.method = method;
        this.target = target;
        this.headers = headers;
        this.body = body;
        this.out = out;
        this.localPort = localPort;
        // A java.net.URI would read "//logout.html" as host "logout.html", so the raw text is used.
        int q = target.indexOf('?');
        this.path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
        this.query = parseParams(q < 0 ? "" : target.substring(q + 1));
    }

    /** Reads one request from the socket; null when the client sent nothing. */
    static Call read(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) return null;
        String[] parts = requestLine.split(" ");
        if (parts.length < 3) throw new IOException("bad request line: " + requestLine);
        Map<String, List<String>> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.computeIfAbsent(line.substring(0, colon).trim().toLowerCase(), k -> new ArrayList<>())
                        .add(line.substring(colon + 1).trim());
        }
        List<String> length = headers.get("content-length");
        // A client that waits for leave to send its body (S3's SDK on PUT) gets it at once.
        if (String.valueOf(headers.get("expect")).equalsIgnoreCase("[100-continue]")) {
            socket.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length.get(0)));
        return new Call(parts[0], parts[1], headers, body, socket.getOutputStream(), socket.getLocalPort());
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
            if (b != '\r') sb.append((char) b);     // ISO-8859-1, as HTTP headers are sent
        return b == -1 && sb.length() == 0 ? null : sb.toString();
    }

    static Map<String, String> parseParams(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A request header, case-insensitive; null when absent. */
    String header(String name) {
        List<String> values = headers.get(name.toLowerCase());
        return values == null ? null : values.get(0);
    }

    /** A cookie sent by the client. Accepts both "a=b; c=d" and the quoted RFC 2965 form Java's CookieManager may use. */
    String cookie(String name) {
        for (String line : headers.getOrDefault("cookie", List.of()))
            for (String part : line.split("[;,]")) {
                String p = part.trim();
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).trim().equals(name)) {
                    String v = p.substring(eq + 1).trim();
                    if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                    return v;
                }
            }
        return null;
    }

    /** The request body as text (UTF-8). */
    String body() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The request body as sent. */
    byte[] bytes() {
        return body;
    }

    Map<String, String> form() throws IOException {
        return parseParams(new String(body, StandardCharsets.UTF_8));
    }

    /** "http://127.0.0.1:8089" as the client reached this server. */
    String origin() {
        String host = header("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + localPort);
    }

    Call note(String text) {
        if (note.length() > 0) note.append(", ");
        note.append(text);
        return this;
    }

    Call setHeader(String name, String value) {
        responseHeaders.add(name + ": " + value);
        return this;
    }

    Call setCookie(String name, String value) {
        // No Max-Age/Expires: Java's HttpCookie would then treat the cookie as RFC 2965 style.
        responseHeaders.add("Set-Cookie: " + name + "=" + value + "; Path=/");
        return this;
    }

    void text(int status, String body) throws IOException {
        send(status, "text/plain; charset=utf-8", body);
    }

    void json(int status, String body) throws IOException {
        send(status, "application/json; charset=utf-8", body);
    }

    void html(int status, String body) throws IOException {
        send(status, "text/html; charset=utf-8", body);
    }

    void redirect(String location) throws IOException {
        setHeader("Location", location);
        note("-> " + location);
        send(302, null, null);
    }

    void send(int status, String contentType, String body) throws IOException {
        sendBytes(status, contentType, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
    }

    void sendBytes(int status, String contentType, byte[] bytes) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason(status) + "\r\n");
        head.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        if (contentType != null) head.append("Content-Type: ").append(contentType).append("\r\n");
        for (String h : responseHeaders) head.append(h).append("\r\n");
        if (status != 204) head.append("Content-Length: ").append(bytes.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!method.equals("HEAD")) out.write(bytes);
        out.flush();
        log(status);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            default: return "Internal Server Error";
        }
    }

    private void log(int status) {
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
        Server.log(time + " " + method + " " + target + " -> " + status
                + (note.length() > 0 ? "  (" + note + ")" : ""));
    }

    /** A JSON string literal. */
    static String q(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** A flat JSON object of string values: obj("a", "1", "b", "2"). */
    static String obj(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(q(keysAndValues[i])).append(':').append(q(keysAndValues[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
