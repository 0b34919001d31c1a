package com.soldenix.clickmobile.marsupials.maps

/**
 * Declared as an object, so every caller shares one instance.
 */
internal object SetLocationRunnable : Runnable {
    override fun run() {

    }
}
