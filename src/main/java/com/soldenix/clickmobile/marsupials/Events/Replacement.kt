/*
 * Maps one integer key to another within a named collection; serializable so sets of it fit in an
 * intent extra.
 */
package com.soldenix.clickmobile.marsupials.Events

data class Replacement(val collectionName: String, val fromKey: Int, val toKey: Int) : java.io.Serializable
