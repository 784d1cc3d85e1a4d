/*
 * Renders a client package's detail from a ClientPackageDetailUiState and sends every user action
 * back through callbacks, keeping no state of its own. The top-level composable chooses the
 * loading, failure or content view by the state's variant. Only in Ready does it add the dialog
 * that the state's overlay names: either the sale-cancellation confirmation or the
 * prior-used-units editor. Content is a keyed LazyColumn of cards built from the
 * ClientPackageDetailProjection, covering status and failure banners, the lesson balance,
 * conditions, write-offs and the cancel-sale action. The private extensions at the end map the
 * in-flight operation and the last write failure to string resources for those banners.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixFormActionRow
import app.velvitix.core.designsystem.VelvitixFormCard
import app.velvitix.core.designsystem.VelvitixFormRowDivider
import app.velvitix.core.designsystem.VelvitixFormSectionLabel
import app.velvitix.core.designsystem.VelvitixFormValueRow
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.VelvitixUnitsStepper
import app.velvitix.feature.packages.domain.ClientPackageCancellationBalanceEffect
import app.velvitix.feature.packages.domain.ClientPackageDetailProjection
import app.velvitix.feature.packages.domain.ClientPackagePriorUsedUnitsState
import app.velvitix.feature.packages.domain.ClientPackagePriorUsedUnitsUnavailableReason
import app.velvitix.feature.packages.domain.ClientPackageSaleCancellationState
import app.velvitix.feature.packages.domain.ClientPackageSaleCancellationUnavailableReason
import app.velvitix.feature.packages.domain.ClientPackageUsageDetail
import java.util.Locale

/**
 * Upper bound on the content column's width; on a wider window the surrounding Box keeps the
 * column centred at the top.
 */
private val DETAIL_MAX_WIDTH = 760.dp

/**
 * A client's package: its lessons, conditions and write-offs, with the sale cancellation and the
 * lessons used before the app. Both actions open an overlay that the presenter owns.
 */
@Composable
fun ClientPackageDetailScreen(
    state: ClientPackageDetailUiState,
    locale: Locale,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onRequestCancellation: () -> Unit,
    onRetryRefresh: () -> Unit,
    onDismissOverlay: () -> Unit,
    onConfirmCancellation: () -> Unit,
    onRequestPriorUsedUnits: () -> Unit,
    onChangePriorUsedUnits: (Int) -> Unit,
    onConfirmPriorUsedUnits: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the locale, so the formatter is built again only when the locale changes and not on
    // every recomposition.
    val formatter = remember(locale) { ClientPackageDetailFormatter(locale) }
    // Null for every state except Ready. It drives both the top bar's busy flag and whether any
    // overlay dialog is drawn at all.
    val ready = state as? ClientPackageDetailUiState.Ready
    // Fills the screen with the background colour and centres the width-capped column horizontally
    // through TopCenter alignment.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("client-package-detail-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Only the horizontal and top safe-drawing insets are applied here. The bottom inset comes
        // from navigationBarsPadding on the list in PackageDetailContent, so the loading and
        // failure views get no bottom inset.
        Column(
            modifier = Modifier
                .widthIn(max = DETAIL_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
        ) {
            // Closing waits until a write and its refresh have settled.
            PackageDetailTopBar(
                isBusy = ready?.operation == ClientPackageDetailOperation.CANCELLING ||
                    ready?.operation == ClientPackageDetailOperation.SAVING_PRIOR_USED_UNITS ||
                    ready?.operation == ClientPackageDetailOperation.AWAITING_REFRESH,
                onClose = onClose,
            )
            // Inactive is drawn with the same loading view as Loading, so there is no separate
            // blank state before a load begins.
            when (state) {
                ClientPackageDetailUiState.Inactive,
                is ClientPackageDetailUiState.Loading -> PackageDetailLoading()
                is ClientPackageDetailUiState.LoadFailed -> PackageDetailLoadFailure(state.failure, onRetryLoad)
                is ClientPackageDetailUiState.Ready -> PackageDetailContent(
                    ready = state,
                    formatter = formatter,
                    onRetryLoad = onRetryLoad,
                    onRetryRefresh = onRetryRefresh,
                    onRequestCancellation = onRequestCancellation,
                    onRequestPriorUsedUnits = onRequestPriorUsedUnits,
                )
            }
        }
    }
    // Overlays are drawn only while the state is Ready, so a state that leaves Ready drops any
    // open dialog on the next composition.
    if (ready != null) {
        when (val overlay = ready.overlay) {
            ClientPackageDetailOverlay.None -> Unit
            // The dialog reads the current cancellation state from the projection rather than a
            // copy taken when it opened. If a refresh makes the sale unavailable while the dialog
            // is open, its confirm action turns disabled.
            ClientPackageDetailOverlay.CancellationConfirmation -> PackageCancellationDialog(
                cancellation = ready.content.saleCancellation,
                formatter = formatter,
                isBusy = ready.operation == ClientPackageDetailOperation.CANCELLING,
                onConfirm = onConfirmCancellation,
                onDismiss = onDismissOverlay,
            )
            is ClientPackageDetailOverlay.PriorUsedUnitsEditor -> PriorUsedUnitsDialog(
                draft = overlay.draft,
                prior = ready.content.priorUsedUnits,
                onChange = onChangePriorUsedUnits,
                onConfirm = onConfirmPriorUsedUnits,
                onDismiss = onDismissOverlay,
            )
        }
    }
}

