/*
 * Contract for rules run against a DAO object, returning a Boolean result.
 */
package com.soldenix.clickmobile.marsupials.DAO.rules

import com.soldenix.clickmobile.marsupials.DAO.DAOObject

interface IObjectRules {
    fun run(dao: DAOObject) : Boolean
}
