/*
 * Renders the detail screen for one expense from an ExpenseDetailUiState and reports every user
 * action through callbacks, holding no state of its own apart from a remembered formatter.
 * ExpenseDetailScreen picks a body by state: a spinner for Inactive or Loading, a retry panel for
 * LoadFailed, and otherwise ExpenseDetailContent built from Ready. The content is a LazyColumn of
 * keyed items: an optional status card, the current values, a corrections history, the correct and
 * cancel actions, and a busy spinner. All money and time text goes through one
 * ExpenseDetailFormatter, which is created once per zone, locale and clock setting and passed down
 * to every row that formats.
 */
package app.velvitix.feature.expenses.ui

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
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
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
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.presentation.time.systemTimeOfDayFormat

import java.util.Locale

/**
 * Caps the content column's width on wide screens. The outer Box centers the capped column at the
 * top.
 */
private val DETAIL_MAX_WIDTH = 760.dp

/**
 * Width kept clear at the end of the top bar title. In the code shown it is used only there.
 */
private val MIN_TOUCH_TARGET = 48.dp

/**
 * Top-level screen. It switches on the state type, and the back button is enabled only when no
 * Ready operation is busy.
 */
@Suppress("CyclomaticComplexMethod")
@Composable
internal fun ExpenseDetailScreen(
    state: ExpenseDetailUiState,
    locale: Locale,
    is24Hour: Boolean,
    onClose: () -> Unit,
    onRetryLoad: () -> Unit,
    onCorrect: () -> Unit,
    onCancel: () -> Unit,
    onRetryRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Null for every state except Ready, so busy-dependent UI falls back to "not busy" while
    // loading or failed.
    val readyState = state as? ExpenseDetailUiState.Ready
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("expense-detail-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter
    ) {
        // Only horizontal and top safe-drawing insets are applied here. The bottom inset is left
        // to the list, which adds navigationBarsPadding itself.
        Column(
            modifier = Modifier
                .widthIn(max = DETAIL_MAX_WIDTH)
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top))
        ) {
            // A null readyState makes the comparison false, so the close button stays enabled
            // during loading and load failure.
            ExpenseDetailTopBar(busy = readyState?.isBusy == true, onClose = onClose)
            when {
                // Inactive and Loading share the same spinner, so the user sees no difference
                // between them.
                state is ExpenseDetailUiState.Inactive || state is ExpenseDetailUiState.Loading ->
                    ExpenseDetailLoading()
                state is ExpenseDetailUiState.LoadFailed ->
                    ExpenseDetailLoadFailure(failure = state.failure, onRetry = onRetryLoad)
                else -> {
                    // This branch assumes every remaining state is Ready. A new state subtype
                    // needs its own branch above, or this cast throws ClassCastException.
                    val ready = state as ExpenseDetailUiState.Ready
                    // The keys mean the formatter is rebuilt only when the zone, locale or 24-hour
                    // flag changes, not on every recomposition. Adding a new formatter input also
                    // requires adding it as a key, or stale output will be shown.
                    val formatter = remember(ready.zoneId, locale, is24Hour) {
                        ExpenseDetailFormatter(
                            locale = locale,
                            zoneId = ready.zoneId,
                            timeOfDay = systemTimeOfDayFormat(locale, is24Hour)
                        )
                    }
                    ExpenseDetailContent(
                        ready = ready,
                        formatter = formatter,
                        onRetryLoad = onRetryLoad,
                        onCorrect = onCorrect,
                        onCancel = onCancel,
                        onRetryRefresh = onRetryRefresh
                    )
                }
            }
        }
    }
}

/**
 * Single-row toolbar with a back button and a centered one-line title. The button is disabled
 * while busy so the screen cannot be closed mid-operation.
 */