/**
 * A close button and a one-line centred heading. isBusy disables only the close button and leaves
 * the title as it is.
 */
@Composable
private fun PackageDetailTopBar(isBusy: Boolean, onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The close button is disabled rather than hidden, so the bar's layout and the title's
        // centring do not shift while busy.
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_close,
            contentDescription = stringResource(R.string.package_detail_close),
            onClick = onClose,
            modifier = Modifier.testTag("client-package-detail-close"),
            enabled = !isBusy,
        )
        // The end padding balances the close button, so the title stays centred in the bar.
        Text(
            text = stringResource(R.string.package_detail_title),
            modifier = Modifier
                .weight(1f)
                .padding(end = 48.dp)
                .semantics { heading() },
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/**
 * A spinner with a caption, both centred vertically in the available space and separated by medium
 * spacing.
 */
@Composable
private fun PackageDetailLoading() {
    Column(
        modifier = Modifier.fillMaxSize().testTag("client-package-detail-loading"),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(stringResource(R.string.package_detail_loading), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun PackageDetailLoadFailure(failure: ClientPackageDetailLoadFailure, onRetry: () -> Unit) {
    // NOT_FOUND is the only failure treated as permanent. Every other failure value gets the
    // generic load-failed title and message together with a retry button.
    val notFound = failure == ClientPackageDetailLoadFailure.NOT_FOUND
    Column(
        modifier = Modifier.fillMaxSize().padding(VelvitixSpacing.xLarge).testTag("client-package-detail-load-failure"),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(if (notFound) R.string.package_detail_not_found_title else R.string.package_detail_load_failed_title),
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(if (notFound) R.string.package_detail_not_found_message else R.string.package_detail_load_failed_message),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // A package that is gone offers no retry.
        if (!notFound) {
            // Retry calls onRetryLoad, the same callback the stale-read banner uses for a full
            // reload.
            TextButton(onClick = onRetry, modifier = Modifier.testTag("client-package-detail-retry")) {
                PackageDetailRetryAction()
            }
        }
    }
}

/**
 * Builds the list in a fixed order with stable string keys, so existing items keep their identity
 * when banners above them appear or disappear.
 */
@Composable
private fun PackageDetailContent(
    ready: ClientPackageDetailUiState.Ready,
    formatter: ClientPackageDetailFormatter,
    onRetryLoad: () -> Unit,
    onRetryRefresh: () -> Unit,
    onRequestCancellation: () -> Unit,
    onRequestPriorUsedUnits: () -> Unit,
) {
    val content = ready.content
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("client-package-detail-list").navigationBarsPadding(),
        contentPadding = PaddingValues(VelvitixSpacing.large),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        // A failed refresh after a write retries the refresh; a stale read reloads.
        if (!ready.isReadFresh) {
            // Shown whenever the read is not fresh. For REFRESH_FAILED it adds a title and wires
            // the button to onRetryRefresh. For any other operation it shows the untitled stale
            // message and wires the button to onRetryLoad.
            item(key = "read-status") {
                val refreshFailed = ready.operation == ClientPackageDetailOperation.REFRESH_FAILED
                PackageStatusCard(
                    title = if (refreshFailed) stringResource(R.string.package_detail_refresh_failed_title) else null,
                    message = stringResource(
                        if (refreshFailed) R.string.package_detail_refresh_failed_message else R.string.package_detail_stale,
                    ),
                    onAction = if (refreshFailed) onRetryRefresh else onRetryLoad,
                )
            }
        }
        // Only CANCELLING, SAVING_PRIOR_USED_UNITS and AWAITING_REFRESH produce text. The line is
        // a polite live region, so accessibility services announce it when it changes.
        ready.operation.progressTextRes()?.let { textRes ->
            item(key = "progress") {
                Text(
                    text = stringResource(textRes),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // At most one failure banner is shown, chosen by failureMessage. It has no action button
        // because onAction is null, and its title is resolved only when failureMessage supplied
        // one.
        ready.failureMessage()?.let { (title, message) ->
            item(key = "failure") {
                PackageStatusCard(title = title?.let { stringResource(it) }, message = stringResource(message), onAction = null)
            }
        }
        // The package title is marked as a heading for accessibility navigation, like the top
        // bar's title.
        item(key = "title") {
            Text(
                text = content.clientPackage.title,
                modifier = Modifier.padding(horizontal = VelvitixSpacing.xSmall).semantics { heading() },
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
        item(key = "client") {
            VelvitixFormCard {
                VelvitixFormValueRow(label = stringResource(R.string.package_detail_client), value = content.client.name)
            }
        }
        item(key = "lessons-label") { VelvitixFormSectionLabel(stringResource(R.string.package_detail_lessons)) }
        // ready.actionsEnabled gates the prior-units action row inside the card. That row also
        // appears only when the projection reports the action as available.
        item(key = "lessons") { PackageLessonsCard(content, ready.actionsEnabled, onRequestPriorUsedUnits) }
        item(key = "conditions-label") { VelvitixFormSectionLabel(stringResource(R.string.package_detail_conditions)) }
        item(key = "conditions") { PackageConditionsCard(content, formatter) }
        item(key = "usages-title") { PackageDetailUsagesTitle() }
        // An empty write-off list produces a single placeholder item instead of rows, so the
        // usages title is never followed by nothing.
        if (content.usageDetails.isEmpty()) {
            item(key = "no-usages") { PackageDetailNoUsagesSurface() }
        } else {
            // Each write-off row is keyed by its usage id, so rows keep their identity as
            // write-offs are added or returned.
            usageRows(content.usageDetails, key = { detail -> detail.usage.id.toString() }, formatter = formatter)
        }
        // The cancel-sale row is enabled only when both ready.actionsEnabled and the projection's
        // cancellation availability are true. Its caption is shown either way.
        item(key = "cancel-sale") { PackageCancelSaleCard(content.saleCancellation, ready.actionsEnabled, onRequestCancellation) }
    }
}

/**
 * The total comes from the package itself. Used and remaining come from balance, which may be
 * null; each then shows the shared unavailable placeholder instead of a number.
 */
@Composable
private fun PackageLessonsCard(
    content: ClientPackageDetailProjection,
    actionsEnabled: Boolean,
    onRequestPriorUsedUnits: () -> Unit,
) {
    val balance = content.balance
    val unavailable = stringResource(R.string.package_detail_unavailable_value)
    VelvitixFormCard {
        VelvitixFormValueRow(label = stringResource(R.string.package_detail_total), value = content.clientPackage.totalUnits.toString())
        VelvitixFormRowDivider()
        VelvitixFormValueRow(label = stringResource(R.string.package_detail_used), value = balance?.usedUnits?.toString() ?: unavailable)
        VelvitixFormRowDivider()
        VelvitixFormValueRow(
            label = stringResource(R.string.package_detail_remaining),
            value = balance?.remainingUnits?.toString() ?: unavailable,
            modifier = Modifier.testTag("client-package-detail-remaining"),
        )
        // A null priorUsedUnits counts as zero, and the extra row appears only for a positive
        // count. For example, 3 prior units adds a row using the plural form for 3, while 0 or
        // null adds no row.
        val priorUnits = content.clientPackage.priorUsedUnits ?: 0
        if (priorUnits > 0) {
            VelvitixFormRowDivider()
            VelvitixFormValueRow(
                label = stringResource(R.string.package_detail_prior_units_row_caption),
                value = pluralStringResource(R.plurals.package_detail_prior_units_row, priorUnits, priorUnits),
            )
        }
        VelvitixFormRowDivider()
        // The prior-units action is offered only in the Available state, with a caption below it.
        // In the Unavailable state there is no action row at all, just a caption giving the
        // reason.
        when (val prior = content.priorUsedUnits) {
            is ClientPackagePriorUsedUnitsState.Available -> {
                VelvitixFormActionRow(
                    label = stringResource(R.string.package_detail_prior_units_action),
                    onClick = onRequestPriorUsedUnits,
                    modifier = Modifier.testTag("client-package-prior-units"),
                    enabled = actionsEnabled,
                )
                PackageCaption(stringResource(R.string.package_detail_prior_units_available))
            }
            is ClientPackagePriorUsedUnitsState.Unavailable -> PackageCaption(
                stringResource(
                    when (prior.reason) {
                        // An exhaustive when over the enum, used as an expression, so adding a
                        // reason fails compilation until it has its own caption.
                        ClientPackagePriorUsedUnitsUnavailableReason.PACKAGE_ALREADY_CANCELLED -> R.string.package_detail_prior_units_blocked_cancelled
                        ClientPackagePriorUsedUnitsUnavailableReason.PACKAGE_HAS_USAGES -> R.string.package_detail_prior_units_blocked_usages
                        ClientPackagePriorUsedUnitsUnavailableReason.INCONSISTENT_PACKAGE_HISTORY -> R.string.package_detail_prior_units_blocked_history
                    },
                ),
            )
        }
    }
}

/**
 * Price, price per lesson, purchase date and validity for the package. Every missing value falls
 * back to the shared unspecified text, except validity, which has its own no-expiry wording.
 */
@Composable
private fun PackageConditionsCard(content: ClientPackageDetailProjection, formatter: ClientPackageDetailFormatter) {
    val clientPackage = content.clientPackage
    val unspecified = stringResource(R.string.package_detail_price_unspecified)
    // Formatted once here, because both dates feed the validity row's choice of wording as well as
    // its text.
    val startsAt = clientPackage.startsAt?.let(formatter::packageDay)
    val expiresAt = clientPackage.expiresAt?.let(formatter::packageDay)
    VelvitixFormCard {
        VelvitixFormValueRow(
            label = stringResource(R.string.package_detail_price),
            value = clientPackage.referencePriceMinor?.let(formatter::money) ?: unspecified,
        )
        VelvitixFormRowDivider()
        VelvitixFormValueRow(
            label = stringResource(R.string.package_detail_price_per_lesson),
            value = content.pricePerUnitMinor?.let(formatter::money) ?: unspecified,
        )
        VelvitixFormRowDivider()
        VelvitixFormValueRow(
            label = stringResource(R.string.package_detail_purchase),
            value = clientPackage.purchasedAt?.let(formatter::packageDay) ?: unspecified,
        )
        VelvitixFormRowDivider()
        VelvitixFormValueRow(
            label = stringResource(R.string.package_detail_validity),
            value = when {
                // Picks the most complete wording available. With both dates it shows the range
                // string using start and expiry. With only an expiry it shows the until form, and
                // with only a start it shows the from form.
                startsAt != null && expiresAt != null -> stringResource(R.string.package_detail_validity_range, startsAt, expiresAt)
                expiresAt != null -> stringResource(R.string.package_detail_validity_until, expiresAt)
                startsAt != null -> stringResource(R.string.package_detail_validity_from, startsAt)
                else -> stringResource(R.string.package_detail_no_expiry)
            },
            modifier = Modifier.testTag("client-package-detail-validity"),
        )
    }
}

/** One write-off: its date and units, marked when the lesson was given back. */
@Composable
internal fun UsageRow(detail: ClientPackageUsageDetail, formatter: ClientPackageDetailFormatter) {
    // The usage carries everything the row shows: its note, date, units, returned flag and id.
    val usage = detail.usage
    // The per-usage test tag embeds the usage id, so each row can be found on its own.
    VelvitixFormCard(modifier = Modifier.testTag("client-package-usage-${usage.id}")) {
        // A missing note falls back to the default usage label. The supporting text is the units
        // text alone, or, for a returned usage, the units text and the returned marker joined by a
        // middle dot.
        VelvitixFormValueRow(
            label = usage.note ?: stringResource(R.string.package_detail_usage_default),
            value = formatter.packageDay(usage.usedAt),
            supportingText = listOfNotNull(
                stringResource(R.string.package_detail_usage_units, usage.units),
                stringResource(R.string.package_detail_usage_returned).takeIf { usage.isReturned },
            ).joinToString(" · "),
        )
    }
}

/**
 * A single action row with a caption that explains whether the sale can be cancelled and, if not,
 * why.
 */
@Composable
private fun PackageCancelSaleCard(
    cancellation: ClientPackageSaleCancellationState,
    actionsEnabled: Boolean,
    onRequestCancellation: () -> Unit,
) {
    VelvitixFormCard {
        VelvitixFormActionRow(
            label = stringResource(R.string.package_detail_cancel_sale),
            onClick = onRequestCancellation,
            modifier = Modifier.testTag("client-package-cancel-sale"),
            enabled = actionsEnabled && cancellation.isAvailable,
        )
        // Both Available and every Unavailable reason map to a caption, so the card always
        // explains the state of the row above it.
        PackageCaption(
            stringResource(
                when (cancellation) {
                    is ClientPackageSaleCancellationState.Available -> R.string.package_detail_cancel_available
                    is ClientPackageSaleCancellationState.Unavailable -> when (cancellation.reason) {
                        ClientPackageSaleCancellationUnavailableReason.PACKAGE_ALREADY_CANCELLED -> R.string.package_detail_cancel_already
                        ClientPackageSaleCancellationUnavailableReason.PACKAGE_HAS_USAGES -> R.string.package_detail_cancel_has_usages
                        ClientPackageSaleCancellationUnavailableReason.MULTIPLE_PACKAGE_CHARGES -> R.string.package_detail_cancel_multiple_charges
                        ClientPackageSaleCancellationUnavailableReason.PACKAGE_CHARGE_MISSING -> R.string.package_detail_cancel_charge_missing
                        // The package-history and ledger-history inconsistencies share one
                        // message.
                        ClientPackageSaleCancellationUnavailableReason.INCONSISTENT_PACKAGE_HISTORY,
                        ClientPackageSaleCancellationUnavailableReason.INCONSISTENT_LEDGER_HISTORY,
                        -> R.string.package_detail_cancel_history_invalid
                        // An arithmetic overflow gets the generic unavailable text, the same
                        // wording the confirmation dialog uses when no Available state exists.
                        ClientPackageSaleCancellationUnavailableReason.ARITHMETIC_OVERFLOW -> R.string.package_detail_cancel_unavailable
                    }
                },
            ),
        )
    }
}

/**
 * The shared caption style used under action rows: small body text in the muted colour, inset to
 * line up with the card's rows.
 */
@Composable
private fun PackageCaption(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * An error-coloured card that is announced politely when it appears. The button is shown only when
 * onAction is not null, and it always carries the refresh label, whether the callback reloads or
 * only refreshes.
 */
@Composable
private fun PackageStatusCard(title: String?, message: String, onAction: (() -> Unit)?) {
    Surface(
        modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        ) {
            title?.let { Text(it, color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.SemiBold) }
            Text(message, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
            if (onAction != null) {
                TextButton(onClick = onAction, modifier = Modifier.align(Alignment.End)) { PackageDetailRefreshAction() }
            }
        }
    }
}

@Composable
private fun PackageCancellationDialog(
    cancellation: ClientPackageSaleCancellationState,
    formatter: ClientPackageDetailFormatter,
    isBusy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Null once the sale is no longer available. In that case the message falls back to the
    // unavailable text and the destructive action is disabled.
    val available = cancellation as? ClientPackageSaleCancellationState.Available
    // Dismissal is ignored while isBusy is true, so the dialog stays open until the cancellation
    // write settles. The destructive action shows its busy state at the same time.
    VelvitixConfirmationDialog(
        title = stringResource(R.string.package_detail_cancel_confirmation_title),
        message = when (available?.balanceEffect) {
            // This branch is reached only when available is not null, because a null available
            // makes the when subject null. It formats clientBalanceIncreaseMinor as money in the
            // message.
            ClientPackageCancellationBalanceEffect.INCREASE -> stringResource(
                R.string.package_detail_cancel_confirmation_amount,
                formatter.money(available.clientBalanceIncreaseMinor),
            )
            ClientPackageCancellationBalanceEffect.ZERO_CHARGE -> stringResource(R.string.package_detail_cancel_confirmation_zero)
            ClientPackageCancellationBalanceEffect.NONE -> stringResource(R.string.package_detail_cancel_confirmation_no_change)
            null -> stringResource(R.string.package_detail_cancel_unavailable)
        },
        actions = listOf(
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.package_detail_cancel_confirmation_action),
                style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                enabled = available != null,
                isBusy = isBusy,
                testTag = "client-package-cancel-confirm",
                onClick = onConfirm,
            ),
        ),
        onDismiss = { if (!isBusy) onDismiss() },
        modifier = Modifier.testTag("client-package-cancel-dialog"),
    )
}

/**
 * Edits a prior-used-units draft that the overlay holds. The dialog only proposes new values and
 * forwards save or dismiss to the presenter.
 */
@Composable
private fun PriorUsedUnitsDialog(
    draft: Int,
    prior: ClientPackagePriorUsedUnitsState,
    onChange: (Int) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Upper bound for the stepper: the package total when the state is Available, and otherwise
    // the draft itself, which blocks any increase. For example, a total of 10 with a draft of 10
    // disables increase, and Unavailable with a draft of 4 caps the value at 4.
    val totalUnits = (prior as? ClientPackagePriorUsedUnitsState.Available)?.totalUnits ?: draft
    // The stored value shown under the stepper for comparison; it is 0 whenever the state is not
    // Available.
    val current = (prior as? ClientPackagePriorUsedUnitsState.Available)?.priorUsedUnits ?: 0
    // Unlike the cancellation dialog, this dialog forwards dismiss and save as they are, with no
    // busy or enabled gating of its own.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("client-package-prior-units-dialog"),
        title = { Text(stringResource(R.string.package_detail_prior_units_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium)) {
                Text(stringResource(R.string.package_detail_prior_units_dialog_message))
                // The stepper only proposes draft - 1 or draft + 1 through onChange. The value
                // shown changes only once the presenter updates the overlay's draft. Decrease
                // stops at 0 and increase stops at totalUnits.
                VelvitixUnitsStepper(
                    value = draft,
                    valueDescription = pluralStringResource(R.plurals.package_detail_prior_units_row, draft, draft),
                    decreaseLabel = stringResource(R.string.package_detail_prior_units_decrease),
                    increaseLabel = stringResource(R.string.package_detail_prior_units_increase),
                    canDecrease = draft > 0,
                    canIncrease = draft < totalUnits,
                    onDecrease = { onChange(draft - 1) },
                    onIncrease = { onChange(draft + 1) },
                    testTagPrefix = "client-package-prior-units",
                )
                // Shows the value already saved, next to the draft being edited, so both numbers
                // are visible before saving.
                Text(
                    text = pluralStringResource(R.plurals.package_detail_prior_units_current, current, current),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = stringResource(R.string.package_detail_prior_units_dialog_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag("client-package-prior-units-save")) {
                Text(stringResource(R.string.package_detail_prior_units_dialog_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.package_detail_prior_units_dialog_cancel)) }
        },
    )
}

/**
 * Maps in-flight operations to progress text. IDLE and REFRESH_FAILED return null, and
 * REFRESH_FAILED has its own wording in the read-status card instead.
 */
private fun ClientPackageDetailOperation.progressTextRes(): Int? = when (this) {
    ClientPackageDetailOperation.CANCELLING -> R.string.package_detail_cancelling
    ClientPackageDetailOperation.SAVING_PRIOR_USED_UNITS -> R.string.package_detail_saving_prior_units
    ClientPackageDetailOperation.AWAITING_REFRESH -> R.string.package_detail_refreshing
    ClientPackageDetailOperation.IDLE,
    ClientPackageDetailOperation.REFRESH_FAILED,
    -> null
}

/** Title (if any) and message of the last failed write. */
private fun ClientPackageDetailUiState.Ready.failureMessage(): Pair<Int?, Int>? = when {
    // Cancellation failures are checked first, so when both failure fields are set, only the
    // cancellation failure is shown. The PACKAGE_CHANGED cases return a null title and a message
    // only.
    cancellationFailure == ClientPackageCancellationFailure.SAVE_FAILED ->
        R.string.package_detail_cancel_failed_title to R.string.package_detail_cancel_failed_message
    cancellationFailure == ClientPackageCancellationFailure.PACKAGE_CHANGED ->
        null to R.string.package_detail_cancel_changed_message
    priorUsedUnitsFailure == ClientPackagePriorUsedUnitsFailure.SAVE_FAILED ->
        R.string.package_detail_prior_units_failed_title to R.string.package_detail_prior_units_failed_message
    priorUsedUnitsFailure == ClientPackagePriorUsedUnitsFailure.PACKAGE_CHANGED ->
        null to R.string.package_detail_prior_units_changed_message
    else -> null
}
