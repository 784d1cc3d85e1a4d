package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Тело ошибки внутри `{"error": {...}}`.
 */
@Serializable
internal data class ErrorBodyDto(
    val code: String,
    val message: String,
    val details: JsonObject? = null,
    val requestId: String? = null,
)
