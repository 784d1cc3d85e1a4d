/*
 * Runs each expense create, correct and cancel command in one write transaction. Every check ends
 * in one of two decisions: a commit carrying the stored expense and an outcome, or a rollback
 * carrying a rejection. Input is normalized before any transaction opens, so malformed data is
 * rejected without touching storage. A correction never edits its target; it inserts a new expense
 * that points back at it, and a target that already has a replacement can be neither corrected nor
 * cancelled. Repeating a command whose effect is already stored commits ALREADY_COMMITTED, so
 * retries with the same ids do not fail.
 */
package app.velvitix.feature.expenses.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.domain.model.Expense
import app.velvitix.feature.expenses.domain.CancelExpenseCommand
import app.velvitix.feature.expenses.domain.CorrectExpenseCommand
import app.velvitix.feature.expenses.domain.CreateExpenseCommand
import app.velvitix.feature.expenses.domain.ExpenseInput
import java.time.Instant
import java.util.UUID

class ExpenseMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateExpenseId: () -> UUID,
) : ExpenseMutator {
    /**
     * Handing out the id ahead of create lets a retried command carry the same id, and that is
     * what the replay branch in create matches on.
     */
    override fun newExpenseId(): UUID = generateExpenseId()

    override suspend fun create(
        command: CreateExpenseCommand,
    ): VelvitixTransactionResult<ExpenseMutationCommit, ExpenseMutationRejection> {
        val input = command.input.normalizedOrNull()
            ?: return ExpenseMutationRejection.InvalidExpenseData.rejectedResult()

        return transactionRunner.write {
            val scope = this
            // An existing row with this id counts as the same create only if it is not a
            // correction and its title, amount, time and note equal the normalized input. Any
            // other existing row is an id conflict and rolls back.
            when (val existing = scope.findExpense(command.expenseId)) {
                null -> {
                    // Expense.createOrNull may still refuse values that passed normalization, and
                    // that case rolls back as invalid data.
                    val expense = input.toExpenseOrNull(
                        id = command.expenseId,
                        createdAt = scope.now,
                    ) ?: return@write ExpenseMutationRejection.InvalidExpenseData.rejected()
                    committed(scope.insertExpense(expense), ExpenseMutationOutcome.CREATED)
                }

                else -> if (existing.matchesCreate(input)) {
                    committed(existing, ExpenseMutationOutcome.ALREADY_COMMITTED)
                } else {
                    ExpenseMutationRejection.ExpenseIdConflict.rejected()
                }
            }
        }
    }

    override suspend fun correct(
        command: CorrectExpenseCommand,
    ): VelvitixTransactionResult<ExpenseMutationCommit, ExpenseMutationRejection> {
        val input = command.input.normalizedOrNull()
            ?: return ExpenseMutationRejection.InvalidExpenseData.rejectedResult()
        // A correction whose replacement id equals its target id is refused early, since the
        // replacement lookup below would otherwise find the target itself.
        if (command.replacementExpenseId == command.targetExpenseId) {
            return ExpenseMutationRejection.InvalidExpenseData.rejectedResult()
        }

        return transactionRunner.write {
            val scope = this
            // The replacement id is looked up first so a retried correction finds its earlier
            // insert and commits ALREADY_COMMITTED. Without that, the retry would hit
            // TargetAlreadyReplaced.
            when (val replacement = scope.findExpense(command.replacementExpenseId)) {
                null -> {
                    val target = scope.findExpense(command.targetExpenseId)
                        ?: return@write ExpenseMutationRejection.TargetNotFound.rejected()
                    // Order matters: a voided target reports TargetVoided even when the input
                    // equals it, and a replaced one reports TargetAlreadyReplaced before NoChanges
                    // is considered.
                    when {
                        target.isVoided -> ExpenseMutationRejection.TargetVoided.rejected()
                        scope.findExpenseReplacing(target.id) != null ->
                            ExpenseMutationRejection.TargetAlreadyReplaced.rejected()
                        target.matchesInput(input) -> ExpenseMutationRejection.NoChanges.rejected()
                        else -> {
                            val replacementExpense = input.toExpenseOrNull(
                                id = command.replacementExpenseId,
                                replacesExpenseId = target.id,
                                createdAt = scope.now,
                            ) ?: return@write ExpenseMutationRejection.InvalidExpenseData.rejected()
                            committed(
                                scope.insertExpense(replacementExpense),
                                ExpenseMutationOutcome.CORRECTED,
                            )
                        }
                    }
                }

                else -> when {
                    replacement.matchesCorrection(
                        targetExpenseId = command.targetExpenseId,
                        input = input,
                    ) -> committed(replacement, ExpenseMutationOutcome.ALREADY_COMMITTED)

                    else -> ExpenseMutationRejection.ExpenseIdConflict.rejected()
                }
            }
        }
    }

    override suspend fun cancel(
        command: CancelExpenseCommand,
    ): VelvitixTransactionResult<ExpenseMutationCommit, ExpenseMutationRejection> =
        transactionRunner.write {
            val scope = this
            // Cancelling marks the stored row itself by setting voidedAt, unlike a correction,
            // which adds a new row.
            val target = scope.findExpense(command.targetExpenseId)
                ?: return@write ExpenseMutationRejection.TargetNotFound.rejected()
            when {
                // The replaced check comes before the voided check, so a replaced target is
                // rejected, while a voided, unreplaced target commits ALREADY_COMMITTED unchanged.
                scope.findExpenseReplacing(target.id) != null ->
                    ExpenseMutationRejection.TargetAlreadyReplaced.rejected()
                target.isVoided -> committed(target, ExpenseMutationOutcome.ALREADY_COMMITTED)
                else -> committed(
                    scope.updateExpense(target.id) { expense ->
                        check(!expense.isVoided) {
                            "Expense cancellation replay must short-circuit before update"
                        }
                        // voidedAt and updatedAt get the same transaction timestamp, and all other
                        // fields are copied as they are.
                        expense.copy(
                            voidedAt = scope.now,
                            updatedAt = scope.now,
                        )
                    },
                    ExpenseMutationOutcome.CANCELLED,
                )
            }
        }
}

