/*
 * Checked exception: the no-argument constructor supplies a fixed logged-out message, and the
 * other takes a custom one.
 */
package com.soldenix.clickmobile.marsupials.exceptions;

public class UserLoggedOutException extends Exception{

    private static final String MSG = "User logged out, the requested operation stopped";

    public UserLoggedOutException(){
        super(MSG);
    }

    public UserLoggedOutException(String message){
        super(message);
    }
}
