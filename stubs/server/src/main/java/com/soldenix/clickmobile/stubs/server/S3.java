/*
 * Stand-in for Amazon S3, a service that can't be had here: the tenant's attachment bucket, served by
 * the server stand-in's https listener (port 443 of 127.0.0.1) to the requests whose Host is S3's
 * regional host (start/hosts maps the name to 127.0.0.1; the certificate in start/directions.p12
 * names it). The app's AWS SDK (TransferUtility over AmazonS3Client, path-style) sends:
 *   PUT    /<bucket>/<key>                         stores the body (sent plain or aws-chunked, checked
 *                                                  against its Content-MD5); answers its ETag
 *   GET    /<bucket>/<key>   [Range: bytes=n-]     the object (206: from byte n, as a resumed download asks)
 *   HEAD   /<bucket>/<key>                         its metadata
 *   POST   /<bucket>/<key>?uploads, PUT ..?partNumber=n&uploadId=u, POST ..?uploadId=u, DELETE ..?uploadId=u
 *                                                  the multipart upload of a file of 5 MB or more
 * Every request must carry credentials that SO/api/S3Token handed out (the access key of the
 * Authorization header and x-amz-security-token) that have not expired, else S3's answers: 403
 * InvalidAccessKeyId or InvalidToken, 400 ExpiredToken. The signature itself is not checked.
 * While held (Server.holdS3, the start's step "server s3 hold"), the answers to GET wait, as on a slow
 * network, until released.
 * Objects live in memory; the office's attachments (tenant.json's Attachment objects with an
 * ExternalURL_SO here) are there from the start, read from the resource files/<FileName>.
 */
