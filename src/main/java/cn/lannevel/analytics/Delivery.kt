/*
 * Outcome of one batch upload, which decides whether the client retries.
 */
package cn.lannevel.analytics

public sealed interface Delivery {
    data object Received : Delivery
    data object Rejected : Delivery
    data class Retry(val minimumDelayMillis: Long = 0) : Delivery
}
