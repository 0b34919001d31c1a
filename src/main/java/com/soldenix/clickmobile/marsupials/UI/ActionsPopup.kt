/*
 * Builds a popup menu on an anchor view whose content depends on the attachment's state. While a
 * transfer is running and was clicked, it shows the transfer menu with the transfer title
 * recolored. Otherwise it shows the item menu, labels the open entry as download or open depending
 * on whether the file exists, and enables open and delete from the flags. Clicks on open, delete
 * and cancel go to the listener, which is attached in show and removed in dismiss.
 */
package com.soldenix.clickmobile.marsupials.UI

import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

import androidx.core.content.ContextCompat

import com.soldenix.clickmobile.marsupials.R

class ActionsPopup(
    ctx: Context,
    anchorView: View,
    transferring : Boolean,
    wasClicked : Boolean,
    deleteEnabled : Boolean,
    opemEnabled : Boolean,
    isFileExist : Boolean,
    val listener: OnActionClickedListener
) : PopupMenu(ctx, anchorView), PopupMenu.OnMenuItemClickListener{

    init {
        if(transferring && wasClicked) {
            inflate(R.menu.attachment_transfer_menu)
            val transferItem = menu.findItem(R.id.transfer)
            val string = SpannableString(transferItem.title.toString())
            // The span runs from 0 to the title length, so the whole label takes the color; only
            // the text color changes here.
            string.setSpan(ForegroundColorSpan(
                ContextCompat.getColor(ctx, R.color.attachment_popup_transfer_disabled_color)),
                0, string.length,0)
            transferItem.title = string
        }
        else {
            inflate(R.menu.attachment_item_menu)
            // A missing local file turns the open entry into a download action under the same id,
            // so the listener still receives onOpenActionClicked.
            if(!isFileExist){
                menu.findItem(R.id.open).title = ctx.getString(R.string.state_download)
            }else{
                menu.findItem(R.id.open).title = ctx.getString(R.string.open)
            }

            menu.findItem(R.id.open).isEnabled = opemEnabled
            menu.findItem(R.id.delete).isEnabled = deleteEnabled
        }
    }

    override fun show() {
        // Registering here and clearing in dismiss means clicks reach the listener only while the
        // popup is shown.
        setOnMenuItemClickListener(this)
        super.show()
    }

    override fun dismiss() {
        setOnMenuItemClickListener(null)
        super.dismiss()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Returns true for the three known ids so the click counts as consumed; a null item or any
        // other id returns false.
        var handled = true
        when(item?.itemId){
            R.id.open -> listener.onOpenActionClicked()
            R.id.delete -> listener.onDeleteActionClicked()
            R.id.cancel -> listener.onCancelActionClicked()
            else -> handled = false
        }
        return handled

    }

    interface OnActionClickedListener {
        fun onOpenActionClicked()
        fun onDeleteActionClicked()
        fun onCancelActionClicked()
    }


}
