/*
 * Host activity callback that receives the authentication object after SSO sign-in.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments.login

import com.soldenix.clickmobile.marsupials.Security.AuthenticationObject

interface OnUserAuthenticated {
    fun onUserAuthenticated(authenticationObject: AuthenticationObject?)
}
