/*
 * Schedules a background service through AlarmManager and keeps enough state to rebuild the same
 * job later. Each concrete job describes itself through an Intent: buildIntent writes the schedule
 * values and every @JobProperty property into extras, and initWith reads them back into a fresh
 * instance. Jobs can be parked in SharedPreferences as JSON (intent URI plus extras) and restarted
 * by startPendingJobs, or restarted from a notification through handleNotificationIntent. Both
 * paths recreate the job by class name with a no-argument constructor, then call initWith and
 * start. The single intent field is shared state, so buildIntent must run before any PendingIntent
 * is made.
 */
package com.soldenix.clickmobile.marsupials.jobs

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Parcelable
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.soldenix.clickmobile.marsupials.ClickMobile
import com.soldenix.clickmobile.marsupials.ClickMobileApplication
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Logs.LogManager.LogLevel
import com.soldenix.clickmobile.marsupials.Notifications.NotificationSoundManager
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.Notifications
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.jvmName
import org.json.JSONArray
import org.json.JSONObject

abstract class Job {
    companion object {
        private const val PREF_NAME = "pending_jobs"
        private const val PREF_JOBS_ARRAY = "jobs_array"
        private const val PREF_JOB_URI = "uri"
        private const val PREF_JOB_EXTRAS = "extras"
        const val TAG = "Job"

        private val context: Context
            get() = ClickMobileApplication.getAppContext()

        private val alarmManager: AlarmManager
            get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        private val sharedPreferences: SharedPreferences
            get() = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        /**
         * Parses a fresh copy on every read, keyed by job id as a string. Edits only persist once
         * passed to setPendingJobs. With nothing saved, the default gives an empty map.
         */
        private val storedJobs: JSONObject
            get() = JSONObject(sharedPreferences.getString(PREF_JOBS_ARRAY, "{}"))

        /**
         * apply() writes asynchronously, and the whole map is replaced, so the last write wins.
         */
        private fun setPendingJobs(jobs: JSONObject) =
                sharedPreferences.edit().putString(PREF_JOBS_ARRAY, jobs.toString()).apply()

        /**
         * Removing an id that is not stored leaves the map unchanged but still rewrites it.
         */
        fun removePendingJob(jobId: Int) {
            val jobs = storedJobs
            jobs.remove(jobId.toString())
            setPendingJobs(jobs)
        }

        private fun addPendingJob(job: Job) {
            synchronized(syncObj) {
                // cancel() clears the job's alarms and its stored entry, so a parked job has no
                // live alarm. storedJobs is read afterwards so the removal is already reflected.
                job.cancel()
                val jobInfo = JSONObject()
                // toUri keeps the action, component and scalar extras with their types. Arrays are
                // only kept by the JSON extras built below.
                jobInfo.put(PREF_JOB_URI, job.intent.toUri(0))
                val jobExtras = JSONObject()
                for (key in job.intent.extras.keySet())
                    // JSONObject.wrap turns primitive arrays into JSONArray, which jsonArrayExtra
                    // later turns back into typed arrays.
                    jobExtras.put(key, JSONObject.wrap(job.intent.extras.get(key)))
                jobInfo.put(PREF_JOB_EXTRAS, jobExtras.toString())
                val jobs = storedJobs
                jobs.put(job.jobId.toString(), jobInfo)
                setPendingJobs(jobs)
            }
        }

        fun startPendingJobs() {
            val jobs = storedJobs
            // Iterates a snapshot, while removePendingJob rereads and rewrites preferences for
            // each entry.
            for(jobId in jobs.keys()) {
                try {
                    val jobInfo = jobs.getJSONObject(jobId)
                    val intent = Intent.parseUri(jobInfo.getString(PREF_JOB_URI), 0)
                    // Restore the saved extras, then recreate the job from its stored class name
                    val jobExtras = JSONObject(jobInfo.getString(PREF_JOB_EXTRAS))
                    for (extraName in jobExtras.keys()) {
                        val data = jobExtras.get(extraName).let { if (it is JSONArray) jsonArrayExtra(intent, extraName, it) else it }
                        // JSONObject.wrap stored the extras, so only types JSON gives back, or the
                        // typed arrays rebuilt from JSON arrays, can show up here; any other type
                        // throws, and the whole entry is logged and dropped. JSON gives a long that
                        // fits an int back as an Int: it stays a Long when the stored URI carried it
                        // as one. Float, Char and Double extras keep the typed value from the URI.
                        if (intent.extras?.get(extraName).let { it is Float || it is Char || it is Double }) continue
                        when (data) {
                            is Boolean -> intent.putExtra(extraName, data)
                            is Int -> if (intent.extras?.get(extraName) is Long) intent.putExtra(extraName, data.toLong()) else intent.putExtra(extraName, data)
                            is IntArray -> intent.putExtra(extraName, data)
                            is Long -> intent.putExtra(extraName, data)
                            is LongArray -> intent.putExtra(extraName, data)
                            is Double -> intent.putExtra(extraName, data)
                            is DoubleArray -> intent.putExtra(extraName, data)
                            is Float -> intent.putExtra(extraName, data)
                            is FloatArray -> intent.putExtra(extraName, data)
                            is Char -> intent.putExtra(extraName,  data)
                            is CharArray -> intent.putExtra(extraName, data)
                            is String -> intent.putExtra(extraName, data)
                            else -> throw UnsupportedOperationException("UnSupported field type")
                        }
                    }
                    // start() calls buildIntent again, so the properties just restored by initWith
                    // are what get scheduled.
                    val job = Class.forName(intent.getStringExtra(RESCHEDULING_JOB_CLASS)).newInstance() as Job
                    job.initWith(intent)
                    job.start()
                }
                catch(ex: Exception) {
                    // On failure, the raw stored entry is logged for diagnosis.
                    LogManager.getLogManager().WriteLog(TAG, LogLevel.error,  "run pending job failed: " + jobs.getJSONObject(jobId))
                }
                // Runs after the try/catch, so each entry is removed whether it started or failed;
                // failed entries are not retried.
                removePendingJob(jobId.toInt())
            }
        }

        /**
         * Looks up a property named like the extra, declared directly on the stored job class, and
         * uses its type to rebuild the array. For example, a property ids: IntArray saved as [3,5]
         * becomes IntArray {3, 5}. With no such property, or another type, the JSONArray is
         * returned unchanged, and the caller's when then throws.
         */
        private fun jsonArrayExtra(intent: Intent, extraName: String, array: JSONArray): Any? {
            val prop = Class.forName(intent.getStringExtra(RESCHEDULING_JOB_CLASS)).kotlin.declaredMemberProperties.firstOrNull { it.name == extraName }
            return when (prop?.returnType?.classifier) {
                IntArray::class -> IntArray(array.length()) { array.getInt(it) }
                LongArray::class -> LongArray(array.length()) { array.getLong(it) }
                DoubleArray::class -> DoubleArray(array.length()) { array.getDouble(it) }
                FloatArray::class -> FloatArray(array.length()) { array.getDouble(it).toFloat() }
                // Each char comes back as a string, and its first character is taken.
                CharArray::class -> CharArray(array.length()) { array.getString(it)[0] }
                else -> array
            }
        }

        /**
         * Locks only addPendingJob; the other preference edits run without it.
         */
        val syncObj = Object()

        private const val EX_DELAY = "de"
        private const val EX_PERIODIC = "pe"
        private const val EX_CANCEL_AT = "ca"
        const val EX_CANCELLATION_INTENT = "ci"

        const val EX_JOB_ID = "ji"

        const val RESCHEDULING_JOB_ACTION = "rj"
        const val RESCHEDULING_JOB_INTENT = "rji"
        const val RESCHEDULING_JOB_CLASS = "rjic"

        fun isJobNotificationIntent(intent: Intent) = intent.action == RESCHEDULING_JOB_ACTION

        /**
         * Copies only the action, nested job intent and class name, which is all
         * handleNotificationIntent reads.
         */
        fun copyJobNotificationData(srcIntent: Intent, dstIntent: Intent) {
            dstIntent.action = RESCHEDULING_JOB_ACTION
            dstIntent.putExtra(RESCHEDULING_JOB_INTENT, srcIntent.getParcelableExtra<Parcelable>(RESCHEDULING_JOB_INTENT))
            dstIntent.putExtra(RESCHEDULING_JOB_CLASS, srcIntent.getStringExtra(RESCHEDULING_JOB_CLASS))
        }

        /**
         * Expects the nested intent and class name put in by createUnAuthorizedNotification. A
         * missing extra throws here, and the error is logged instead of crashing the caller.
         */
        fun handleNotificationIntent(intent: Intent) {
            try {
                val job = Class.forName(intent.getStringExtra(Job.RESCHEDULING_JOB_CLASS)).newInstance() as Job
                job.initWith(intent.getParcelableExtra(Job.RESCHEDULING_JOB_INTENT)!!)
                job.start()
            } catch (ex: Exception) {
                LogManager.getLogManager().WriteLog(TAG, LogLevel.error, "handle notification intent failed: error: $ex, intent: $intent")
            }
        }
    }

