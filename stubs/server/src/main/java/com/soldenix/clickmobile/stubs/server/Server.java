/*
 * Stand-in for the app's server: the login server and the SO API on one port of 127.0.0.1, for
 * the app's settings custom_login_server_url = custom_server_url = http://127.0.0.1:8089/.
 * Users and tenant come from users.properties (see Directory), the tenant's settings, schema and
 * objects from tenant.json (see Tenant); each request gets one log line on stdout, and so does each
 * SMS "sent" (the SMS code is read there), each log the app sends and each change to the data.
 *
 * A plain socket server rather than com.sun.net.httpserver.HttpServer: the app's URLs carry a
 * doubled slash ("http://127.0.0.1:8089/" + "/logout.html"), and HttpServer reads "//logout.html"
 * as a host name with an empty path and answers 404 before any handler sees it.
 *
 * Run:  java -cp stubs/server/target/classes com.soldenix.clickmobile.stubs.server.Server [port] [users.properties] [tenant.json]
 * In-process:  Server s = Server.start(8089); ... s.stop();   (port 0 picks a free port, see port())
 * The office changing data while it runs (for the start's steps and tests): Server.setProperty,
 * Server.deleteObject; read access: Server.objects, Server.object, Server.logs, Server.metrics.
 * The location service (POST /locationservice/api/locations under the SO URL) keeps and logs the
 * fixes the app sends (Server.locations). With the JVM's javax.net.ssl.keyStore set, the Directions API
 * stand-in (Directions) also listens for https on port 443 of 127.0.0.1 (directions.port); the same
 * listener serves the S3 stand-in (S3) to the requests for S3's host.
 */
package com.soldenix.clickmobile.stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLServerSocketFactory;

public final class Server {

    public static final int DEFAULT_PORT = 8089;

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final LoginServer login;
    private final SoApi api;
    private final Directory dir;
    private final Tenant tenant;
    private final DataApi data;
    private ServerSocket tls;
    private final List<Map<String, Object>> locations = new CopyOnWriteArrayList<>();

    private static final List<Server> started = new CopyOnWriteArrayList<>();

