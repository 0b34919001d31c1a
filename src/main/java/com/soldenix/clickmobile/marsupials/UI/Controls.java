/*
 * Declares an empty public class with no fields or methods.
 */
package com.soldenix.clickmobile.marsupials.UI;

public class Controls
{
}
