/*
 * Passes a Sync.SyncStateType through an Intent as a serializable extra and exposes it read-only
 * as syncState.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

import com.soldenix.clickmobile.marsupials.DataGateway.Sync

/**
 * File-level key shared by the intent constructor, toIntent and fromIntent.
 */
private const val KEY_STATE = "state"

class SyncStateChanged: IEvent {
    private var state:Sync.SyncStateType
    constructor(state:Sync.SyncStateType){
        this.state = state
    }
    /**
     * Requires the state extra to be present, because casting a missing value to the non-null
     * state type throws.
     */
    constructor(intent:Intent){
        this.state = intent.getSerializableExtra(KEY_STATE) as Sync.SyncStateType
    }
    override fun toIntent(): Intent {
        val intent = Intent()
        intent.putExtra(KEY_STATE, state)
        return intent
    }

    override fun fromIntent(intent: Intent?) {
        this.state = intent?.getSerializableExtra(KEY_STATE) as Sync.SyncStateType
    }

    override fun getAction() = "sync_state_changed"

    val syncState:Sync.SyncStateType
        get() = state
}
