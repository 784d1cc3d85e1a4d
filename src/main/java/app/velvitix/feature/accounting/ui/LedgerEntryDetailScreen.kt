/*
 * Renders the detail view of one client ledger entry from a LedgerEntryDetailUiState: a top bar,
 * then a spinner, a load-failure message or a scrolling list of cards, depending on the state. The
 * Ready branch builds one LedgerEntryDetailFormatter per zone, locale and clock setting and hands
 * it to every row that shows money or a time. Inside the list, each section appears only when its
 * data or permission exists: a freshness warning, the entry's details, its corrections, the
 * allowed actions, and any linked package or appointment. Every user action leaves through the
 * callbacks given to LedgerEntryDetailScreen, and apart from the remembered formatter everything
 * shown is read from the state and the locale and clock arguments.
 */
package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.defaultMinSize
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
import androidx.compose.material3.Button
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.presentation.time.systemTimeOfDayFormat

import java.util.Locale

/**
 * Stateless entry point. onRetryLoad serves two places: the retry button of a load failure and the
 * stale-data card when no refresh has failed. onRetryRefresh is reached only when the Ready
 * operation is RefreshFailed. locale and is24Hour are used only to build the formatter.
 */
@Composable
fun LedgerEntryDetailScreen(
    state: LedgerEntryDetailUiState,
    locale: Locale,
    is24Hour: Boolean,
    onBack: () -> Unit,
    onRetryLoad: () -> Unit,
    onCorrectAmount: () -> Unit,
    onReverse: () -> Unit,
    onRetryRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // ready is null for every state except Ready, so in the loading and failure states the busy
    // check below is false and the back button stays enabled.
    val ready = state as? LedgerEntryDetailUiState.Ready
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("ledger-entry-detail-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter
    ) {
        // The column is capped at DETAIL_MAX_WIDTH and centered by the Box's TopCenter alignment.
        // For example, on a 1200dp wide window the content sits in a 760dp column with about 220dp
        // of background on each side. Only the top and horizontal insets are applied here; the
        // bottom inset is added by the list's navigationBarsPadding, so the loading and failure
        // views get no bottom inset.
        Column(
            modifier = Modifier
                .widthIn(max = DETAIL_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(
                        WindowInsetsSides.Horizontal + WindowInsetsSides.Top
                    )
                )
        ) {
            // Back is disabled only while Saving or AwaitingRefresh; RefreshFailed and every other
            // operation leave it enabled. The same two operations also add the progress item at
            // the end of the list.
            LedgerDetailTopBar(
                isBusy = ready?.operation == LedgerEntryDetailOperation.Saving ||
                    ready?.operation == LedgerEntryDetailOperation.AwaitingRefresh,
                onBack = onBack
            )
            when (state) {
                // Inactive gets the same spinner as Loading, so the screen never shows an empty
                // body before the first load starts.
                LedgerEntryDetailUiState.Inactive,
                is LedgerEntryDetailUiState.Loading -> LedgerDetailLoading()

                is LedgerEntryDetailUiState.LoadFailed -> {
                    LedgerDetailLoadFailure(
                        failure = state.failure,
                        onRetry = onRetryLoad
                    )
                }

                is LedgerEntryDetailUiState.Ready -> {
                    // The remember keys mean a new Ready state with the same zone reuses the
                    // formatter, and it is rebuilt only when the zone, the locale or the 24-hour
                    // setting changes. The time-of-day format is fixed when the formatter is
                    // built, so it must stay among the keys.
                    val formatter = remember(state.zoneId, locale, is24Hour) {
                        LedgerEntryDetailFormatter(
                            locale = locale,
                            zoneId = state.zoneId,
                            timeOfDay = systemTimeOfDayFormat(locale, is24Hour)
                        )
                    }
                    LedgerDetailContent(
                        ready = state,
                        formatter = formatter,
                        onRetryLoad = onRetryLoad,
                        onCorrectAmount = onCorrectAmount,
                        onReverse = onReverse,
                        onRetryRefresh = onRetryRefresh
                    )
                }
            }
        }
    }
}