    /**
     * Used as the alarm request code, the notification id and the key in the stored pending map,
     * so it must be unique per job type.
     */
    abstract val jobId: Int
    abstract val serviceClass: Class<*>
    abstract val actionName: String
    /**
     * Reused for every build, so putExtra overwrites the same keys and repeated buildIntent calls
     * give the same result.
     */
    private val intent = Intent()

    /**
     * All times are in milliseconds, and 0 means unset. delay is relative to start, periodic is
     * the repeat interval, and cancelAt is a wall-clock epoch time.
     */
    private var delay = 0L
    private var periodic = 0L
    private var cancelAt = 0L

    /**
     * These setters return the job for chaining. They only take effect at the next buildIntent,
     * through start, update, cancel or pushToPendingJobs.
     */
    fun setDelay(delay: Long): Job { this.delay = delay; return this }
    fun setPeriodic(periodic: Long): Job { this.periodic = periodic; return this }
    fun cancelAt(cancelAt: Long): Job { this.cancelAt = cancelAt; return this }

    private fun isRepeatJob() = periodic > 0


    fun hasDelay() = delay > 0
    private fun hasCancellationTime() = cancelAt > 0

    private fun buildIntent() {
        intent.action = actionName
        intent.setClass(context, serviceClass)
        intent.putExtra(EX_DELAY, delay)
        intent.putExtra(EX_PERIODIC, periodic)
        intent.putExtra(EX_CANCEL_AT, cancelAt)
        intent.putExtra(EX_JOB_ID, jobId)

        // Copy every @JobProperty field of the concrete job into the intent extras
        for (prop in this::class.declaredMemberProperties) {
            // Properties without the annotation are never written, so they are lost across
            // rescheduling.
            if(!prop.annotations.any { it is JobProperty } )
                continue
            @Suppress("UNCHECKED_CAST")
            val getter = (prop as KProperty1<Job, *>).getter
            val fieldName = prop.name
            // The classifier ignores nullability, so a String? property holding null falls into
            // the String branch and the cast throws.
            when (prop.returnType.classifier) {
                Boolean::class -> intent.putExtra(fieldName,  getter.call(this) as Boolean)
                Int::class -> intent.putExtra(fieldName, getter.call(this) as Int)
                IntArray::class -> intent.putExtra(fieldName, getter.call(this) as IntArray)
                Long::class -> intent.putExtra(fieldName,  getter.call(this) as Long)
                LongArray::class -> intent.putExtra(fieldName, getter.call(this) as LongArray)
                Double::class -> intent.putExtra(fieldName,  getter.call(this) as Double)
                DoubleArray::class -> intent.putExtra(fieldName, getter.call(this) as DoubleArray)
                Float::class -> intent.putExtra(fieldName,  getter.call(this) as Float)
                FloatArray::class -> intent.putExtra(fieldName, getter.call(this) as FloatArray)
                Char::class -> intent.putExtra(fieldName,  getter.call(this) as Char)
                CharArray::class -> intent.putExtra(fieldName, getter.call(this) as CharArray)
                String::class -> intent.putExtra(fieldName, getter.call(this) as String)
                else -> throw UnsupportedOperationException("UnSupported field type")
            }
        }
    }

