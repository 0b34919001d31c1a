/*
 * Checked exception that carries only a message supplied by the caller.
 */
package com.soldenix.clickmobile.marsupials.exceptions;

public class SyncLockedException extends Exception
{

    public SyncLockedException(String msg)
    {
        super(msg);
    }

}
