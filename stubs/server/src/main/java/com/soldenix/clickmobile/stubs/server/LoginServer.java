/*
 * Stand-in for the app's server: the login server part. Serves what the app calls through its
 * login URL (SettingsLogin.getLoginUrl(), i.e. custom_login_server_url), as TDSMfaV2Auth,
 * SSOInfo, SsoLoginProvider and Network.changePassword build the requests:
 *   GET  /                                   token check (validateToken)
 *   GET  /rest/authorizeSSOUserV2            headers userName, serviceName -> 200 + SSO page URL, or 204
 *   GET  /rest/internal/authenticateUserMFAV2 headers method, realm, userName, password[, mfaIsVerified]
 *   GET  /rest/mfa/verifyMFA                 headers userName, smsToken, sessionId
 *   GET  /rest/verifySSOUserV2               headers userName, serviceName, clientId, code -> 200 + URL
 *   GET  /rest/ssoSession?ticket=            the URL verifySSOUserV2 hands back; sets the tokenId cookie
 *   GET  /sso/login, POST /sso/login         the SSO page; leads to /landing.html?clientId=..?code=..
 *   GET  /landing.html                       where the SSO page ends
 *   GET  /logout.html                        ends the session
 *   POST /secure/PasswordChangeWithLogin     headers userName, oldPassword, newPassword, tokenId
 *   POST /cgi/login                          form sign-in (FormAuth): body login=..&passwd=..
 * A signed-in client holds the cookie tokenId; XSRF-TOKEN comes as a response header (the app
 * reads it there) and as a cookie; users whose password runs out soon get the notification cookie.
 * Form sign-in is the gateway's: it also sets its session cookie NSC_TMAA, and every answer to a
 * client holding a live one ends with the cookie TM (FormAuth reads a response without it as signed out).
 */
