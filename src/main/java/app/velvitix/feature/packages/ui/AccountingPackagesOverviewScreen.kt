/*
 * Renders the accounting packages overview from a UI state as one of three bodies under a fixed
 * top bar: the package list, a full-screen load failure, or a loading spinner. Content is checked
 * before failure, so a failed state that still carries content keeps the list and adds a
 * stale-error banner with retry at the top. A refreshing state dims the list and draws a scrim
 * overlay with a spinner over the whole screen. In the list, the first package row, the following
 * rows, the add row and the footer join into one rounded section. The first row rounds its top
 * corners and the add row rounds its bottom corners. Every user action is passed up through the
 * callbacks and never handled here.
 */
package app.velvitix.feature.packages.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.AppointmentScheduleEmptyState
import app.velvitix.core.designsystem.AppointmentScheduleEmptyStateCard
import app.velvitix.core.designsystem.VelvitixPrimaryButtonDefaults
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import app.velvitix.core.presentation.failure.ReadFailureContent
import app.velvitix.feature.packages.domain.AccountingPackageOverviewItem
import app.velvitix.feature.packages.domain.AccountingPackagesOverviewProjection
import java.util.Locale
import java.util.UUID

/**
 * Applied through the row Surface's alpha modifier, so a cancelled row's title, badge, texts and
 * divider are all multiplied by 0.58.
 */
private const val CANCELLED_CONTENT_ALPHA = 0.58f
/**
 * Alpha of the whole list while the state is Refreshing; the overlay scrim is then drawn on top of
 * this already dimmed list.
 */
private const val REFRESHING_CONTENT_ALPHA = 0.72f
/**
 * Alpha applied to the scrim color of the refresh overlay, so the dimmed list stays visible
 * through it.
 */
private const val REFRESH_OVERLAY_ALPHA = 0.10f

/**
 * Minimum height only, so the bar can grow taller if its content needs more room.
 */
private val TOP_BAR_HEIGHT = 56.dp
/**
 * Caps the column width; the outer Box's TopCenter alignment centres the capped column on wide
 * screens.
 */
private val PACKAGES_MAX_WIDTH = 720.dp
/**
 * Shared by the first row's top corners and the add row's bottom corners so the rows read as one
 * rounded section.
 */
private val SECTION_CORNER_RADIUS = 16.dp

@Composable
fun AccountingPackagesOverviewScreen(
    state: AccountingPackagesOverviewUiState,
    locale: Locale,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onOpenPackage: (UUID) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tested first in the when below, so content wins over the failure branch whenever both are
    // present.
    val content = state.contentOrNull
    // Null exactly when content is null, because it is only built inside content?.let.
    val formatter =
        content?.let {
            // Keyed on locale and the projection's zoneId, so a new formatter is only created when
            // either of them changes, not on every recomposition.
            remember(locale, it.zoneId) {
                AccountingPackagesOverviewFormatter(locale, it.zoneId)
            }
        }
    // Drives both the list's alpha and whether the overlay is drawn, so the two always appear
    // together.
    val isRefreshing = state is AccountingPackagesOverviewUiState.Refreshing
    // The Box stacks its children, and the overlay declared after the Column is drawn above it.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .testTag("accounting-packages-screen")
                .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Only the horizontal and top safe-drawing insets are applied here; the bottom inset is
        // left to the list's navigationBarsPadding so rows can scroll behind the navigation bar
        // area.
        Column(
            modifier =
                Modifier
                    .widthIn(max = PACKAGES_MAX_WIDTH)
                    .fillMaxSize()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top),
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Drawn in every state, so back stays reachable during loading and failure too.
            AccountingPackagesTopBar(onBack)
            when {
                content != null -> {
                    // Cannot fail, since formatter is non-null whenever content is; it also
                    // smart-casts formatter to non-null for the call below.
                    requireNotNull(formatter)
                    AccountingPackagesContent(
                        projection = content,
                        formatter = formatter,
                        actionsEnabled = state.actionsEnabled,
                        staleFailure = state is AccountingPackagesOverviewUiState.Failed,
                        onCreate = onCreate,
                        onOpenPackage = onOpenPackage,
                        onRetry = onRetry,
                        modifier =
                            Modifier.alpha(
                                if (isRefreshing) REFRESHING_CONTENT_ALPHA else 1f,
                            ),
                    )
                }

                // Reached only when there is no content to show, so the failure takes the whole
                // body with its own retry button.
                state is AccountingPackagesOverviewUiState.Failed -> {
                    ReadFailureContent(
                        presentation = state.failure.presentation(),
                        testTag = "accounting-packages-load-failure",
                        retryLabelRes = R.string.accounting_packages_retry_action,
                        onRetry = onRetry,
                    )
                }

                else -> {
                    // Any other state without content lands here; if that state is Refreshing, the
                    // overlay is still drawn over this spinner.
                    AccountingPackagesLoading()
                }
            }
        }
        // Declared after the Column so it covers the top bar and the list alike.
        if (isRefreshing) {
            AccountingPackagesRefreshOverlay()
        }
    }
}

