/*
 * Serializable record binding an account and user to one device session generation.
 */
package app.velvitix.core.auth.deletion

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs all five keys.
 */
@Serializable
internal data class BindingDto(
    val accountId: String,
    val userId: String,
    val deviceId: String,
    val sessionInstanceId: String,
    val sessionGeneration: Long,
)
