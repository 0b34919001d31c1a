/*
 * Exposes the view holding the user name to implementing types.
 */
package com.soldenix.clickmobile.marsupials

import android.view.View

interface UserNameTransition
{
    val userNameView: View
}
