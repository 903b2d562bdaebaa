/*
 * Queues analytics events as JSON in a per-App-ID file and uploads them in batches to a configured
 * endpoint. Every queue read, queue write and timer change runs on the single worker thread, so
 * the cached queue, timer, uploading flag and backoff fields are changed from that one thread.
 * Only the network call runs on the sender thread, and its result is handed back to the worker.
 * Uploads start when a batch fills, when the flush interval passes, on flush calls, or after a
 * backoff delay.
 */
package cn.lannevel.analytics

import android.content.Context
import java.io.File
import java.net.URI
import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import org.json.JSONObject

public class AnalyticsClient(
    private val configuration: Configuration,
    queueFile: File,
    private val worker: ScheduledThreadPoolExecutor =
        ScheduledThreadPoolExecutor(1, ThreadFactory { runnable ->
            Thread(runnable, "analytics-queue").apply { isDaemon = true }
        }).apply { removeOnCancelPolicy = true },
    private val sender: ExecutorService =
        Executors.newSingleThreadExecutor(ThreadFactory { runnable ->
            Thread(runnable, "analytics-upload").apply { isDaemon = true }
        }),
    private val clock: Clock = Clock.systemUTC(),
) {
    public class Configuration @JvmOverloads constructor(
        endpoint: String,
        internal val appId: String,
        internal val writeKey: String,
        internal val appVersion: String,
        internal val batchSize: Int = 20,
        internal val flushIntervalMillis: Long = 10_000L,
    ) {
        internal val endpointUrl = URI.create(endpoint)

        init {
            val host = endpointUrl.host?.lowercase()
            val scheme = endpointUrl.scheme?.lowercase()
            require(
                host != null &&
                    endpointUrl.rawUserInfo == null &&
                    endpointUrl.rawFragment == null &&
                    (scheme == "https" || (scheme == "http" && host in loopbackHosts)),
            ) { "The analytics endpoint must use HTTPS or local loopback HTTP" }
            require(appId.matches(appIdPattern)) { "Invalid analytics App ID" }
            require(writeKey.isNotBlank() && writeKey.none(Char::isISOControl)) { "Invalid analytics write key" }
            require(appVersion.isNotBlank()) { "App version is required" }
            require(batchSize in 1..500 && flushIntervalMillis > 0) { "Invalid analytics batch timing or size" }
        }

        /**
         * Compares every field, so getInstance can tell a repeated request for the same client
         * apart from a conflicting one.
         */
        internal fun matches(other: Configuration): Boolean =
            endpointUrl == other.endpointUrl &&
                appId == other.appId &&
                writeKey == other.writeKey &&
                appVersion == other.appVersion &&
                batchSize == other.batchSize &&
                flushIntervalMillis == other.flushIntervalMillis
    }

    private val store = QueueStore(queueFile)
    private val transport = EventTransport(configuration)
    // In-memory copy of the file's contents, loaded lazily by readQueue and replaced only after a
    // successful save.
    private var queue: QueueState? = null
    private var timer: ScheduledFuture<*>? = null
    // True while a batch is with the sender; scheduleUpload does nothing then, and finishUpload
    // reschedules when the batch completes.
    private var uploading = false
    // Monotonic time before which no upload may start; retry sets it and a successful delivery
    // clears it.
    private var retryAtMillis: Long? = null
    private var retryDelayMillis = InitialRetryMillis

    @JvmOverloads
    public fun track(name: String, properties: Map<String, String> = emptyMap()): Future<Boolean> =
        enqueue(name, properties, appOpened = false)

    @JvmOverloads
    public fun trackAppOpened(properties: Map<String, String> = emptyMap()): Future<Boolean> =
        enqueue("app_opened", properties, appOpened = true)

    public fun resumeUploads() {
        flush()
    }

    // Loads the queue if needed and asks for an immediate upload, which still waits out any
    // pending backoff.
    public fun flush() {
        worker.execute {
            val restored = readQueue() ?: return@execute
            if (restored.events.isNotEmpty()) {
                scheduleUpload(delayMillis = 0)
            }
        }
    }

    private fun enqueue(
        name: String,
        properties: Map<String, String>,
        appOpened: Boolean,
    ): Future<Boolean> {
        // The timestamp and the property copy are taken on the caller's thread, so the event
        // records the call time rather than the time the worker runs it.
        val occurredAt = Instant.now(clock).toString()
        val eventProperties = JSONObject(properties)
        return worker.submit(Callable<Boolean> {
            if (name.isBlank()) return@Callable false
            val currentQueue = readQueue() ?: return@Callable false
            if (currentQueue.events.size >= QueueLimit) return@Callable false
            // Only app_opened events get an installation, which reuses the stored one or creates
            // it on the first open; other events carry no anonymous ID.
            val installation = if (appOpened) {
                currentQueue.installation ?: Installation(UUID.randomUUID().toString(), occurredAt)
            } else {
                null
            }
            if (installation != null) {
                eventProperties.put("first_open_at", installation.firstOpenAt)
            }
            val event = JSONObject()
                .put("event_id", UUID.randomUUID().toString())
                .put("event_name", name)
                .put("app_id", configuration.appId)
                .put("anonymous_id", installation?.id)
                .put("timestamp", occurredAt)
                .put("properties", eventProperties)
                .put("context", JSONObject().put("platform", "android").put("app_version", configuration.appVersion))
            // Drops any event whose serialized form exceeds 8192 bytes.
            if (event.toString().toByteArray().size > EventLimitBytes) return@Callable false

            // The new installation is saved together with the event, so later opens reuse its ID
            // and first_open_at.
            val nextQueue = currentQueue.copy(installation ?: currentQueue.installation, currentQueue.events + event)
            if (!saveQueue(nextQueue)) return@Callable false
            // Reaching the batch size uploads at once; otherwise the flush interval applies.
            scheduleUpload(if (nextQueue.events.size >= configuration.batchSize) 0 else configuration.flushIntervalMillis)
            true
        })
    }

    private fun scheduleUpload(delayMillis: Long) {
        if (uploading) return
        // Gives the remaining backoff: if retryAtMillis is 3000 ms ahead, a request for 0 becomes
        // a 3000 ms delay. A retry time in the past gives a negative value, so the requested delay
        // wins.
        val retryDelay = retryAtMillis?.let { it - monotonicMillis() } ?: 0
        val effectiveDelay = maxOf(delayMillis, retryDelay)
        // An already pending upload that fires no later than requested is kept.
        timer?.takeIf { it.getDelay(TimeUnit.MILLISECONDS) <= effectiveDelay }?.let { return }
        timer?.cancel(false)
        timer = worker.schedule(
            {
                timer = null
                startUpload()
            },
            effectiveDelay,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun startUpload() {
        // Sends at most batchSize events from the front of the queue. New events are only
        // appended, so the same events are still at the front when finishUpload drops them.
        val events = readQueue()?.events?.take(configuration.batchSize).orEmpty()
        if (events.isEmpty()) return

        uploading = true
        sender.execute {
            val delivery = try {
                transport.upload(events)
            } catch (_: Exception) {
                Delivery.Retry()
            }
            // Hands the result back to the worker so the shared state is only changed on that
            // thread.
            worker.execute { finishUpload(events.size, delivery) }
        }
    }

    private fun finishUpload(batchSize: Int, result: Delivery) {
        uploading = false
        // Any result other than Retry, including Rejected, removes the batch from the queue.
        if (result is Delivery.Retry) {
            retry(result.minimumDelayMillis)
            return
        }

        val currentQueue = checkNotNull(queue)
        val newQueue = currentQueue.copy(events = currentQueue.events.drop(batchSize))
        // If saving fails, the cached queue still holds the batch, so it is sent again after
        // backoff.
        if (!saveQueue(newQueue)) {
            retry(0)
            return
        }

        retryAtMillis = null
        retryDelayMillis = InitialRetryMillis
        if (newQueue.events.isNotEmpty()) scheduleUpload(0)
    }

    private fun retry(minimumDelayMillis: Long) {
        // Backoff doubles with each failure up to one minute (2000, 4000, 8000 … 60000 ms). A
        // larger server minimum applies to this attempt only and does not change the doubling.
        val delay = maxOf(minimumDelayMillis, retryDelayMillis)
        retryAtMillis = monotonicMillis() + delay
        retryDelayMillis = minOf(retryDelayMillis * 2, MaxRetryMillis)
        scheduleUpload(delay)
    }

    private fun readQueue(): QueueState? = try {
        // A failed load is not cached, so the next call tries the file again.
        queue ?: store.load().also { queue = it }
    } catch (_: Exception) {
        logger.warning("Could not load the analytics queue")
        null
    }

    private fun saveQueue(state: QueueState): Boolean = try {
        store.save(state)
        queue = state
        true
    } catch (_: Exception) {
        logger.warning("Could not persist the analytics queue")
        false
    }

    public companion object {
        private val logger = Logger.getLogger(AnalyticsClient::class.java.name)
        private val clients = ConcurrentHashMap<File, AnalyticsClient>()
        private val appIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,99}$")
        private val loopbackHosts = setOf("localhost", "127.0.0.1", "[::1]", "::1")
        private const val EventLimitBytes = 8_192
        private const val QueueLimit = 1_000
        private const val InitialRetryMillis = 2_000L
        private const val MaxRetryMillis = 60_000L

        // One client per queue file; a second, different configuration for the same App ID is refused.
        @JvmStatic
        public fun getInstance(context: Context, configuration: Configuration): AnalyticsClient {
            // The file name comes from the App ID, so each App ID maps to one client.
            val file = context.applicationContext.noBackupFilesDir
                .resolve("LanneVelAnalytics")
                .resolve("${configuration.appId}.json")
            // compute runs atomically for each key, so concurrent callers receive the same
            // instance.
            return clients.compute(file) { _, existing ->
                require(existing == null || existing.configuration.matches(configuration)) {
                    "This App ID is already configured for analytics"
                }
                existing ?: AnalyticsClient(configuration, file)
            }!!
        }

        /**
         * Based on System.nanoTime, so backoff is unaffected by changes to the wall clock.
         */
        private fun monotonicMillis(): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())
    }
}
