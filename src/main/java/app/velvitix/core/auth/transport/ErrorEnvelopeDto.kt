package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

/** Обёртка ошибок `{"error": {...}}`. */
@Serializable
internal data class ErrorEnvelopeDto(val error: ErrorBodyDto)