private fun committed(
    expense: Expense,
    outcome: ExpenseMutationOutcome,
): VelvitixTransactionDecision<ExpenseMutationCommit, ExpenseMutationRejection> =
    VelvitixTransactionDecision.Commit(
        ExpenseMutationCommit(
            expense = expense,
            outcome = outcome,
        ),
    )

/**
 * Rollback decisions are returned from inside a write block, while rejectedResult below builds a
 * finished Rejected result for checks made before any transaction opens.
 */
private fun ExpenseMutationRejection.rejected(): VelvitixTransactionDecision<
    ExpenseMutationCommit,
    ExpenseMutationRejection,
> = VelvitixTransactionDecision.Rollback(this)

private fun ExpenseMutationRejection.rejectedResult(): VelvitixTransactionResult<
    ExpenseMutationCommit,
    ExpenseMutationRejection,
> = VelvitixTransactionResult.Rejected(this)

/**
 * Requiring a null replacesExpenseId keeps a create replay from matching a correction row that
 * happens to have identical fields.
 */
private fun Expense.matchesCreate(input: ExpenseInput): Boolean =
    replacesExpenseId == null &&
        matchesInput(input)

private fun Expense.matchesCorrection(
    targetExpenseId: UUID,
    input: ExpenseInput,
): Boolean =
    replacesExpenseId == targetExpenseId &&
        matchesInput(input)

/**
 * The comparison uses the normalized input, so replays differing only in what normalizedOrNull
 * changes still match.
 */
private fun Expense.matchesInput(input: ExpenseInput): Boolean =
    title == input.title &&
        amountMinor == input.amountMinor &&
        occurredAt == input.occurredAt &&
        note == input.note

/**
 * A new expense starts with updatedAt equal to createdAt, both taken from the transaction's now.
 */
private fun ExpenseInput.toExpenseOrNull(
    id: UUID,
    replacesExpenseId: UUID? = null,
    createdAt: Instant,
): Expense? =
    Expense.createOrNull(
        id = id,
        title = title,
        amountMinor = amountMinor,
        occurredAt = occurredAt,
        note = note,
        replacesExpenseId = replacesExpenseId,
        createdAt = createdAt,
        updatedAt = createdAt,
    )
