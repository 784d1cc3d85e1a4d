/*
 * Wraps a random UUID string as an opaque token that compares by value, round-trips through encode
 * and decode, and hides its value from toString.
 */
package app.velvitix.core.data.transaction

import java.util.UUID

class VelvitixRootResetToken private constructor(
    private val encodedValue: String,
) {
    fun encode(): String = encodedValue

    override fun equals(other: Any?): Boolean =
        other is VelvitixRootResetToken && encodedValue == other.encodedValue

    override fun hashCode(): Int = encodedValue.hashCode()

    override fun toString(): String = "VelvitixRootResetToken(REDACTED)"

    companion object {
        fun create(): VelvitixRootResetToken = VelvitixRootResetToken(UUID.randomUUID().toString())

        // Only canonical UUID strings are accepted.
        fun decode(encodedValue: String): VelvitixRootResetToken? = try {
            val canonical = UUID.fromString(encodedValue).toString()
            // Comparing with the reformatted string rejects forms that UUID.fromString accepts,
            // such as uppercase hex, so equal UUIDs always give equal tokens.
            if (canonical == encodedValue) VelvitixRootResetToken(canonical) else null
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
