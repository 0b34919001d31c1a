package com.soldenix.clickmobile.marsupials.Security

import kotlinx.coroutines.Deferred

/**
 * SSO login provider Interface
 * Interface for SSo implementation
 * we can implement different SSO providers such ADFS etc..
 */
internal interface ISsoLoginProvider<T> : ILoginProvider {
    /**
     * verifySso
     * Verifies the SSO login of the given user
     */
    fun verifySso(userName: String, clientId: String, code: String): Deferred<T>

}