/**
 * The title is centred across the full bar width and the back button is aligned to the start
 * inside the same Box, so the title's centring does not depend on the button's size.
 */
@Composable
private fun AccountingPackagesTopBar(onBack: () -> Unit) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = TOP_BAR_HEIGHT)
                .padding(horizontal = VelvitixSpacing.xSmall),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.accounting_packages_title),
            modifier =
                Modifier
                    .testTag("accounting-packages-title")
                    .semantics { heading() },
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge,
        )
        // Declared after the title, so it is drawn above the title where the two overlap.
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_back,
            contentDescription = stringResource(R.string.accounting_packages_back),
            onClick = onBack,
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .testTag("accounting-packages-back"),
        )
    }
}

@Composable
private fun AccountingPackagesLoading() {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("accounting-packages-loading"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text(
                text = stringResource(R.string.accounting_packages_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The string is read once and used both as the live-region description and as the visible label,
 * so spoken and shown text match.
 */
@Composable
private fun AccountingPackagesRefreshOverlay() {
    val description = stringResource(R.string.accounting_packages_refreshing)
    Surface(
        modifier =
            Modifier
                .fillMaxSize()
                .testTag("accounting-packages-refreshing")
                .semantics {
                    // A polite live region lets accessibility services announce the description
                    // when the overlay appears without interrupting current speech.
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = description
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
                    // A 24dp indicator with a 2dp stroke keeps the spinner about the height of the
                    // label beside it.
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp,
                    )
                    Text(description)
                }
            }
        }
    }
}

@Composable
private fun AccountingPackagesContent(
    projection: AccountingPackagesOverviewProjection,
    formatter: AccountingPackagesOverviewFormatter,
    actionsEnabled: Boolean,
    staleFailure: Boolean,
    onCreate: () -> Unit,
    onOpenPackage: (UUID) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // There is no top padding because the stale banner adds its own top padding and the heading
    // item follows directly; the jumbo bottom padding leaves space after the footer.
    val contentPadding =
        PaddingValues(
            start = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo,
        )
    // The incoming modifier carries the caller's refreshing alpha; navigationBarsPadding supplies
    // the bottom inset the parent Column leaves out.
    LazyColumn(
        modifier =
            modifier
                .fillMaxSize()
                .testTag("accounting-packages-list")
                .navigationBarsPadding(),
        contentPadding = contentPadding,
    ) {
        // Fixed string keys let LazyColumn keep each item's identity when the banner appears or
        // disappears above the rows.
        if (staleFailure) {
            item(key = "stale-failure") {
                AccountingPackagesStaleFailure(
                    onRetry = onRetry,
                    modifier = Modifier.padding(top = VelvitixSpacing.medium),
                )
            }
        }
        item(key = "all-packages-heading") {
            AccountingPackagesSectionTitle()
        }
        // With no items, only the heading and the empty card are shown; the add row and footer are
        // left out because the card's own action is wired to onCreate.
        if (projection.items.isEmpty()) {
            item(key = "empty") {
                AccountingPackagesEmptyState(
                    actionsEnabled = actionsEnabled,
                    onCreate = onCreate,
                )
            }
        } else {
            // Keys come from packageId, and LazyColumn requires unique keys, so each package ID
            // may appear only once in projection.items; index 0 gets the rounded top corners.
            itemsIndexed(projection.items, key = { _, item -> item.packageId.toString() }) { index, item ->
                AccountingPackageRow(
                    item = item,
                    formatter = formatter,
                    enabled = actionsEnabled,
                    isFirst = index == 0,
                    onOpenPackage = onOpenPackage,
                )
            }
            // Closes the section opened by the first row, using the bottom-rounded shape.
            item(key = "add-package") {
                AccountingPackagesAddRow(
                    enabled = actionsEnabled,
                    onCreate = onCreate,
                )
            }
            item(key = "packages-footer") {
                AccountingPackagesFooter()
            }
        }
    }
}

/**
 * Shown above the list when a load failed but earlier content is still shown, offering a retry
 * without hiding that content.
 */
@Composable
private fun AccountingPackagesStaleFailure(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .testTag("accounting-packages-stale-failure")
                .semantics {
                    // Politely announces the banner to accessibility services when it appears.
                    liveRegion = LiveRegionMode.Polite
                },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        ) {
            Text(
                text = stringResource(R.string.accounting_packages_stale_error_title),
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.accounting_packages_stale_error_message),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Aligned to the column's end, so the retry action sits under the message on the
            // trailing side.
            TextButton(
                onClick = onRetry,
                modifier = Modifier.align(Alignment.End).testTag("accounting-packages-stale-retry"),
            ) {
                AccountingPackagesRetryAction()
            }
        }
    }
}