@Composable
private fun ExpenseDetailTopBar(
    busy: Boolean,
    onClose: () -> Unit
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
            contentDescription = stringResource(R.string.expense_detail_close),
            onClick = onClose,
            enabled = !busy
        )
        // Weight 1f lets the title take all width left after the button. Long titles are
        // ellipsized rather than wrapped.
        Text(
            text = stringResource(R.string.expense_detail_title),
            modifier = Modifier
                .weight(1f)
                .padding(end = MIN_TOUCH_TARGET)
                .testTag("expense-detail-title")
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Builds the Ready body. Each section is a separate LazyColumn item with a fixed string key, and
 * LazyColumn rejects duplicate keys, so every key here must stay unique.
 */
@Suppress("LongMethod")
@androidx.compose.runtime.Composable
private fun ExpenseDetailContent(
    ready: ExpenseDetailUiState.Ready,
    formatter: ExpenseDetailFormatter,
    onRetryLoad: () -> Unit,
    onCorrect: () -> Unit,
    onCancel: () -> Unit,
    onRetryRefresh: () -> Unit
) {
    // Names, dates, notes and the void flag come from the current version, but the amount row uses
    // item.displayAmountMinor rather than this version's amountMinor.
    val expense = ready.item.current
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("expense-detail-list")
            .navigationBarsPadding(),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
    ) {
        // The status card appears only when the data is not fresh. REFRESH_FAILED selects a title,
        // the failure message and onRetryRefresh. Any other operation gets no title, the stale
        // message and onRetryLoad, under the same action label.
        if (!ready.isReadFresh) {
            item(key = "read-status") {
                ExpenseStatusCard(
                    title = if (ready.operation == ExpenseDetailOperation.REFRESH_FAILED) {
                        stringResource(R.string.expense_detail_refresh_failure_title)
                    } else {
                        null
                    },
                    text = if (ready.operation == ExpenseDetailOperation.REFRESH_FAILED) {
                        stringResource(R.string.expense_detail_refresh_failure_message)
                    } else {
                        stringResource(R.string.expense_detail_stale_message)
                    },
                    action = stringResource(R.string.expense_detail_refresh_action),
                    onAction = if (ready.operation == ExpenseDetailOperation.REFRESH_FAILED) {
                        onRetryRefresh
                    } else {
                        onRetryLoad
                    }
                )
            }
        }

        item(key = "details-label") {
            ExpenseSectionLabel(stringResource(R.string.expense_detail_details_section))
        }
        // Field order is name, amount and date, with an optional note. Dividers sit only between
        // rows, so a null note adds neither a divider nor a row.
        item(key = "details") {
            ExpenseCard {
                ExpenseValueRow(stringResource(R.string.expense_detail_name), expense.title)
                ExpenseDivider()
                ExpenseValueRow(
                    stringResource(R.string.expense_detail_amount),
                    formatter.money(ready.item.displayAmountMinor)
                )
                ExpenseDivider()
                ExpenseValueRow(
                    stringResource(R.string.expense_detail_date),
                    formatter.dateTime(expense.occurredAt)
                )
                expense.note?.let { note ->
                    ExpenseDivider()
                    ExpenseNoteRow(note)
                }
            }
        }

        // Correction history is shown only when hasCorrections is set. Inside the card, each
        // version in previous gets a "before" row, separated by dividers. The current version
        // follows, but only when previous is non-empty. A cancellation row comes last if the
        // expense is voided. For example, with two previous versions and a voided expense, the
        // card shows before, divider, before, divider, before-cancellation, divider, cancellation.
        if (ready.item.hasCorrections) {
            item(key = "corrections-label") {
                ExpenseSectionLabel(stringResource(R.string.expense_detail_corrections_section))
            }
            item(key = "corrections") {
                ExpenseCard {
                    val previous = ready.item.previous
                    // The index > 0 test puts dividers between rows, never above the first.
                    previous.forEachIndexed { index, version ->
                        if (index > 0) ExpenseDivider()
                        // Amounts in history are passed negated. A stored amountMinor of 1250
                        // reaches formatter.money as -1250, and the row draws it in the error
                        // color.
                        ExpenseCorrectionRow(
                            label = stringResource(R.string.expense_detail_before),
                            expense = version,
                            amountMinor = -version.amountMinor,
                            formatter = formatter
                        )
                    }
                    // The current version is listed as the final state only when earlier versions
                    // exist. With an empty previous, no "after" row is drawn.
                    if (previous.isNotEmpty()) {
                        ExpenseDivider()
                        // The label reads "before cancellation" for a voided expense and "after"
                        // otherwise, since a voided expense's current values precede the
                        // cancellation row.
                        ExpenseCorrectionRow(
                            label = stringResource(
                                if (expense.isVoided) {
                                    R.string.expense_detail_before_cancellation
                                } else {
                                    R.string.expense_detail_after
                                }
                            ),
                            expense = expense,
                            amountMinor = -expense.amountMinor,
                            formatter = formatter
                        )
                    }
                    if (expense.isVoided) {
                        // This divider is skipped when previous is empty, because the cancellation
                        // row is then the card's first row.
                        if (previous.isNotEmpty()) ExpenseDivider()
                        ExpenseCancellationRow(expense, formatter)
                    }
                }
            }
        }

        // A voided expense shows no action section at all. Otherwise both actions are drawn, with
        // canCorrect and canCancel deciding whether each is enabled.
        if (!expense.isVoided) {
            item(key = "actions-label") {
                ExpenseSectionLabel(stringResource(R.string.expense_detail_actions_section))
            }
            item(key = "actions") {
                ExpenseCard {
                    ExpenseActionRow(
                        text = stringResource(R.string.expense_detail_correct_action),
                        enabled = ready.canCorrect,
                        destructive = false,
                        testTag = "expense-correct-action",
                        onClick = onCorrect
                    )
                    ExpenseDivider()
                    ExpenseActionRow(
                        text = stringResource(R.string.expense_detail_cancel_action),
                        enabled = ready.canCancel,
                        destructive = true,
                        testTag = "expense-cancel-action",
                        onClick = onCancel
                    )
                }
            }
        }

        // Busy progress is appended as the last list item, below the actions, so it may be off
        // screen on a long history.
        if (ready.isBusy) {
            item(key = "progress") {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

/**
 * One entry of the correction history. The caller supplies amountMinor separately from the
 * expense, so the caller controls the shown sign.
 */
@Composable
private fun ExpenseCorrectionRow(
    label: String,
    expense: Expense,
    amountMinor: Long,
    formatter: ExpenseDetailFormatter
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = formatter.money(amountMinor),
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.error
            )
        }
        // Title, date and optional note follow the label and amount line. The note is limited to
        // two lines, unlike the full note in the details card.
        Text(expense.title, fontWeight = FontWeight.Medium)
        Text(
            text = formatter.dateTime(expense.occurredAt),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        expense.note?.let { note ->
            Text(
                text = note,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Closing entry for a voided expense. It always shows money(0) as the resulting amount, in a muted
 * color rather than the error color.
 */
@Composable
private fun ExpenseCancellationRow(
    expense: Expense,
    formatter: ExpenseDetailFormatter
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = stringResource(R.string.expense_detail_cancellation),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = formatter.money(0),
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The void time is optional. A null voidedAt leaves only the label and the zero amount.
        expense.voidedAt?.let { voidedAt ->
            Text(
                text = formatter.dateTime(voidedAt),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Label and value each get weight 1f, so they split the row evenly. A long value wraps within its
 * half and is right-aligned. The minimum height is 56dp.
 */
@Composable
private fun ExpenseValueRow(label: String, value: String) {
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
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End
        )
    }
}

/**
 * The note is shown in full under a small label, with no line limit, unlike the note in a
 * correction row.
 */
@Composable
private fun ExpenseNoteRow(note: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)
    ) {
        Text(
            text = stringResource(R.string.expense_detail_note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(text = note)
    }
}

/**
 * Full-width text button for one action. Its text color is chosen in order: disabled first, then
 * destructive, then primary.
 */
@Composable
private fun ExpenseActionRow(
    text: String,
    enabled: Boolean,
    destructive: Boolean,
    testTag: String,
    onClick: () -> Unit
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .testTag(testTag)
            .semantics { role = Role.Button },
        enabled = enabled
    ) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = when {
                // Disabled is checked before destructive, so a disabled cancel action is drawn in
                // the dimmed 0.38-alpha color, not the error color.
                !enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                destructive -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.primary
            },
            textAlign = TextAlign.Start
        )
    }
}

/**
 * Error-container card for stale or failed data. A null title omits the bold line, and the single
 * action button runs onAction.
 */
@androidx.compose.runtime.Composable
private fun ExpenseStatusCard(
    title: String?,
    text: String,
    action: String,
    onAction: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.errorContainer
    ) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small)
        ) {
            title?.let { Text(text = it, fontWeight = FontWeight.SemiBold) }
            Text(text)
            TextButton(onClick = onAction) { Text(action) }
        }
    }
}

