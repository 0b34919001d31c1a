/*
 * Stand-in for the app's server: the SO API part, under /SO/api/ of the SO URL
 * (SettingsLogin.getSoUrl(), i.e. custom_server_url; Network builds serverPath + "/SO/api/").
 * Every call needs the tokenId cookie of a live session, else 401. Served:
 *   GET    User                                       {UserPrincipalName, FullName}
 *   GET    TenantInfo?includeFeatures=..              {OUName, AnalyticsId, AppSeeKey}
 *   GET    CMServices/EngineerPropertiesNative/<user>/?DeviceType=9   {FCMKey, GoogleMapsApiKey}
 *   POST   Push?DeviceType=9&DeviceToken=..           registers the device's push token
 *   DELETE Push?&DeviceToken=..                       removes it
 *   GET    Services/ServerTime                        {ServerTime: "yyyy-MM-dd'T'HH:mm:ss"}
 *   GET    S3Token                                    credentials for the S3 stand-in (see S3)
 * and the data calls (objects, settings, schema, sync, logs; see DataApi).
 * Anything else under /SO/api/ gets 404 and a log line saying it is not served.
 */
package com.soldenix.clickmobile.stubs.server;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

final class SoApi {

    static final String PREFIX = "/SO/api/";
    private static final String ENGINEER_PROPS = "CMServices/EngineerPropertiesNative/";

    private final Directory dir;
    private final DataApi data;

    SoApi(Directory dir, DataApi data) {
        this.dir = dir;
        this.data = data;
    }

    boolean handle(Call c) throws IOException {
        if (!c.path.startsWith(PREFIX)) return false;
        String api = c.path.substring(PREFIX.length());

        Directory.Session s = dir.session(c.cookie(LoginServer.TOKEN_COOKIE));
        if (s == null) {
            String token = c.cookie(LoginServer.TOKEN_COOKIE);
            c.note(token == null ? "no tokenId cookie" : token.equals(LoginServer.TOKEN_COOKIE) ? "tokenId cleared (logged out)"
                    : "stale or unknown tokenId").text(401, "Unauthorized");
            return true;
        }
        Directory.User u = s.user;
        c.note("user " + u.name);
        // The app sends back the XSRF-TOKEN header it got at sign-in, when it could store it.
        String xsrf = c.header("X-XSRF-TOKEN");
        if (xsrf != null && !xsrf.equals(s.xsrf)) c.note("X-XSRF-TOKEN does not match the session (not enforced)");

        String key = c.method + " " + api;
        if (key.equals("GET User")) {
            c.json(200, Call.obj("UserPrincipalName", u.principal, "FullName", u.fullName, "UserName", u.name));
        } else if (key.equals("GET TenantInfo")) {
            c.json(200, Call.obj("OUName", dir.tenant("name"), "AnalyticsId", dir.tenant("analyticsId"),
                    "AppSeeKey", dir.tenant("appSeeKey")));
        } else if (c.method.equals("GET") && api.startsWith(ENGINEER_PROPS)) {
            String who = api.substring(ENGINEER_PROPS.length()).replaceAll("/$", "");
            if (!who.equalsIgnoreCase(u.name)) {
                c.note("asks for " + who).text(403, "Forbidden");
            } else if (!"9".equals(c.query.get("DeviceType"))) {
                c.note("DeviceType " + c.query.get("DeviceType")).text(400, "DeviceType must be 9");
            } else {
                c.json(200, Call.obj("FCMKey", dir.tenant("fcmKey"), "GoogleMapsApiKey", dir.tenant("googleMapsApiKey")));
            }
        } else if (key.equals("POST Push")) {
            String token = c.query.get("DeviceToken");
            if (!"9".equals(c.query.get("DeviceType")) || token == null || token.isEmpty()) {
                c.text(400, "DeviceType=9 and DeviceToken are required");
            } else {
                dir.addPushToken(u, token);
                c.note("push token registered, " + dir.pushTokenCount(u) + " for this user").text(200, "true");
            }
        } else if (key.equals("DELETE Push")) {
            String token = c.query.get("DeviceToken");
            if (token != null && dir.removePushToken(u, token)) {
                c.note("push token removed").text(200, "true");
            } else {
                c.note("push token not registered").text(404, "Device token not registered");
            }
        } else if (key.equals("GET Services/ServerTime")) {
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
            c.json(200, Call.obj("ServerTime", now));
        } else if (key.equals("GET S3Token")) {
            c.note("S3 credentials").json(200, S3.token(u.principal));
        } else if (!data.handle(c, u, api)) {
            c.note("not served by the stand-in").json(404, Json.write(Json.map("ExceptionMessage",
                    "Not served by the server stand-in: " + c.method + " " + api, "InternalCode", 0L)));
        }
        return true;
    }
}
