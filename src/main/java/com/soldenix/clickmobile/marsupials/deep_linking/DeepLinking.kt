/*
 * Turns an incoming Android Intent whose data URI uses the sfmobilenative scheme into a typed
 * DeepLinking value. Intent extension functions test the scheme, copy or clear the URI, and
 * toDeepLink chooses a factory by the URI host: openFactory for open, updateFactory for update.
 * Each factory reads the collection, key and property query parameters, parses the key as an Int
 * and builds an OpenCollection, OpenObject or UpdateObject. Each rejected link is logged through
 * LogManager as a warning or error and yields null.
 */
package com.soldenix.clickmobile.marsupials.deep_linking

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.soldenix.clickmobile.marsupials.Logs.LogManager

/**
 * Result type of toDeepLink; the shown subclasses are OpenCollection, OpenObject and UpdateObject.
 */
sealed class DeepLinking

const val DEEP_LINKING_SCHEMA: String = "sfmobilenative"
private const val TAG: String = "DeepLinking"
const val ACTION_OPEN: String = "open"
const val ACTION_UPDATE: String = "update"
const val PARAM_COLLECTION: String = "collection"
const val PARAM_OBJECT_KEY: String = "key"
const val PARAM_UPDATE_PROPERTY_NAME: String = "property_name"
const val PARAM_UPDATE_PROPERTY_VALUE: String = "property_value"

/**
 * False when the intent has no data or the data has no scheme.
 */
fun Intent.isDeepLinking(): Boolean =
        data?.scheme?.equals(
                DEEP_LINKING_SCHEMA,
                true
        ) ?: false

/**
 * Takes over the other intent's data only when it is a deep link; otherwise this intent keeps its
 * own data.
 */
fun Intent.copyDeepLinking(intent: Intent) {
    if (intent.isDeepLinking()) {
        data = intent.data
    }
}

/**
 * Intents whose data is not a deep link are left unchanged.
 */
fun Intent.clearDeepLinking() {
    if (isDeepLinking()) {
        data = Uri.parse("")
    }
}

fun Intent.toDeepLink(): DeepLinking? = when {
    isDeepLinking() -> {
        // Non-null here because isDeepLinking returns false for null data.
        val u = data!!
        val curCollection = u.getQueryParameter(PARAM_COLLECTION)
        val curObjectKey = u.getQueryParameter(PARAM_OBJECT_KEY)

        when (u.host) {
            ACTION_OPEN -> openFactory(curCollection, curObjectKey)
            ACTION_UPDATE -> updateFactory(
                    u.getQueryParameter(PARAM_UPDATE_PROPERTY_NAME),
                    u.getQueryParameter(PARAM_UPDATE_PROPERTY_VALUE),
                    curCollection,
                    curObjectKey
            )

            else -> {
                LogManager.getLogManager().WriteLog(TAG,
                        LogManager.LogLevel.warning,
                        "deepLinkingFactory: unsupported action"
                )
                null
            }
        }
    }

    else -> {
        LogManager.getLogManager().WriteLog(TAG,
                LogManager.LogLevel.warning,
                "deepLinkingFactory: intent schema not as expected: $DEEP_LINKING_SCHEMA, actual: $scheme"
        )
        null
    }
}

@Suppress("SameParameterValue")
private fun updateFactory(
        name: String?,
        value: String?,
        curCollection: String?,
        curObjectKey: String?
): UpdateObject? = when {
    // Collection and key are checked before name and value, so a link missing all four logs only
    // the collection and key warning.
    curCollection != null && curObjectKey != null -> when {
        name == null || value == null -> {
            LogManager.getLogManager().WriteLog(TAG,
                    LogManager.LogLevel.warning,
                    "deepLinkingFactory: action update called but property name and value are missing"
            )
            null
        }

        else -> try {
            UpdateObject(
                    curCollection,
                    Integer.parseInt(curObjectKey),
                    Bundle().apply {
                        putString(
                                name,
                                value
                        )
                    }
            )
        } catch (e: Exception) {
            LogManager.getLogManager().WriteLog(TAG,
                    LogManager.LogLevel.error,
                    "deepLinkingFactory: parse ket value failed: $e"
            )
            null
        }
    }

    else -> {
        LogManager.getLogManager().WriteLog(TAG,
                LogManager.LogLevel.warning,
                "deepLinkingFactory: action update called but collection and key are missing"
        )
        null
    }
}

/**
 * A collection alone gives OpenCollection, collection plus key gives OpenObject, and a key without
 * a collection or neither parameter gives null, logging the same warning in both cases.
 */
private fun openFactory(curCollection: String?, curObjectKey: String?): DeepLinking? =
        when (curObjectKey) {

            null -> when (curCollection) {
                null -> {
                    LogManager.getLogManager().WriteLog(TAG,
                            LogManager.LogLevel.warning,
                            "deepLinkingFactory: action open called but collection and key are missing"
                    )
                    null
                }

                else -> OpenCollection(curCollection)
            }

            else -> when (curCollection) {

                null -> {
                    LogManager.getLogManager().WriteLog(TAG,
                            LogManager.LogLevel.warning,
                            "deepLinkingFactory: action open called but collection and key are missing"
                    )
                    null
                }

                else -> try {
                    OpenObject(
                            curCollection,
                            Integer.parseInt(curObjectKey)
                    )
                } catch (e: Exception) {
                    LogManager.getLogManager().WriteLog(TAG,
                            LogManager.LogLevel.error,
                            "deepLinkingFactory: parse ket value failed: $e"
                    )
                    null
                }
            }
        }
