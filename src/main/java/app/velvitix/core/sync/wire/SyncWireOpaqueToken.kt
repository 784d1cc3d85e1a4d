package app.velvitix.core.sync.wire

/** Opaque tokens are checked by length only; surrounding spaces are kept as they are. */
internal object SyncWireOpaqueToken {
    private const val MAX_SCALARS = 512

    fun validate(value: String, path: String): String {
        // The limit counts code points, not UTF-16 chars, so a surrogate pair counts once.
        // Whitespace-only values pass.
        if (value.isEmpty() || value.codePointCount(0, value.length) > MAX_SCALARS) {
            throw SyncWireException(SyncWireException.Reason.VALUE_OUT_OF_BOUNDS, path)
        }
        return value
    }
}
