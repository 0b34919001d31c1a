/*
 * Measures milliseconds elapsed since start(); duration stays 0 until start() sets a positive
 * time.
 */
package com.soldenix.clickmobile.marsupials

class StopWatch {

    var startTime = 0L

    fun start()
    {
        startTime = System.currentTimeMillis()
    }

    val duration : Long get() {
        return if (startTime > 0L) {
            System.currentTimeMillis() - startTime
        } else 0L
    }
}
