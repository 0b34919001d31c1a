/*
 * Builds a new Attachment DAO object for a local file. It fills in the file name, a generated
 * unique external key, the size in bytes, the current user as uploader and the time attached. The
 * object itself comes from DAOObject.create with the caller's mobile key property.
 */
package com.soldenix.clickmobile.marsupials.DAO

import com.soldenix.clickmobile.marsupials.Device.TimeUtils
import com.soldenix.clickmobile.marsupials.Security.Authentication
import com.soldenix.clickmobile.marsupials.specialCharactersEscaping

import java.io.File
import java.util.UUID

class Attachments {
    companion object {
        const val TABLE_NAME = "Attachment"

        const val PROPERTY_FILE_NAME = "FileName"
        const val PROPERTY_EXTERNAL_KEY = "ExternalKey_SO"
        const val PROPERTY_FILE_SIZE = "FileSize"
        const val PROPERTY_UPLOADED_BY = "UploadedBy"
        const val PROPERTY_TIME_ATTACHED = "TimeAttached"
        const val PROPERTY_EXTERNAL_URL = "ExternalURL_SO"


        @Throws(Exception::class)
        fun create(mobileKeyProperty: String, file: File): DAOObject {
            val newAttachment = DAOObject.create(TABLE_NAME, mobileKeyProperty)
            newAttachment.SetPropertyValue(PROPERTY_FILE_NAME, file.name)
            // The key is a random UUID wrapped in "(S3)" markers, then an underscore and the file
            // name, then escaped. For report.pdf it reads (S3)<uuid>(S3)_report.pdf before
            // escaping, so two attachments of the same file still get different keys.
            newAttachment.SetPropertyValue(PROPERTY_EXTERNAL_KEY, ("(S3)" + UUID.randomUUID() + "(S3)" + '_' + file.name).specialCharactersEscaping())
            newAttachment.SetPropertyValue(PROPERTY_FILE_SIZE, file.length().toInt())
            // This is null when there is no current user.
            newAttachment.SetPropertyValue(PROPERTY_UPLOADED_BY, Authentication.getInstance().currentUser?.userPrincipalName)
            newAttachment.SetPropertyValue(PROPERTY_TIME_ATTACHED, TimeUtils.convertToDAOObjectDateString(TimeUtils.getCurrentTime()))
            return newAttachment
        }
    }
}
