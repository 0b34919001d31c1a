/*
 * Adds verifyMfa to ILoginProvider, which takes the AuthenticationObject and a token and reports
 * the outcome through the callback.
 */
package com.soldenix.clickmobile.marsupials.Security

import com.soldenix.clickmobile.marsupials.ICallback

internal interface MfaLoginProvider : ILoginProvider {
    fun verifyMfa(authObj: AuthenticationObject, token: String, callback: ICallback<Any>)
}
