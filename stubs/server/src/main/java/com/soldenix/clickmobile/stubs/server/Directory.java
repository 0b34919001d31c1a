/*
 * Stand-in for the app's server: what it knows and remembers. The tenant and its users come from
 * users.properties; sessions (tokenId cookies), pending SMS codes, SSO codes and tickets, trusted
 * devices (mfaIsVerified cookies) and push tokens live in memory for as long as the server runs.
 * All methods are synchronized: the HTTP server handles requests on several threads.
 */
package com.soldenix.clickmobile.stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class Directory {

    static final class User {
        final String name;
        String password;
        final String fullName;
        final String principal;
        final String login;          // password, mfa or sso
        final String phone;
        boolean blocked;
        int passwordDaysLeft;
        final List<String> previousPasswords = new ArrayList<>();
        int changeFailures;

        User(String name, Properties p) {
            String k = "user." + name + ".";
            this.name = name;
            password = p.getProperty(k + "password", "");
            fullName = p.getProperty(k + "fullName", name);
            principal = p.getProperty(k + "principal", name);
            login = p.getProperty(k + "login", "password");
            phone = p.getProperty(k + "phone", "").trim();
            blocked = Boolean.parseBoolean(p.getProperty(k + "blocked", "false"));
            passwordDaysLeft = Integer.parseInt(p.getProperty(k + "passwordDaysLeft", "90"));
            for (String s : p.getProperty(k + "previousPasswords", "").split(","))
                if (!s.isBlank()) previousPasswords.add(s.trim());
        }

        boolean isSso() { return "sso".equals(login); }
        boolean isMfa() { return "mfa".equals(login); }
    }

    static final class Session {
        final String tokenId;
        final User user;
        final String xsrf;
        long lastSeen;

        Session(String tokenId, User user, String xsrf, long now) {
            this.tokenId = tokenId;
            this.user = user;
            this.xsrf = xsrf;
            this.lastSeen = now;
        }
    }

    /** A sign-in waiting for its SMS code. */
    static final class PendingMfa {
        final User user;
        final String code;
        final long expires;
        int failures;

        PendingMfa(User user, String code, long expires) {
            this.user = user;
            this.code = code;
            this.expires = expires;
        }
    }

    /** Something handed out once and bound to a user until it expires (SSO code, SSO ticket, trusted device). */
    static final class Grant {
        final User user;
        final long expires;

        Grant(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    static final int MAX_SMS_FAILURES = 3;

    final Properties props;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, PendingMfa> pendingMfa = new HashMap<>();
    private final Map<String, Grant> ssoCodes = new HashMap<>();
    private final Map<String, Grant> ssoTickets = new HashMap<>();
    private final Map<String, Grant> trustedDevices = new HashMap<>();
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private Directory(Properties props) {
        this.props = props;
        for (String name : props.getProperty("users", "").split(","))
            if (!name.isBlank()) users.put(name.trim().toLowerCase(), new User(name.trim(), props));
    }

    static Directory loadDefault() throws IOException {
        try (InputStream in = Directory.class.getResourceAsStream("users.properties")) {
            if (in == null) throw new IOException("users.properties missing from the class path");
            Properties p = new Properties();
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            return new Directory(p);
        }
    }

    static Directory load(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(in);
            return new Directory(p);
        }
    }

    String tenant(String key) {
        return props.getProperty("tenant." + key, "");
    }

    /** The office changes a setting of the tenant (users.properties' tenant.<key>). */
    void setTenant(String key, String value) {
        props.setProperty("tenant." + key, value);
    }

    int tenantInt(String key) {
        return Integer.parseInt(tenant(key).trim());
    }

    synchronized User user(String name) {
        return name == null ? null : users.get(name.trim().toLowerCase());
    }

    synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Six digits without a leading zero: the app reads the typed code as a number. */
    String newSmsCode() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    // ---- sessions (tokenId cookie) ----

    synchronized Session openSession(User user) {
        Session s = new Session(newToken(), user, newToken(), System.currentTimeMillis());
        sessions.put(s.tokenId, s);
        return s;
    }

    /** The live session for this token, touched; null when unknown or idle longer than sessionMinutes. */
    synchronized Session session(String tokenId) {
        if (tokenId == null) return null;
        Session s = sessions.get(tokenId);
        if (s == null) return null;
        long now = System.currentTimeMillis();
        if (now - s.lastSeen > tenantInt("sessionMinutes") * 60_000L) {
            sessions.remove(tokenId);
            return null;
        }
        s.lastSeen = now;
        return s;
    }

    synchronized boolean closeSession(String tokenId) {
        return tokenId != null && sessions.remove(tokenId) != null;
    }

    /** Ends every live session, as the idle time-out does; returns how many there were. */
    synchronized int closeAllSessions() {
        int n = sessions.size();
        sessions.clear();
        return n;
    }

    // ---- SMS codes ----

    /** Starts a new SMS sign-in for the user; earlier pending ones of the same user stop counting. */
    synchronized String startMfa(User user, String code) {
        pendingMfa.values().removeIf(p -> p.user == user);
        String sessionId = newToken();
        pendingMfa.put(sessionId, new PendingMfa(user, code,
                System.currentTimeMillis() + tenantInt("smsCodeMinutes") * 60_000L));
        return sessionId;
    }

    synchronized PendingMfa pendingMfa(String sessionId) {
        PendingMfa p = sessionId == null ? null : pendingMfa.get(sessionId);
        if (p != null && System.currentTimeMillis() > p.expires) {
            pendingMfa.remove(sessionId);
            return null;
        }
        return p;
    }

    synchronized void endMfa(String sessionId) {
        pendingMfa.remove(sessionId);
    }

    // ---- one-time grants ----

    synchronized String grantSsoCode(User user) {
        return grant(ssoCodes, user, tenantInt("ssoCodeMinutes") * 60_000L);
    }

    /** Looks at a code without using it up. */
    synchronized Grant ssoCode(String code) {
        Grant g = code == null ? null : ssoCodes.get(code);
        return g != null && System.currentTimeMillis() <= g.expires ? g : null;
    }

    synchronized Grant takeSsoCode(String code) {
        return take(ssoCodes, code);
    }

    synchronized String grantSsoTicket(User user) {
        return grant(ssoTickets, user, 60_000L);
    }

    synchronized Grant takeSsoTicket(String ticket) {
        return take(ssoTickets, ticket);
    }

    synchronized String trustDevice(User user) {
        return grant(trustedDevices, user, tenantInt("mfaTrustDays") * 86_400_000L);
    }

    /** True when the mfaIsVerified value was handed to this user and has not run out (it stays valid). */
    synchronized boolean isTrustedDevice(User user, String value) {
        Grant g = value == null ? null : trustedDevices.get(value);
        return g != null && g.user == user && System.currentTimeMillis() <= g.expires;
    }

    private String grant(Map<String, Grant> map, User user, long lifeMillis) {
        String value = newToken();
        map.put(value, new Grant(user, System.currentTimeMillis() + lifeMillis));
        return value;
    }

    private Grant take(Map<String, Grant> map, String value) {
        Grant g = value == null ? null : map.remove(value);
        return g != null && System.currentTimeMillis() <= g.expires ? g : null;
    }

    // ---- push tokens ----

    synchronized void addPushToken(User user, String token) {
        pushTokens.computeIfAbsent(user.name, k -> new HashSet<>()).add(token);
    }

    synchronized boolean removePushToken(User user, String token) {
        Set<String> set = pushTokens.get(user.name);
        return set != null && set.remove(token);
    }

    synchronized int pushTokenCount(User user) {
        Set<String> set = pushTokens.get(user.name);
        return set == null ? 0 : set.size();
    }
}
