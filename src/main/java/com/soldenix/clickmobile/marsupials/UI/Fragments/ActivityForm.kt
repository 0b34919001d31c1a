/*
 * Disables the activity form when the activity belongs to a submitted time sheet, then lets
 * settings loading continue.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.activityreport.activity.ActivityHandler

class ActivityForm : FormFragment() {

    override fun onSettingsFetched(callback: ICallback<Any?>?) {
        ActivityHandler.isActivityInSubmittedTimeSheet(mDAOObject, object : ICallback<Boolean> {
            override fun onSuccess(result: Boolean?) {
                if (result == true){
                   setForceDisabled()
                }
                callback?.onSuccess(null)
            }
            // A failed check still reports success with null, so the form keeps loading but is not
            // force-disabled.
            override fun onError(error: Exception) {
                callback?.onSuccess(null)
            }
        })
    }
}
