/*
 * Tracks the loading of accounting feature visibility in four states. visibilityOrNull returns the
 * last known flags where there are any, so it is null only in Loading and in a Failed state with
 * no earlier value.
 */
package app.velvitix.feature.accounting.ui

sealed interface AccountingFeatureVisibilityState {
    val visibilityOrNull: AccountingFeatureVisibility?
    val featureActionsEnabled: Boolean get() = this is Ready

    data object Loading : AccountingFeatureVisibilityState {
        override val visibilityOrNull: AccountingFeatureVisibility? = null
    }

    data class Ready(
        val value: AccountingFeatureVisibility,
    ) : AccountingFeatureVisibilityState {
        override val visibilityOrNull: AccountingFeatureVisibility? = value
    }

    data class Refreshing(
        val previous: AccountingFeatureVisibility,
    ) : AccountingFeatureVisibilityState {
        override val visibilityOrNull: AccountingFeatureVisibility? = previous
    }

    data class Failed(
        val previous: AccountingFeatureVisibility?,
    ) : AccountingFeatureVisibilityState {
        override val visibilityOrNull: AccountingFeatureVisibility? = previous
    }
}
