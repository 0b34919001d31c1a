/*
 * A function object that builds a new DeviceInfo each time it is invoked.
 */
package com.soldenix.clickmobile.marsupials.activityreport.submit

import com.soldenix.clickmobile.marsupials.Device.DeviceInfo

internal object SubmitPresenterDeviceInfo : () -> DeviceInfo {
    override fun invoke(): DeviceInfo { return DeviceInfo() }
}