@Composable
private fun LedgerDetailTopBar(
    isBusy: Boolean,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_back,
            contentDescription = stringResource(R.string.navigation_back_action),
            onClick = onBack,
            enabled = !isBusy
        )
        // weight(1f) gives the title all the width left after the back button. The 48dp end
        // padding balances the space taken at the start, so the centered title sits near the
        // middle of the row when the button is that wide. Long titles wrap to two lines and are
        // then cut with an ellipsis.
        Text(
            text = stringResource(R.string.ledger_detail_title),
            modifier = Modifier
                .weight(1f)
                .padding(end = MIN_TOUCH_TARGET)
                .testTag("ledger-entry-detail-title")
                .semantics { heading() },
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

/**
 * Builds the scrolling body of a Ready state. Every item has a fixed string key, so each section
 * keeps its identity when other sections appear or disappear between states.
 */
@Composable
private fun LedgerDetailContent(
    ready: LedgerEntryDetailUiState.Ready,
    formatter: LedgerEntryDetailFormatter,
    onRetryLoad: () -> Unit,
    onCorrectAmount: () -> Unit,
    onReverse: () -> Unit,
    onRetryRefresh: () -> Unit
) {
    val detail = ready.detail
    val item = detail.item
    // The primary entry is what the correction rows are compared against, and its kind chooses the
    // titles of the action section and of the reverse button.
    val primary = item.primaryEntry
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("ledger-entry-detail-list")
            .navigationBarsPadding(),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
    ) {
        // The card appears whenever the read is not fresh. With a RefreshFailed operation it shows
        // a title, the refresh-failure message and an action that calls onRetryRefresh. Otherwise
        // it has no title, shows the stale message, and the same action label calls onRetryLoad.
        if (!ready.isReadFresh) {
            item(key = "read-status") {
                LedgerStatusCard(
                    title = if (ready.operation == LedgerEntryDetailOperation.RefreshFailed) {
                        stringResource(R.string.ledger_detail_refresh_failure_title)
                    } else {
                        null
                    },
                    message = if (ready.operation == LedgerEntryDetailOperation.RefreshFailed) {
                        stringResource(R.string.ledger_detail_refresh_failure_message)
                    } else {
                        stringResource(R.string.ledger_detail_stale_message)
                    },
                    actionLabel = stringResource(R.string.ledger_detail_refresh_action),
                    onAction = if (ready.operation == LedgerEntryDetailOperation.RefreshFailed) {
                        onRetryRefresh
                    } else {
                        onRetryLoad
                    }
                )
            }
        }
        // The details section is the only one added for every Ready state.
        item(key = "details-label") {
            LedgerSectionLabel(stringResource(R.string.ledger_detail_details_section))
        }
        item(key = "details") {
            LedgerCard {
                // When the item has no kindTitle, its displayTitle is shown as the type instead.
                LedgerValueRow(
                    label = stringResource(R.string.ledger_detail_type),
                    value = item.kindTitle ?: item.displayTitle
                )
                LedgerDivider()
                // A null amount shows the without-amount string rather than a formatted zero, so a
                // missing amount is never shown as 0.
                LedgerValueRow(
                    label = stringResource(R.string.ledger_detail_amount),
                    value = item.displayAmountMinor?.let(formatter::money)
                        ?: stringResource(R.string.ledger_detail_without_amount)
                )
                LedgerDivider()
                LedgerValueRow(
                    label = stringResource(R.string.ledger_detail_date),
                    value = formatter.dateTime(item.displayDate)
                )
                LedgerDivider()
                // The client name comes from ready.content, not from the entry detail.
                LedgerValueRow(
                    label = stringResource(R.string.ledger_detail_client),
                    value = ready.content.client.name
                )
                // The entry's own note is shown in full; only the correction rows below filter
                // notes through getUserFacingNote.
                item.note?.let { note ->
                    LedgerDivider()
                    LedgerNoteRow(note)
                }
            }
        }
        // Within the card, rows appear in a fixed order: the primary entry if it has direct
        // corrections, then every corrected entry, then every correction entry.
        if (item.hasCorrections) {
            item(key = "corrections-label") {
                LedgerSectionLabel(stringResource(R.string.ledger_detail_corrections_section))
            }
            item(key = "corrections") {
                LedgerCard {
                    // The primary row is labeled as the original entry when it was directly
                    // cancelled, and as the before state otherwise.
                    if (item.hasDirectCorrections) {
                        LedgerCorrectionRow(
                            label = stringResource(
                                if (item.isDirectCancellation) {
                                    R.string.ledger_detail_original_entry
                                } else {
                                    R.string.ledger_detail_before
                                }
                            ),
                            entry = primary,
                            formatter = formatter
                        )
                    }
                    // Every corrected entry gets the before label, whatever its kind.
                    item.correctedEntries.forEach { entry ->
                        // The first corrected entry opens the card when there is no direct correction row above it.
                        if (item.hasDirectCorrections || entry != item.correctedEntries.first()) {
                            LedgerDivider()
                        }
                        LedgerCorrectionRow(
                            label = stringResource(R.string.ledger_detail_before),
                            entry = entry,
                            formatter = formatter
                        )
                    }
                    // Each correction row's label is decided per entry, so a cancellation and an
                    // ordinary correction can be listed together in one card.
                    item.correctionEntries.forEach { correction ->
                        LedgerDivider()
                        // For example, a PAYMENT_REVERSAL whose reversesEntryId equals the primary
                        // id is labeled as a cancellation, while the same kind reversing some
                        // other entry gets the correction label.
                        val isDirectCancellation = correction.isDirectCancellationOf(primary)
                        LedgerCorrectionRow(
                            label = stringResource(
                                if (isDirectCancellation) {
                                    R.string.ledger_detail_cancellation
                                } else {
                                    R.string.ledger_detail_correction
                                }
                            ),
                            entry = correction,
                            formatter = formatter
                        )
                    }
                }
            }
        }
        // Whether a row appears is decided by detail.actions; whether it can be tapped is decided
        // by ready.canCorrectAmount and ready.canReverse. So an allowed action can still be shown
        // greyed out.
        if (detail.actions.canCorrectAmount || detail.actions.canReverse) {
            item(key = "actions-label") {
                LedgerSectionLabel(
                    primary.kind.actionSectionTitle()
                )
            }
            item(key = "actions") {
                LedgerCard {
                    if (detail.actions.canCorrectAmount) {
                        LedgerActionRow(
                            text = stringResource(R.string.ledger_detail_correct_amount),
                            enabled = ready.canCorrectAmount,
                            destructive = false,
                            testTag = "ledger-correct-amount",
                            onClick = onCorrectAmount
                        )
                    }
                    // The divider is drawn only between two rows, never above or below a single
                    // action.
                    if (detail.actions.canCorrectAmount && detail.actions.canReverse) {
                        LedgerDivider()
                    }
                    if (detail.actions.canReverse) {
                        // The reverse row is marked destructive, so when enabled its text uses the
                        // error color. Its label depends on the primary entry's kind.
                        LedgerActionRow(
                            text = primary.kind.reversalActionTitle(),
                            enabled = ready.canReverse,
                            destructive = true,
                            testTag = "ledger-reverse-entry",
                            onClick = onReverse
                        )
                    }
                }
            }
        }
        // The package card shows only the package title, padded to the same 56dp minimum height as
        // the value rows.
        detail.linkedPackage?.let { linkedPackage ->
            item(key = "package-label") {
                LedgerSectionLabel(stringResource(R.string.ledger_detail_package_section))
            }
            item(key = "package") {
                LedgerCard {
                    Text(
                        text = linkedPackage.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 56.dp)
                            .padding(
                                horizontal = VelvitixSpacing.large,
                                vertical = VelvitixSpacing.small
                            ),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
        // The appointment card always shows the start time; the service row and its divider are
        // added only when a service name exists.
        detail.linkedAppointment?.let { appointment ->
            item(key = "appointment-label") {
                LedgerSectionLabel(stringResource(R.string.ledger_detail_appointment_section))
            }
            item(key = "appointment") {
                LedgerCard {
                    LedgerValueRow(
                        label = stringResource(R.string.ledger_detail_date),
                        value = formatter.dateTime(appointment.startsAt)
                    )
                    appointment.serviceName?.let { serviceName ->
                        LedgerDivider()
                        LedgerValueRow(
                            label = stringResource(R.string.ledger_detail_service),
                            value = serviceName
                        )
                    }
                }
            }
        }

        // This progress item has no content description, unlike the full-screen loading spinner.
        if (ready.operation == LedgerEntryDetailOperation.Saving ||
            ready.operation == LedgerEntryDetailOperation.AwaitingRefresh
        ) {
            item(key = "progress") {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

/**
 * Section labels carry heading semantics, so accessibility services can jump between sections.
 */
@Composable
private fun LedgerSectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .padding(horizontal = VelvitixSpacing.large)
            .semantics { heading() },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * The card adds no padding of its own; each row supplies its own padding and dividers.
 */
@Composable
private fun LedgerCard(
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(content = content)
    }
}

/**
 * The divider is inset at the start by the same large spacing the rows use, so it lines up with
 * the row text instead of reaching the card's edge.
 */
@Composable
private fun LedgerDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = VelvitixSpacing.large),
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

/**
 * Label and value each take half the row width through weight(1f). A long value wraps inside its
 * half, aligned to the end, instead of pushing the label aside.
 */
@Composable
private fun LedgerValueRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp)
            .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, modifier = Modifier.weight(1f))
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun LedgerNoteRow(note: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(VelvitixSpacing.large),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = stringResource(R.string.ledger_detail_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        Text(text = note)
    }
}

/**
 * The test tag includes the entry id, so tests can find a specific row even when several
 * correction rows show the same label.
 */
@Composable
private fun LedgerCorrectionRow(
    label: String,
    entry: ClientLedgerEntry,
    formatter: LedgerEntryDetailFormatter
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(VelvitixSpacing.large)
            .testTag("ledger-correction-${entry.id}"),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
            // The amount shown is the entry's balance delta, colored by its sign through
            // amountColor; a null delta shows the without-amount string in the neutral color.
            Text(
                text = entry.balanceDeltaMinor?.let(formatter::money)
                    ?: stringResource(R.string.ledger_detail_without_amount),
                color = amountColor(entry.balanceDeltaMinor),
                fontWeight = FontWeight.SemiBold
            )
        }
        Text(text = entry.title, fontWeight = FontWeight.Medium)
        Text(
            text = formatter.dateTime(entry.occurredAt),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Notes that getUserFacingNote hides leave no empty line; the row then ends at the date.
        entry.getUserFacingNote()?.let { note ->
            Text(
                text = note,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Null and zero both get the neutral color, positive deltas the success color and negative ones
 * the error color. For example, -1500 is drawn in the error color and 1500 in the success color.
 */
@Composable
private fun amountColor(amountMinor: Long?): Color = when {
    amountMinor == null || amountMinor == 0L -> MaterialTheme.colorScheme.onSurfaceVariant
    amountMinor > 0L -> MaterialTheme.velvitixStatusColors.success.onContainer
    else -> MaterialTheme.colorScheme.error
}

/**
 * The text color is chosen in priority order: a disabled row is always neutral, even if
 * destructive; an enabled destructive row uses the error color; any other enabled row uses the
 * primary color.
 */
@Composable
private fun LedgerActionRow(
    text: String,
    enabled: Boolean,
    destructive: Boolean,
    testTag: String,
    onClick: () -> Unit
) {
    // The minimum height keeps each action row at least 48dp tall, and the Button role is set on
    // the row for accessibility services.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MIN_TOUCH_TARGET)
            .testTag(testTag)
            .semantics { role = Role.Button }
    ) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start,
            color = when {
                !enabled -> MaterialTheme.colorScheme.onSurfaceVariant
                destructive -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.primary
            }
        )
    }
}

/**
 * The action button is drawn only when actionLabel is given; the default onAction does nothing.
 * The title line is skipped when title is null, leaving the message first.
 */
@Composable
private fun LedgerStatusCard(
    message: String,
    title: String? = null,
    actionLabel: String? = null,
    onAction: () -> Unit = {}
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
        ) {
            title?.let {
                Text(text = it, fontWeight = FontWeight.SemiBold)
            }
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (actionLabel != null) {
                TextButton(
                    onClick = onAction,
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text(text = actionLabel)
                }
            }
        }
    }
}

/**
 * The spinner has no visible text, so the loading string is attached as its content description
 * for screen readers.
 */
@Composable
private fun LedgerDetailLoading() {
    val loadingDescription = stringResource(R.string.ledger_detail_loading)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.semantics {
                contentDescription = loadingDescription
            }
        )
    }
}

