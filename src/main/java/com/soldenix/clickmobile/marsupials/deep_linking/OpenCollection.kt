/*
 * Deep link result asking to open a whole collection by name.
 */
package com.soldenix.clickmobile.marsupials.deep_linking

class OpenCollection(val collection: String) : DeepLinking()
