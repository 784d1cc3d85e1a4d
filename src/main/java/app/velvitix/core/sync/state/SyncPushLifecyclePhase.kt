/*
 * Enumerates the push lifecycle phases, each tied to a fixed raw string.
 */
package app.velvitix.core.sync.state

enum class SyncPushLifecyclePhase(
    val rawValue: String,
) {
    PREPARED("prepared"),
    RECOVERING("recovering"),
    AWAITING_ACK("awaitingAck"),
    CATCH_UP_REQUIRED("catchUpRequired"),
    ;

    companion object {
        private val valuesByRawValue = entries.associateBy { it.rawValue }

        /**
         * Looks up the exact, case-sensitive raw string and returns null instead of throwing when
         * no phase matches.
         */
        fun fromRawValue(rawValue: String): SyncPushLifecyclePhase? = valuesByRawValue[rawValue]
    }
}
