/*
 * Serializable wrapper around one email string; kotlinx.serialization keys it by property name.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class EmailStatusRequestDto(val email: String)
