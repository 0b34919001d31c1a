/*
 * Exception with no message or cause; a catch block identifies it by its type alone.
 */
package com.soldenix.clickmobile.marsupials.Security

class NoBiometricsEnrolled :
        Exception()
