/*
 * Builds an SQL IN condition that matches one property against a set of values, quoting strings
 * and inserting other values as they print.
 */
package com.soldenix.clickmobile.marsupials.DataGateway

data class InSetFilter(
    val property: String,
    val set: Set<Any>
) : DataFilter() {
    override fun toSql(): String {
        // An empty set yields an empty string instead of an invalid "IN ()".
        if (set.isEmpty()) {
            return ""
        }
        val it = set.iterator()
        val sql = StringBuilder()
        sql.append(" ").append(property).append(" IN (")
        while (it.hasNext()) {
            val value = it.next()
            // need to add ' for string values, escaping embedded quotes
            if (value is String) {
                sql.append("'").append(value.toString().replace("'", "''")).append("'")
            } else {
                sql.append(value.toString())
            }
            sql.append(",")
        }
        // The set is non-empty here, so a trailing comma is always present: {"a", 3} gives " p IN
        // ('a',3)".
        sql.deleteCharAt(sql.lastIndex)
        sql.append(")")

        return sql.toString()

    }


}
