/*
 * Declares how files move to and from online storage: upload and download return an Int id that
 * the cancel methods take back, progress arrives through ITransferListener, and active requests
 * and object URLs can be queried.
 */
package com.soldenix.clickmobile.marsupials.Files

import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.OnlineRequest

import java.io.File
import java.util.HashSet

interface IOnlineStorageProvider {
    fun upload(key: String, file: File, listener: ITransferListener): Int
    fun download(objectKey: String, destFile: File, listener: ITransferListener): Int
    fun cancelUpload(id: Int, file: File)
    fun cancelDownload(objectKey: String, id: Int, callback: ICallback<String>)
    fun getFileUrl(objectKey: String): String?
    fun getOnlineActiveRequests(): HashSet<OnlineRequest>
    fun setUploadsListener(listener: ITransferListener)
    fun resumeAllUploads(listener: ICallback<Any>)
}
