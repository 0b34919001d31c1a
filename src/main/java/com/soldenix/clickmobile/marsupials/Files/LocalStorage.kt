/*
 * Creates, copies and deletes files under the app's internal files directory, in Attachments,
 * Camera and Temp subfolders. rootDir is set once at construction and every path resolves against
 * it. Before an attachment is copied in, the free space is checked.
 */
package com.soldenix.clickmobile.marsupials.Files

import android.content.Context
import android.os.StatFs

import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.DAO.DAOObject
import com.soldenix.clickmobile.marsupials.exceptions.OutOfSpaceException
import com.soldenix.clickmobile.marsupials.exceptions.PermissionDeniedException

import java.io.File
import java.io.IOException

class LocalStorage @Throws(PermissionDeniedException::class) constructor() {

    private var rootDir: File?

    companion object {
        private const val TEMP = "Temp"
        private const val ATTACHMENTS = "Attachments"
        private const val CAMERA = "Camera"
    }

    init {
        val context: Context = ClickMobileApplication.getAppContext()
        rootDir = context.filesDir
    }

    fun getAttachmentFile(fileName: String): File {
        return File(rootDir, "$ATTACHMENTS/$fileName")
    }

    fun deleteAttachmentFile(fileName: String): Boolean {
        return File(rootDir, "$ATTACHMENTS/$fileName").delete()
    }

    /**
     * Throws OutOfSpaceException before copying if space is short; the target is named by the
     * attachment's ExternalKey_SO property and replaces any existing file.
     */
    fun copyToAttachmentDir(src: File, attachment: DAOObject): File {
        if (!hasAvailableStorage(src.length()))
            throw OutOfSpaceException()

        return src.copyTo(File(rootDir, "$ATTACHMENTS/${attachment.GetPropertyValue("ExternalKey_SO") as String?}"), true)
    }

    fun createNewCameraImageFile(): File {
        val baseDir = File(rootDir, CAMERA)
        baseDir.mkdirs()

        // Named by millisecond timestamp, so two calls in the same millisecond return the same
        // file.
        val file = File(baseDir, "${System.currentTimeMillis()}.jpg")
        file.createNewFile()
        return file
    }

    fun deleteCameraFile(name: String): Boolean{
        return File(File(rootDir, CAMERA),name).delete()
    }

    @Throws(IOException::class)
    fun createTempFile(name: String): File {
        val baseDir = File(rootDir, TEMP)
        baseDir.mkdirs()

        val file = File(baseDir, name)
        // An existing file with this name is kept as is, contents included.
        file.createNewFile()
        return file
    }

    fun deleteTempFile(name: String): Boolean{
        return File(File(rootDir, TEMP),name).delete()
    }


    fun hasAvailableStorage(fileSizeLong: Long) : Boolean {
        val stat = StatFs(rootDir?.absolutePath)
        // Both sizes are truncated to whole megabytes, e.g. a 1.5 MB file counts as 1 MB and
        // passes when 1.2 MB is free.
        val availSize = stat.freeBytes / 1024 / 1024

        val fileSizeLongMB = fileSizeLong / 1024 / 1024

        return  fileSizeLongMB <= availSize
    }
}
