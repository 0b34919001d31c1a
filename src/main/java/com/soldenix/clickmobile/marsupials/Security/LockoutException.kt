/*
 * Exception with no message or cause, so callers can tell it apart only by its type.
 */
package com.soldenix.clickmobile.marsupials.Security

class LockoutException : java.lang.Exception()
