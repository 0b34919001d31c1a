/*
 * On a long press, shows a preview dialog when the row's ExternalKey_SO path passes the isImage
 * check, and otherwise shows a centred toast saying the file cannot be opened.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.dialogs.AttachmentImageDialog
import com.soldenix.clickmobile.marsupials.isImage
import java.io.File

class AdapterLongClickListener(private val adapter: AttachmentsView.Adapter) : View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        // As with taps, the view's tag must be the Int row position, or this line throws.
        val position = view!!.tag as Int
        val dao = adapter.attachmentsView.daoArray[position]
        val fileFullName = dao.GetPropertyValue<String>("ExternalKey_SO") ?: ""

        if (File(fileFullName).isImage()) {
            LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.debug, "Preview attachment image")
            AttachmentImageDialog(view.context, dao).show()
        } else {
            LogManager.getLogManager().WriteLog("AttachmentsView", LogManager.LogLevel.debug, "This file cannot be viewed")
            val toast = Toast.makeText(adapter.attachmentsView.context, adapter.attachmentsView.context.getString(R.string.attachment_open_file_not_supported), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }

        // Both branches return true, so the long press is always consumed.
        return true
    }
}
