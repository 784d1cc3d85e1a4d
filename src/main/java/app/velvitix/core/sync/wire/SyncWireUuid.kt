package app.velvitix.core.sync.wire

import java.util.UUID

/**
 * Strict canonical UUID helpers.
 *
 * Uppercase or otherwise non-canonical forms are rejected.
 */
public object SyncWireUuid {
    /**
     * Parses [value] as a strict canonical UUID.
     *
     * @throws SyncWireException with [SyncWireException.Reason.INVALID_UUID] when [value]
     *  does not parse as a valid UUID or when its canonical form differs from [value]
     *  (e.g. uppercase, surrounding whitespace).
     */
    public fun parse(value: String, path: String): UUID {
        val uuid = try {
            UUID.fromString(value)
        } catch (e: IllegalArgumentException) {
            // Only the path is reported; the parser's message is dropped.
            throw SyncWireException(SyncWireException.Reason.INVALID_UUID, path)
        }
        // fromString also accepts uppercase and shortened groups; comparing with the canonical
        // rendering keeps only exact lower-case 36-character input.
        if (uuid.toString() != value) {
            throw SyncWireException(SyncWireException.Reason.INVALID_UUID, path)
        }
        return uuid
    }

    /** Serializes [value] as the canonical lower-case hyphenated form. */
    public fun canonicalString(value: UUID): String = value.toString()
}
