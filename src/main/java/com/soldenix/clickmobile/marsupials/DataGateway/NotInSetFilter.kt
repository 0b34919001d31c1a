/*
 * Builds a SQL fragment of the form " property NOT IN (...)" from a JSON array of keys, for use as
 * a filter clause; numbers, booleans and JSON null are written bare and every other element is
 * quoted.
 */
package com.soldenix.clickmobile.marsupials.DataGateway

import org.json.JSONArray
import org.json.JSONObject

data class NotInSetFilter(val property: String, val arrayOfKeys: JSONArray) : DataFilter() {
    override fun toSql(): String {
        var sqlIn = ""
        // An empty array yields an empty string instead of a clause.
        if (arrayOfKeys.length() > 0) {
            val builder = StringBuilder(arrayOfKeys.length()).
                append(" ").
                append(property).
                append(" NOT IN (")

            for (i in 0 until arrayOfKeys.length()) {
                val element = arrayOfKeys.get(i)
                if (element is Number || element is Boolean || element == JSONObject.NULL) {
                    builder.append(element.toString())
                } else {
                    builder.append("'")
                    // Double single quotes so the key stays a literal
                    builder.append(element.toString().replace("'", "''"))
                    builder.append("'")
                }
                builder.append(",")
            }

            // Drops the trailing comma; e.g. property Key and keys [1, "a'b"] give " Key NOT IN
            // (1,'a''b')".
            builder.deleteCharAt(builder.length - 1)
            builder.append(")")
            sqlIn = builder.toString()
        }

        return sqlIn
    }

}
