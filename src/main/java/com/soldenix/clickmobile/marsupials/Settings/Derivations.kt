/*
 * Holds derivation items and picks those whose From collection matches; a null list gives an empty
 * result.
 */
package com.soldenix.clickmobile.marsupials.Settings

class Derivations {
    var derivationsItems: ArrayList<DerivationsItem>? = null

    fun byCollection(fromCollection: String): List<DerivationsItem> {
        return derivationsItems?.filter { obj: DerivationsItem -> obj.getFromCollection() == fromCollection } ?: ArrayList()
    }
}
