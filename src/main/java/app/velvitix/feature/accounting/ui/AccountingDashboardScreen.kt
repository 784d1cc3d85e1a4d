/*
 * Renders the accounting dashboard in Compose. The top-level screen picks one of three bodies from
 * the UI state: the content list (current or stale), a full-screen failure view, or a loading
 * spinner. It can also draw a refresh scrim and a date picker dialog on top. Every user action
 * leaves through AccountingDashboardCallbacks, and the overlay value decides which period picker
 * is open. The only local state is the add menu's expanded flag. Feature visibility gates the
 * packages and expense entry points. The content cards share a formatter for money, counts and
 * period titles, plus an enabled flag that is true only in the Ready state.
 */
package app.velvitix.feature.accounting.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.getSelectedDate
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixDisclosureIconSize
import app.velvitix.core.designsystem.VelvitixMenuAction
import app.velvitix.core.designsystem.VelvitixMenuAnchor
import app.velvitix.core.designsystem.VelvitixSegmentedControl
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.velvitixCalendarColors
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.presentation.failure.ReadFailureContent
import app.velvitix.feature.accounting.domain.AccountingDashboardProjection
import app.velvitix.feature.accounting.domain.AccountingDebtClient
import app.velvitix.feature.accounting.domain.AccountingPeriod
import app.velvitix.feature.accounting.domain.AccountingPeriodWindow
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

