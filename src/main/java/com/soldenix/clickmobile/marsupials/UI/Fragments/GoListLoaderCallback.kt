/*
 * Passes the list loader's finished result on to a generic callback, keeping only the loaded
 * array; the extra keys and the sync flag are dropped.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import com.soldenix.clickmobile.marsupials.DAO.DAOArray
import com.soldenix.clickmobile.marsupials.DataGateway.GOListLoader
import com.soldenix.clickmobile.marsupials.ICallback

import java.util.HashMap

internal class GoListLoaderCallback(private val listener: ICallback<DAOArray>) : GOListLoader.GOListLoaderListener {
    override fun onGOListLoaderFinish(daoArray: DAOArray?, extraKeys: HashMap<String, String>?, isSync: Boolean) {
        listener.onSuccess(daoArray)
    }
}
