/*
 * Holds int code constants for the create, delete and change transitions.
 */
package com.soldenix.clickmobile.marsupials;

public class TransitionType {
    public static final int CREATE = 7;
    public static final int DELETE = 8;
    public static final int CHANGE = 0;
}
