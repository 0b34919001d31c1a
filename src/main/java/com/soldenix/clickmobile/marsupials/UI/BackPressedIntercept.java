/*
 * Declares one query, allowBackPressed, that implementers answer to permit or refuse a back press.
 */
package com.soldenix.clickmobile.marsupials.UI;

public interface BackPressedIntercept
{
    boolean allowBackPressed();
}
