/*
 * Rewrites item keys in place. For each position whose item key equals a replacement's fromKey, it
 * sets Key to toKey and posts a change notification for that row to the main handler.
 */
package com.soldenix.clickmobile.marsupials.UI.Adapters

import com.soldenix.clickmobile.marsupials.Events.Replacement

internal class ReplaceKeysRunnable(private val adapter: SingleCollectiomRecyclerAdapter, private val replacements: HashSet<Replacement>) :
    Runnable {
    override fun run() {
        val count = adapter.getItemCount()
        for (i in 0 until count) {
            // If several replacements share a fromKey, the one that wins follows HashSet iteration
            // order.
            val replacement = replacements.firstOrNull { t -> t.fromKey == adapter.getItem(i)?.key}
            if(replacement != null) {
                adapter.getItem(i)?.SetPropertyValue("Key", replacement.toKey)
                adapter.mMainHandler.post(Runnable { adapter.notifyItemChanged(i) })
            }
        }
    }
}
