/*
 * Declares an empty public class with no fields or methods yet.
 */
package com.soldenix.clickmobile.marsupials.Application;

public class Apps {
}
