/*
 * Serializable holder of a single registered flag, with no default, so decoding needs it present.
 */
package app.velvitix.core.auth.transport

import kotlinx.serialization.Serializable

@Serializable
internal data class EmailStatusResponseDto(val registered: Boolean)