package com.soldenix.clickmobile.stubs.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class LoginServer {

    static final String TOKEN_COOKIE = "tokenId";
    static final String GATEWAY_COOKIE = "NSC_TMAA";
    static final String SERVICE_NAME = "mobileV2";

    private final Directory dir;

    LoginServer(Directory dir) {
        this.dir = dir;
    }

    /** Answers the call if the path is the login server's; false otherwise. */
    boolean handle(Call c) throws IOException {
        String key = c.method + " " + c.path;
        switch (key) {
            case "GET /": validate(c); return true;
            case "GET /rest/authorizeSSOUserV2": authorizeSso(c); return true;
            case "GET /rest/internal/authenticateUserMFAV2": authenticate(c); return true;
            case "GET /rest/mfa/verifyMFA": verifyMfa(c); return true;
            case "GET /rest/verifySSOUserV2": verifySso(c); return true;
            case "GET /rest/ssoSession": ssoSession(c); return true;
            case "GET /sso/login": ssoPage(c, c.query.get("userName"), c.query.get("clientId"), null); return true;
            case "POST /sso/login": ssoLogin(c); return true;
            case "GET /landing.html": c.html(200, "<html><body><p>Signed in. Returning to the app&hellip;</p></body></html>"); return true;
            case "GET /logout.html": logout(c); return true;
            case "POST /secure/PasswordChangeWithLogin": changePassword(c); return true;
            case "POST /cgi/login": formLogin(c); return true;
            default: return false;
        }
    }

    /** The app only checks that this answers and then looks at its own tokenId cookie; a dead session gets the cleared value. */
    private void validate(Call c) throws IOException {
        Directory.Session s = dir.session(c.cookie(TOKEN_COOKIE));
        if (s == null) {
            c.setCookie(TOKEN_COOKIE, TOKEN_COOKIE).note("no live session, tokenId cleared");
        } else {
            c.note("session of " + s.user.name);
        }
        c.text(200, "login server stand-in");
    }

    private void authorizeSso(Call c) throws IOException {
        Directory.User u = dir.user(c.header("userName"));
        if (!SERVICE_NAME.equals(c.header("serviceName"))) {
            c.note("serviceName " + c.header("serviceName") + " not " + SERVICE_NAME).text(400, "UNKNOWN_SERVICE");
        } else if (u != null && u.isSso()) {
            String url = c.origin() + "/sso/login?userName=" + enc(u.name) + "&clientId=" + enc(dir.tenant("ssoClientId"));
            c.note(u.name + " is SSO").text(200, url);
        } else {
            c.note(c.header("userName") + " is not SSO").send(204, null, null);
        }
    }

    private void authenticate(Call c) throws IOException {
        String name = c.header("userName");
        Directory.User u = dir.user(name);
        c.note("user " + name);
        if (!"Basic".equals(c.header("method")) || !dir.tenant("realm").equals(c.header("realm"))) {
            c.note("method/realm " + c.header("method") + "/" + c.header("realm")).text(400, "UNSUPPORTED_METHOD_OR_REALM");
            return;
        }
        synchronized (dir) {
            if (u == null || u.isSso() || !u.password.equals(c.header("password"))) {
                c.note(u == null ? "unknown user" : u.isSso() ? "SSO user, no password sign-in" : "wrong password");
                c.text(401, "Invalid user name or password");
                return;
            }
            if (u.blocked) {
                c.note("blocked").text(400, "USER_IS_BLOCKED");
                return;
            }
            if (u.passwordDaysLeft <= 0) {
                c.note("password expired").text(200, "Expired Password");
                return;
            }
        }
        if (u.isMfa() && !dir.isTrustedDevice(u, c.header("mfaIsVerified"))) {
            if (u.phone.isEmpty()) {
                c.note("no phone").text(400, "USER_PHONE_MISSING");
                return;
            }
            String code = dir.newSmsCode();
            if (!Sms.send(u, code)) {
                c.note("SMS gateway refused " + u.phone).text(500, "SENDING_SMS_FAILED");
                return;
            }
            String sessionId = dir.startMfa(u, code);
            c.setHeader("isMfa", "true").setHeader("sessionId", sessionId).note("SMS code sent, sessionId " + sessionId);
            c.text(200, "");
            return;
        }
        if (u.isMfa()) c.note("trusted device, no SMS");
        signedIn(c, u);
        c.text(200, "Authenticated");
    }

    private void verifyMfa(Call c) throws IOException {
        String sessionId = c.header("sessionId");
        Directory.PendingMfa p = dir.pendingMfa(sessionId);
        Directory.User u = dir.user(c.header("userName"));
        c.note("user " + c.header("userName"));
        if (p == null || u == null || p.user != u) {
            c.note("no such SMS session for this user (or expired)").text(400, "MFA_SESSION_INVALID");
            return;
        }
        if (!p.code.equals(c.header("smsToken"))) {
            synchronized (dir) {
                p.failures++;
                if (p.failures >= Directory.MAX_SMS_FAILURES) dir.endMfa(sessionId);
            }
            c.note("wrong code, failure " + p.failures + " of " + Directory.MAX_SMS_FAILURES).text(400, "INVALID_SMS_TOKEN");
            return;
        }
        dir.endMfa(sessionId);
        c.setCookie("mfaIsVerified", dir.trustDevice(u));
        signedIn(c, u);
        c.text(200, "MFA verified");
    }

    /** Sets the session cookies on a successful sign-in. */
    private Directory.Session signedIn(Call c, Directory.User u) {
        Directory.Session s = dir.openSession(u);
        c.setCookie(TOKEN_COOKIE, s.tokenId);
        c.setHeader("XSRF-TOKEN", s.xsrf).setCookie("XSRF-TOKEN", s.xsrf);
        int warn = dir.tenantInt("passwordWarningDays");
        if (u.passwordDaysLeft <= warn) {
            // warning window : days left : notify; the app forces a change when days left is 1
            c.setCookie("notification", warn + ":" + u.passwordDaysLeft + ":true");
            c.note("password runs out in " + u.passwordDaysLeft + " day(s)");
        }
        c.note("signed in " + u.name + ", tokenId " + s.tokenId);
        return s;
    }

    /** A user who signs in with a password; a refusal shows the gateway's sign-in page again, with no cookie. */
    private void formLogin(Call c) throws IOException {
        Map<String, String> f = c.form();
        Directory.User u = dir.user(f.get("login"));
        c.note("form sign-in, user " + f.get("login"));
        synchronized (dir) {
            if (u == null || u.isSso() || u.blocked || u.passwordDaysLeft <= 0 || !u.password.equals(f.get("passwd"))) {
                c.note("rejected").html(200, "<html><body><p>Wrong user name or password.</p></body></html>");
                return;
            }
        }
        Directory.Session s = signedIn(c, u);
        c.setCookie(GATEWAY_COOKIE, s.tokenId).setCookie("TM", s.tokenId);
        c.text(200, "Authenticated");
    }

    private void verifySso(Call c) throws IOException {
        Directory.User u = dir.user(c.header("userName"));
        c.note("user " + c.header("userName"));
        if (!SERVICE_NAME.equals(c.header("serviceName")) || !dir.tenant("ssoClientId").equals(c.header("clientId"))) {
            c.note("serviceName/clientId " + c.header("serviceName") + "/" + c.header("clientId")).text(400, "INVALID_CLIENT");
            return;
        }
        // Volley sends a request again after a 401, so a mismatch leaves the code in place and
        // answers 401 both times; only a successful check uses the code up.
        Directory.Grant g = dir.ssoCode(c.header("code"));
        if (g != null && g.user != u) {
            c.note("code belongs to " + g.user.name).text(401, "SSO_USER_MISMATCH");
            return;
        }
        if (g == null || dir.takeSsoCode(c.header("code")) == null) {
            c.note("unknown, used or expired code").text(400, "INVALID_CODE");
            return;
        }
        c.note("code ok").text(200, c.origin() + "/rest/ssoSession?ticket=" + dir.grantSsoTicket(u));
    }

    private void ssoSession(Call c) throws IOException {
        Directory.Grant g = dir.takeSsoTicket(c.query.get("ticket"));
        if (g == null) {
            c.note("unknown, used or expired ticket").text(400, "INVALID_TICKET");
            return;
        }
        signedIn(c, g.user);
        c.text(200, "Authenticated");
    }

    private void ssoPage(Call c, String userName, String clientId, String error) throws IOException {
        String u = userName == null ? "" : userName;
        String id = clientId == null ? "" : clientId;
        c.html(200, "<html><head><title>Acme SSO</title></head><body><h1>Sign in</h1>"
                + (error == null ? "" : "<p style=\"color:red\">" + Call.html(error) + "</p>")
                + "<form method=\"post\" action=\"/sso/login\">"
                + "<input type=\"hidden\" name=\"clientId\" value=\"" + Call.html(id) + "\">"
                + "<p><input name=\"userName\" value=\"" + Call.html(u) + "\"></p>"
                + "<p><input name=\"password\" type=\"password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>");
    }

    private void ssoLogin(Call c) throws IOException {
        Map<String, String> f = c.form();
        Directory.User u = dir.user(f.get("userName"));
        c.note("SSO page, user " + f.get("userName"));
        if (!dir.tenant("ssoClientId").equals(f.get("clientId"))) {
            c.note("unknown clientId").text(400, "INVALID_CLIENT");
        } else if (u == null || !u.isSso() || !u.password.equals(f.get("password"))) {
            c.note("rejected");
            ssoPage(c, f.get("userName"), f.get("clientId"), "Wrong user name or password.");
        } else {
            // The app takes clientId from the "?"-part holding "clientId" (text after the first "=")
            // and the code from the "?"-part holding "code" (text after the second "="), so the code
            // comes as code=sso=<value>, in its own "?"-part.
            c.redirect(c.origin() + "/landing.html?clientId=" + f.get("clientId") + "?code=sso=" + dir.grantSsoCode(u));
        }
    }

    private void logout(Call c) throws IOException {
        String token = c.cookie(TOKEN_COOKIE);
        c.note(dir.closeSession(token) ? "session closed" : "no live session");
        c.setCookie(TOKEN_COOKIE, TOKEN_COOKIE);
        c.html(200, "<html><body><p>Logged out.</p></body></html>");
    }

    /**
     * Always 200 with a JSON body (the app only reads the body on success): passwordValidIndications
     * with serviceResult 3, or passwordErrorIndications with 22 (history or block list), 23 (one wrong
     * old password left before blocking), 6 (any other refusal), and msgContant.msgHeader1.
     */
    private void changePassword(Call c) throws IOException {
        String name = c.header("userName");
        String oldPwd = c.header("oldPassword");
        String newPwd = c.header("newPassword");
        String token = c.header("tokenId");
        c.note("user " + name + ", host " + c.header("Host"));
        int result;
        String msg;
        synchronized (dir) {
            Directory.User u = dir.user(name);
            Directory.Session s = token == null || token.isEmpty() || token.equals(TOKEN_COOKIE) ? null : dir.session(token);
            int maxFailures = dir.tenantInt("passwordMaxFailures");
            if (u == null || u.isSso()) {
                result = 6; msg = "Unknown user.";
            } else if (u.blocked) {
                result = 6; msg = "The user is blocked.";
            } else if (s != null && s.user != u) {
                result = 6; msg = "The session belongs to another user.";
            } else if (!u.password.equals(oldPwd)) {
                u.changeFailures++;
                if (u.changeFailures >= maxFailures) {
                    u.blocked = true;
                    result = 6; msg = "Wrong current password. The user is now blocked.";
                } else if (u.changeFailures == maxFailures - 1) {
                    result = 23; msg = "Wrong current password. One more wrong try blocks the user.";
                } else {
                    result = 6; msg = "Wrong current password.";
                }
            } else if (newPwd == null || newPwd.length() < dir.tenantInt("passwordMinLength")) {
                result = 6; msg = "The new password needs at least " + dir.tenant("passwordMinLength") + " characters.";
            } else if (newPwd.equals(u.password) || u.previousPasswords.contains(newPwd)
                    || java.util.Arrays.asList(dir.tenant("passwordBlockList").split(",")).contains(newPwd)) {
                result = 22; msg = "The new password was used before or is not allowed.";
            } else {
                u.previousPasswords.add(0, u.password);
                u.password = newPwd;
                u.passwordDaysLeft = dir.tenantInt("passwordMaxAgeDays");
                u.changeFailures = 0;
                result = 3; msg = "Your password has been changed.";
                // clears the app's reminder: "0:<days>:false" means nothing to show
                c.setCookie("notification", "0:" + u.passwordDaysLeft + ":false");
            }
        }
        c.note("serviceResult " + result);
        String indication = "{\"serviceResult\":" + result + ",\"section\":\"password\",\"imageLink\":\"\","
                + "\"msgContant\":" + Call.obj("msgHeader1", msg, "msgHeader2", "", "msgBody", "") + "}";
        c.json(200, "{\"" + (result == 3 ? "passwordValidIndications" : "passwordErrorIndications") + "\":[" + indication + "]}");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
