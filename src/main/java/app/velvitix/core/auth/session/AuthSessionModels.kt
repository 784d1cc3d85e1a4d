/*
 * Validation helpers for stored email values and opaque credential strings.
 */
package app.velvitix.core.auth.session

import java.util.UUID

internal val ZERO_UUID: UUID = UUID(0L, 0L)

internal fun isValidEmailStorageValue(value: String): Boolean {
    if (value.isEmpty()) return false
    // Counts code points rather than UTF-16 units, so an emoji counts once toward the 320 limit.
    if (value.codePointCount(0, value.length) > 320) return false
    return value.codePoints().noneMatch { codePoint -> codePoint < 0x20 || codePoint == 0x7f }
}

internal fun isValidOpaqueCredential(value: String): Boolean {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // The 16384 limit applies to UTF-8 byte length, so "é" takes two bytes.
    if (bytes.isEmpty() || bytes.size > 16384) return false
    // Reject ASCII control bytes; bytes of multi-byte UTF-8 sequences are allowed.
    return bytes.none { byte ->
        val unsigned = byte.toInt() and 0xff
        unsigned < 0x20 || unsigned == 0x7f
    }
}
