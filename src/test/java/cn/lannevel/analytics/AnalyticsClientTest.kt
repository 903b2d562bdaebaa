/*
 * Tests AnalyticsClient against a local HttpServer that records each upload body in received and
 * answers with the next status and Retry-After value queued in answers. Because answers.take()
 * blocks, every upload a test expects needs an answer queued first, or the server thread waits.
 * Queued events are read straight from the client's JSON file, and each test uses its own app id
 * so clients and files stay apart.
 */
package cn.lannevel.analytics

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val hour = 3_600_000L
    private val answers = LinkedBlockingQueue<Pair<Int, String>>()
    private val received = LinkedBlockingQueue<JSONObject>()
    /**
     * Port 0 lets the system choose a free port, read back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/events") { exchange ->
            received += JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val (status, retryAfter) = answers.take()
            if (retryAfter.isNotEmpty()) exchange.responseHeaders.set("Retry-After", retryAfter)
            // Reports every event of the request as accepted.
            val body = """{"accepted": ${received.last().getJSONArray("events").length()}, "rejected": 0}""".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * An hour-long flush interval keeps timed uploads out of a test, leaving flush and
     * resumeUploads to start them.
     */
    private fun configuration(appId: String = "homepayroll", endpoint: String = "http://127.0.0.1:${server.address.port}/v1/events") =
        AnalyticsClient.Configuration(endpoint, appId, "dev-key", "3", flushIntervalMillis = hour)

    /**
     * Null when the client has not written a queue file yet; queued then counts zero.
     */
    private fun queue(appId: String) =
        File(context.noBackupFilesDir, "LanneVelAnalytics/$appId.json").takeIf { it.exists() }?.readText()?.let(::JSONObject)

    private fun queued(appId: String) = queue(appId)?.getJSONArray("events")?.length() ?: 0

    /**
     * Polls every 20 ms and fails with "timed out" after 20 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun configurationIsCheckedAndOneClientServesAnAppId() {
        AnalyticsClient.Configuration("https://collector.example/v1/events", "homepayroll", "key", "3")
        // Refused: a plain http endpoint, an app id with a path segment, and a blank key.
        for (refused in listOf(
            { AnalyticsClient.Configuration("http://collector.example/v1/events", "homepayroll", "key", "3") },
            { AnalyticsClient.Configuration("https://collector.example/v1/events", "../homepayroll", "key", "3") },
            { AnalyticsClient.Configuration("https://collector.example/v1/events", "homepayroll", " ", "3") },
        )) assertThrows(IllegalArgumentException::class.java) { refused() }

        val client = AnalyticsClient.getInstance(context, configuration("config"))
        assertSame(client, AnalyticsClient.getInstance(context, configuration("config")))
        // The same app id with a different endpoint is refused rather than answered with the
        // existing client.
        assertThrows(IllegalArgumentException::class.java) {
            AnalyticsClient.getInstance(context, configuration("config", "https://collector.example/v1/events"))
        }
    }

    @Test
    fun eventsAreQueuedWithOneInstallation() {
        val client = AnalyticsClient.getInstance(context, configuration("tracking"))
        assertTrue(client.trackAppOpened().get())
        assertTrue(client.track("payroll_viewed", mapOf("mode" to "MONTHLY")).get())
        assertTrue(client.trackAppOpened(mapOf("from" to "reminder")).get())
        // A blank event name is refused through the future's false result and is not queued, as
        // the list below shows.
        assertFalse(client.track(" ").get())

        val stored = queue("tracking")!!
        val installation = stored.getJSONObject("installation")
        val events = stored.getJSONArray("events").let { array -> List(array.length(), array::getJSONObject) }
        assertEquals(listOf("app_opened", "payroll_viewed", "app_opened"), events.map { it.getString("event_name") })
        assertEquals("MONTHLY", events[1].getJSONObject("properties").getString("mode"))
        // The first event's timestamp becomes the installation's first_open_at, and each
        // app_opened event carries the installation id and that time.
        assertEquals(events[0].getString("timestamp"), installation.getString("first_open_at"))
        for (opened in listOf(events[0], events[2])) {
            assertEquals(installation.getString("id"), opened.getString("anonymous_id"))
            assertEquals(installation.getString("first_open_at"), opened.getJSONObject("properties").getString("first_open_at"))
        }
    }

    @Test
    fun batchesLeaveTheQueueOnReceiptRetryAfterTooManyRequestsAndDropWhenRejected() {
        val client = AnalyticsClient.getInstance(context, configuration("upload"))
        answers += 429 to "1"
        answers += 202 to ""
        assertTrue(client.track("payroll_viewed").get())
        client.flush()
        // A 429 with Retry-After 1 makes the client send again; the queue empties only after the
        // 202.
        waitFor { received.size == 2 && queued("upload") == 0 }
        val (first, second) = received.map { it.getJSONArray("events").getJSONObject(0).getString("event_id") }
        // Both requests carry the same event_id, so a retry resends the stored event instead of a
        // new one.
        assertEquals(first, second)

        received.clear()
        answers += 400 to ""
        assertTrue(client.track("payment_made").get())
        client.resumeUploads()
        waitFor { received.size == 1 && queued("upload") == 0 }
        // After a 400 the event leaves the queue; the pause checks that nothing is sent again.
        Thread.sleep(300)
        assertEquals(1, received.size)
    }
}
