/*
 * Checked exception whose message is always the fixed text Unauthorized.
 */
package com.soldenix.clickmobile.marsupials.Security;

public class UnAuthorizedException extends Exception {
    private static final String DESCRIPTION = "Unauthorized";
    public UnAuthorizedException(){
        super(DESCRIPTION);
    }
}
