/*
 * Receives transfer events; each method defaults to doing nothing, so implementers override only
 * what they need.
 */
package com.soldenix.clickmobile.marsupials.Files

import java.io.File

interface ITransferListener {
    fun onStateChanged(state: TransferStatus) {}
    fun onProgressUpdate(percents: Float) {}
    fun onComplete(file: File) {}
    fun onFailed(file: File, e: Exception) {}
}
