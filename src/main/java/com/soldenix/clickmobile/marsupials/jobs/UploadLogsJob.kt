/*
 * Describes a log-upload job. The annotated properties hold the query: server key, user, time
 * range as epoch milliseconds and minimum log level. The overrides give the Job base its action
 * name "UploadLogs", id 1 and UploadLogsService as the class that runs it.
 */
package com.soldenix.clickmobile.marsupials.jobs

class UploadLogsJob(@JobProperty var serverKey: Long = 0,
                    @JobProperty var from: Long = 0,
                    @JobProperty var to: Long = 0,
                    @JobProperty var user: String = "",
                    @JobProperty var minLogLevel: String = "") : Job() {
    companion object {
        private const val TAG = "UploadLogsJob"
    }

    override val actionName: String get() {
        return "UploadLogs"
    }

    override val jobId: Int get() {
        return 1
    }

    override val serviceClass: Class<*> get() {
        return UploadLogsService::class.java
    }

    /**
     * Used in log messages by UploadLogsService; serverKey is left out.
     */
    override fun toString(): String {
        return "user: $user, fromDate: $from, toDate: $to, minLogLevel: $minLogLevel"
    }
}
