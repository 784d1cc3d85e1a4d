package app.velvitix.core.auth.deletion

import kotlinx.serialization.Serializable

/**
 * Decoding fails without recoveryToken.
 */
@Serializable
internal data class CommitRequestDto(
    val recoveryToken: String,
)
