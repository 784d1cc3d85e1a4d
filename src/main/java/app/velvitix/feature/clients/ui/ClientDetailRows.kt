/*
 * Renders the clickable rows of a client's detail screen for appointment history, ledger entries
 * and packages. Each row is a full-width Column that is clickable with a button role, tagged for
 * tests with its entity id, padded with the shared row padding and merged into a single
 * accessibility node. Appointment rows derive an unclosed flag from the status and evaluatedAt.
 * That flag drives both the marker icon from appointmentHistoryMarkerIcon and the marker's label
 * and warning colour. The amount's text, colour and spoken string are computed once in the row and
 * passed down through AppointmentPrimaryLine to AppointmentAmount. Badges defined here all draw
 * through StatusBadge, with NeutralBadge and PackageStateBadge choosing the colour set.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.AppointmentSeriesBadge
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixStatusColor
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import app.velvitix.core.presentation.appointment.AppointmentDurationText
import app.velvitix.core.presentation.ledger.ledgerRowIconRes
import app.velvitix.core.presentation.ledger.ledgerRowTexts
import app.velvitix.feature.clients.domain.ClientAppointmentHistoryItem
import app.velvitix.feature.clients.domain.ClientPackageDetail

import java.time.Instant

/**
 * Maps a status to the marker drawable. A null result means no marker is drawn, because
 * AppointmentHistoryMarker returns early on null. The when has no else branch, so adding a
 * constant to AppointmentStatus stops compilation here until that constant is mapped.
 */
internal fun appointmentHistoryMarkerIcon(
    status: AppointmentStatus,
    isUnclosed: Boolean
): Int? = when (status) {
    AppointmentStatus.COMPLETED -> null
    // Only CONFIRMED depends on isUnclosed: a past-due confirmed appointment gets the alert icon,
    // and a pending one gets the calendar icon.
    AppointmentStatus.CONFIRMED ->
        if (isUnclosed) R.drawable.ic_alert_circle else R.drawable.ic_calendar
    AppointmentStatus.REQUESTED -> R.drawable.ic_question_circle
    AppointmentStatus.CANCELLED -> R.drawable.ic_close_circle
}

/**
 * Builds one appointment history row from the history item. It receives evaluatedAt rather than
 * reading the clock, so the unclosed test stays fixed for a given value. Clicks are ignored when
 * enabled is false.
 */