package com.soldenix.clickmobile.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class S3 {

    static final String REGION = "eu-west-2";
    static final String HOST = "s3." + REGION + ".amazonaws.com";
    static final String BUCKET = "acme-attachments";
    /** How long the credentials of SO/api/S3Token last. */
    static final int TOKEN_MINUTES = 60;

    private static final Pattern ACCESS_KEY = Pattern.compile("Credential=([^/]+)/");
    /** Stored objects by "<bucket>/<key>": content type, bytes, ETag, time. */
    private static final Map<String, Object[]> objects = new ConcurrentHashMap<>();
    /** Credentials handed out by access key: token and expiry. */
    private static final Map<String, Object[]> credentials = new ConcurrentHashMap<>();
    /** Multipart uploads in progress by upload id: their parts by number. */
    private static final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private static boolean held;

    private S3() {
    }

    /** New credentials for the user, as SO/api/S3Token answers them (Expiration in the SO date format). */
    static String token(String user) {
        String accessKey = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        String token = UUID.randomUUID().toString();
        LocalDateTime expiry = LocalDateTime.now().plusMinutes(TOKEN_MINUTES);
        credentials.put(accessKey, new Object[] {token, expiry});
        return Call.obj("User", user, "Bucket", BUCKET, "AccessKeyId", accessKey, "SecretAccessKey", UUID.randomUUID().toString(),
                "Token", token, "AWSRegion", REGION, "Expiration", expiry.format(Tenant.DATE));
    }

    /** Every credential handed out expires now (the step "expire s3"): S3 answers 400 ExpiredToken. */
    static void expireTokens() {
        credentials.values().forEach(c -> c[1] = LocalDateTime.now().minusSeconds(1));
        Server.log("S3 credentials expired: " + credentials.size());
    }

    /** While held, the answers to GET wait; released, they go. */
    static synchronized void hold(boolean hold) {
        held = hold;
        S3.class.notifyAll();
        Server.log("S3 answers " + (hold ? "held" : "released"));
    }

    private static synchronized void waitWhileHeld() throws IOException {
        try {
            while (held) S3.class.wait();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The office's attachments: each Attachment with an ExternalURL_SO on this host gets its file. */
    static void seed(Tenant tenant) throws IOException {
        for (Map<String, Object> a : tenant.find("Attachment", r -> true)) {
            String url = String.valueOf(a.get("ExternalURL_SO"));
            try (InputStream in = S3.class.getResourceAsStream("files/" + a.get("FileName"))) {
                if (url.startsWith("https://" + HOST + "/") && in != null) {
                    store(URLDecoder.decode(URI.create(url).getRawPath().substring(1), StandardCharsets.UTF_8), "application/octet-stream", in.readAllBytes());
                }
            }
        }
    }

    static boolean handle(Call c) throws IOException {
        if (!HOST.equalsIgnoreCase(String.valueOf(c.header("Host")).replaceAll(":443$", ""))) return false;
        // The bucket in the path is never checked, so any first segment is served; S3 answers 404
        // NoSuchBucket for a bucket that does not exist.
        String name = URLDecoder.decode(c.path.substring(1), StandardCharsets.UTF_8);
        if (!authorized(c)) return true;
        byte[] body = payload(c);
        if (c.header("Content-MD5") != null && !c.header("Content-MD5").equals(Base64.getEncoder().encodeToString(HexFormat.of().parseHex(md5(body))))) {
            error(c, 400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
            return true;
        }
        String uploadId = c.query.get("uploadId");
        Object[] o = objects.get(name);
        if (c.method.equals("POST") && c.query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, new TreeMap<>());
            c.note("multipart upload of " + name).sendBytes(200, "application/xml", xml("InitiateMultipartUploadResult", "<Bucket>"
                    + BUCKET + "</Bucket><Key>" + Call.html(name.substring(BUCKET.length() + 1)) + "</Key><UploadId>" + id + "</UploadId>"));
        } else if (uploadId != null && !uploads.containsKey(uploadId)) {
            error(c, 404, "NoSuchUpload", "The specified upload does not exist.");
        } else if (c.method.equals("PUT") && uploadId != null) {
            uploads.get(uploadId).put(Integer.parseInt(c.query.get("partNumber")), body);
            c.setHeader("ETag", "\"" + md5(body) + "\"").note("part " + c.query.get("partNumber") + ", " + body.length + " bytes")
                    .sendBytes(200, null, new byte[0]);
        } else if (c.method.equals("POST") && uploadId != null) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            // All parts received are joined in part-number order, and the part list in the request
            // body is ignored, unlike S3, which builds the object from the listed parts. The ETag
            // is the MD5 of the whole object, where S3 gives a multipart object the MD5 of its
            // parts' MD5s plus "-<count>".
            for (byte[] part : uploads.remove(uploadId).values()) whole.write(part);
            Object[] stored = store(name, "application/octet-stream", whole.toByteArray());
            c.note("stored " + name + ", " + whole.size() + " bytes").sendBytes(200, "application/xml", xml("CompleteMultipartUploadResult",
                    "<Bucket>" + BUCKET + "</Bucket><Key>" + Call.html(name.substring(BUCKET.length() + 1)) + "</Key><ETag>&quot;" + stored[2] + "&quot;</ETag>"));
        } else if (c.method.equals("DELETE") && uploadId != null) {
            uploads.remove(uploadId);
            c.note("multipart upload aborted").sendBytes(204, null, new byte[0]);
        } else if (c.method.equals("PUT")) {
            Object[] stored = store(name, c.header("Content-Type"), body);
            c.setHeader("ETag", "\"" + stored[2] + "\"").note("stored " + name + ", " + body.length + " bytes").sendBytes(200, null, new byte[0]);
        } else if ((c.method.equals("GET") || c.method.equals("HEAD")) && o != null) {
            if (c.method.equals("GET")) waitWhileHeld();
            byte[] bytes = (byte[]) o[1];
            Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(c.header("Range")));
            boolean ranged = range.find();
            // Only "bytes=n-" is read. A start past the end gives 206 with no bytes here, where S3
            // answers 416 InvalidRange.
            int from = ranged ? Math.min(Integer.parseInt(range.group(1)), bytes.length) : 0;
            if (ranged) c.setHeader("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            c.setHeader("ETag", "\"" + o[2] + "\"").setHeader("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format((ZonedDateTime) o[3]))
                    .setHeader("Accept-Ranges", "bytes").note(name + ", " + (bytes.length - from) + " bytes")
                    .sendBytes(ranged ? 206 : 200, (String) o[0], java.util.Arrays.copyOfRange(bytes, from, bytes.length));
        } else if (c.method.equals("GET") || c.method.equals("HEAD")) {
            error(c, 404, "NoSuchKey", "The specified key does not exist.");
        } else {
            // A DELETE of an object gets 405 here; S3 deletes it and answers 204.
            error(c, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
        return true;
    }

    /** The request's credentials are ones handed out and still valid; else S3's refusal is sent. */
    private static boolean authorized(Call c) throws IOException {
        Matcher m = ACCESS_KEY.matcher(String.valueOf(c.header("Authorization")));
        Object[] known = m.find() ? credentials.get(m.group(1)) : null;
        if (known == null) {
            error(c, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        } else if (!known[0].equals(c.header("x-amz-security-token"))) {
            error(c, 403, "InvalidToken", "The provided token is malformed or otherwise invalid.");
        } else if (((LocalDateTime) known[1]).isBefore(LocalDateTime.now())) {
            error(c, 400, "ExpiredToken", "The provided token has expired.");
        } else {
            return true;
        }
        return false;
    }

    /**
     * The body as stored: an aws-chunked body (x-amz-content-sha256 STREAMING-..., each chunk
     * "<hex size>;chunk-signature=..\r\n<bytes>\r\n", the last of size 0) is read out of its chunks.
     */
    private static byte[] payload(Call c) {
        byte[] b = c.bytes();
        if (!String.valueOf(c.header("x-amz-content-sha256")).startsWith("STREAMING-")) return b;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0, size = -1; size != 0 && i < b.length; ) {
            int eol = i;
            while (b[eol] != '\r') eol++;
            size = Integer.parseInt(new String(b, i, eol - i, StandardCharsets.ISO_8859_1).split(";")[0], 16);
            out.write(b, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static Object[] store(String name, String type, byte[] bytes) {
        Object[] o = {type == null ? "application/octet-stream" : type, bytes, md5(bytes), ZonedDateTime.now(ZoneOffset.UTC)};
        objects.put(name, o);
        return o;
    }

    private static void error(Call c, int status, String code, String message) throws IOException {
        c.note(code).sendBytes(status, "application/xml", xml("Error", "<Code>" + code + "</Code><Message>" + message + "</Message>"));
    }

    private static byte[] xml(String root, String content) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">" + content + "</" + root + ">").getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