/**
 * Reuses the shared empty-state card with ticket icons; its action follows actionsEnabled in the
 * same way as the add row.
 */
@Composable
private fun AccountingPackagesEmptyState(
    actionsEnabled: Boolean,
    onCreate: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("accounting-packages-empty"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
        AppointmentScheduleEmptyStateCard(
            title = stringResource(R.string.accounting_packages_empty_title),
            description = stringResource(R.string.accounting_packages_empty_description),
            actionTitle = stringResource(R.string.accounting_packages_add_action),
            heroIcon = AppointmentScheduleEmptyState.TICKET_HERO,
            actionIcon = VelvitixPrimaryButtonDefaults.TICKET,
            actionTestTag = "accounting-packages-empty-add",
            onAction = onCreate,
            actionEnabled = actionsEnabled,
        )
    }
}

/**
 * The whole row is one clickable Surface that passes the item's packageId to onOpenPackage; when
 * enabled is false, the Surface's onClick is switched off.
 */
@Composable
internal fun AccountingPackageRow(
    item: AccountingPackageOverviewItem,
    formatter: AccountingPackagesOverviewFormatter,
    enabled: Boolean,
    isFirst: Boolean,
    onOpenPackage: (UUID) -> Unit,
) {
    // Cancelled packages stay visible but are dimmed.
    val contentAlpha =
        if (item.effectiveState == ClientPackageEffectiveState.CANCELLED) CANCELLED_CONTENT_ALPHA else 1f
    // The alpha modifier is on the Surface itself, so dimming covers the background and divider as
    // well as the text.
    Surface(
        onClick = { onOpenPackage(item.packageId) },
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("accounting-package-${item.packageId}")
                .alpha(contentAlpha),
        enabled = enabled,
        shape = packageRowShape(isFirst),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            Column(
                modifier =
                    Modifier.padding(
                        horizontal = VelvitixSpacing.large,
                        vertical = VelvitixSpacing.medium,
                    ),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f lets the title take the width the badge leaves over, so the badge
                    // keeps its natural size while the title wraps to at most two lines.
                    Text(
                        text = item.clientPackage.title,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    PackageStatusBadge(item.effectiveState)
                }
                // A package with no linked client still renders, using the fallback string in
                // place of a name.
                Text(
                    text = item.client?.name ?: stringResource(R.string.accounting_packages_client_missing),
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                ) {
                    // remainingUnits and totalUnits are passed to the format string in that order,
                    // for example 3 and 10 for a package with three of ten units left.
                    Text(
                        text =
                            stringResource(
                                R.string.accounting_packages_balance,
                                item.balance.remainingUnits,
                                item.balance.totalUnits,
                            ),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Sits at its natural width at the end of the row, after the weighted balance
                    // text.
                    Text(
                        text = stringResource(R.string.accounting_packages_used, item.balance.usedUnits),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The line is omitted entirely when there is no expiry, and the date is formatted
                // in the screen's locale and zone through the remembered formatter.
                item.clientPackage.expiresAt?.let { expiresAt ->
                    Text(
                        text = stringResource(R.string.accounting_packages_expires, formatter.date(expiresAt)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The stored minor-unit amount is handed unchanged to formatter.money; the line is
                // omitted when the price is null.
                item.clientPackage.referencePriceMinor?.let { priceMinor ->
                    Text(
                        text = formatter.money(priceMinor),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Drawn under every row, including the last one, which separates the rows from the add
            // row.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

/**
 * EXPIRED and CANCELLED share the neutral colours and differ only in label; both whens are
 * exhaustive over the enum, so a new state fails to compile until it is mapped here.
 */
@Composable
private fun PackageStatusBadge(state: ClientPackageEffectiveState) {
    val statusColors =
        when (state) {
            ClientPackageEffectiveState.ACTIVE -> MaterialTheme.velvitixStatusColors.success
            ClientPackageEffectiveState.USED_UP -> MaterialTheme.velvitixStatusColors.info
            ClientPackageEffectiveState.EXPIRED,
            ClientPackageEffectiveState.CANCELLED,
            -> MaterialTheme.velvitixStatusColors.neutral
        }
    val label =
        when (state) {
            ClientPackageEffectiveState.ACTIVE -> stringResource(R.string.accounting_packages_status_active)
            ClientPackageEffectiveState.USED_UP -> stringResource(R.string.accounting_packages_status_used_up)
            ClientPackageEffectiveState.EXPIRED -> stringResource(R.string.accounting_packages_status_expired)
            ClientPackageEffectiveState.CANCELLED -> stringResource(R.string.accounting_packages_status_cancelled)
        }
    // CircleShape on a short label gives a pill with fully rounded ends.
    Surface(
        shape = CircleShape,
        color = statusColors.container,
        contentColor = statusColors.onContainer,
    ) {
        Text(
            text = label,
            modifier =
                Modifier.padding(
                    horizontal = VelvitixSpacing.small,
                    vertical = VelvitixSpacing.xSmall,
                ),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Sets primary as the content colour, so the inner content defaults to the primary colour; the
 * bottom-only rounding ends the section.
 */
@Composable
private fun AccountingPackagesAddRow(
    enabled: Boolean,
    onCreate: () -> Unit,
) {
    Surface(
        onClick = onCreate,
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("accounting-packages-add"),
        enabled = enabled,
        shape =
            RoundedCornerShape(
                bottomStart = SECTION_CORNER_RADIUS,
                bottomEnd = SECTION_CORNER_RADIUS,
            ),
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary,
    ) {
        // Resolves to the no-argument AccountingPackagesAddRow overload, which supplies the row's
        // content inside this clickable Surface.
        AccountingPackagesAddRow()
    }
}

/**
 * Only the first row gets rounded top corners; for example, index 0 gives 16dp top corners and
 * index 1 gives square ones, so adjacent rows join seamlessly.
 */
private fun packageRowShape(isFirst: Boolean): RoundedCornerShape =
    RoundedCornerShape(
        topStart = if (isFirst) SECTION_CORNER_RADIUS else 0.dp,
        topEnd = if (isFirst) SECTION_CORNER_RADIUS else 0.dp,
    )
