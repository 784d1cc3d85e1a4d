/*
 * Serializable pending registration state; codeFailureCount defaults to zero when absent.
 */
package app.velvitix.core.auth.session

import kotlinx.serialization.Serializable

@Serializable
internal data class PendingRegistrationDto(
    val pendingId: String,
    val email: String,
    val codeFailureCount: Int = 0
)