@Composable
internal fun ClientDetailAppointmentRow(
    item: ClientAppointmentHistoryItem,
    formatter: ClientDetailFormatter,
    evaluatedAt: Instant,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val appointment = item.appointment
    // A missing price falls back to the localized no-amount string. Otherwise formatter.money
    // renders the minor units.
    val amount = appointment.priceMinor?.let(formatter::money)
        ?: stringResource(R.string.client_detail_no_amount)
    // The check icon beside a paid amount has no content description. This wrapped string is
    // therefore the only way a screen reader learns that the appointment is paid in full.
    val amountAccessibility = if (item.isFullyPaid) {
        stringResource(R.string.client_detail_paid_in_full, amount)
    } else {
        amount
    }
    // The branches are checked in order, so a fully paid item keeps the success colour even when
    // priceMinor is null.
    val amountColor = when {
        item.isFullyPaid -> MaterialTheme.velvitixStatusColors.success.onContainer
        appointment.priceMinor == null -> MaterialTheme.colorScheme.onSurfaceVariant
        else -> MaterialTheme.colorScheme.onSurface
    }
    // A written-off package title takes precedence over a planned one. When both titles are null,
    // no package line is shown.
    val packageMeaning = item.writtenOffPackageTitle
        ?.let { stringResource(R.string.client_detail_written_off_package, it) }
        ?: item.plannedPackageTitle?.let { stringResource(R.string.client_detail_planned_package, it) }
    // A confirmed appointment whose end has passed was never closed.
    val isUnclosed = appointment.status == AppointmentStatus.CONFIRMED &&
        appointment.endsAt <= evaluatedAt

    // The row is dimmed to 0.68 alpha when cancelled, but it stays clickable when enabled is true.
    // Because clickable comes before padding, the touch target and ripple cover the padded area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (appointment.status == AppointmentStatus.CANCELLED) 0.68f else 1f)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClickLabel = stringResource(R.string.client_detail_open_appointment),
                onClick = onClick
            )
            .testTag("client-appointment-${appointment.id}")
            .padding(CLIENT_HISTORY_ROW_PADDING)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
    ) {
        // isUnclosed compares with <=, so an appointment ending exactly at evaluatedAt is already
        // marked unclosed.
        AppointmentHistoryMarker(status = appointment.status, isUnclosed = isUnclosed)
        AppointmentPrimaryLine(
            dateText = formatter.dayAndMonth(appointment.startsAt),
            timeText = formatter.time(appointment.startsAt),
            amountText = amount,
            amountAccessibility = amountAccessibility,
            amountColor = amountColor,
            isFullyPaid = item.isFullyPaid
        )
        // The service line appears only when a name is set, and it is clipped to one line.
        appointment.serviceName?.let { serviceName ->
            Text(
                text = serviceName,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Badges wrap onto further lines when they don't fit the row width.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
        ) {
            // The duration badge is shown for every appointment. The series badge and the package
            // text are optional.
            NeutralBadge(AppointmentDurationText.title(appointment.durationMinutes))
            if (appointment.seriesId != null) {
                AppointmentSeriesBadge()
            }
            // Package text may take two lines before it is ellipsized, because it embeds a package
            // title of unknown length.
            packageMeaning?.let { meaning ->
                Text(
                    text = meaning,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Draws the status icon and label above an appointment row. Requested and unclosed confirmed
 * appointments are exceptional and use the warning accent. Every other shown status uses
 * onSurfaceVariant.
 */
@Composable
private fun AppointmentHistoryMarker(
    status: AppointmentStatus,
    isUnclosed: Boolean
) {
    // COMPLETED maps to a null icon, so completed appointments show no marker at all.
    val iconRes = appointmentHistoryMarkerIcon(status, isUnclosed) ?: return
    val isExceptional = status == AppointmentStatus.REQUESTED ||
        (status == AppointmentStatus.CONFIRMED && isUnclosed)
    val color = if (isExceptional) {
        MaterialTheme.velvitixStatusColors.warning.accent
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The else branch covers only CANCELLED, because COMPLETED has already returned above. The
    // unclosed check must come before the plain CONFIRMED branch, or it would never match.
    val label = when {
        status == AppointmentStatus.REQUESTED -> stringResource(R.string.client_detail_status_requested)
        status == AppointmentStatus.CONFIRMED && isUnclosed -> stringResource(R.string.client_detail_status_unclosed)
        status == AppointmentStatus.CONFIRMED -> stringResource(R.string.client_detail_status_confirmed)
        else -> stringResource(R.string.client_detail_status_cancelled)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, and the label next to it carries the meaning for accessibility.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(HISTORY_MARKER_ICON_SIZE)
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = color,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Lays out the date, time and amount either side by side or stacked, depending on the available
 * width and the font scale.
 */
@Composable
private fun AppointmentPrimaryLine(
    dateText: String,
    timeText: String,
    amountText: String,
    amountAccessibility: String,
    amountColor: Color,
    isFullyPaid: Boolean
) {
    // BoxWithConstraints supplies maxWidth. At 260dp the line stacks. At 320dp with font scale 1.3
    // it stays in a row. At 320dp with font scale 1.5 it stacks, because the scale test is
    // inclusive.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Narrow widths and large font scales put the amount below the date.
        val shouldStack = maxWidth < APPOINTMENT_HORIZONTAL_MIN_WIDTH ||
            LocalDensity.current.fontScale >= LARGE_FONT_SCALE
        if (shouldStack) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("client-appointment-primary-stacked"),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
            ) {
                AppointmentDateAndTime(dateText, timeText)
                // In the stacked layout, the amount is pushed to the column's end edge so it stays
                // right-aligned under the date.
                AppointmentAmount(
                    text = amountText,
                    accessibility = amountAccessibility,
                    color = amountColor,
                    isFullyPaid = isFullyPaid,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium)
            ) {
                // The weight gives the date and time all width the amount doesn't need, keeping
                // the amount at its natural width on the far side.
                AppointmentDateAndTime(
                    dateText = dateText,
                    timeText = timeText,
                    modifier = Modifier.weight(1f)
                )
                AppointmentAmount(
                    text = amountText,
                    accessibility = amountAccessibility,
                    color = amountColor,
                    isFullyPaid = isFullyPaid
                )
            }
        }
    }
}

/**
 * Shows the date and the time in a FlowRow, so the time wraps below the date when the given width
 * is too small.
 */
@Composable
private fun AppointmentDateAndTime(
    dateText: String,
    timeText: String,
    modifier: Modifier = Modifier
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)
    ) {
        Text(
            text = dateText,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = timeText,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Shows the amount, with a check icon when fully paid. clearAndSetSemantics replaces the semantics
 * of the icon and the text with the single accessibility string. The merged row therefore reads
 * the paid-in-full phrase instead of the bare amount.
 */
@Composable
private fun AppointmentAmount(
    text: String,
    accessibility: String,
    color: Color,
    isFullyPaid: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.clearAndSetSemantics { contentDescription = accessibility },
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isFullyPaid) {
            Icon(
                painter = painterResource(R.drawable.ic_check),
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(PAID_ICON_SIZE)
            )
        }
        // The amount is kept to one line and ellipsized rather than wrapped.
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = color,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Builds one ledger row from a display item. The appointment and the package title are optional
 * context that ledgerRowTexts may use for the title, context and note texts.
 */
@Composable
internal fun ClientDetailLedgerRow(
    item: ClientLedgerDisplayItem,
    appointment: Appointment?,
    packageTitle: String?,
    formatter: ClientDetailFormatter,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val entry = item.primaryEntry
    val displayAmount = item.displayAmountMinor
    // Voided entries and null or zero amounts are neutral, positive amounts use the success
    // colour, and negative amounts use onErrorContainer. For example, 1500 is green and -1500 uses
    // the error colour. A voided entry of 1500 is neutral, because the first branch is checked
    // first.
    val amountColor = when {
        entry.voidedAt != null || displayAmount == null || displayAmount == 0L ->
            MaterialTheme.colorScheme.onSurfaceVariant
        displayAmount > 0 -> MaterialTheme.velvitixStatusColors.success.onContainer
        else -> MaterialTheme.colorScheme.onErrorContainer
    }
    // The appointment date is formatted only when an appointment is passed in. Otherwise null is
    // handed to ledgerRowTexts.
    val appointmentDate = appointment?.startsAt?.let(formatter::listDate)
    val texts = ledgerRowTexts(
        item = item,
        packageTitle = packageTitle,
        appointmentDateText = appointmentDate
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClickLabel = stringResource(R.string.client_detail_open_ledger_entry),
                onClick = onClick
            )
            .testTag("client-ledger-entry-${entry.id}")
            .padding(CLIENT_HISTORY_ROW_PADDING)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
        ) {
            // The kind icon shares the amount's tint, so the icon also signals voided, credit or
            // debit.
            Icon(
                painter = painterResource(item.iconKind.ledgerRowIconRes),
                contentDescription = null,
                tint = amountColor,
                modifier = Modifier.size(LEDGER_ICON_SIZE)
            )
            Text(
                text = texts.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)
            ) {
                // The context title is shown only for direct cancellations, even if ledgerRowTexts
                // produced one for other items.
                if (item.isDirectCancellation) {
                    texts.contextTitle?.let { contextTitle ->
                        Text(
                            text = contextTitle,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The row shows the item's display date, formatted with formatter.listDateTime.
                Text(
                    text = formatter.listDateTime(item.displayDate),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                texts.note?.let { note ->
                    Text(
                        text = note,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // A voided entry gets a neutral voided badge, in addition to its neutral amount
                // colour.
                if (entry.voidedAt != null) {
                    NeutralBadge(stringResource(R.string.client_detail_ledger_voided))
                }
                // The corrections badge is left out for direct cancellation rows, even when
                // hasCorrections is true.
                if (item.hasCorrections && !item.isDirectCancellation) {
                    NeutralBadge(stringResource(R.string.client_detail_ledger_corrections))
                }
            }
            // A null display amount shows the accounting no-amount string. Any number, zero
            // included, goes through compactMoney.
            Text(
                text = displayAmount?.let(formatter::compactMoney)
                    ?: stringResource(R.string.accounting_no_amount),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = amountColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Builds one package row with the title, a state badge, the client name, the unit balance, and
 * optionally the expiry and reference price.
 */
@Composable
internal fun ClientDetailPackageRow(
    detail: ClientPackageDetail,
    clientName: String,
    formatter: ClientDetailFormatter,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val clientPackage = detail.clientPackage
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClickLabel = stringResource(R.string.client_detail_open_package),
                onClick = onClick
            )
            .testTag("client-package-${clientPackage.id}")
            .padding(CLIENT_HISTORY_ROW_PADDING)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium)
        ) {
            Text(
                text = clientPackage.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold
            )
            // The badge sits at the top of the row, beside a title that may wrap to several lines.
            PackageStateBadge(detail.effectiveState)
        }
        Text(
            text = clientName,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium
        )
        // The let block ends in a Row, which yields Unit rather than null. The balance-unavailable
        // fallback therefore runs only when balance itself is null.
        detail.balance?.let { balance ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = stringResource(
                        R.string.client_detail_remaining_units,
                        balance.remainingUnits,
                        balance.totalUnits
                    ),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = stringResource(R.string.client_detail_used_units, balance.usedUnits),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } ?: Text(
            text = stringResource(R.string.client_detail_balance_unavailable),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The expiry line is shown only for packages that have an expiry instant.
        clientPackage.expiresAt?.let { expiresAt ->
            Text(
                text = stringResource(R.string.client_detail_package_expires, formatter.date(expiresAt)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The reference price is shown only when set, formatted with formatter.money from minor
        // units.
        clientPackage.referencePriceMinor?.let { price ->
            Text(
                text = formatter.money(price),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Chooses the badge colour and label for a package state. A null state shows the invalid label.
 * EXPIRED, CANCELLED and null all share the neutral colours.
 */
@Composable
private fun PackageStateBadge(state: ClientPackageEffectiveState?) {
    val colors = when (state) {
        ClientPackageEffectiveState.ACTIVE -> MaterialTheme.velvitixStatusColors.success
        ClientPackageEffectiveState.USED_UP -> MaterialTheme.velvitixStatusColors.info
        else -> MaterialTheme.velvitixStatusColors.neutral
    }
    // The when covers every constant that this code maps plus null, with no else branch. A new
    // state would stop compilation here until it gets a label.
    val title = when (state) {
        ClientPackageEffectiveState.ACTIVE -> R.string.client_detail_package_state_active
        ClientPackageEffectiveState.USED_UP -> R.string.client_detail_package_state_used_up
        ClientPackageEffectiveState.EXPIRED -> R.string.client_detail_package_state_expired
        ClientPackageEffectiveState.CANCELLED -> R.string.client_detail_package_state_cancelled
        null -> R.string.client_detail_package_state_invalid
    }
    StatusBadge(stringResource(title), colors)
}

/**
 * Draws a badge with the neutral status colours. It is used for duration, voided and corrections
 * labels.
 */
@Composable
private fun NeutralBadge(title: String) {
    StatusBadge(title, MaterialTheme.velvitixStatusColors.neutral)
}

/**
 * Draws a pill-shaped badge in the container colour of the given set, with its text clipped to one
 * line.
 */
@Composable
private fun StatusBadge(
    title: String,
    colors: VelvitixStatusColor
) {
    Surface(
        shape = MaterialTheme.shapes.extraLarge,
        color = colors.container
    ) {
        Text(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            text = title,
            color = colors.onContainer,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * This padding is shared by the appointment, ledger and package rows. It is applied after
 * clickable, so it lies inside the touch target.
 */
private val CLIENT_HISTORY_ROW_PADDING = PaddingValues(
    horizontal = VelvitixSpacing.large,
    vertical = VelvitixSpacing.medium
)

/**
 * A font scale at or above this value stacks the appointment's primary line, whatever the width.
 */
private const val LARGE_FONT_SCALE = 1.5f

/**
 * A width strictly below this value stacks the appointment's primary line. Exactly 280dp keeps the
 * row layout.
 */
private val APPOINTMENT_HORIZONTAL_MIN_WIDTH = 280.dp

/**
 * The ledger icon is slightly larger than the 18dp paid check and the 16dp history marker.
 */
private val LEDGER_ICON_SIZE = 20.dp

private val HISTORY_MARKER_ICON_SIZE = 16.dp

private val PAID_ICON_SIZE = 18.dp
