/*
 * Immutable value holding an id, temp and new keys, a mobile key and a collection name.
 */
package com.soldenix.clickmobile.marsupials.DAO

data class CreatedObject(
        val id: Int,
        val tempKey: Int,
        val mobileKey: String,
        val newKey: Int,
        val collection: String
)
