/*
 * Enumerates the phases of the initial-authority flow, each with a string form, and converts such
 * strings back to constants with fromRawValue.
 */
package app.velvitix.core.sync.binding

/** Phases of the initial-authority sync flow. */
enum class SyncInitialAuthorityPhase(
    val rawValue: String
) {
    AWAITING_AUTHORITY_CHOICE(
        rawValue = "awaitingAuthorityChoice"
    ),
    AWAITING_OPPOSITE_GRAPH_BACKUP(
        rawValue = "awaitingOppositeGraphBackup"
    ),
    AWAITING_DESTRUCTIVE_CONFIRMATION(
        rawValue = "awaitingDestructiveConfirmation"
    ),
    READY_FOR_REMOTE_MUTATION(
        rawValue = "readyForRemoteMutation"
    ),
    RECOVERING_REMOTE_MUTATION(
        rawValue = "recoveringRemoteMutation"
    ),
    ACKNOWLEDGING_TERMINAL(
        rawValue = "acknowledgingTerminal"
    ),
    VERIFYING_REMOTE_GRAPH(
        rawValue = "verifyingRemoteGraph"
    ),
    READY_FOR_FINAL_PUBLICATION(
        rawValue = "readyForFinalPublication"
    ),
    BLOCKED(
        rawValue = "blocked"
    ),
    CANCELLED(
        rawValue = "cancelled"
    ),
    COMPLETED(
        rawValue = "completed"
    );

    companion object {
        /**
         * Matches exactly and case-sensitively against every constant's rawValue, so any string
         * not listed, including a differently cased one such as "Blocked", yields null instead of
         * throwing.
         */
        fun fromRawValue(
            rawValue: String
        ): SyncInitialAuthorityPhase? = values().firstOrNull {
            it.rawValue == rawValue
        }
    }
}
