package app.velvitix.feature.expenses.ui

import app.velvitix.core.data.repository.ExpenseHistoryFailure
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.expenses.ExpenseHistoryItem
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.money.MoneyInputParseResult
import app.velvitix.core.domain.money.MoneyInputParser
import app.velvitix.core.domain.money.MoneyInputPolicy
import app.velvitix.feature.expenses.data.ExpenseMutationCommit
import app.velvitix.feature.expenses.data.ExpenseMutationOutcome
import app.velvitix.feature.expenses.domain.CorrectExpenseCommand
import app.velvitix.feature.expenses.domain.ExpenseInput

/**
 * Only an open correction picker is closed, and the draft is kept. Other overlays stay as they
 * are.
 */
internal fun ExpenseDetailUiState.Ready.asStaleRead(): ExpenseDetailUiState.Ready {
    val correction = overlay as? ExpenseDetailOverlay.CorrectionEditor
    return copy(
        isFresh = false,
        overlay = correction?.takeIf { it.picker != ExpenseCorrectionPicker.NONE }
            ?.copy(picker = ExpenseCorrectionPicker.NONE)
            ?: overlay,
    )
}

internal fun ExpenseHistoryItem.canonicalStatus(
    intent: ExpenseMutationIntent,
): CanonicalIntentStatus =
    when (intent) {
        is ExpenseMutationIntent.Correction -> {
            val command = intent.command
            val replacement = expenses().firstOrNull { it.id == command.replacementExpenseId }
            when {
                // The replacement id is checked first, so an existing replacement decides the
                // result even after later edits. A same-id replacement whose fields differ counts
                // as a conflict.
                replacement?.matches(command) == true -> CanonicalIntentStatus.EXACT
                replacement != null -> CanonicalIntentStatus.CONFLICT
                // No replacement exists, but the target is already voided, so the correction can
                // no longer apply.
                current.id == command.targetExpenseId && current.isVoided -> CanonicalIntentStatus.CONFLICT
                // A different expense is now current, so the target was superseded by something
                // else.
                current.id != command.targetExpenseId -> CanonicalIntentStatus.CONFLICT
                else -> CanonicalIntentStatus.PENDING
            }
        }
        is ExpenseMutationIntent.Cancellation -> {
            val target = expenses().firstOrNull {
                it.id == intent.command.targetExpenseId
            }
            when {
                // A cancellation is exact only when the target is still current and voided. A
                // voided target that is no longer current is a conflict.
                target?.isVoided == true && current.id == target.id -> {
                    CanonicalIntentStatus.EXACT
                }
                target != null && current.id == target.id -> {
                    CanonicalIntentStatus.PENDING
                }
                else -> CanonicalIntentStatus.CONFLICT
            }
        }
    }

/**
 * Previous entries come first and current comes last.
 */
private fun ExpenseHistoryItem.expenses(): Sequence<Expense> =
    sequence {
        yieldAll(previous)
        yield(current)
    }

/**
 * ALREADY_COMMITTED is accepted only when the returned expense still matches this intent's own
 * command.
 */
internal fun ExpenseMutationIntent.matchesCommit(commit: ExpenseMutationCommit): Boolean =
    when (this) {
        is ExpenseMutationIntent.Correction ->
            commit.outcome in setOf(
                ExpenseMutationOutcome.CORRECTED,
                ExpenseMutationOutcome.ALREADY_COMMITTED,
            ) && commit.expense.matches(command)

        is ExpenseMutationIntent.Cancellation ->
            commit.outcome in setOf(
                ExpenseMutationOutcome.CANCELLED,
                ExpenseMutationOutcome.ALREADY_COMMITTED,
            ) && commit.expense.id == command.targetExpenseId && commit.expense.isVoided
    }

private fun Expense.matches(command: CorrectExpenseCommand): Boolean =
    id == command.replacementExpenseId &&
        replacesExpenseId == command.targetExpenseId &&
        matches(command.input)

private fun Expense.matches(input: ExpenseInput): Boolean =
    title == input.title &&
        amountMinor == input.amountMinor &&
        occurredAt == input.occurredAt &&
        note == input.note

/**
 * Title is validated before amount, so when both are invalid only TITLE_REQUIRED is reported.
 */
internal fun ExpenseCorrectionDraft.toInputOrValidation(): ExpenseInputValidation {
    val title = DomainText.required(title)
        ?: return ExpenseInputValidation.Invalid(ExpenseDetailValidation.TITLE_REQUIRED)
    return when (
        val amount = MoneyInputParser.parseRublesMinorResult(
            input = amountText,
            policy = MoneyInputPolicy.POSITIVE,
        )
    ) {
        is MoneyInputParseResult.Success -> ExpenseInputValidation.Valid(
            ExpenseInput(
                title = title,
                amountMinor = amount.amountMinor,
                occurredAt = occurredAt,
                note = DomainText.optional(note),
            ),
        )
        is MoneyInputParseResult.Failure -> ExpenseInputValidation.Invalid(
            ExpenseDetailValidation.INVALID_AMOUNT,
        )
    }
}

/**
 * Which validation failed is dropped here.
 */
internal fun ExpenseCorrectionDraft.toInputOrNull(): ExpenseInput? =
    (toInputOrValidation() as? ExpenseInputValidation.Valid)?.input

internal fun ExpenseHistoryFailure.toExpenseLoadFailure(): ExpenseDetailLoadFailure =
    when (this) {
        is ExpenseHistoryFailure.InvalidStoredData,
        is ExpenseHistoryFailure.InvalidHistory,
        -> ExpenseDetailLoadFailure.INVALID_STORED_DATA
        ExpenseHistoryFailure.DatabaseRead -> ExpenseDetailLoadFailure.DATABASE_READ
    }
