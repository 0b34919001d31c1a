/*
 * Declares one boolean query that implementers answer.
 */
package com.soldenix.clickmobile.marsupials.UI

interface PasswordUpdateIntercept {

    fun isPasswordUpdateIntercept(): Boolean
}
