/*
 * Handles the result of saving the user: on success it starts creating the profile and then
 * requests the FCM token, in that order.
 */
package com.soldenix.clickmobile.marsupials

import com.soldenix.clickmobile.marsupials.Fcm.Fcm
import com.soldenix.clickmobile.marsupials.Security.AuthenticationObject

import org.json.JSONException

class SaveUserCallback(val parent: SaveUserTask) : ICallback<AuthenticationObject> {

    override fun onSuccess(result: AuthenticationObject?) {
        try {
            // create profile instance with provided authentication
            parent.parent.activity.createUserInstance(parent.userName, AuthenticationCallback(this))
            Fcm.getToken(SaveUserTokenCallback(this))
        } catch (e: JSONException) {
            // Only JSONException is turned into an error here; any other exception propagates to
            // the caller.
            parent.parent.callback.onError(Exception("Failed to create user instance"))
        }
    }

    override fun onError(error: Exception) {
        // The original error is replaced by a fixed message.
        parent.parent.callback.onError(Exception("Save credentials failed"))
    }
}
