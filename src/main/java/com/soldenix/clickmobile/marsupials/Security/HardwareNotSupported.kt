/*
 * Exception for an unsupported device, always carrying the fixed message "Device not supported".
 */
package com.soldenix.clickmobile.marsupials.Security

class HardwareNotSupported    :
        Exception("Device not supported")
