/*
 * Contract reporting how many days until the password expires and whether an update is forced.
 */
package com.soldenix.clickmobile.marsupials.Security

interface IChangePasswordHandler    {
    fun getPasswordExpiryDays   () : Int
    fun forcePasswordUpdate     () : Boolean
}
