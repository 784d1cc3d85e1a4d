/*
 * Lists the reasons a server can give for rejecting a push, each paired with the string used on
 * the wire, and turns a received string back into its reason.
 */
package app.velvitix.core.sync.wire

/** Reasons a proposed push is rejected. */
enum class SyncPushRejectionReason(val rawValue: String) {
    IMMUTABLE_RECORD_CHANGED("immutable_record_changed"),
    DEPENDENCY_FAILED("dependency_failed"),
    INVALID_RECORD("invalid_record"),
    UNKNOWN_ENUM("unknown_enum"),
    AMOUNT_OUT_OF_RANGE("amount_out_of_range"),
    INVALID_INTERVAL("invalid_interval"),
    INVALID_DURATION("invalid_duration"),
    DUPLICATE_PACKAGE_USAGE("duplicate_package_usage"),
    PACKAGE_OVERDRAWN("package_overdrawn"),
    USAGE_OUTSIDE_VALIDITY("usage_outside_validity"),
    DUPLICATE_REVERSAL("duplicate_reversal"),
    REVERSAL_AMOUNT_MISMATCH("reversal_amount_mismatch"),
    LEDGER_KIND_CONTRACT("ledger_kind_contract"),
    EXPENSE_CHAIN_CYCLE("expense_chain_cycle"),
    MISSING_REFERENCE("missing_reference"),
    ;

    companion object {
        /**
         * Built once from all entries, keyed by the wire string, so each lookup is a single map
         * read.
         */
        private val valuesByRawValue: Map<String, SyncPushRejectionReason> = entries.associateBy { it.rawValue }
        /**
         * Matches exactly and case-sensitively, so "Invalid_Record" or any unlisted string yields
         * null rather than throwing.
         */
        fun fromRawValue(rawValue: String): SyncPushRejectionReason? = valuesByRawValue[rawValue]
    }
}
