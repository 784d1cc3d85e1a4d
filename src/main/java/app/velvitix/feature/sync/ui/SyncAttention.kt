package app.velvitix.feature.sync.ui

/**
 * Single precedence rule for connected Sync cards. Evaluated top→bottom on
 * [SyncSurfaceUiState]; first match wins.
 *
 * [Conflicts] uses [SyncSurfaceUiState.conflictBadgeCount] only.
 */
internal sealed interface SyncAttention {
    /** True for [Conflicts] with a positive count. */
    val leadsToConflictInbox: Boolean
        get() = this is Conflicts && count > 0

    data object RequiresLogin : SyncAttention

    data object ClientOutdated : SyncAttention

    data object DataSourceChoice : SyncAttention

    data class Conflicts(val count: Int) : SyncAttention

    data object AttentionRequired : SyncAttention

    companion object {
        fun from(state: SyncSurfaceUiState): SyncAttention? {
            // An unavailable state yields no card, whatever other flags are set.
            if (!state.isAvailable) return null
            return when {
                // Login outranks every other flag; requiresLogin with 3 conflicts still yields
                // RequiresLogin.
                state.requiresLogin -> RequiresLogin
                state.clientOutdated -> ClientOutdated
                state.actionRequired -> DataSourceChoice
                // A zero count falls through, so Conflicts from here always holds a positive
                // count.
                state.conflictBadgeCount > 0 -> Conflicts(state.conflictBadgeCount)
                state.attentionRequired -> AttentionRequired
                else -> null
            }
        }
    }
}
