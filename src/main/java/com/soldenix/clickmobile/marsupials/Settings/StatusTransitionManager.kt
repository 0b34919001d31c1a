/*
 * Process-wide registry, as a Kotlin object, of status transition settings and of each
 * collection's status property name, both keyed by collection name. Adding under an existing
 * collection name replaces the earlier value.
 */
package com.soldenix.clickmobile.marsupials.Settings

import java.util.HashMap

object StatusTransitionManager {
     private var statusTransitions: HashMap<String, StatusTransitionSettings>? = HashMap()
    private var transitionsList: HashMap<String, String>? = HashMap()
    fun addCollectionTransition(collectionName:String,statusPropertyName:String){
        if(transitionsList !=null)
        {
            transitionsList?.put(collectionName,statusPropertyName)
        }
    }
    fun removeCollectionTransition(collectionName:String){
        if(transitionsList !=null)
        {
            transitionsList?.remove(collectionName)
        }
    }
    /**
     * Returns the live map, so changes made through it are seen by every other caller.
     */
    fun getStatusTransitionCollectionList():HashMap<String, String>?{
        return transitionsList
    }
    fun addStatusSettings(collectionName: String, settings: StatusTransitionSettings){
        if(statusTransitions!=null)
        {
            statusTransitions?.put(collectionName,settings)

        }
    }
    /**
     * Returns the settings stored for collectionName, or null when none were added.
     */
    fun getStatusSetting(collectionName: String,statusPropertyName:String): StatusTransitionSettings? {
        return if (statusTransitions != null) {
            statusTransitions?.get(collectionName)
        }
        else
        {
            null
        }
    }
    init {
        statusTransitions = HashMap()
    }
}
