/*
 * Declares an empty public class FAL with no fields or methods.
 */
package com.soldenix.clickmobile.marsupials.Files;

public class FAL {
}
