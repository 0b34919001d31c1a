/*
 * Exception with no message or cause, distinguished from other failures only by its class.
 */
package com.soldenix.clickmobile.marsupials.Security

class NegativeButtonClicked :
        Exception()