private const val LARGE_FONT_SCALE = 1.5f
private const val MAX_VISIBLE_DEBT_CLIENTS = 5
private const val RECENT_PERIOD_COUNT = 12
private const val REFRESHING_CONTENT_ALPHA = 0.62f
private const val REFRESH_OVERLAY_ALPHA = 0.28f
private val DASHBOARD_MAX_WIDTH = 840.dp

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
    // Whenever this is non-null the content list is shown, whatever the state. The refreshing and
    // stale-failure flags below then only change how the list looks and whether its controls
    // respond.
    val content = state.contentOrNull
    val refreshing = state is AccountingDashboardUiState.Refreshing
    // A Failed state that still has content gets a retry banner above the old list. It does not
    // get the full-screen failure view.
    val canRetrySilentRefresh = state is AccountingDashboardUiState.Failed && state.hasStaleContent
    // Only Ready enables the period controls, payment buttons and operation rows. During
    // Refreshing, or a Failed state showing stale content, the cards are drawn but these controls
    // are disabled.
    val canMutatePeriod = state is AccountingDashboardUiState.Ready
    // A null visibility counts as both features being off. The packages button, the expense action
    // and the package action therefore stay hidden until a visibility value is known.
    val visibility = featureVisibilityState.visibilityOrNull
    val areExpensesEnabled = visibility?.areExpensesEnabled == true
    val areClientPackagesEnabled = visibility?.areClientPackagesEnabled == true

    // The Box fills the screen and paints the background. Its TopCenter alignment centres the
    // width-capped column on wide screens.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("accounting-dashboard-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter
    ) {
        // The column is capped at 840 dp. Only the horizontal and top safe-drawing insets are
        // applied here; the bottom is left to the list's own content padding.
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
                areExpensesEnabled = areExpensesEnabled,
                arePackagesEnabled = areClientPackagesEnabled,
                featureActionsEnabled = featureVisibilityState.featureActionsEnabled
            )
            // Placed between the top bar and the body, so the visibility strip appears above the
            // content, the failure view and the spinner alike.
            AccountingFeatureVisibilityStatus(
                state = featureVisibilityState,
                onRetry = onRetryFeatureVisibility
            )
            // Content is checked first, so a Failed state that carries content never reaches the
            // failure view. A Failed state without content gets that view, and any other state
            // without content shows the spinner.
            if (content != null) {
                // While refreshing, the whole list is drawn at 0.62 alpha underneath the scrim
                // overlay.
                AccountingDashboardContent(
                    content = content,
                    overlay = overlay,
                    today = today,
                    formatter = formatter,
                    callbacks = callbacks,
                    contentEnabled = canMutatePeriod,
                    staleFailure = canRetrySilentRefresh,
                    areExpensesEnabled = areExpensesEnabled,
                    modifier = Modifier.alpha(
                        if (refreshing) REFRESHING_CONTENT_ALPHA else 1f
                    )
                )
            } else if (state is AccountingDashboardUiState.Failed) {
                ReadFailureContent(
                    presentation = state.failure.presentation(),
                    testTag = "accounting-load-failure",
                    retryLabelRes = R.string.accounting_retry_action,
                    onRetry = callbacks.onRetry
                )
            } else {
                AccountingDashboardLoading()
            }
        }
        // The overlay is the later child of the same Box, so it is drawn over the dimmed column.
        // It fills the whole Box rather than only the 840 dp column.
        if (refreshing) {
            AccountingDashboardRefreshOverlay()
        }
    }

    // The dialog lives outside the Box and exists only while the overlay equals
    // PERIOD_DATE_PICKER. Its buttons only report through callbacks, so it closes only when the
    // caller changes the overlay.
    if (overlay == AccountingDashboardOverlay.PERIOD_DATE_PICKER) {
        AccountingPeriodDatePickerDialog(
            date = state.selectionAnchorDate,
            onSelect = callbacks.onSelectDate,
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

/**
 * This is a minimum height only: heightIn lets the bar grow when large text needs more room.
 */
private val TOP_BAR_HEIGHT = 56.dp

@Composable
private fun AccountingDashboardTopBar(
    callbacks: AccountingDashboardCallbacks,
    areExpensesEnabled: Boolean,
    arePackagesEnabled: Boolean,
    featureActionsEnabled: Boolean,
) {
    // Held with remember, so the menu's open state survives recomposition but is lost when the
    // composition is recreated.
    var menuExpanded by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The operations button is shown regardless of the feature flags and is not disabled by
        // featureActionsEnabled.
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_services_list,
            contentDescription = stringResource(R.string.accounting_open_operations),
            onClick = callbacks.onOpenOperations,
            modifier = Modifier.testTag("accounting-open-operations"),
        )
        // When packages are off, a fixed 48 dp spacer takes the button's place. This keeps a
        // leading slot so the weighted title does not slide toward the start edge.
        if (arePackagesEnabled) {
            VelvitixToolbarIconButton(
                iconRes = R.drawable.ic_ticket,
                contentDescription = stringResource(R.string.accounting_open_packages),
                onClick = callbacks.onOpenPackages,
                modifier = Modifier.testTag("accounting-open-packages"),
                enabled = featureActionsEnabled,
            )
        } else {
            Spacer(modifier = Modifier.size(48.dp))
        }
        // The title takes all the width left between the leading buttons and the fixed 96 dp
        // trailing box. A single line with an ellipsis keeps long translations from changing the
        // bar's height, and heading semantics let screen readers jump to it.
        Text(
            text = stringResource(R.string.accounting_title),
            modifier = Modifier
                .weight(1f)
                .testTag("accounting-title")
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The trailing box has a fixed width whatever size the menu anchor has, which keeps the
        // title's available width stable.
        Box(
            modifier = Modifier.width(96.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The action list is rebuilt on every recomposition from the current flags. Add
            // payment is always present and never disabled here. The expense and package entries
            // appear only when their feature is on, and are disabled while featureActionsEnabled
            // is false.
            VelvitixMenuAnchor(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
                actions = buildList {
                    // Each action sets menuExpanded to false before invoking its callback, so the
                    // menu is already collapsing when the callback runs.
                    add(
                        VelvitixMenuAction(
                            title = stringResource(R.string.accounting_add_payment),
                            iconRes = R.drawable.ic_payment_circle,
                            onClick = {
                                menuExpanded = false
                                callbacks.onCreatePayment()
                            },
                            testTag = "accounting-add-payment",
                            iconTestTag = "accounting-add-payment-icon",
                        ),
                    )
                    if (areExpensesEnabled) {
                        add(
                            VelvitixMenuAction(
                                title = stringResource(R.string.accounting_add_expense),
                                iconRes = R.drawable.ic_expense,
                                onClick = {
                                    menuExpanded = false
                                    callbacks.onCreateExpense()
                                },
                                testTag = "accounting-add-expense",
                                iconTestTag = "accounting-add-expense-icon",
                                enabled = featureActionsEnabled,
                            ),
                        )
                    }
                    if (arePackagesEnabled) {
                        add(
                            VelvitixMenuAction(
                                title = stringResource(R.string.accounting_add_package),
                                iconRes = R.drawable.ic_ticket,
                                onClick = {
                                    menuExpanded = false
                                    callbacks.onCreatePackage()
                                },
                                testTag = "accounting-add-package",
                                iconTestTag = "accounting-add-package-icon",
                                enabled = featureActionsEnabled,
                            ),
                        )
                    }
                },
            ) {
                // The plus button only opens the menu. It closes again through a chosen action or
                // through onDismissRequest.
                VelvitixToolbarIconButton(
                    iconRes = R.drawable.ic_add,
                    contentDescription = stringResource(R.string.accounting_add_action),
                    onClick = { menuExpanded = true },
                    modifier = Modifier.testTag("accounting-add-menu"),
                )
            }
        }
    }
}

@Composable
private fun FeatureUnavailableCard(
    description: String,
    actionLabel: String,
    onAction: () -> Unit,
    testTag: String,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("accounting-$testTag"),
    ) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        ) {
            Text(description, style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(
                onClick = onAction,
                modifier = Modifier.testTag("accounting-$testTag-open"),
                contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
            ) { Text(actionLabel, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

@Composable
private fun AccountingEmptyState(onCreatePayment: () -> Unit, enabled: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(VelvitixSpacing.xLarge)
            .testTag("accounting-empty"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        Icon(
            painterResource(R.drawable.ic_payment_circle),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier
                .size(48.dp)
                .testTag("accounting-empty-icon"),
        )
        Text(
            text = stringResource(R.string.accounting_recent_empty_title),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.accounting_recent_empty_description),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        OutlinedButton(
            onClick = onCreatePayment,
            enabled = enabled,
            modifier = Modifier.testTag("accounting-empty-create"),
        ) { Text(text = stringResource(R.string.accounting_add_payment), maxLines = 1) }
    }
}

private data class AccountingListScrollState(
    val index: Int,
    val offset: Int,
)

@Composable
fun AccountingFeatureVisibilityStatus(
    state: AccountingFeatureVisibilityState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * A status strip is drawn only for the Refreshing and Failed visibility states. Both strips
     * are polite live regions, so a screen reader announces them without interrupting current
     * speech.
     */
    when (state) {
        is AccountingFeatureVisibilityState.Refreshing -> {
            Surface(
                modifier = modifier
                    .fillMaxWidth()
                    .testTag("accounting-feature-visibility-refreshing")
                    .semantics(mergeDescendants = true) {
                        // mergeDescendants folds the strip and its text into one accessibility
                        // node, so the live region announces the refreshing text itself.
                        liveRegion = LiveRegionMode.Polite
                    },
                color = MaterialTheme.colorScheme.surfaceContainerLow,
            ) {
                Text(
                    text = stringResource(R.string.accounting_feature_visibility_refreshing),
                    modifier = Modifier.padding(
                        horizontal = VelvitixSpacing.large,
                        vertical = VelvitixSpacing.small,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        is AccountingFeatureVisibilityState.Failed -> {
            // The failure strip uses error-container colours. Its message is weighted so the retry
            // button keeps its natural size at the end of the row.
            Surface(
                modifier = modifier
                    .fillMaxWidth()
                    .testTag("accounting-feature-visibility-failure")
                    .semantics {
                        liveRegion = LiveRegionMode.Polite
                    },
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Row(
                    modifier = Modifier.padding(
                        start = VelvitixSpacing.large,
                        top = VelvitixSpacing.xSmall,
                        end = VelvitixSpacing.xSmall,
                        bottom = VelvitixSpacing.xSmall,
                    ),
                    horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.accounting_feature_visibility_error),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(
                        onClick = onRetry,
                        modifier = Modifier.testTag("accounting-feature-visibility-retry"),
                    ) {
                        Text(stringResource(R.string.accounting_retry_action))
                    }
                }
            }
        }

        // Nothing is shown while loading or once ready.
        AccountingFeatureVisibilityState.Loading,
        is AccountingFeatureVisibilityState.Ready,
        -> {
        }
    }
}


@Composable
private fun AccountingDashboardLoading() {
    // The loading view fills the remaining height of the column and centres the spinner above its
    // label.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("accounting-loading"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text(
                text = stringResource(R.string.accounting_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun AccountingDashboardRefreshOverlay() {
    val label = stringResource(R.string.accounting_refreshing)
    // The scrim is drawn at 0.28 alpha over the full Box. Its semantics carry the refreshing label
    // as a content description inside a polite live region, so the change is announced when the
    // overlay appears.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("accounting-refreshing")
            .semantics {
                liveRegion = LiveRegionMode.Polite
                contentDescription = label
            },
        color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.28f),
    ) {
        Text(
            text = stringResource(R.string.accounting_refreshing),
            modifier = Modifier.padding(24.dp),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun AccountingDashboardContent(
    content: AccountingDashboardContent,
    overlay: AccountingDashboardOverlay,
    today: LocalDate,
    formatter: AccountingDashboardFormatter,
    callbacks: AccountingDashboardCallbacks,
    contentEnabled: Boolean,
    staleFailure: Boolean,
    areExpensesEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val projection = content.projection
    // Items use fixed string keys, so LazyColumn keeps each card's identity and the scroll
    // position when the stale banner is inserted or removed. The order is: optional stale banner,
    // period card, debt card, recent title, recent card. The jumbo bottom padding leaves room
    // below the last card.
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("accounting-dashboard-list"),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.medium,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo,
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        // The banner is added only for a Failed state with stale content. It is always the first
        // item when present.
        if (staleFailure) {
            item(key = "stale-failure") {
                AccountingStaleFailureCard(callbacks.onRetry)
            }
        }
        item(key = "period") {
            AccountingPeriodCard(content, overlay, today, formatter, contentEnabled, areExpensesEnabled, callbacks)
        }
        item(key = "debts") {
            // Debt amounts and debtors come from the same projection as the period card. The
            // payment callback receives a client id from the debt card.
            AccountingDebtCard(
                projection.debtMinor,
                projection.debtClients,
                formatter,
                contentEnabled,
                callbacks.onAddPayment,
            )
        }
        // The helper adds its own keyed item, so the section title scrolls as a separate list
        // entry.
        accountingSectionTitle("recent-title", R.string.accounting_recent_section, "accounting-recent-title")
        item(key = "recent") {
            AccountingRecentOperationsCard(
                content.recentOperations,
                projection.period.zoneId,
                formatter,
                contentEnabled,
                areExpensesEnabled,
                callbacks.onOpenLedgerEntry,
                callbacks.onOpenExpense,
            )
        }
    }
}

/**
 * The period's latest operations in one card; a tap opens the ledger entry or the expense.
 */
@Composable
private fun AccountingRecentOperationsCard(
    recentOperations: List<AccountingRecentOperationContent>,
    zoneId: ZoneId,
    formatter: AccountingDashboardFormatter,
    enabled: Boolean,
    areExpensesEnabled: Boolean,
    onOpenLedgerEntry: (UUID) -> Unit,
    onOpenExpense: (UUID) -> Unit,
) {
    // All recent operations are composed together inside one lazy item. The list length is
    // whatever content.recentOperations holds.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("accounting-recent"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        if (recentOperations.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(VelvitixSpacing.large).testTag("accounting-recent-empty"),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
            ) {
                Text(
                    text = stringResource(R.string.accounting_recent_empty_title),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
                // When expenses are enabled, the empty message switches to the variant that
                // mentions expenses.
                Text(
                    text = stringResource(
                        if (areExpensesEnabled) {
                            R.string.accounting_recent_empty_description_with_expenses
                        } else {
                            R.string.accounting_recent_empty_description
                        },
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            Column {
                // A divider goes only before rows after the first; three operations give two
                // dividers. Every row receives the shared enabled flag and both open callbacks.
                recentOperations.forEachIndexed { index, operation ->
                    if (index > 0) {
                        HorizontalDivider(color = MaterialTheme.velvitixCalendarColors.separator)
                    }
                    AccountingOperationRow(
                        operation = operation,
                        zoneId = zoneId,
                        formatter = formatter,
                        enabled = enabled,
                        onOpenLedgerEntry = onOpenLedgerEntry,
                        onOpenExpense = onOpenExpense,
                    )
                }
            }
        }
    }
}

/**
 * This is an extension on LazyListScope, so each title becomes its own lazy item under the given
 * key. The key must be unique within the list, because LazyColumn rejects duplicate keys at
 * runtime.
 */
private fun LazyListScope.accountingSectionTitle(
    key: String,
    textRes: Int,
    testTag: String,
) {
    item(key = key) {
        Text(
            text = stringResource(textRes),
            modifier = Modifier
                .padding(start = VelvitixSpacing.xSmall, top = VelvitixSpacing.small)
                .testTag(testTag)
                .semantics { heading() },
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun AccountingStaleFailureCard(onRetry: () -> Unit) {
    // The onErrorContainer text colours read correctly only on this errorContainer surface.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("accounting-stale-failure")
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
    // The card is a polite live region, so its appearance after a failed silent refresh is
    // announced. The retry button is aligned to the end under the message.
    Column(
        Modifier.padding(VelvitixSpacing.large),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        Text(
            stringResource(R.string.accounting_stale_error_title),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(R.string.accounting_stale_error_message),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = onRetry, modifier = Modifier.align(Alignment.End)) {
            Text(stringResource(R.string.accounting_retry_action))
        }
    }
    }
}

@Composable
private fun AccountingPeriodCard(
    content: AccountingDashboardContent,
    overlay: AccountingDashboardOverlay,
    today: LocalDate,
    formatter: AccountingDashboardFormatter,
    enabled: Boolean,
    areExpensesEnabled: Boolean,
    callbacks: AccountingDashboardCallbacks,
) {
    // The period card stacks three parts: the period-kind selector, the summary with the
    // navigation and net profit, and the metrics. Only the selector and summary take the enabled
    // flag; the metrics are read-only.
    val projection: AccountingDashboardProjection = content.projection
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(VelvitixSpacing.large), verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium)) {
            // The selector receives the kind of the current window, such as MONTH. It is not the
            // window's dates.
            AccountingPeriodSelector(projection.period.period, enabled, callbacks.onSelectPeriod)
            // Profit is the compact-money form of netMinor and is formatted here, before the
            // summary receives it as text.
            AccountingPeriodSummary(
                formatter.periodTitle(projection.period),
                projection.period,
                overlay,
                today,
                formatter,
                formatter.compactMoney(projection.netMinor),
                enabled,
                callbacks.onOpenPeriodPicker,
                callbacks.onDismissPeriodPicker,
                callbacks.onSelectDate,
                callbacks.onPreviousPeriod,
                callbacks.onNextPeriod,
            )
            AccountingMetrics(projection, formatter, areExpensesEnabled)
        }
    }
}

@Composable
private fun AccountingPeriodSelector(
    selected: AccountingPeriod,
    enabled: Boolean,
    onSelect: (AccountingPeriod) -> Unit,
) {
    // The options are every AccountingPeriod entry, in declaration order. The tag lambda is
    // remembered once so its instance stays the same across recompositions; it yields tags such as
    // accounting-period-month.
    val periods = AccountingPeriod.entries
    val tagOf = remember { { period: AccountingPeriod -> "accounting-period-${period.name.lowercase()}" } }
    VelvitixSegmentedControl(
        options = periods,
        selected = selected,
        onSelect = onSelect,
        label = { period -> stringResource(period.titleRes) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        optionTestTag = tagOf,
    )
}

@Composable
private fun AccountingPeriodSummary(
    periodTitle: String,
    periodWindow: AccountingPeriodWindow,
    overlay: AccountingDashboardOverlay,
    today: LocalDate,
    formatter: AccountingDashboardFormatter,
    profit: String,
    enabled: Boolean,
    onOpenPeriodPicker: () -> Unit,
    onDismissPeriodPicker: () -> Unit,
    onSelectDate: (LocalDate) -> Unit,
    onPreviousPeriod: () -> Unit,
    onNextPeriod: () -> Unit,
) {
    // Month and year periods offer the last twelve periods, counting back from today.
    val dates = remember(periodWindow.period, today) {
        // The list is recomputed only when the period kind or today changes. For MONTH it holds
        // today, today minus one month, and so on back eleven months: twelve anchors in all. DAY
        // and WEEK give an empty list, so their menu has no actions.
        when (periodWindow.period) {
            AccountingPeriod.DAY,
            AccountingPeriod.WEEK,
            -> emptyList()
            AccountingPeriod.MONTH -> (0 until 12).map { today.minusMonths(it.toLong()) }
            AccountingPeriod.YEAR -> (0 until 12).map { today.minusYears(it.toLong()) }
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.large),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The previous and next buttons are 48 dp squares. When disabled, the icon uses
            // LocalContentColor, which inside the button is its disabled content colour, in place
            // of primary.
            IconButton(
                onClick = onPreviousPeriod,
                modifier = Modifier
                    .size(MIN_TOUCH_TARGET)
                    .testTag("accounting-previous-period"),
                enabled = enabled,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_backward),
                    contentDescription = stringResource(
                        R.string.accounting_previous_period,
                    ),
                    tint = if (enabled) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        LocalContentColor.current
                    },
                )
            }
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.weight(1f),
            ) {
                // The current period title is formatted into the picker description. That string
                // becomes the toggle's content description for screen readers.
                val periodPickerDescription = stringResource(
                    R.string.accounting_period_picker_description,
                    periodTitle,
                )
                // The menu is open only while the overlay equals PERIOD_MENU. An option is marked
                // selected when its date lies in the half-open window from startDate up to
                // endDateExclusive. For a window from the first of a month to the first of the
                // next month, a date on the 15th is selected and one on the next first is not.
                // Choosing an option only calls onSelectDate.
                VelvitixMenuAnchor(
                    expanded = overlay == AccountingDashboardOverlay.PERIOD_MENU,
                    onDismissRequest = onDismissPeriodPicker,
                    actions = dates.map { date ->
                        VelvitixMenuAction(
                            title = formatter.periodOptionTitle(periodWindow.period, date),
                            selected = !date.isBefore(periodWindow.startDate) &&
                                date.isBefore(periodWindow.endDateExclusive),
                            onClick = { onSelectDate(date) },
                        )
                    },
                ) {
                    // The toggle calls onOpenPeriodPicker; which overlay that opens is decided by
                    // the caller. When enabled is false the toggle is disabled.
                    AccountingPeriodSummaryToggle(
                        accessibilityLabel = periodPickerDescription,
                        onClick = onOpenPeriodPicker,
                        isClickable = enabled,
                        value = periodTitle,
                    )
                }
            }
            IconButton(
                onClick = onNextPeriod,
                modifier = Modifier
                    .size(MIN_TOUCH_TARGET)
                    .testTag("accounting-next-period"),
                enabled = enabled,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_forward),
                    contentDescription = stringResource(R.string.accounting_next_period),
                    tint = if (enabled) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        LocalContentColor.current
                    },
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.accounting_profit),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The profit headline keeps to one line and ellipsizes very long amounts instead of
            // wrapping.
            Text(
                text = profit,
                modifier = Modifier.testTag("accounting-profit"),
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * This size is used for the chevron buttons and as the minimum height of each debt row's payment
 * button.
 */
private val MIN_TOUCH_TARGET = 48.dp

private val PERIOD_TOGGLE_ICON_GAP = 5.dp

@Composable
private fun AccountingPeriodSummaryToggle(
    accessibilityLabel: String,
    onClick: () -> Unit,
    isClickable: Boolean,
    value: String,
) {
    // The content colour is onSurface, so the period title is drawn in the surface text colour
    // rather than the text button's default accent.
    val colors =
        ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
        )
    TextButton(
        onClick = onClick,
        modifier =
            Modifier
                .testTag("accounting-period-title")
                .semantics { contentDescription = accessibilityLabel },
        enabled = isClickable,
        colors = colors,
    ) {
        // Inside the button's row, weight with fill set to false lets the title shrink and wrap to
        // two lines so the chevron stays visible. Short titles are not stretched.
        Text(
            text = value,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(modifier = Modifier.width(PERIOD_TOGGLE_ICON_GAP))
        // The chevron is decorative and has no description; its meaning is carried by the toggle's
        // content description.
        Icon(
            painter = painterResource(R.drawable.ic_chevron_up_down),
            contentDescription = null,
            modifier =
                Modifier
                    .size(VelvitixDisclosureIconSize.caption2)
                    .testTag("accounting-period-toggle-icon"),
            tint =
                if (isClickable) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    LocalContentColor.current
                },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AccountingPeriodDatePickerDialog(
    date: LocalDate,
    onSelect: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The range covers at least 1900 to 2200 and is widened to include the anchor year. An anchor
    // year above 2200 becomes the range's end, so the initial selection always lies inside the
    // range.
    val yearRange =
        IntRange(
            start = min(1900, date.year),
            endInclusive = max(2200, date.year),
        )
    val state =
        rememberDatePickerState(
            initialSelectedDate = date,
            yearRange = yearRange,
        )
    // This is read on every recomposition from the picker state. A cleared selection gives null,
    // which disables the confirm button.
    val selectedDate = state.getSelectedDate()
    // Confirm passes the chosen date to onSelect and cancel calls onDismiss. Neither button hides
    // the dialog by itself.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { selectedDate?.let(onSelect) },
                enabled = selectedDate != null,
            ) {
                Text(text = stringResource(R.string.accounting_period_picker_confirm))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) {
                Text(text = stringResource(R.string.accounting_period_picker_cancel))
            }
        },
    ) {
        DatePicker(
            state = state,
        )
    }
}

@Composable
private fun AccountingMetrics(
    projection: AccountingDashboardProjection,
    formatter: AccountingDashboardFormatter,
    areExpensesEnabled: Boolean,
) {
    // The tile list is rebuilt on each composition and holds three or four tiles. Accrued, paid
    // and completed are always present.
    val metrics =
        buildList {
            add(
                AccountingMetricUiModel(
                    title = stringResource(R.string.accounting_metric_accrued),
                    value = formatter.compactMoney(projection.chargeMinor),
                    iconRes = R.drawable.ic_calendar_badge_minus,
                    tint = MaterialTheme.velvitixStatusColors.warning.accent,
                    testTag = "accounting-metric-accrued",
                ),
            )
            add(
                AccountingMetricUiModel(
                    title = stringResource(R.string.accounting_metric_paid),
                    value = formatter.compactMoney(projection.incomeMinor),
                    iconRes = R.drawable.ic_payment,
                    tint = MaterialTheme.velvitixStatusColors.success.accent,
                    testTag = "accounting-metric-paid",
                ),
            )
            // The expense tile shows when the feature is on, or when the period already has
            // expenses above zero. Recorded expenses therefore stay visible after the feature is
            // turned off.
            if (areExpensesEnabled || projection.expenseMinor > 0L) {
                add(
                    AccountingMetricUiModel(
                        title = stringResource(R.string.accounting_metric_expenses),
                        value = formatter.compactMoney(projection.expenseMinor),
                        iconRes = R.drawable.ic_expense,
                        tint = MaterialTheme.colorScheme.error,
                        testTag = "accounting-metric-expenses",
                    ),
                )
            }
            add(
                AccountingMetricUiModel(
                    title = stringResource(R.string.accounting_metric_completed),
                    value = formatter.appointmentCount(projection.completedAppointmentCount),
                    iconRes = R.drawable.ic_check,
                    tint = MaterialTheme.velvitixStatusColors.info.accent,
                    testTag = "accounting-metric-completed",
                ),
            )
        }
    // The font scale from the density and the width from BoxWithConstraints together choose the
    // grid's column count.
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints {
        AccountingMetricsGrid(fontScale, metrics)
    }
}

@Composable
private fun BoxWithConstraintsScope.AccountingMetricsGrid(
    fontScale: Float,
    metrics: List<AccountingMetricUiModel>,
) {
    // Fewer columns when large text meets a narrow layout.
    val columns = if (fontScale > 1.4f && maxWidth < 640.dp) 2 else 4
    // For example, font scale 1.5 at 400 dp gives 2 columns, and four tiles become two rows of
    // two. At font scale 1.0, three tiles form one row of three plus one filler cell.
    val chunks = metrics.chunked(columns)
    Column(
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        chunks.forEachIndexed { index, rowMetrics ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                // Each tile gets an equal weight and fills the row height, so tiles in the same
                // row share width and height.
                rowMetrics.forEach { metric ->
                    AccountingMetricTile(
                        metric = metric,
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                    )
                }
                // Weighted spacers fill the missing cells. Tiles in a short last row therefore
                // keep the same width as the tiles in full rows.
                repeat(columns - rowMetrics.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
            // Rows after the first get this spacer on top of the column's spacedBy gap.
            if (index != chunks.lastIndex) {
                Spacer(modifier = Modifier.height(VelvitixSpacing.small))
            }
        }
    }
}

@Composable
private fun AccountingDebtCard(
    debtMinor: Long,
    debtClients: List<AccountingDebtClient>,
    formatter: AccountingDashboardFormatter,
    enabled: Boolean,
    onAddPayment: (UUID) -> Unit,
) {
    // The debt card is always shown, even with no debtors, because its summary row then states
    // that there are no debts.
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
        Column {
            AccountingDebtSummary(debtMinor, formatter)
            // Only the first five debtors are listed; the remainder is shown as a count.
            debtClients.take(5).forEach { client ->
                HorizontalDivider(color = MaterialTheme.velvitixCalendarColors.separator)
                // Each row's callback captures that row's client id, so the payment action opens
                // for the tapped debtor. Debtors appear in the order the list gives; nothing is
                // sorted here.
                AccountingDebtRow(
                    client = client,
                    formatter = formatter,
                    enabledPaymentAction = enabled,
                    onAddPayment = { onAddPayment(client.client.id) },
                )
            }
            // For example, eight debtors give five rows followed by the more-clients line with a
            // count of three. Five or fewer debtors add no such line.
            if (debtClients.size > 5) {
                HorizontalDivider(color = MaterialTheme.velvitixCalendarColors.separator)
                Text(
                    stringResource(R.string.accounting_more_clients, formatter.clientCount(debtClients.size - 5)),
                    modifier = Modifier.padding(VelvitixSpacing.large),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun AccountingDebtSummary(
    debtMinor: Long,
    formatter: AccountingDashboardFormatter,
) {
    // Only a positive amount counts as debt. Zero or a negative value shows the no-debts text with
    // a check icon in the success tint and no amount.
    val hasDebt = debtMinor > 0
    val tint = if (hasDebt) MaterialTheme.colorScheme.error else MaterialTheme.velvitixStatusColors.success.accent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium)
            .testTag("accounting-debt-summary"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painterResource(if (hasDebt) R.drawable.ic_warning else R.drawable.ic_check),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = tint,
        )
        Text(
            text = stringResource(if (hasDebt) R.string.accounting_current_debt else R.string.accounting_no_debts),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (hasDebt) {
            // The amount shares the warning tint with the icon. It ellipsizes on one line so the
            // label keeps its weighted width.
            Text(
                text = formatter.compactMoney(debtMinor),
                color = tint,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

@Composable
private fun AccountingDebtRow(
    client: AccountingDebtClient,
    formatter: AccountingDashboardFormatter,
    enabledPaymentAction: Boolean,
    onAddPayment: () -> Unit,
) {
    // Test tags include the client id, so every row and payment button gets its own tag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = VelvitixSpacing.large,
                top = VelvitixSpacing.small,
                end = VelvitixSpacing.small,
                bottom = VelvitixSpacing.small,
            )
            .testTag("accounting-debt-${client.client.id}"),
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name is weighted and ellipsized, so the amount and the payment button keep their
        // full size.
        Text(
            text = client.client.name,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = formatter.compactMoney(client.debtMinor),
            color = MaterialTheme.colorScheme.error,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The button is at least 48 dp tall. Its icon takes LocalContentColor, which follows the
        // button's disabled colour when enabledPaymentAction is false.
        TextButton(
            modifier = Modifier
                .heightIn(min = MIN_TOUCH_TARGET)
                .testTag("accounting-debt-payment-${client.client.id}"),
            enabled = enabledPaymentAction,
            onClick = onAddPayment,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_add),
                contentDescription = null,
                tint = LocalContentColor.current,
            )
        }
    }
}

/**
 * The when is used as an expression over the enum, so it must cover every period. A new
 * AccountingPeriod entry without a mapping here will not compile.
 */
@get:StringRes
private val AccountingPeriod.titleRes: Int
    get() = when (this) {
        AccountingPeriod.DAY -> R.string.accounting_period_day
        AccountingPeriod.WEEK -> R.string.accounting_period_week
        AccountingPeriod.MONTH -> R.string.accounting_period_month
        AccountingPeriod.YEAR -> R.string.accounting_period_year
    }
