/*
 * Carries one email string as a serializable one-field payload; two instances are equal when their
 * emails match.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class RegisterRequestDto(val email: String)
