package app.velvitix.feature.settings.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.core.preferences.AppThemeMode

// Collects the settings state and wires presenter actions into the settings screen.
@Composable
fun SettingsDestination(
    presenter: SettingsPresenter,
    onBack: () -> Unit,
    onOpenUserGuide: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenServices: () -> Unit,
    onOpenWorkSchedule: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenClientContactImport: () -> Unit,
    onOpenBackup: () -> Unit,
    modifier: Modifier = Modifier,
    accountCard: (@Composable () -> Unit)? = null,
    versionRow: (@Composable () -> Unit)? = null,
) {
    // Collection pauses while the lifecycle is below STARTED, so settings updates are not
    // collected while the screen is in the background.
    val state by presenter.settingsState.collectAsStateWithLifecycle()
    // Each callback is remembered per presenter, so recompositions pass the same instance down and
    // a new bound reference is made only when the presenter changes.
    val onClientPackagesEnabled = remember(presenter) { presenter::requestClientPackagesEnabled }
    val onRegularAppointmentsEnabled =
        remember(presenter) { presenter::requestRegularAppointmentsEnabled }
    val onExpensesEnabled = remember(presenter) { presenter::requestExpensesEnabled }
    val onThemeMode = remember(presenter) { presenter::requestThemeMode }
    val onConfirmDisableFeature = remember(presenter) { presenter::confirmDisableFeature }
    val onDismissDisableConfirmation = remember(presenter) { presenter::dismissDisableConfirmation }
    val onDismissWriteFailure = remember(presenter) { presenter::dismissWriteFailure }
    val onRetryFailedReads = remember(presenter) { presenter::retryFailedReads }

    // State and callbacks are passed down instead of the presenter, so the screen can be previewed
    // with a fixed state.
    SettingsFoundationScreen(
        onBack = onBack,
        onOpenUserGuide = onOpenUserGuide,
        onOpenAbout = onOpenAbout,
        onOpenServices = onOpenServices,
        onOpenWorkSchedule = onOpenWorkSchedule,
        onOpenNotifications = onOpenNotifications,
        onOpenClientContactImport = onOpenClientContactImport,
        onOpenBackup = onOpenBackup,
        modifier = modifier,
        accountCard = accountCard,
        versionRow = versionRow,
        state = state,
        onClientPackagesEnabled = onClientPackagesEnabled,
        onRegularAppointmentsEnabled = onRegularAppointmentsEnabled,
        onExpensesEnabled = onExpensesEnabled,
        onThemeMode = onThemeMode,
        onConfirmDisableFeature = onConfirmDisableFeature,
        onDismissDisableConfirmation = onDismissDisableConfirmation,
        onDismissWriteFailure = onDismissWriteFailure,
        onRetryFailedReads = onRetryFailedReads,
    )
}

private const val DISABLED_ALPHA = 0.6f

/**
 * The arguments after preferences are positional and follow SettingsUiState's constructor order,
 * so reordering those parameters silently changes what this preview shows.
 */
private val PreviewSettingsUiState =
    SettingsUiState(
        preferences =
            SettingsPreferences(
                hasOutgoingMessenger = true,
                deviceContactsMatchingEnabled = true,
                onboardingCompleted = false,
                themeMode = AppThemeMode.SYSTEM,
            ),
        0,
        0,
        null,
        true,
        true,
        true,
        false,
        false,
    )

private val SETTINGS_MAX_WIDTH = 840.dp

private val TOP_BAR_HEIGHT = 56.dp

/**
 * 48dp is the Material minimum touch target size for accessibility.
 */
private val MIN_TOUCH_TARGET = 48.dp

private val SETTINGS_ROW_MIN_HEIGHT = 56.dp

private val SETTINGS_ICON_SIZE = 24.dp

private val SETTINGS_SWITCH_PROGRESS_SIZE = 24.dp

private val SETTINGS_PROGRESS_STROKE = 2.dp

private val SETTINGS_PROGRESS_WIDTH = 40.dp

private val SETTINGS_ROW_DIVIDER_INSET = 52.dp
