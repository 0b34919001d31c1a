/*
 * Receives the status text for a bound row, or logs an error and uses an empty string instead, and
 * writes it into the holder's status view. It then records the adapter position in that view's tag
 * and requests layout. It also makes the view visible, clickable through the adapter's shared
 * sub-view listener, and enabled unless the adapter forces quick status changes off.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import android.view.View
import com.soldenix.clickmobile.marsupials.ICallback
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class OnBindViewHolderCallback(private val adapter: SingleCollectiomRecyclerAdapter, private val holder: SingleCollectiomRecyclerAdapter.ViewHolder, private val adapterPosition: Int) : ICallback<String> {
    override fun onSuccess(result: String) {
        // The text is set on whichever thread delivers the callback, while the visibility and
        // enabled changes are posted to Main.
        holder.status?.text = result!!
        doAfterCallback()
    }
    override fun onError(error: Exception) {
        LogManager.getLogManager().WriteLog("SingleCollectiomRecyclerAdapter", LogManager.LogLevel.error, "Empty List: onError called - onBindViewHolder  " + error.message)
        holder.status?.text = ""
        doAfterCallback()
    }

    private fun  doAfterCallback()
    {
        setStatusEnabled()
        holder.status?.tag = adapterPosition
        holder.status?.requestLayout()

    }

    /**
     * Because this only launches on Main, its changes can land after the tag and requestLayout
     * calls that follow it.
     */
    private fun setStatusEnabled() = GlobalScope.launch(Dispatchers.Main) {
        holder.status?.visibility = View.VISIBLE
        holder.status?.isEnabled = !adapter.forceQuickStatusChangeDisable

        holder.status?.setOnClickListener(adapter.subViewClickListener)

    }

    private fun setStatusDisabled() {
        GlobalScope.launch(Dispatchers.Main) {
            holder.status?.text = ""
            holder.status?.isEnabled = false
        }

    }
}
