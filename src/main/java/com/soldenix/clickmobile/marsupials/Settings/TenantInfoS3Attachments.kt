/*
 * Parses attachment storage credentials into read-only fields. Every field uses getString, so a
 * missing key makes construction throw.
 */
package com.soldenix.clickmobile.marsupials.Settings

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import org.json.JSONObject
import java.util.Date

class TenantInfoS3Attachments(jsonObject: JSONObject) {
    val User = jsonObject.getString("User")
    val Bucket = jsonObject.getString("Bucket")
    val AccessKeyId = jsonObject.getString("AccessKeyId")
    val SecretAccessKey = jsonObject.getString("SecretAccessKey")
    val Token = jsonObject.getString("Token")
    val AWSRegion = jsonObject.getString("AWSRegion")
    /**
     * The Expiration text is turned into a Date through TimeUtils, using the application context.
     */
    val Expiration = Date(
            TimeUtils.convertDAOObjectDateString(
            ClickMobileApplication.getAppContext(),
            jsonObject.getString("Expiration")))
}
