package app.velvitix.core.auth.deletion

import kotlinx.serialization.Serializable

/**
 * Only this file can use it; decoding fails without recoveryToken.
 */
@Serializable
private data class CommitRequestDto(
    val recoveryToken: String,
)
