/*
 * Exception that carries a change-password result state and error text in mutable fields; its
 * message is null.
 */
package com.soldenix.clickmobile.marsupials.exceptions

import com.soldenix.clickmobile.marsupials.Security.ChangePasswordResult

class PasswordChangeException(var reason: ChangePasswordResult.ChangePwdResultStates, var error: String) : Exception()
