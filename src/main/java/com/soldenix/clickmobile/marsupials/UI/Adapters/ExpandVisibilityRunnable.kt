/*
 * Shows the holder's expand control when its secondary title spans more than one line or its
 * description has text, and otherwise removes it from layout.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import android.view.View

internal class ExpandVisibilityRunnable(private val holder: SingleCollectiomRecyclerAdapter.ViewHolder) :
    Runnable {
    override fun run() {
        // A null title or a null description counts as not meeting its condition.
        val isCollapsed =
            holder.secondaryTitle != null && holder.secondaryTitle!!.lineCount > 1 || (holder.description?.text ?: "").isNotEmpty()

        holder.expand?.visibility = when (isCollapsed) {
            true -> View.VISIBLE
            false -> View.GONE
        }

    }
}
