/*
 * Marker annotation for properties, kept at runtime so reflection can read it; UploadLogsJob tags
 * its constructor properties with it.
 */
package com.soldenix.clickmobile.marsupials.jobs

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.PROPERTY)
annotation class JobProperty
