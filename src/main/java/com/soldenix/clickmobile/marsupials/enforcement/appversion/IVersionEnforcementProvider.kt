/*
 * Contract for sources that hand back a VersionEnforcementHandler through a callback.
 */
package com.soldenix.clickmobile.marsupials.enforcement.appversion

import com.soldenix.clickmobile.marsupials.ICallback

interface IVersionEnforcementProvider {
    fun getHandler(listener: ICallback<VersionEnforcementHandler>)
}
