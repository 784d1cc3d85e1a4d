package app.velvitix.core.sync.planning

import app.velvitix.core.sync.wire.SyncWireException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Counts the bytes Python `json.dumps(value, sort_keys=True, separators=(",", ":"),
 * ensure_ascii=True)` would emit for an already-canonical JSON value.
 *
 * The implementation walks the value once and never allocates a serialized JSON string. Strings are counted by
 * the escape classes used by Python's ASCII encoder. Supported values are null, booleans, strings, integers,
 * arrays, and objects.
 */
internal object PythonEnsureAsciiCanonicalByteCounter {
    /**
     * Only plain decimal integers without leading zeros, fraction or exponent match; other numbers
     * are rejected below.
     */
    private val canonicalInteger = Regex("^-?(?:0|[1-9][0-9]*)$")

    /**
     * Returns the exact byte length of
     * `json.dumps(element, sort_keys=True, separators=(",", ":"), ensure_ascii=True)`.
     */
    fun byteCount(element: JsonElement): Int =
        when (element) {
            is JsonNull -> 4
            is JsonObject ->
                2 + maxOf(element.size - 1, 0) + element.entries.sumOf { (key, value) ->
                    quotedStringByteCount(key) + 1 + byteCount(value)
                }
            is JsonArray ->
                2 + maxOf(element.size - 1, 0) + element.sumOf(::byteCount)
            is JsonPrimitive ->
                when {
                    // Strings are checked first so the string "true" counts quoted as 6 bytes, not
                    // as a 4-byte boolean.
                    element.isString -> quotedStringByteCount(element.content)
                    element.content == "true" -> 4
                    element.content == "false" -> 5
                    // The pattern admits only ASCII digits and a leading minus, so the length
                    // equals the byte count, e.g. "-120" is 4.
                    canonicalInteger.matches(element.content) -> element.content.length
                    else -> throw SyncWireException(SyncWireException.Reason.INVALID_NUMBER, "byteCounter")
                }
        }

    private fun quotedStringByteCount(value: String): Int {
        var total = 2 // Quotation marks.
        var index = 0
        while (index < value.length) {
            // Reading by code point counts a valid surrogate pair once as 12 bytes, while a lone
            // surrogate falls in the 6-byte range.
            val codepoint = value.codePointAt(index)
            total +=
                when (codepoint) {
                    0x08, 0x09, 0x0A, 0x0C, 0x0D -> 2
                    0x22, 0x5C -> 2
                    in 0x00..0x1F, in 0x7F..0xFFFF -> 6
                    in 0x20..0x7E -> 1
                    // Supplementary code points are written as a \uXXXX surrogate pair.
                    else -> 12
                }
            index += Character.charCount(codepoint)
        }
        return total
    }
}
