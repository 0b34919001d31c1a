/*
 * Callback reporting that a user name passed verification, passing that name.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments.login

interface OnUserNameVerificationFinished {
    fun onUserVerificationSucceeded(userName : String)
}
