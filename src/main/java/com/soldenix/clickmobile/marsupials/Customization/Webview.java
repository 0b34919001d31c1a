/*
 * Declares an empty Webview class with no fields or methods.
 */
package com.soldenix.clickmobile.marsupials.Customization;

public class Webview
{
}
