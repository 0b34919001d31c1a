/*
 * Uses the quick action sheet as it is, but removes the show-route, hide-route and show-on-map
 * actions after the base list is built.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import com.soldenix.clickmobile.marsupials.R

class SearchQuickActions : QuickActionBottomSheet() {
    override fun initActionList() {
        super.initActionList()
        quickActionList.remove(getObject(getString(R.string.quick_action_show_route)))
        quickActionList.remove(getObject(getString(R.string.quick_action_hide_route)))
        quickActionList.remove(getObject(getString(R.string.quick_action_show_on_map)))
    }
}