    fun initWith(intent: Intent) {
        // With flags 0, fillIn only copies fields that this.intent has not set, but extras are
        // always merged in.
        this.intent.fillIn(intent, 0)
        this.intent.setClass(context, serviceClass)
        intent.action = actionName
        intent.putExtra(EX_JOB_ID, jobId)

        // Missing extras read as 0, which means no delay, a one-shot job and no cancellation time.
        this.delay = this.intent.getLongExtra(EX_DELAY, 0)
        this.periodic = this.intent.getLongExtra(EX_PERIODIC, 0)
        this.cancelAt = this.intent.getLongExtra(EX_CANCEL_AT, 0)

        // Restore every mutable @JobProperty field from the intent extras
        for (prop in this::class.declaredMemberProperties) {
            // val properties are skipped because they have no setter, even when annotated.
            if(!prop.annotations.any { it is JobProperty } || prop !is KMutableProperty1<*, *>)
                continue
            // Lets private annotated properties be set through reflection.
            prop.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val setter = (prop as KMutableProperty1<Job, Any>).setter
            val fieldName = prop.name
            // Missing scalar extras give false, 0 or ' ', while missing arrays and strings give
            // null.
            when (prop.returnType.classifier) {
                Boolean::class -> setter.call(this, intent.getBooleanExtra(fieldName, false))
                Int::class -> setter.call(this, intent.getIntExtra(fieldName, 0))
                IntArray::class -> setter.call(this, intent.getIntArrayExtra(fieldName))
                Long::class -> setter.call(this, intent.getLongExtra(fieldName, 0))
                LongArray::class -> setter.call(this, intent.getLongArrayExtra(fieldName))
                Double::class -> setter.call(this, intent.getDoubleExtra(fieldName, 0.0))
                DoubleArray::class -> setter.call(this, intent.getDoubleArrayExtra(fieldName))
                Float::class -> setter.call(this,  intent.getFloatExtra(fieldName, 0f))
                FloatArray::class -> setter.call(this, intent.getFloatArrayExtra(fieldName))
                Char::class -> setter.call(this, intent.getCharExtra(fieldName, ' '))
                CharArray::class -> setter.call(this, intent.getCharArrayExtra(fieldName))
                String::class -> setter.call(this, intent.getStringExtra(fieldName))
                else -> throw UnsupportedOperationException("UnSupported field type")
            }
        }
    }

