/*
 * Renders the accounting operations screen from two inputs: an operations UI state and a separate
 * feature-visibility state. The screen derives a few flags once and passes them down to a top bar
 * with a back button, title and add menu, then to a visibility status strip. Below those it shows
 * the operations list, a failure panel or a loading spinner. While refreshing, any content stays
 * on screen but dimmed, and an overlay spinner is stacked over the whole screen. The add menu and
 * the list's actions are enabled only in the Ready state, and list rows are shaped so that
 * together they read as one rounded card.
 */
package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.AppointmentScheduleEmptyState
import app.velvitix.core.designsystem.AppointmentScheduleEmptyStateCard
import app.velvitix.core.designsystem.VelvitixMenuAction
import app.velvitix.core.designsystem.VelvitixMenuAnchor
import app.velvitix.core.designsystem.VelvitixPrimaryButtonDefaults
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.presentation.failure.ReadFailureContent
import java.time.ZoneId

/**
 * Entry point for the operations screen. It reads the state only to choose a layout and enable
 * flags; every user action is forwarded through callbacks or onRetryFeatureVisibility.
 */
@Composable
fun AccountingOperationsScreen(
    state: AccountingOperationsUiState,
    zoneId: ZoneId,
    formatter: AccountingDashboardFormatter,
    featureVisibilityState: AccountingFeatureVisibilityState,
    onRetryFeatureVisibility: () -> Unit,
    callbacks: AccountingOperationsCallbacks,
    modifier: Modifier = Modifier,
) {
    // Content is read whatever the state kind is, so any state carrying content keeps the list
    // visible. The failure and loading branches below apply only when this is null.
    val content = state.contentOrNull
    val isReady = state is AccountingOperationsUiState.Ready
    val isRefreshing = state is AccountingOperationsUiState.Refreshing
    // A failed cast or a false hasStaleContent both yield false, so the stale banner appears only
    // for a Failed state that still has older content to show.
    val staleFailure = (state as? AccountingOperationsUiState.Failed)?.hasStaleContent == true
    // A missing visibility value counts as expenses hidden, so the expense menu entry stays out
    // until visibility is known.
    val areExpensesVisible = featureVisibilityState.visibilityOrNull?.areExpensesEnabled == true

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .testTag("accounting-operations-screen")
                .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The column is capped at OPERATIONS_MAX_WIDTH and centred by the outer Box. Safe-drawing
        // insets are applied here, so the top bar and the list both clear the system bars.
        Column(
            modifier =
                Modifier
                    .widthIn(max = OPERATIONS_MAX_WIDTH)
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            // Add actions are enabled only when Ready, which blocks adding while loading,
            // refreshing or failed. The back button is not gated.
            AccountingOperationsTopBar(
                actionsEnabled = isReady,
                isExpenseVisible = areExpensesVisible,
                featureActionsEnabled = featureVisibilityState.featureActionsEnabled,
                onBack = callbacks.onBack,
                onAddPayment = callbacks.onAddPayment,
                onAddExpense = callbacks.onAddExpense,
            )
            // Sits between the top bar and the content, so visibility problems show whatever the
            // operations state is.
            AccountingFeatureVisibilityStatus(
                state = featureVisibilityState,
                onRetry = onRetryFeatureVisibility,
            )
            // Content is checked before Failed, so a Failed state with stale content shows the
            // list plus a banner rather than the full failure panel.
            if (content != null) {
                // While refreshing, the list is drawn at REFRESHING_CONTENT_ALPHA (0.72), and
                // enabled is false because the state is not Ready.
                AccountingOperationsList(
                    content = content,
                    zoneId = zoneId,
                    formatter = formatter,
                    enabled = isReady,
                    staleFailure = staleFailure,
                    callbacks = callbacks,
                    modifier = Modifier.alpha(if (isRefreshing) REFRESHING_CONTENT_ALPHA else 1f),
                )
            } else if (state is AccountingOperationsUiState.Failed) {
                // Reached only for a failure with no content to fall back on. Retry goes through
                // the same onRetry callback as the stale banner.
                ReadFailureContent(
                    presentation = state.failure.presentation(),
                    testTag = "accounting-operations-load-failure",
                    retryLabelRes = R.string.accounting_operations_retry_action,
                    onRetry = callbacks.onRetry,
                )
            } else {
                // Covers every remaining state that has neither content nor a failure.
                AccountingOperationsLoading()
            }
        }
        // Declared after the Column inside the same Box, so it is drawn on top and covers the top
        // bar as well as the list.
        if (isRefreshing) {
            AccountingOperationsRefreshOverlay()
        }
    }
}

