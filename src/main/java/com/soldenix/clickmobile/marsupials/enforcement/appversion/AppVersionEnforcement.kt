package com.soldenix.clickmobile.marsupials.enforcement.appversion

import com.soldenix.clickmobile.marsupials.enforcement.appversion.impl.ServerProvider

class AppVersionEnforcement {
    companion object {
        @JvmStatic
        fun getProvider(): IVersionEnforcementProvider = ServerProvider()
    }
}
