/*
 * Holds compile-time bounds for sync payload values, batch, page and session sizes;
 * MAX_REQUEST_BODY_BYTES is 5 MiB and MAX_UPLOAD_SESSION_BYTES is 25 MiB.
 */
package app.velvitix.core.sync.wire

/** Numeric bounds of the sync wire contract. */
object SyncWireLimits {
    const val MIN_UNITS: Int = 1
    const val MAX_UNITS: Int = 200
    const val MAX_MONEY_MINOR: Long = 10_000_000_000
    const val MIN_MINUTE: Int = 0
    const val MAX_MINUTE: Int = 1_440
    const val MIN_DURATION_MINUTES: Int = 1
    const val MAX_DURATION_MINUTES: Int = 10_080

    const val MAX_PUSH_CHANGES: Int = 500

    const val MAX_UPLOAD_RECORD_COUNT: Int = 75_000
    const val MAX_UPLOAD_PAGE_COUNT: Int = 256
    const val MAX_UPLOAD_SESSION_BYTES: Long = 26_214_400
    const val MAX_UPLOAD_PAGE_RECORDS: Int = 500

    /**
     * Set 194 bytes below MAX_REQUEST_BODY_BYTES.
     */
    const val MAX_CHANGES_CANONICAL_BYTES: Long = 5_242_686
    const val MAX_REQUEST_BODY_BYTES: Long = 5_242_880
}