/**
 * Top bar that overlays the back button, the centred title and the add menu in one Box. The title
 * is therefore centred on the full width, whatever the button widths are.
 */
@Composable
private fun AccountingOperationsTopBar(
    actionsEnabled: Boolean,
    isExpenseVisible: Boolean,
    featureActionsEnabled: Boolean,
    onBack: () -> Unit,
    onAddPayment: () -> Unit,
    onAddExpense: () -> Unit,
) {
    // Only a minimum height is set, so larger text can grow the bar instead of clipping it.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = TOP_BAR_HEIGHT)
                .padding(horizontal = VelvitixSpacing.xSmall),
        contentAlignment = Alignment.TopStart,
    ) {
        val label = stringResource(R.string.navigation_back_action)
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_back,
            contentDescription = label,
            onClick = onBack,
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .testTag("accounting-operations-back"),
        )
        // Title padding of 56 dp on each side keeps the ellipsized title clear of the back button
        // and the add menu.
        Text(
            text = stringResource(R.string.accounting_operations_title),
            modifier =
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = TOP_BAR_TITLE_PADDING)
                    .testTag("accounting-operations-title")
                    .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            textAlign = TextAlign.Center,
        )
        // The expense entry needs both the Ready state and featureActionsEnabled, while the
        // payment entry needs only the Ready state.
        AccountingOperationsAddMenu(
            enabled = actionsEnabled,
            isExpenseVisible = isExpenseVisible,
            expenseActionEnabled = actionsEnabled && featureActionsEnabled,
            onAddPayment = onAddPayment,
            onAddExpense = onAddExpense,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}

/**
 * Add button that opens a dropdown of add actions. The payment entry is always present, and the
 * expense entry is added only when expenses are visible.
 */
@Composable
private fun AccountingOperationsAddMenu(
    enabled: Boolean,
    isExpenseVisible: Boolean,
    expenseActionEnabled: Boolean,
    onAddPayment: () -> Unit,
    onAddExpense: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Plain remember, so the open or closed flag resets when the composable leaves composition or
    // the configuration changes.
    var expanded by remember { mutableStateOf(false) }
    VelvitixMenuAnchor(
        expanded = expanded,
        onDismissRequest = { expanded = false },
        actions =
            buildList {
                // Each entry closes the menu before calling its callback, so the menu is already
                // dismissed when navigation or dialogs start.
                add(
                    VelvitixMenuAction(
                        title = stringResource(R.string.accounting_operations_add_payment),
                        iconRes = R.drawable.ic_payment_circle,
                        enabled = enabled,
                        testTag = "accounting-operations-add-payment",
                        onClick = { expanded = false; onAddPayment() },
                    ),
                )
                // The entry can be listed but disabled, for example when expenses are visible but
                // featureActionsEnabled is false.
                if (isExpenseVisible) {
                    add(
                        VelvitixMenuAction(
                            title = stringResource(R.string.accounting_operations_add_expense),
                            iconRes = R.drawable.ic_expense,
                            enabled = expenseActionEnabled,
                            testTag = "accounting-operations-add-expense",
                            onClick = { expanded = false; onAddExpense() },
                        ),
                    )
                }
            },
        modifier = modifier,
    ) {
        // The anchor button is disabled unless Ready, so the menu cannot be opened then. Its only
        // effect is to set expanded to true.
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_add,
            contentDescription = stringResource(R.string.accounting_operations_add_action),
            enabled = enabled,
            onClick = { expanded = true },
            modifier = Modifier.testTag("accounting-operations-add-menu"),
        )
    }
}

