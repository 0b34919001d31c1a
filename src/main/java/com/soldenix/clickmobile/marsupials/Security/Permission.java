/*
 * Empty class with no members or behaviour.
 */
package com.soldenix.clickmobile.marsupials.Security;

public class Permission {
}
