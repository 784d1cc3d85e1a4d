package app.velvitix.core.sync.wire

/** State of the server's decision for one idempotency key. */
enum class SyncPushReceiptState(val rawValue: String) {
    COMMITTED("committed"),
    ACKNOWLEDGED("acknowledged"),
    ;

    companion object {
        private val valuesByRawValue: Map<String, SyncPushReceiptState> = entries.associateBy { it.rawValue }
        /**
         * Returns null for any raw value no entry carries; the caller decides.
         */
        fun fromRawValue(rawValue: String): SyncPushReceiptState? = valuesByRawValue[rawValue]
    }
}
