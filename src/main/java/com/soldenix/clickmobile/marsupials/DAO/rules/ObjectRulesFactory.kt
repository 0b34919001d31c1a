package com.soldenix.clickmobile.marsupials.DAO.rules

class ObjectRulesFactory {
    companion object {
        /**
         * The match is exact and case-sensitive. Any other name, including an empty one, falls
         * back to DefaultRules. Each call returns a new instance.
         */
        fun get(objectName: String) : IObjectRules {
            // the if statement can be extended to support more object with dedicated rules
            return if (objectName == "Activity_SO") {
                ActivityRules()
            } else {
                //Apply the same rules for all other objects
                DefaultRules()
            }
        }
    }
}