/**
 * NOT_FOUND gets its own title and message and no retry button; every other failure shows the
 * generic load-failure text with a retry button that calls onRetry.
 */
@Composable
private fun LedgerDetailLoadFailure(
    failure: LedgerEntryDetailLoadFailure,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(VelvitixSpacing.xLarge),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(
                if (failure == LedgerEntryDetailLoadFailure.NOT_FOUND) {
                    R.string.ledger_detail_not_found_title
                } else {
                    R.string.ledger_detail_load_failure_title
                }
            ),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.size(VelvitixSpacing.small))
        Text(
            text = stringResource(
                if (failure == LedgerEntryDetailLoadFailure.NOT_FOUND) {
                    R.string.ledger_detail_not_found_message
                } else {
                    R.string.ledger_detail_load_failure_message
                }
            ),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // No retry is offered for NOT_FOUND; the spacer goes with the button so that no extra gap
        // is left below the message.
        if (failure != LedgerEntryDetailLoadFailure.NOT_FOUND) {
            Spacer(Modifier.size(VelvitixSpacing.large))
            Button(onClick = onRetry) {
                Text(text = stringResource(R.string.retry_action))
            }
        }
    }
}

/**
 * APPOINTMENT_CHARGE and PACKAGE_CHARGE share one section title; any kind not listed, such as the
 * reversal kinds, falls back to the generic action title.
 */
