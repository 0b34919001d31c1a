/*
 * Exception whose fixed message is its class name, for a failed download.
 */
package com.soldenix.clickmobile.marsupials.exceptions

class DownloadFileException : Exception("DownloadFileException")
