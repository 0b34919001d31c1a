package com.soldenix.clickmobile.marsupials

/**
 * The save of one signed-in user: links the user name being saved to the sign-in chain
 * (activity, network and final callback) it belongs to.
 */
class SaveUserTask(val parent: SaveUserFromAuthenticationCallback, val userName: String)
