/*
 * Holds a sync error's code, message, optional JSON details and request id.
 */
package app.velvitix.core.sync.wire

import kotlinx.serialization.json.JsonObject

data class SyncErrorEnvelope(
    val code: String,
    val message: String,
    val details: JsonObject?,
    val requestId: String?,
)
