/*
 * Serializable pair of an integer format version and a string blob, both required.
 */
package app.velvitix.core.auth.deletion

import kotlinx.serialization.Serializable

@Serializable
internal data class EnvelopeDto(
    val formatVersion: Int,
    val blob: String,
)
