/*
 * Exception whose fixed message is its class name; it carries no other data.
 */
package com.soldenix.clickmobile.marsupials.exceptions

class InvalidTokenException : Exception("InvalidTokenException")
