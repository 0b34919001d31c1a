/*
 * Filters rows on the CM_isIndirect column, which is stored as the text 'true'.
 */
package com.soldenix.clickmobile.marsupials.DataGateway

data class IndirectObjectFilter(
    val isIndirect: Boolean

) : DataFilter() {
    override fun toSql(): String {
        // The false case also matches NULL, because <> alone would exclude rows that have no
        // value.
        return if (isIndirect) {
            "CM_isIndirect == 'true'"
        } else {
            "(CM_isIndirect <> 'true' OR CM_isIndirect IS NULL)"
        }
    }

}
