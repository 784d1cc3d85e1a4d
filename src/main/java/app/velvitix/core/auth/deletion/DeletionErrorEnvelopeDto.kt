/*
 * Wraps DeletionErrorBodyDto under a single required error key for kotlinx.serialization.
 */
package app.velvitix.core.auth.deletion

import kotlinx.serialization.Serializable

@Serializable
internal data class DeletionErrorEnvelopeDto(val error: DeletionErrorBodyDto)
