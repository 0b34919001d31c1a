/*
 * Builds a two-entry quick-action sheet for the map: a show or hide route toggle and a layers
 * entry. init(isRouteShown) must be called before onCreate, since onCreate builds the list once
 * from that flag. It passes that list, the title and the automation prefix to the base init. Each
 * entry's icon and tint are chosen by comparing its label with resource strings.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.graphics.drawable.Drawable
import android.os.Bundle

import androidx.fragment.app.FragmentManager

import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.BottomSheetListner

class MapActionBottomSheet : BottomSheetFragment() {

    private val AUTOMATION_DESC = "map_action:"
    /**
     * Defaults to false, so without init the sheet offers to show the route.
     */
    private var isRouteShown = false
    private lateinit var title : String

    fun init(isRouteShown: Boolean){
        this.isRouteShown = isRouteShown
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.quick_action_map_title)
        val list = getActionList()
        init(list, title, AUTOMATION_DESC)
    }

    override fun show(manager: FragmentManager, listner: BottomSheetListner) {
        // Stores the listener in the base field, then shows under this fragment's own tag.
        clickListner = listner
        this.show(manager, tag)
    }

    fun getActionList(): List<BottomSheetObject> {
        var actOptions: MutableList<BottomSheetObject> = mutableListOf<BottomSheetObject>()



        // For example, isRouteShown true yields [hide my route, layers].
        if(isRouteShown){
            val objName = getString(R.string.quick_action_map_hide_my_route)
            actOptions.add(getObject(objName))
        }else{
            val objName = getString(R.string.quick_action_map_show_my_route)
            actOptions.add(getObject(objName))
        }
        val objName = getString(R.string.quicK_action_map_layers)
        actOptions.add(getObject(objName))

        return actOptions
    }

    fun getObject(action: String): BottomSheetObject {
        val obj = BottomSheetObject()
        obj.name = action
        obj.imageDrawable = getImage(action)
        // Only the hide-route entry, offered while the route is on, gets colorPrimary on its icon
        // and text.
        if(action == getString(R.string.quick_action_map_hide_my_route)){
            obj.iconTint = resources.getColor(R.color.colorPrimary, null)
            obj.textTint = resources.getColor(R.color.colorPrimary, null)
        }
        return obj
    }

    /**
     * Matching is by localized label text. Show and hide share the route icon, and any unmatched
     * label falls back to the layers icon.
     */
    private fun getImage(action: String): Drawable {
        if(action == getString(R.string.quicK_action_map_layers)){
            return resources.getDrawable(R.drawable.map_layer_ic, null)
        }
        if(action == getString(R.string.quick_action_map_show_my_route)){
            return resources.getDrawable(R.drawable.map_route_ic_no_bg, null)
        }
        if(action == getString(R.string.quick_action_map_hide_my_route)){
            return resources.getDrawable(R.drawable.map_route_ic_no_bg, null)
        }


        return resources.getDrawable(R.drawable.map_layer_ic, null)
    }

}
