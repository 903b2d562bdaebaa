/*
 * Sends one batch of queued events as a JSON POST and maps the outcome to a Delivery. upload wraps
 * the events as {"events": [...]}, authenticates with the configured write key and switches on the
 * status code. Only a 202 goes on to receipt, which parses the response body and requires the
 * server to report every event accepted and none rejected. Each call opens and disconnects its own
 * connection.
 */
package cn.lannevel.analytics

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import java.util.logging.Logger

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class EventTransport(private val configuration: AnalyticsClient.Configuration) {

    @Throws(IOException::class, JSONException::class)
    fun upload(events: List<JSONObject>): Delivery {
        val connection =
            configuration.endpointUrl.toURL().openConnection() as HttpURLConnection
        try {
            val body =
                JSONObject()
                    .put("events", JSONArray(events))
                    .toString()
                    .toByteArray()
            connection.requestMethod = "POST"
            // With redirects off, any 3xx response reaches the else branch and yields a default
            // Retry.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty(
                "Authorization",
                "Bearer ${configuration.writeKey}",
            )
            // The declared length must equal the bytes written next, and the body is streamed
            // without being buffered internally.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }

            return when (val code = connection.responseCode) {
                202 -> receipt(connection, events.size)
                429 -> {
                    // Retry-After is given in seconds; capped at one day.
                    val retryAfter = connection.getHeaderField("Retry-After")
                        ?.trim()
                        ?.toLongOrNull()
                        ?: 0L
                    // For example, "120" gives 120_000 ms, "-5" gives 0, and 100000 gives
                    // 86_400_000. An absent or non-integer header, such as an HTTP date, also
                    // gives 0.
                    Delivery.Retry(
                        TimeUnit.SECONDS.toMillis(retryAfter.coerceIn(0L, 86_400L)),
                    )
                }
                // These codes drop the batch as Rejected instead of retrying it.
                400, 413, 415, 422 -> {
                    logger.warning(
                        "Discarding analytics batch rejected with HTTP $code",
                    )
                    Delivery.Rejected
                }
                // These codes keep the batch and ask for a fixed 60_000 ms wait.
                401, 403, 404 -> {
                    logger.warning("Analytics configuration returned HTTP $code")
                    Delivery.Retry(60_000L)
                }
                else -> Delivery.Retry()
            }
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun receipt(connection: HttpURLConnection, eventCount: Int): Delivery {
        val text =
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(512)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The body is capped at 4,096 bytes; one byte more throws
                    // IllegalStateException, which is not among the declared exceptions.
                    check(output.size() + count <= 4_096) { "Oversized analytics receipt" }
                    output.write(buffer, 0, count)
                }
                output.toString(Charsets.UTF_8.name())
            }
        val receipt = JSONObject(text)
        val accepted = (receipt.opt("accepted") as? Number)?.toDouble()
        val rejected = (receipt.opt("rejected") as? Number)?.toDouble()
        // Counts are compared as doubles, so 3 and 3.0 both match, while a missing or non-numeric
        // field is null and fails. With 3 events, accepted 3 and rejected 0 gives Received;
        // accepted 2 gives a 60_000 ms Retry.
        return if (accepted == eventCount.toDouble() && rejected == 0.0) {
            Delivery.Received
        } else {
            logger.warning("The server did not accept the entire analytics batch")
            Delivery.Retry(60_000L)
        }
    }

    private companion object {
        val logger: Logger = Logger.getLogger(EventTransport::class.java.name)
    }
}
