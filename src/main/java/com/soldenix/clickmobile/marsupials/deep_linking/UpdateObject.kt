/*
 * Update request: target collection, integer key and Bundle of property values.
 */
package com.soldenix.clickmobile.marsupials.deep_linking

import android.os.Bundle

class UpdateObject(val collection: String, val key: Int, val values: Bundle) : DeepLinking()
