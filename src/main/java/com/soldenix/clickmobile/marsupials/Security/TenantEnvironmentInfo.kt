package com.soldenix.clickmobile.marsupials.Security

/**
 * Class used for holding Tenant specific configuration
 *
 */

class TenantEnvironmentInfo(
    var loginUrl: String,
    val soUrl: String,
    val isSSO: Boolean,
    val resetPWD : String =""
)
