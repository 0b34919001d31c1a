/*
 * Shows LocalMessageState items as bare TextViews in a RecyclerView, one line of field values per
 * row, and passes taps to listener. setData replaces the whole list and redraws every row.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldenix.clickmobile.marsupials.Notifications.LocalMessageState

class MessagesAdapter : RecyclerView.Adapter<MessagesAdapter.ViewHolder>() {

    /**
     * Click handling and binding both index into this list, so it must match what the adapter last
     * reported.
     */
    val items = ArrayList<LocalMessageState>()

    var listener: MessagesAdapterListener? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while the item is being removed, so such
                // taps are ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) listener?.onMessageClicked(items[position])
            }
        }
    }

    /**
     * Copies the entries, so later changes to the caller's list show only after another setData.
     */
    fun setData(data: ArrayList<LocalMessageState>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // onBindViewHolder casts itemView to TextView, which holds because rows are built only
        // here.
        return ViewHolder(TextView(parent.context))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val textView = holder.itemView as TextView
        val item = items[position]
        with(item) {
            textView.text = "id: $id, notificationId: $notificationId, className: $className, data: $data\n"
        }
    }
}
