/*
 * Signals input that breaks the sync wire format, carrying a Reason and the path of the offending
 * value; both also appear in the message.
 */
package app.velvitix.core.sync.wire

class SyncWireException(
    val reason: Reason,
    val path: String,
) : Exception("Sync wire violation: $reason at $path") {
    enum class Reason {
        MALFORMED_JSON,
        UNEXPECTED_SHAPE,
        UNKNOWN_KEY,
        MISSING_KEY,
        EXPLICIT_NULL,
        INVALID_UUID,
        INVALID_INSTANT,
        INVALID_CALENDAR_DAY,
        INVALID_NUMBER,
        INVALID_TEXT,
        UNKNOWN_ENUM_VALUE,
        VALUE_OUT_OF_BOUNDS,
        INVALID_TIME_ZONE,
        INVALID_COLLECTION_ORDER,
        INVALID_PAGINATION,
        INVALID_DISCRIMINATOR,
        INVALID_UNION_FIELDS,
        INVALID_BATCH,
        RECORD_NOT_CANONICAL,
    }
}
