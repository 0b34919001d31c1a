/*
 * Immutable value pairing an id and temp key with a table and column name.
 */
package com.soldenix.clickmobile.marsupials.DAO

data class TempKeyReference(
        val id: Int,
        val tempKey: Int,
        val relevantTable: String,
        val relevantColumn: String
)
