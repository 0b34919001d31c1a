/*
 * Declares a class that holds no state and defines no behaviour.
 */
package com.soldenix.clickmobile.marsupials.Database;

public class DataProcessor {
}
