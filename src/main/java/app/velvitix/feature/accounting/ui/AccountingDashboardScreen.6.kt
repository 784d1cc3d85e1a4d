package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixMenuAction
import app.velvitix.core.designsystem.VelvitixMenuAnchor
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.accounting.domain.AccountingPeriod
import app.velvitix.feature.accounting.domain.AccountingPeriodWindow

import java.time.LocalDate

/**
 * Period header with previous and next chevrons, a menu to jump to a recent month or year, and the
 * profit figure below. enabled gates all three controls.
 */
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
        // Day and week periods give no menu actions. Keying remember on today rebuilds the list
        // when the date changes while the screen stays composed.
        when (periodWindow.period) {
            AccountingPeriod.DAY,
            AccountingPeriod.WEEK,
            -> emptyList()
            // minusMonths clamps to the last valid day of the target month, so from the 31st some
            // options fall on the 28th, 29th or 30th. Each option only has to lie inside the
            // period it stands for.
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
                        // Inside IconButton, LocalContentColor holds the button's enabled or
                        // disabled content color, so a disabled chevron takes the button's
                        // disabled look instead of primary.
                        LocalContentColor.current
                    },
                )
            }
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.weight(1f),
            ) {
                val periodPickerDescription = stringResource(
                    R.string.accounting_period_picker_description,
                    periodTitle,
                )
                // An option is marked selected when its date lies in the half-open range from
                // startDate up to endDateExclusive. A date equal to endDateExclusive belongs to
                // the next period.
                VelvitixMenuAnchor(
                    expanded = overlay == AccountingDashboardOverlay.PERIOD_MENU,
                    onDismiss = onDismissPeriodPicker,
                    actions = dates.map { date ->
                        VelvitixMenuAction(
                            title = formatter.periodOptionTitle(periodWindow.period, date),
                            selected = !date.isBefore(periodWindow.startDate) &&
                                date.isBefore(periodWindow.endDateExclusive),
                            onClick = { onSelectDate(date) },
                        )
                    },
                ) {
                    periodPickerContent(
                        description = periodPickerDescription,
                        onOpenPeriodPicker = onOpenPeriodPicker,
                        enabled = enabled,
                        periodTitle = periodTitle,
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
            // The profit stays on one line and is cut with an ellipsis when it is too wide.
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
 * 48dp is the Material minimum touch target size.
 */
private val MIN_TOUCH_TARGET = 48.dp
