/*
 * Stand-in for the app's server: the login server and the SO API on one port of 127.0.0.1, for
 * the app's settings custom_login_server_url = custom_server_url = http://127.0.0.1:8089/.
 * Users and tenant come from users.properties (see Directory); each request gets one log line on
 * stdout, and so does each SMS "sent" (the SMS code is read there).
 *
 * A plain socket server rather than com.sun.net.httpserver.HttpServer: the app's URLs carry a
 * doubled slash ("http://127.0.0.1:8089/" + "/logout.html"), and HttpServer reads "//logout.html"
 * as a host name with an empty path and answers 404 before any handler sees it.
 *
 * Run:  java -cp stubs/server/target/classes com.soldenix.clickmobile.stubs.server.Server [port] [users.properties]
 * In-process:  Server s = Server.start(8089); ... s.stop();   (port 0 picks a free port, see port())
 */
package com.soldenix.clickmobile.stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Server {

    public static final int DEFAULT_PORT = 8089;

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final LoginServer login;
    private final SoApi api;
    private final Directory dir;

    private static final List<Server> started = new CopyOnWriteArrayList<>();

    private Server(ServerSocket socket, Directory dir) {
        this.socket = socket;
        this.dir = dir;
        this.login = new LoginServer(dir);
        this.api = new SoApi(dir);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        });
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Directory dir = args.length > 1 ? Directory.load(Path.of(args[1])) : Directory.loadDefault();
        start(port, dir);
        Thread.currentThread().join();   // the server's threads are daemons; keep the process up
    }

    /** Starts the server with the bundled users.properties. */
    public static Server start(int port) throws IOException {
        return start(port, Directory.loadDefault());
    }

    static Server start(int port, Directory dir) throws IOException {
        Server server = new Server(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), dir);
        server.pool.execute(server::acceptLoop);
        started.add(server);
        log("server stand-in on http://127.0.0.1:" + server.port() + "/ (login server and SO API)");
        for (Directory.User u : dir.users())
            log("  user " + u.name + " / " + u.password + "  [" + u.login + (u.blocked ? ", blocked" : "")
                    + (u.isMfa() ? ", phone " + (u.phone.isEmpty() ? "none" : u.phone) : "")
                    + (u.isSso() ? "" : ", password days left " + u.passwordDaysLeft) + "]");
        return server;
    }

    /** The servers started here end every live session (as their idle time-out does): the next call with one gets 401. */
    public static void endSessions() {
        for (Server server : started) {
            log("sessions ended: " + server.dir.closeAllSessions());
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The code of the last SMS "sent" (its last six characters), as the user reads it in the log; null if none. */
    public static String lastSmsCode() {
        String message = Sms.lastMessage;
        return message == null ? null : message.substring(message.length() - 6);
    }

    public void stop() throws IOException {
        socket.close();
        pool.shutdownNow();
    }

    private void acceptLoop() {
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
                if (!login.handle(c) && !api.handle(c))
                    c.note("not served by the stand-in").text(404, "Not found");
            } catch (Exception e) {
                c.note("failed: " + e).text(500, "Server error");
            }
        } catch (Exception e) {
            log("connection failed: " + e);
        }
    }

    static void log(String line) {
        synchronized (System.out) {
            System.out.println("[server] " + line);
            System.out.flush();
        }
    }
}
