/*
 * Contract for types that report whether another instance holds equal settings.
 */
package com.soldenix.clickmobile.marsupials.Settings;

public interface IComparator<T> {
    boolean compare(T other);
}