/**
 * Fills the available space and centers a spinner above the loading text.
 */
@androidx.compose.runtime.Composable
private fun ExpenseDetailLoading() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
            Spacer(Modifier.size(VelvitixSpacing.medium))
            Text(stringResource(R.string.expense_detail_loading))
        }
    }
}

/**
 * NOT_FOUND selects the not-found title and message. Every other failure value uses the generic
 * load-failure strings. The retry button is shown in both cases.
 */
@androidx.compose.runtime.Composable
private fun ExpenseDetailLoadFailure(
    failure: ExpenseDetailLoadFailure,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(VelvitixSpacing.xxLarge),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(
                if (failure == ExpenseDetailLoadFailure.NOT_FOUND) {
                    R.string.expense_detail_not_found_title
                } else {
                    R.string.expense_detail_load_failure_title
                }
            ),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() }
        )
        Spacer(Modifier.size(VelvitixSpacing.small))
        Text(
            text = stringResource(
                if (failure == ExpenseDetailLoadFailure.NOT_FOUND) {
                    R.string.expense_detail_not_found_message
                } else {
                    R.string.expense_detail_load_failure_message
                }
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.size(VelvitixSpacing.large))
        Button(onClick = onRetry) {
            Text(stringResource(R.string.expense_detail_retry))
        }
    }
}

/**
 * Section heading, marked as a heading for accessibility. Unlike the other helpers here it is
 * internal, so other files in the module can use it.
 */
@androidx.compose.runtime.Composable
internal fun ExpenseSectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .padding(horizontal = VelvitixSpacing.large)
            .semantics { heading() },
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Full-width surface card whose slot lambda runs in a ColumnScope, so rows stack vertically with
 * no spacing of their own.
 */
@androidx.compose.runtime.Composable
private fun ExpenseCard(content: @androidx.compose.runtime.Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(content = content)
    }
}

/**
 * Divider inset from the start by the same large spacing the rows use, so it lines up with row
 * text rather than the card edge.
 */
@androidx.compose.runtime.Composable
private fun ExpenseDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = VelvitixSpacing.large),
        color = MaterialTheme.colorScheme.outlineVariant
    )
}
