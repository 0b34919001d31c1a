/*
 * Exception with a fixed message, for database work started on the main thread.
 */
package com.soldenix.clickmobile.marsupials.exceptions

class DbOnMainThreadException : Exception("This is a db operation, Don't do it on the main thread")
