/*
 * Defines four exclusive UI states, and only Error and Content carry data.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.runtime.Immutable

sealed interface WorkScheduleUiState {
    data object Loading : WorkScheduleUiState
    data object Unconfigured : WorkScheduleUiState
    data class Error(val detail: String? = null) : WorkScheduleUiState
    /**
     * The current version may be null independently of the future versions list.
     */
    @Immutable
    data class Content(
        val currentVersion: WorkScheduleVersionUiModel?,
        val futureVersions: List<WorkScheduleVersionUiModel>,
    ) : WorkScheduleUiState
}
