/*
 * Exception that carries only a message, the given name.
 */
package com.soldenix.clickmobile.marsupials.location

class ActivateLocationProviderException(name: String) : Exception(name)
