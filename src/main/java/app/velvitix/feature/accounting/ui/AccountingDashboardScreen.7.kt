package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.getSelectedDate
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixDisclosureIconSize
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.feature.accounting.domain.AccountingDashboardProjection
import java.time.LocalDate
import kotlin.math.max
import kotlin.math.min

private val PERIOD_TOGGLE_ICON_GAP = 5.dp

@Composable
private fun AccountingPeriodSummaryToggle(
    accessibilityLabel: String,
    onClick: () -> Unit,
    isClickable: Boolean,
    value: String,
) {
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
        Text(
            text = value,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(modifier = Modifier.width(PERIOD_TOGGLE_ICON_GAP))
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
                    // TextButton provides its disabled content color here, so the icon dims
                    // together with the text when the toggle is not clickable.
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
    // The range is widened to take in the given year, so the initial date always falls inside it.
    // A date in 1850 gives 1850..2200, and one in 2024 keeps 1900..2200.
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
    // This is null while the picker has no selection. In that case the confirm button is disabled
    // and onSelect is never called.
    val selectedDate = state.getSelectedDate()
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { selectedDate?.let(onSelect) },
                enabled = selectedDate != null,
            ) {
                Text(text = stringResource(R.string.common_action_select))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) {
                Text(text = stringResource(R.string.common_action_cancel))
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
    val metrics =
        buildList {
            add(
                AccountingMetricUiModel(
                    title = stringResource(R.string.accounting_metric_accrued),
                    value = formatter.compactMoney(projection.chargeMinor),
                    icon = R.drawable.ic_calendar_badge_minus,
                    tint = MaterialTheme.velvitixStatusColors.warning.accent,
                    testTag = "accounting-metric-accrued",
                ),
            )
            add(
                AccountingMetricUiModel(
                    title = stringResource(R.string.accounting_metric_paid),
                    value = formatter.compactMoney(projection.incomeMinor),
                    icon = R.drawable.ic_payment,
                    tint = MaterialTheme.velvitixStatusColors.success.accent,
                    testTag = "accounting-metric-paid",
                ),
            )
            // The expenses card is shown when expenses are enabled, and also whenever some expense
            // exists. Recorded expenses therefore stay visible even with the feature off, and the
            // grid holds 3 or 4 metrics.
            if (areExpensesEnabled || projection.expenseMinor > 0L) {
                add(
                    AccountingMetricUiModel(
                        title = stringResource(R.string.accounting_metric_expenses),
                        value = formatter.compactMoney(projection.expenseMinor),
                        icon = R.drawable.ic_expense,
                        tint = MaterialTheme.colorScheme.error,
                        testTag = "accounting-metric-expenses",
                    ),
                )
            }
            add(
                AccountingMetricUiModel(
                    title = stringResource(R.string.accounting_metric_completed),
                    value = formatter.appointmentCount(projection.completedAppointmentCount),
                    icon = R.drawable.ic_check,
                    tint = MaterialTheme.velvitixStatusColors.info.accent,
                    testTag = "accounting-metric-completed",
                ),
            )
        }
    // The font scale is read here and passed in, so the column choice depends on both text size
    // and available width.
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
    // With 4 metrics, 2 columns give two rows of two. With 3 metrics they give rows of 2 and 1,
    // and 4 columns give a single row.
    val chunks = metrics.chunked(columns)
    Column(
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        chunks.forEachIndexed { index, rowMetrics ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                rowMetrics.forEach { metric ->
                    MetricCard(
                        metric = metric,
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                    )
                }
                // Empty weighted spacers pad a short last row, so its cards keep the same width as
                // cards in full rows. With 3 metrics and 2 columns, the second row holds one card
                // and one spacer, each half wide.
                repeat(columns - rowMetrics.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
            // This adds to the Column's spacedBy gap between rows. No spacer follows the last row.
            if (index != chunks.lastIndex) {
                Spacer(modifier = Modifier.height(VelvitixSpacing.small))
            }
        }
    }
}
