package app.velvitix.feature.settings.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * Dismisses the currently visible snackbar, if any, and shows the
 * unavailable-link message with a dismiss action.
 */
internal suspend fun showUnavailableSnackbar(
    snackbarHostState: SnackbarHostState,
    unavailableMessage: String,
) {
    // Dismiss first, because showSnackbar waits while another snackbar is visible and the new
    // message would otherwise wait for the old one.
    snackbarHostState.currentSnackbarData?.dismiss()
    snackbarHostState.showSnackbar(
        message = unavailableMessage,
        actionLabel = null,
        withDismissAction = true,
        duration = SnackbarDuration.Long,
    )
}