/**
 * Lazy list of operations, with an optional stale-failure banner first. Zero item spacing lets
 * consecutive rows touch, so the per-row shapes join into one grouped card.
 */
@Composable
private fun AccountingOperationsList(
    content: AccountingOperationsContent,
    zoneId: ZoneId,
    formatter: AccountingDashboardFormatter,
    enabled: Boolean,
    staleFailure: Boolean,
    callbacks: AccountingOperationsCallbacks,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier =
            modifier
                .fillMaxSize()
                .testTag("accounting-operations-list"),
        contentPadding =
            PaddingValues(
                start = VelvitixSpacing.large,
                top = VelvitixSpacing.medium,
                end = VelvitixSpacing.large,
                bottom = VelvitixSpacing.xLarge,
            ),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // The banner is a keyed list item, so it scrolls with the rows instead of staying pinned.
        if (staleFailure) {
            item(key = "stale-failure", contentType = "status") {
                Box(modifier = Modifier.padding(bottom = VelvitixSpacing.medium)) {
                    AccountingOperationsStaleFailure(onRetry = callbacks.onRetry)
                }
            }
        }

        // An empty result shows the empty card instead of rows. The stale banner above can still
        // appear together with it.
        if (content.isEmpty) {
            item(key = "empty", contentType = "empty") {
                AccountingOperationsEmpty(
                    enabled = enabled,
                    onAddPayment = callbacks.onAddPayment,
                )
            }
        } else {
            // Captured once so each row's shape is computed against the same lastIndex used for
            // this item set.
            val operations = content.operations
            // Compose requires list keys to be unique, so stableId must not repeat within
            // operations. Keys also keep row state attached to an operation when items move.
            itemsIndexed(
                items = operations,
                key = { _, operation -> operation.stableId },
            ) { index, operation ->
                AccountingOperationRow(
                    operation = operation,
                    zoneId = zoneId,
                    formatter = formatter,
                    enabled = enabled,
                    onOpenLedgerEntry = callbacks.onOpenLedgerEntry,
                    onOpenExpense = callbacks.onOpenExpense,
                    shape = accountingOperationRowShape(index, operations.lastIndex),
                )
            }
        }
    }
}

/**
 * Empty-state card whose single action adds a payment. Its enabled flag follows the list's flag,
 * so the action is off unless Ready.
 */
@Composable
private fun AccountingOperationsEmpty(
    enabled: Boolean,
    onAddPayment: () -> Unit,
) {
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("accounting-operations-empty"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        AppointmentScheduleEmptyStateCard(
            title = stringResource(R.string.accounting_operations_empty_title),
            description = stringResource(R.string.accounting_operations_empty_description),
            actionTitle = stringResource(R.string.accounting_operations_empty_payment_action),
            heroIcon = AppointmentScheduleEmptyState.LIST_BULLET_RECTANGLE_HERO,
            actionIcon = VelvitixPrimaryButtonDefaults.LIST_BULLET_RECTANGLE,
            actionTestTag = "accounting-operations-empty-add-payment",
            actionEnabled = enabled,
            onAction = onAddPayment,
        )
    }
}

/**
 * Full-size centred spinner with a caption, shown when there is neither content nor a failure.
 */
