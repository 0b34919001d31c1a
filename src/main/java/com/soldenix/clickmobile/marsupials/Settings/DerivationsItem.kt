/*
 * Splits a derivation's From and To strings of the form Collection.Property into their two parts.
 */
package com.soldenix.clickmobile.marsupials.Settings

private const val SPLIT_CHAR = "."

class DerivationsItem {
    var derivationTo: String? = null
    var derivationFrom: String? = null

    fun getFromProperty(): String? = getPropertyName(derivationFrom)

    fun getToProperty(): String? = getPropertyName(derivationTo)

    fun getFromCollection(): String? = getCollectionName(derivationFrom)

    fun getToCollection(): String? = getCollectionName(derivationTo)

    /**
     * A name comes back only when there are exactly two tokens: "Order.Status" gives "Order" and
     * "Status", while "a.b.c", "Status" or null give null for both parts.
     */
    private fun getCollectionName(derivation: String?): String? {
        val tokens = split(derivation)

        return if (tokens != null && tokens.size == 2) tokens[0] else null
    }

    private fun getPropertyName(derivation: String?): String? {
        val tokens = split(derivation)

        return if (tokens != null && tokens.size == 2) tokens[1] else null
    }

    /**
     * The delimiter is matched literally, not as a regular expression.
     */
    private fun split(derivation: String?): List<String>? {
        return derivation?.split(SPLIT_CHAR)
    }

    override fun toString(): String {
        return "[derivationFrom = $derivationFrom, derivationTo = $derivationTo]"
    }
}
