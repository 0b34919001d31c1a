/*
 * Pairs a collection name with an array of integer keys and moves both through an Intent; the
 * secondary constructor and fromIntent read the same two extras, so an event can be built straight
 * from a received intent or refilled in place.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

/**
 * an event representing changes made to the local database.
 */
class LocalUpdateEvent (
        var collection: String
        , var daoKeys: IntArray) : IEvent {

    companion object {
        private const val KEY_COLLECTION = "col"
        private const val KEY_DAO = "dao"
    }

    constructor(intent: Intent): this(
            collection = intent.getStringExtra(KEY_COLLECTION),
            daoKeys = intent.getIntArrayExtra(KEY_DAO)
    )

    override fun toIntent(): Intent{
        val intent = Intent(this.action).apply {
            putExtra(KEY_COLLECTION, collection)
            putExtra(KEY_DAO, daoKeys)
        }
        return intent;
    }

    override fun fromIntent(intent: Intent) {
        collection = intent.getStringExtra(KEY_COLLECTION)
        daoKeys = intent.getIntArrayExtra(KEY_DAO)
    }

    override fun getAction() = "localUpdate"
}
