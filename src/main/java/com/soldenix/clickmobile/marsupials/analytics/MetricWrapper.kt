package com.soldenix.clickmobile.marsupials.analytics

import com.soldenix.clickmobile.marsupials.StopWatch

/**
 * A metric wrapper class for wrapping the metric object.
 * Used to store time to execute an action.
 */
class MetricWrapper constructor(context: String, operation: String) {
    val metric: Metric = Metric(context = context, operation = operation)
    private val stopWatch: StopWatch = StopWatch()

    /**
     * Will start the metric
     */
    fun start() {
        stopWatch.start()
        // The wall-clock start is recorded next to the stopwatch so the reported StartAt lines up
        // with the measured interval.
        this.metric.startAt = System.currentTimeMillis()
    }

    /**
     * Will end the metric
     */
    fun stop() {
        // Duration is whatever the stopwatch reports at this moment; calling stop without start
        // leaves it to the stopwatch's own default.
        this.metric.duration = stopWatch.duration
    }

    /**
     * Will end the metric
     */
    fun stop(value: Long) {
        // Overrides the measured time with a caller-supplied duration, ignoring the stopwatch.
        this.metric.duration = value
    }
}
