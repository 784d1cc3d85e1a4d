/*
 * Serializable result holding user, account and email strings, each required during decoding.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
data class CompleteResponseDto(
    val userId: String,
    val accountId: String,
    val email: String,
)
