package com.soldenix.clickmobile.marsupials.Settings

class Group {
    var title: String? = null
    var propertiesArray: ArrayList<Properties>? = null

    var propertie: Properties? = null

}
