package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.presentation.failure.ReadFailureContent
import java.time.LocalDate

private const val LARGE_FONT_SCALE = 1.5f
private const val MAX_VISIBLE_DEBT_CLIENTS = 5
private const val RECENT_PERIOD_COUNT = 12
private const val REFRESHING_CONTENT_ALPHA = 0.62f
private const val REFRESH_OVERLAY_ALPHA = 0.28f
private val TOP_BAR_HEIGHT = 56.dp
private val MIN_TOUCH_TARGET = 48.dp
private val DASHBOARD_MAX_WIDTH = 840.dp
private val METRIC_MIN_HEIGHT = 68.dp
private val METRIC_TWO_COLUMN_MIN_WIDTH = 328.dp
private val PERIOD_TOGGLE_ICON_GAP = 5.dp

@Composable
fun AccountingDashboardScreen(
    state: AccountingDashboardUiState,
    overlay: AccountingDashboardOverlay,
    today: LocalDate,
    formatter: AccountingDashboardFormatter,
    featureVisibilityState: AccountingFeatureVisibilityState,
    onRetryFeatureVisibility: () -> Unit,
    callbacks: AccountingDashboardCallbacks,
    modifier: Modifier = Modifier
) {
    val content = state.contentOrNull
    val refreshing = state is AccountingDashboardUiState.Refreshing
    // Silent retry is offered only when a failure still has stale content to show; a failure with
    // nothing to show uses the full-screen failure view instead.
    val canRetrySilentRefresh = state is AccountingDashboardUiState.Failed && state.hasStaleContent
    // Period changes are allowed only in Ready, so Loading, Refreshing and Failed cannot start a
    // second load while one is pending or unresolved.
    val canMutatePeriod = state is AccountingDashboardUiState.Ready
    val visibility = featureVisibilityState.visibilityOrNull
    // While visibility is unknown (null), feature entries are treated as disabled rather than
    // shown and later hidden.
    val areExpensesEnabled = visibility?.areExpensesEnabled == true
    val areClientPackagesEnabled = visibility?.areClientPackagesEnabled == true

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("accounting-dashboard-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter
    ) {
        // Width is capped at 840dp and centred by the parent's TopCenter alignment; only top and
        // horizontal insets are padded here.
        Column(
            modifier = Modifier
                .widthIn(max = DASHBOARD_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(
                        WindowInsetsSides.Horizontal + WindowInsetsSides.Top
                    )
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AccountingDashboardTopBar(
                callbacks = callbacks,
                expensesEnabled = areExpensesEnabled,
                clientPackagesEnabled = areClientPackagesEnabled,
                featureActionsEnabled = featureVisibilityState.featureActionsEnabled
            )
            AccountingFeatureVisibilityStatus(
                state = featureVisibilityState,
                onRetry = onRetryFeatureVisibility
            )
            // Any available content wins over the failure view, so a failed refresh keeps the
            // stale data on screen and offers retry through canRetry rather than replacing it.
            if (content != null) {
                AccountingDashboardContent(
                    content = content,
                    overlay = overlay,
                    today = today,
                    formatter = formatter,
                    callbacks = callbacks,
                    canMutatePeriod = canMutatePeriod,
                    canRetry = canRetrySilentRefresh,
                    areExpensesEnabled = areExpensesEnabled,
                    modifier = Modifier.alpha(
                        if (refreshing) REFRESHING_CONTENT_ALPHA else 1f
                    )
                )
            } else if (state is AccountingDashboardUiState.Failed) {
                ReadFailureContent(
                    failure = state.failure.presentation(),
                    testTag = "accounting-load-failure",
                    retryLabelRes = R.string.accounting_retry_action,
                    onRetry = callbacks.onRetry
                )
            } else {
                AccountingDashboardLoading()
            }
        }
        // Drawn after the Column so the overlay sits above the dimmed content.
        if (refreshing) {
            AccountingDashboardRefreshOverlay()
        }
    }

    // The picker sits outside the Box and can open in any state, because selectionAnchorDate
    // yields a date for every state.
    if (overlay == AccountingDashboardOverlay.PERIOD_DATE_PICKER) {
        AccountingPeriodDatePickerDialog(
            initialDate = state.selectionAnchorDate,
            onSelectDate = callbacks.onSelectDate,
            onDismiss = callbacks.onDismissPeriodPicker
        )
    }
}

// Anchor date of the period currently selected or shown, used to seed the date picker.
private val AccountingDashboardUiState.selectionAnchorDate: LocalDate
    get() = when (this) {
        is AccountingDashboardUiState.Loading -> selection.anchorDate
        is AccountingDashboardUiState.Ready -> content.projection.period.anchorDate
        is AccountingDashboardUiState.Refreshing -> previous.projection.period.anchorDate
        is AccountingDashboardUiState.Failed -> selection.anchorDate
    }
