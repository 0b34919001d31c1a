package com.soldenix.clickmobile.marsupials.Settings

import android.util.Pair

import com.soldenix.clickmobile.marsupials.trimSpaces

import java.util.ArrayList

class KeywordsParser {
    companion object {
        private val SPECIAL_CHARS = arrayOf("\n", "\r")
        private val PROPERTY_REGEX = Regex("^[a-zA-Z0-9]+\\.[a-zA-Z0-9]+$")
        private val PROPERTY_REGEX_THIRD = Regex("^[a-zA-Z0-9]+\\.[a-zA-Z0-9]+\\.[a-zA-Z0-9]+$")

        /**
         * Parses a string to [Pair]s of special char and a property, such as '[desc][Install.Address]'.
         */
        fun toProperties(stringTpParse: String): ArrayList<Pair<String, String>> {
            var customProperty = false
            val ret = arrayListOf<Pair<String, String>>()
            // Splitting on both brackets yields empty pieces between "][" and at the ends; only
            // trailing empties are dropped, so "[desc][Install.Address]" gives "", "desc", "",
            // "Install.Address".
            val array = stringTpParse.split("\\[|\\]".toRegex())
                    .let { it.take(it.indexOfLast { p -> p.isNotEmpty() } + 1) }.toTypedArray()
            var arrayIndex = 0

            // Elements are consumed in pairs: a non-property element takes the next element as its
            // property name, and that next element is then skipped.
            array.forEach { property ->
                if (customProperty) {
                    /* This element was already taken as the property of the previous one */
                    ++arrayIndex
                    customProperty = false
                } else {
                    val splitted = KeywordsParser.isProperty(property)
                    var propertyName = ""
                    var specialChar = property
                    if (splitted) {
                        // Only the part after the dot is kept, so "ServiceOrder.Date" yields
                        // "Date"; the regex guarantees exactly one dot.
                        propertyName = property.split(".")[1]
                        /* PROPERTY are specified with only one prefix, such as '[desc][ServiceOrder.Date]' */
                        val propertyTrimmed = property.trimSpaces()
                        // The regex forbids newline characters, so the trimmed first character can
                        // never be one of SPECIAL_CHARS and this branch yields "".
                        specialChar = if (KeywordsParser.SPECIAL_CHARS.contains(propertyTrimmed[0].toString())) {
                            propertyTrimmed[0].toString()
                        } else {
                            /* Change this appropriately if there will be a property without prefix */
                            ""
                        }
                    } else if (array.size > 1 && arrayIndex + 1 < array.size) {
                        propertyName = if (array[arrayIndex + 1].contains(".")) {
                            /* Change this appropriately if there will be an object property without prefix */
                            array[arrayIndex + 1].split(".", limit = 2)[1]
                        } else array[arrayIndex + 1]
                        customProperty = true
                    }

                    ret.add(Pair(specialChar, propertyName))
                    ++arrayIndex
                }

            }

            return ret
        }

        /**
         * Checks if the given string is an immediate property of the SO, the string needs to be formatted like
         * `SO_NAME.PROPERTY_NAME`.
         */
        private fun isProperty(str: String): Boolean {
            return str.matches(PROPERTY_REGEX)
        }

        /**
         * Gets the property level of the string, such as:
         *
         * String | Level
         * --- | ---
         * "[SO_NAME.PROPERTY_NAME.PROPERTY2_NAME]" | 2
         * "[COMPANY.PROPERTY_NAME]" | 1
         */
        fun getPropertyLevel(str: String): Int {
            // Counts every dot, brackets included, so "[A.B.C]" is level 2.
            return str.count { c -> c == '.' }
        }
    }
}
