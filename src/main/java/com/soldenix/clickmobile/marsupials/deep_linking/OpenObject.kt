/*
 * Deep link result naming one object by collection and integer key.
 */
package com.soldenix.clickmobile.marsupials.deep_linking

class OpenObject(val collection: String, val key: Int) : DeepLinking()
