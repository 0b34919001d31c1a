/*
 * Declares an empty public class with no fields or methods yet.
 */
package com.soldenix.clickmobile.marsupials.API;

public class API {
}
