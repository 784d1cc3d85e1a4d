/*
 * Reads one JSON object field by field under strict rules. Every typed getter marks its key as
 * consumed, rejects the wrong JSON shape, and reports failures as SyncWireException carrying the
 * dotted field path. Strings, UUIDs, instants, calendar days and tokens must be JSON strings,
 * while numbers must be unquoted canonical integers. Required getters fail on a missing key and
 * optional ones return null for it; both reject an explicit null, except nullableToken. Call
 * finish after all reads so that any key the caller never asked for fails as UNKNOWN_KEY.
 */
package app.velvitix.core.sync.wire

import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Strict reader for one JSON object: keys that were never read fail in [finish]. */
class SyncWireObjectReader internal constructor(element: JsonElement, private val path: String) {
    /**
     * A non-object element fails at construction with the reader's own path, not a field path.
     */
    private val fields: JsonObject = element as? JsonObject
        ?: throw SyncWireException(SyncWireException.Reason.UNEXPECTED_SHAPE, path)
    private val consumed = HashSet<String>()

    /**
     * A missing key fails with MISSING_KEY, a null fails with EXPLICIT_NULL, and an empty string
     * fails with INVALID_TEXT.
     */
    fun requiredText(name: String): String =
        string(required(name), name).also {
            if (it.isEmpty()) throw invalidText(name)
        }

    fun optionalText(name: String): String? = optional(name)?.let {
        string(it, name).takeIf(String::isNotEmpty) ?: throw invalidText(name)
    }

    /**
     * Unlike optionalText, this returns an empty string as is.
     */
    fun optionalRawString(name: String): String? = optional(name)?.let { string(it, name) }

    fun uuid(name: String): UUID = SyncWireUuid.parse(string(required(name), name), fieldPath(name))

    fun optionalUuid(name: String): UUID? =
        optional(name)?.let { SyncWireUuid.parse(string(it, name), fieldPath(name)) }

    fun instant(name: String): Instant =
        SyncWireInstant.parse(string(required(name), name), fieldPath(name))

    fun optionalInstant(name: String): Instant? =
        optional(name)?.let { SyncWireInstant.parse(string(it, name), fieldPath(name)) }

    fun calendarDay(name: String): LocalDate =
        SyncWireCalendarDay.parse(string(required(name), name), fieldPath(name))

    fun optionalCalendarDay(name: String): LocalDate? =
        optional(name)?.let { SyncWireCalendarDay.parse(string(it, name), fieldPath(name)) }

    /** Accepts only canonical JSON integer spellings. */
    fun int(name: String, range: IntRange): Int {
        // The range check runs on the Long before toInt, so a value such as 3000000000 fails with
        // VALUE_OUT_OF_BOUNDS instead of wrapping.
        val result = canonicalLong(required(name), name)
        if (result !in range) throw outOfBounds(name)
        return result.toInt()
    }

    fun long(name: String, range: LongRange): Long {
        val result = canonicalLong(required(name), name)
        if (result !in range) throw outOfBounds(name)
        return result
    }

    fun optionalInt(name: String, range: IntRange): Int? = optional(name)?.let { element ->
        val result = canonicalLong(element, name)
        if (result !in range) throw outOfBounds(name)
        result.toInt()
    }

    fun optionalLong(name: String, range: LongRange): Long? = optional(name)?.let { element ->
        val result = canonicalLong(element, name)
        if (result !in range) throw outOfBounds(name)
        result
    }

    fun boolean(name: String): Boolean {
        val primitive = primitive(required(name), name)
        // Only a bare JSON true or false passes; the string "true" fails with UNEXPECTED_SHAPE.
        if (primitive.isString || (primitive.content != "true" && primitive.content != "false")) {
            throw SyncWireException(SyncWireException.Reason.UNEXPECTED_SHAPE, fieldPath(name))
        }
        return primitive.content == "true"
    }

    fun array(name: String): JsonArray = required(name) as? JsonArray
        ?: throw SyncWireException(SyncWireException.Reason.UNEXPECTED_SHAPE, fieldPath(name))

