package com.soldenix.clickmobile.marsupials.DataGateway.data_sync_responders

import com.soldenix.clickmobile.marsupials.Database.DAL

import org.json.JSONObject

/**
 * Implement this interface to listen on incoming data from server.
 */

interface IDataSyncResponder{
    /**
     * Called per collection with the raw server response and the DAL to apply changes through.
     */
    fun onDataReceived(collection: String, serverResponse: JSONObject, dal: DAL)
}