@Composable
private fun AccountingOperationsLoading() {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("accounting-operations-loading"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text(
                text = stringResource(R.string.accounting_operations_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Error banner shown above stale content. Its retry button is not gated by the Ready flag.
 */
@Composable
private fun AccountingOperationsStaleFailure(onRetry: () -> Unit) {
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("accounting-operations-stale-failure")
                .semantics {
                    // Polite live region, so accessibility services announce the banner when it
                    // appears without interrupting current speech.
                    liveRegion = LiveRegionMode.Polite
                },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.accounting_operations_stale_error_title),
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.accounting_operations_stale_error_message),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(
                onClick = onRetry,
                modifier = Modifier.align(Alignment.End),
            ) {
                Text(text = stringResource(R.string.accounting_operations_retry_action))
            }
        }
    }
}

/**
 * Full-screen translucent scrim with a centred card holding a small spinner and a label.
 */
@Composable
private fun AccountingOperationsRefreshOverlay() {
    // The same string serves as the overlay's accessibility description and as its visible label,
    // so both always match.
    val refreshingContentDescription =
        stringResource(R.string.accounting_operations_refreshing)
    // The scrim is drawn at REFRESH_OVERLAY_ALPHA (0.12) over the dimmed list, so the screen stays
    // visible behind it while refreshing.
    Surface(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("accounting-operations-refreshing")
                .semantics {
                    liveRegion = LiveRegionMode.Polite
                    // The description is announced through the polite live region when the overlay
                    // appears.
                    contentDescription = refreshingContentDescription
                },
        color = MaterialTheme.colorScheme.scrim.copy(alpha = REFRESH_OVERLAY_ALPHA),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 6.dp,
            ) {
                Row(
                    modifier =
                        Modifier.padding(
                            horizontal = VelvitixSpacing.xLarge,
                            vertical = VelvitixSpacing.large,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp,
                    )
                    // Visible counterpart of the contentDescription set on the outer surface.
                    Text(text = refreshingContentDescription)
                }
            }
        }
    }
}

// Rounds only the outer corners so consecutive rows read as one group.
private fun accountingOperationRowShape(
    index: Int,
    lastIndex: Int,
): Shape =
    if (lastIndex == 0) {
        // Checked first because a single row has index 0, which would otherwise only get top
        // corners. Here it gets all four corners rounded.
        RoundedCornerShape(OPERATION_GROUP_CORNER_RADIUS)
    } else if (index == 0) {
        // First of several rows. For three rows (lastIndex 2), index 0 rounds only its top
        // corners.
        RoundedCornerShape(
            topStart = OPERATION_GROUP_CORNER_RADIUS,
            topEnd = OPERATION_GROUP_CORNER_RADIUS,
            bottomStart = 0.dp,
            bottomEnd = 0.dp,
        )
    } else if (index == lastIndex) {
        // Last of several rows. In the three-row example, index 2 rounds only its bottom corners.
        RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 0.dp,
            bottomStart = OPERATION_GROUP_CORNER_RADIUS,
            bottomEnd = OPERATION_GROUP_CORNER_RADIUS,
        )
    } else {
        // Middle rows, such as index 1 of three, stay square so the group looks continuous.
        RectangleShape
    }

/**
 * Width cap for the content column on wide screens. The outer Box centres the column in any extra
 * space.
 */
private val OPERATIONS_MAX_WIDTH = 720.dp
/**
 * Minimum top bar height.
 */
private val TOP_BAR_HEIGHT = 56.dp
/**
 * Horizontal inset for the title, equal to the bar height, so the title leaves room for the
 * toolbar buttons at each end.
 */
private val TOP_BAR_TITLE_PADDING = 56.dp
/**
 * Opacity of the list while a refresh is in progress.
 */
private const val REFRESHING_CONTENT_ALPHA = 0.72f
/**
 * Scrim opacity of the refresh overlay.
 */
private const val REFRESH_OVERLAY_ALPHA = 0.12f
/**
 * Corner radius for the outer corners of the grouped operation rows.
 */
private val OPERATION_GROUP_CORNER_RADIUS = 24.dp
