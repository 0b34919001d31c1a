/*
 * A holder of two public strings, an identifier and a relation, with no behavior.
 */
package com.soldenix.clickmobile.marsupials;

public class KeyTypeInfo {
    public String stringIdentifier;
    public String relationTo;
}
