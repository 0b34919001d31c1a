/*
 * Transfer states that S3.convertStatus maps AWS TransferState values into.
 */
package com.soldenix.clickmobile.marsupials.Files

enum class TransferStatus {
    UNKNOWN, WAIT, IN_PROGRESS, PAUSED, CANCELED, FAILED, COMPLETED
}
