/*
 * Composable entry for the notification settings screen: it collects the presenter's state,
 * re-reads the permission each time the screen resumes, and turns the presenter's
 * isRequestingPermission flag into at most one system permission prompt per request. On API 33 and
 * above it launches the POST_NOTIFICATIONS request. Below that level it reports a denial straight
 * back to the presenter. Everything else is handed to NotificationSettingsScreen as state plus
 * presenter callbacks.
 */
package app.velvitix.feature.reminders.ui

import android.Manifest
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun NotificationSettingsDestination(
    presenter: NotificationSettingsPresenter,
    onBack: () -> Unit,
    onOpenSystemSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by presenter.notificationSettingsState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val is24HourFormat = DateFormat.is24HourFormat(context)
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = presenter::onPermissionRequestResult,
    )
    // Saved across configuration changes, so a recreated activity does not launch a second prompt
    // while isRequestingPermission is still true.
    var hasPromptedForPermission by rememberSaveable { mutableStateOf(false) }

    // Returning from system settings resumes the screen, so a permission granted there is picked
    // up here; there is nothing to undo on pause.
    LifecycleResumeEffect(presenter) {
        presenter.refreshPermissionState()
        onPauseOrDispose {}
    }

    // Re-runs whenever the flag flips; clearing the guard when it turns false lets the next enable
    // attempt prompt again.
    LaunchedEffect(state.isRequestingPermission) {
        if (!state.isRequestingPermission) {
            hasPromptedForPermission = false
            return@LaunchedEffect
        }

        if (hasPromptedForPermission) {
            return@LaunchedEffect
        }

        hasPromptedForPermission = true
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            presenter.onPermissionRequestResult(false)
        }
    }

    NotificationSettingsScreen(
        state = state,
        onBack = onBack,
        modifier = modifier,
        onRemindersEnabledChange = presenter::requestRemindersEnabled,
        onReminderTimeChange = presenter::requestReminderTime,
        onOpenSystemSettings = onOpenSystemSettings,
        onDismissEnableFailure = presenter::dismissEnableFailure,
        is24Hour = is24HourFormat,
    )
}
