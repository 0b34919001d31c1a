/*
 * Exception whose fixed message is its class name, for a failed upload.
 */
package com.soldenix.clickmobile.marsupials.exceptions

class UploadFileException : Exception("UploadFileException")
