/*
 * Lets a caller start an ICallback-based operation without reacting to its outcome. Because the
 * type parameter is Any, it fits any result.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import com.soldenix.clickmobile.marsupials.ICallback

/**
 * Callback that ignores both success and error. Use it only where the result is not needed.
 */
internal class IgnoreResultCallback : ICallback<Any> {
    override fun onSuccess(obj: Any?) {}
    override fun onError(ex: Exception?) {}
}