@Composable
private fun ClientLedgerEntryKind.actionSectionTitle(): String = stringResource(
    when (this) {
        ClientLedgerEntryKind.PAYMENT -> R.string.ledger_detail_payment_action_section
        ClientLedgerEntryKind.APPOINTMENT_CHARGE,
        ClientLedgerEntryKind.PACKAGE_CHARGE -> R.string.ledger_detail_correction_action_section

        ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> R.string.ledger_detail_cancel_action_section
        else -> R.string.ledger_detail_action_section
    }
)

/**
 * Both charge kinds share the reverse-charge label, while any unlisted kind gets the
 * correct-action string instead of a reverse label.
 */
@Composable
private fun ClientLedgerEntryKind.reversalActionTitle(): String = stringResource(
    when (this) {
        ClientLedgerEntryKind.APPOINTMENT_CHARGE,
        ClientLedgerEntryKind.PACKAGE_CHARGE -> R.string.ledger_detail_reverse_charge

        ClientLedgerEntryKind.PAYMENT -> R.string.ledger_detail_reverse_payment
        ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> R.string.ledger_detail_reverse_adjustment
        else -> R.string.ledger_detail_correct_action
    }
)

/**
 * Both conditions must hold: the entry reverses the primary entry's id, and its kind is a charge
 * or payment reversal. An entry that reverses another entry, or that points at the primary with
 * any other kind, counts as an ordinary correction.
 */
private fun ClientLedgerEntry.isDirectCancellationOf(primary: ClientLedgerEntry): Boolean =
    reversesEntryId == primary.id && kind in setOf(
        ClientLedgerEntryKind.CHARGE_REVERSAL,
        ClientLedgerEntryKind.PAYMENT_REVERSAL
    )

// Notes starting with these prefixes are generated by the system and hidden from the user.
private fun ClientLedgerEntry.getUserFacingNote(): String? =
    note?.takeUnless { value ->
        value.startsWith("Компенсация:") || value.startsWith("Исправлено:")
    }

/**
 * Upper bound on the content column's width; narrower windows use their full width.
 */
private val DETAIL_MAX_WIDTH = 760.dp
/**
 * Used both as the minimum height of action rows and as the title's end padding that balances the
 * back button.
 */
private val MIN_TOUCH_TARGET = 48.dp
