package com.soldenix.clickmobile.marsupials.Settings

class Flow {
    var activityFrom: String? = null
    var activityTo: String? = null
    var activityType: String? = null
}