    private Server(ServerSocket socket, Directory dir, Tenant tenant) {
        this.socket = socket;
        this.dir = dir;
        this.tenant = tenant;
        this.login = new LoginServer(dir);
        this.data = new DataApi(tenant);
        this.api = new SoApi(dir, data);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        });
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Directory dir = args.length > 1 ? Directory.load(Path.of(args[1])) : Directory.loadDefault();
        Tenant tenant = args.length > 2 ? Tenant.load(Path.of(args[2])) : Tenant.loadDefault();
        start(port, dir, tenant);
        Thread.currentThread().join();   // the server's threads are daemons; keep the process up
    }

    /** Starts the server with the bundled users.properties and tenant.json. */
    public static Server start(int port) throws IOException {
        return start(port, Directory.loadDefault(), Tenant.loadDefault());
    }

    static Server start(int port, Directory dir, Tenant tenant) throws IOException {
        Server server = new Server(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), dir, tenant);
        S3.seed(tenant);
        server.pool.execute(() -> server.acceptLoop(server.socket));
        started.add(server);
        if (System.getProperty("javax.net.ssl.keyStore") != null) {
            int https = Integer.getInteger("directions.port", 443);
            try {
                server.tls = SSLServerSocketFactory.getDefault().createServerSocket(https, 50, InetAddress.getLoopbackAddress());
                server.pool.execute(() -> server.acceptLoop(server.tls));
                log("Directions API stand-in on https://127.0.0.1:" + https + Directions.PATH + ", S3 stand-in for https://" + S3.HOST + "/" + S3.BUCKET);
            } catch (IOException e) {
                log("Directions API stand-in not started on port " + https + ": " + e);
            }
        }
        log("server stand-in on http://127.0.0.1:" + server.port() + "/ (login server and SO API)");
        for (Directory.User u : dir.users())
            log("  user " + u.name + " / " + u.password + "  [" + u.login + (u.blocked ? ", blocked" : "")
                    + (u.isMfa() ? ", phone " + (u.phone.isEmpty() ? "none" : u.phone) : "")
                    + (u.isSso() ? "" : ", password days left " + u.passwordDaysLeft) + "]");
        StringBuilder counts = new StringBuilder();
        for (String c : tenant.collectionNames())
            counts.append(counts.length() == 0 ? "" : ", ").append(c).append(" ").append(tenant.find(c, r -> true).size());
        log("  tenant data (time zone " + tenant.zone + "): " + counts);
        return server;
    }

    /** The servers started here end every live session (as their idle time-out does): the next call with one gets 401. */
    public static void endSessions() {
        for (Server server : started) {
            log("sessions ended: " + server.dir.closeAllSessions());
        }
    }

    /** The S3 credentials handed out expire (the start's step "expire s3"): S3's next answer is 400 ExpiredToken. */
    public static void expireS3Credentials() {
        S3.expireTokens();
    }

    /** S3's answers to GET wait while held, as on a slow network (the start's step "server s3 hold|release"). */
    public static void holdS3(boolean hold) {
        S3.hold(hold);
    }

    // ---- the office changes the tenant's data while the server runs (start steps, tests) ----

    /**
     * Sets a property of an existing object, as the office would: the text is read in the
     * property's type (a number for Long, Double and key properties, true/false, a date
     * yyyy-MM-ddTHH:mm:ss or "+0d 14:00", keys "1,2" for a list of keys; null clears it); the
     * object's Revision goes up by one and its modification time is now, so the app's next sync
     * gets it. Creates nothing: an unknown collection, object or property throws IllegalArgumentException.
     */
    public static void setProperty(String collection, int key, String property, String value) {
        for (Server server : started) {
            try {
                Map<String, Object> o = server.tenant.setProperty(collection, key, property, value);
                log("office: " + collection + " " + key + " " + property + " = " + value + " (revision " + o.get("Revision") + ")");
            } catch (Tenant.DataException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /** Deletes an object, as the office would; the app's next sync gets its key as deleted. */
    public static void deleteObject(String collection, int key) {
        for (Server server : started) {
            try {
                server.tenant.delete(collection, key);
                log("office: deleted " + collection + " " + key);
            } catch (Tenant.DataException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /** The office changes a setting of the tenant, e.g. its analyticsId (the MixPanel key that TenantInfo hands the app). */
    public static void setTenant(String key, String value) {
        for (Server server : started) {
            server.dir.setTenant(key, value);
            log("office: tenant " + key + " = " + value);
        }
    }

    /** The office publishes a new supported-versions file (the Android thresholds, as build numbers). */
    public static void setSupportedVersions(int must, int should) {
        for (Server server : started) {
            server.tenant.setSupportedVersions(must, should);
            log("office: supported versions " + server.tenant.supportedVersions());
        }
    }

    /** The objects of a collection as the SO API serves them (copies), of the last server started. */
    public static List<Map<String, Object>> objects(String collection) {
        return last().tenant.find(collection, r -> true);
    }

    /** One object as served (a copy), or null. */
    public static Map<String, Object> object(String collection, int key) {
        return last().tenant.get(collection, key);
    }

    /** The logs the app sent to CenterLog, in order (each with "User" added). */
    public static List<Map<String, Object>> logs() {
        return new ArrayList<>(last().data.logs);
    }

    /** The metrics the app sent (CenterLog, channel METRIC). */
    public static List<Map<String, Object>> metrics() {
        return new ArrayList<>(last().data.metrics);
    }

    /** The location fixes the app sent to the location service, in order. */
    public static List<Map<String, Object>> locations() {
        return new ArrayList<>(last().locations);
    }

    /** The schedule update and schedule idle requests the app sent. */
    public static List<Map<String, Object>> scheduleRequests() {
        return new ArrayList<>(last().data.scheduleRequests);
    }

    private static Server last() {
        if (started.isEmpty()) throw new IllegalStateException("no server started");
        return started.get(started.size() - 1);
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The code of the last SMS "sent" (its last six characters), as the user reads it in the log; null if none. */
    public static String lastSmsCode() {
        String message = Sms.lastMessage;
        return message == null ? null : message.substring(message.length() - 6);
    }

    /**
     * Serves HTTPS too, on port 443 of the address the host name resolves to (start/hosts), with
     * the JVM's key store (javax.net.ssl.keyStore: the start's stand-in.p12, whose certificate names
     * the app's fixed https hosts and which the JVM also trusts): for the supported-versions file of
     * static.cloud.fieldservice.example.
     */
    public void serveHttps(String host) throws IOException {
        ServerSocket https = SSLServerSocketFactory.getDefault().createServerSocket(443, 50, InetAddress.getByName(host));
        httpsSockets.add(https);
        pool.execute(() -> acceptLoop(https));
        log("server stand-in on https://" + host + "/ (" + https.getInetAddress().getHostAddress() + ":443)");
    }

    private final List<ServerSocket> httpsSockets = new CopyOnWriteArrayList<>();

    public void stop() throws IOException {
        started.remove(this);
        socket.close();
        if (tls != null) tls.close();
        for (ServerSocket https : httpsSockets) https.close();
        pool.shutdownNow();
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                if (!socket.isClosed()) log("accept failed: " + e);
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            client.setSoTimeout(30_000);
            Call c = Call.read(client);
            if (c == null) return;
            try {
                // The gateway marks each answer to a live form sign-in session (see LoginServer).
                if (dir.session(c.cookie(LoginServer.GATEWAY_COOKIE)) != null) c.setCookie("TM", c.cookie(LoginServer.GATEWAY_COOKIE));
                if (!S3.handle(c) && !login.handle(c) && !api.handle(c) && !locationService(c) && !Directions.handle(c) && !supportedVersions(c))
                    c.note("not served by the stand-in").text(404, "Not found");
            } catch (Exception e) {
                c.note("failed: " + e).text(500, "Server error");
            }
        } catch (Exception e) {
            log("connection failed: " + e);
        }
    }

    /** The supported-versions file of the app's static host (Network.getAppVersionInfo), from the tenant's data. */
    private boolean supportedVersions(Call c) throws IOException {
        if (!c.path.equals("/mobiletouch/AppsSupportedVersions.json")) return false;
        c.note("supported versions " + tenant.supportedVersions()).json(200, tenant.supportedVersions());
        return true;
    }

    /** The location service: each fix the app posts is kept and logged. */
    private boolean locationService(Call c) throws IOException {
        if (!c.method.equals("POST") || !c.path.endsWith("/locationservice/api/locations")) return false;
        Object body = Json.parse(c.body());
        if (!(body instanceof List)) {
            c.text(400, "a JSON array of locations");
            return true;
        }
        for (Object o : (List<?>) body) {
            Map<String, Object> fix = Tenant.map(o);
            locations.add(fix);
            Map<String, Object> at = Tenant.map(fix.get("_coordinates"));
            log("  location from " + Tenant.map(fix.get("_user")).get("_loginUser") + ": " + at.get("_latitude") + ", "
                    + at.get("_longitude") + " at " + at.get("_utc"));
        }
        c.note(((List<?>) body).size() + " locations").text(200, String.valueOf(((List<?>) body).size()));
        return true;
    }

    static void log(String line) {
        synchronized (System.out) {
            System.out.println("[server] " + line);
            System.out.flush();
        }
    }
}
