package com.soldenix.clickmobile.marsupials.deep_linking

/**
 * Result of parsing a deep-link intent; subclasses are OpenCollection, OpenObject and
 * UpdateObject.
 */
sealed class DeepLinking
