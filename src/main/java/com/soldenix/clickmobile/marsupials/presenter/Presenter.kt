/*
 * Base presenter that saves and restores its state through a Bundle and runs blocks either in the
 * background or on the main thread. On close it cancels any deferred work held in jobs.
 */
package com.soldenix.clickmobile.marsupials.presenter

import android.os.Bundle

import java.util.ArrayList

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class Presenter {

    var jobs = ArrayList<Deferred<*>>()

    abstract fun saveState(): Bundle
    abstract fun restoreState(state: Bundle)

    open fun close() {
        // Cancels each tracked Deferred, then empties the list so that a later close has nothing
        // left to cancel.
        jobs.forEach { deferred -> deferred.cancel() }
        jobs.clear()
    }

    fun bg(job: () -> Unit) {
        // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, and that coroutine is
        // not tied to this presenter.
        GlobalScope.launch {
            job()
        }
    }

    fun ui(job: () -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            job()
        }
    }
}
