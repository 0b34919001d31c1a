/*
 * Immutable value holding a count, a duration sum in seconds and a type key.
 */
package com.soldenix.clickmobile.marsupials.DAO

data class TypeSummary(
        val count: Int,
        val durationSumSeconds: Long,
        val typeKey: Int
)
