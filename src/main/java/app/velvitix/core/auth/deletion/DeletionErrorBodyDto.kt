/*
 * Serializable error body where code and message are required, while details and requestId become
 * null when missing.
 */
package app.velvitix.core.auth.deletion

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class DeletionErrorBodyDto(
    val code: String,
    val message: String,
    val details: JsonObject? = null,
    val requestId: String? = null,
)
