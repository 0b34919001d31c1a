/*
 * Stand-in for the app's server: its SMS gateway. Nothing is sent; the message goes to the server
 * log (stdout), where the person trying the app reads the code. Like a real gateway it refuses
 * numbers that are not a phone number (+ and 7 to 15 digits).
 */
package com.soldenix.clickmobile.stubs.server;

final class Sms {

    /** The last message "sent", as the phone shows it (the start and the tests read the code there). */
    static volatile String lastMessage;

    private Sms() {
    }

    /** "Sends" the code; false when the gateway refuses the number. */
    static boolean send(Directory.User user, String code) {
        if (!user.phone.matches("\\+?[0-9]{7,15}")) {
            Server.log("SMS gateway: cannot send to " + user.phone + " (" + user.name + ")");
            return false;
        }
        // The app's SMS reader takes the last six characters of the message as the code.
        lastMessage = "Your ClickMobile verification code is " + code;
        Server.log("SMS to " + user.phone + " (" + user.name + "): " + lastMessage);
        return true;
    }
}
