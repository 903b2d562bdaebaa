/*
 * Snapshot of the persisted queue: an optional installation plus pending events.
 */
package cn.lannevel.analytics

import org.json.JSONObject

internal data class QueueState(
    val installation: Installation? = null,
    val events: List<JSONObject> = emptyList(),
)
