/*
 * Declares a public class GenericUI with no fields or methods.
 */
package com.soldenix.clickmobile.marsupials.UI;

public class GenericUI {

}
