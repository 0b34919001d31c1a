/*
 * Describes a property reached through another collection; toString prints the name, the
 * collection and the multi-value flag, leaving out parentCollection.
 */
package com.soldenix.clickmobile.marsupials.Settings

data class IndirectProperty(val propName: String,
                            val collectionName: String,
                            val parentCollection: String,
                            val isMultiValue: Boolean) {
    override fun toString(): String {
        return "Property: $propName, Collection: $collectionName, isMultiValue: $isMultiValue"
    }
}
