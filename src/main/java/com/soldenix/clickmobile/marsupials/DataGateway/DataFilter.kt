/*
 * Base type for query filters that render themselves as SQL condition text.
 */
package com.soldenix.clickmobile.marsupials.DataGateway

abstract class DataFilter {
    abstract fun toSql(): String
}