    /**
     * For example, delay 90000 and periodic 1800000 print as "delay: 90s, periodic: 30m".
     */
    override fun toString() = "delay: ${TimeUnit.MILLISECONDS.toSeconds(delay)}s, " +
            "periodic: ${TimeUnit.MILLISECONDS.toMinutes(periodic)}m, " +
            "cancelAt: ${if (cancelAt > 0) Date(cancelAt) else "None"}, intent: $intent"


    /**
     * Always false, so start always passes FLAG_CANCEL_CURRENT and replaces any earlier
     * PendingIntent for this job.
     */
    private fun isParallelJob() = false

    /**
     * Repeating jobs are timed on the wall clock, and one-shot jobs on elapsed time since boot.
     * For example, delay 60000 fires about a minute after start either way. Only repeating jobs
     * get the separate alarm at cancelAt.
     */
    fun start() {
        LogManager.getLogManager().WriteLog(TAG, LogLevel.debug,  "schedule job: ${toString()}")
        buildIntent()
        val pendingIntent = createPendingIntent(if(isParallelJob()) 0 else  PendingIntent.FLAG_CANCEL_CURRENT)
        if (isRepeatJob()) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, periodic, pendingIntent)
            if (hasCancellationTime())
                alarmManager.set(AlarmManager.RTC_WAKEUP, cancelAt, createCancellationPendingIntent())
        }
        else
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent)
    }

    /**
     * The request code is jobId, so the same job with the same intent action and component
     * resolves to the same PendingIntent. That match is what lets cancel() find it.
     */
    private fun createPendingIntent(flags: Int = 0)  =
            PendingIntent.getService(context, jobId, intent, flags)

    /**
     * The job's intent is nested under EX_CANCELLATION_INTENT, so JobCancellationService receives
     * exactly the intent whose alarm it should stop.
     */
    private fun createCancellationPendingIntent(flags: Int = 0): PendingIntent {
        val cancellationIntent = Intent()
        cancellationIntent.fillIn(intent, intent.flags)
        cancellationIntent.setClass(context, JobCancellationService::class.java)
        cancellationIntent.putExtra(Job.EX_CANCELLATION_INTENT, intent)
        return PendingIntent.getService(context, 0, cancellationIntent, flags)
    }

    /**
     * buildIntent runs first so the PendingIntents match those made by start. AlarmManager.cancel
     * matches on action, component and request code, not on extras.
     */
    fun cancel() {
        LogManager.getLogManager().WriteLog(TAG, LogLevel.debug,  "cancelling job: ${toString()}")
        removePendingJob(jobId)
        buildIntent()
        alarmManager.cancel(createPendingIntent())
        alarmManager.cancel(createCancellationPendingIntent())
    }

    fun update() {
        buildIntent()
        // Re-arms a repeating alarm with its first firing one period from now. This is skipped
        // when a cancel time is 15 seconds away or less; for example, cancelAt 10000 ms ahead
        // leaves the alarm as it is. One-shot jobs are never touched here.
        if (isRepeatJob() && (!hasCancellationTime() || cancelAt - System.currentTimeMillis() > 15000))
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + periodic, periodic, createPendingIntent(PendingIntent.FLAG_CANCEL_CURRENT))
    }

    fun createUnAuthorizedNotification() {
        // The alarms are stopped first, so the job only runs again if the notification leads back
        // to handleNotificationIntent.
        cancel()
        val builder = Notifications.getBuilder(context, Notifications.Channel.JOBS)
        builder.setContentTitle("Scheduled job failed")
        builder.setContentText("Please log in")
        builder.setSmallIcon(R.mipmap.notification_icon)
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.notification_icon))
        builder.setWhen(System.currentTimeMillis())
        builder.setAutoCancel(true)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setSound(NotificationSoundManager().getSelectedSoundUri())
        val launchIntent = Intent(context, ClickMobile::class.java)
        launchIntent.action = RESCHEDULING_JOB_ACTION
        // The nested intent and class name are what handleNotificationIntent needs to rebuild this
        // job.
        launchIntent.putExtra(RESCHEDULING_JOB_INTENT, intent)
        launchIntent.putExtra(RESCHEDULING_JOB_CLASS, this::class.jvmName)
        // The job's extras are also copied flat onto the launch intent, next to the nested copy.
        launchIntent.putExtras(intent)
        launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Both the request code and the notification id are jobId, so a newer notification for the
        // same job replaces the older one.
        builder.setContentIntent(PendingIntent.getActivity(context, jobId, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT))
        NotificationManagerCompat.from(context).notify(jobId, builder.build())
    }

    fun pushToPendingJobs() {
        buildIntent()
        // The class name is added after buildIntent so it survives into the stored extras, and
        // startPendingJobs needs it to recreate the job.
        intent.putExtra(RESCHEDULING_JOB_CLASS, this::class.jvmName)
        addPendingJob(this)
    }

    /**
     * AlarmManager adds EXTRA_ALARM_COUNT to delivered intents. This reads this.intent, so it is
     * only non-zero after initWith has received a delivered intent.
     */
    fun getJobCallsCount() = intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, 0)
}