    fun optionalObject(name: String): JsonObject? = optional(name)?.let {
        it as? JsonObject ?: throw SyncWireException(SyncWireException.Reason.UNEXPECTED_SHAPE, fieldPath(name))
    }

    fun requiredElement(name: String): JsonElement = required(name)
    fun optionalElement(name: String): JsonElement? = optional(name)

    fun <T> enum(name: String, fromRawValue: (String) -> T?): T =
        fromRawValue(string(required(name), name))
            ?: throw SyncWireException(SyncWireException.Reason.UNKNOWN_ENUM_VALUE, fieldPath(name))

    fun opaqueToken(name: String): String =
        SyncWireOpaqueToken.validate(string(required(name), name), fieldPath(name))

    /**
     * Unlike optional, this accepts an explicit JSON null and returns null, while still marking
     * the key consumed.
     */
    fun nullableToken(name: String): String? {
        val element = fields[name] ?: return null
        consumed += name
        if (element is JsonNull) return null
        return SyncWireOpaqueToken.validate(string(element, name), fieldPath(name))
    }

    /**
     * This does not mark the key consumed, so finish still fails unless some getter reads the key
     * afterwards.
     */
    fun hasField(name: String): Boolean = fields.containsKey(name)

    fun finish() {
        // Only the first unread key is reported, in the object's key order.
        fields.keys.firstOrNull { it !in consumed }?.let {
            throw SyncWireException(SyncWireException.Reason.UNKNOWN_KEY, fieldPath(it))
        }
    }

    fun fieldPath(name: String): String = "$path.$name"

    /**
     * The key is marked consumed before the null check, so a null field reports EXPLICIT_NULL and
     * not a later UNKNOWN_KEY.
     */
    private fun required(name: String): JsonElement {
        val element = fields[name]
            ?: throw SyncWireException(SyncWireException.Reason.MISSING_KEY, fieldPath(name))
        consumed += name
        if (element is JsonNull) {
            throw SyncWireException(SyncWireException.Reason.EXPLICIT_NULL, fieldPath(name))
        }
        return element
    }

    private fun optional(name: String): JsonElement? {
        val element = fields[name] ?: return null
        consumed += name
        if (element is JsonNull) {
            throw SyncWireException(SyncWireException.Reason.EXPLICIT_NULL, fieldPath(name))
        }
        return element
    }

    private fun string(element: JsonElement, name: String): String {
        val primitive = primitive(element, name)
        if (!primitive.isString) {
            throw SyncWireException(SyncWireException.Reason.UNEXPECTED_SHAPE, fieldPath(name))
        }
        return primitive.content
    }

    private fun canonicalLong(element: JsonElement, name: String): Long {
        val primitive = primitive(element, name)
        // Quoted numbers and spellings such as 01, +1, 1.0 or 1e3 are rejected. Digits that match
        // the pattern but overflow a Long, like 9223372036854775808, fail at toLongOrNull.
        if (primitive.isString || !CANONICAL_INTEGER.matches(primitive.content)) {
            throw SyncWireException(SyncWireException.Reason.INVALID_NUMBER, fieldPath(name))
        }
        return primitive.content.toLongOrNull()
            ?: throw SyncWireException(SyncWireException.Reason.INVALID_NUMBER, fieldPath(name))
    }

    private fun primitive(element: JsonElement, name: String): JsonPrimitive =
        element as? JsonPrimitive
            ?: throw SyncWireException(SyncWireException.Reason.UNEXPECTED_SHAPE, fieldPath(name))

    private fun invalidText(name: String): SyncWireException =
        SyncWireException(SyncWireException.Reason.INVALID_TEXT, fieldPath(name))

    private fun outOfBounds(name: String): SyncWireException =
        SyncWireException(SyncWireException.Reason.VALUE_OUT_OF_BOUNDS, fieldPath(name))

    private companion object {
        val CANONICAL_INTEGER = Regex("^-?(?:0|[1-9][0-9]*)$")
    }
}
