/*
 * Stores an expense-detail snapshot in a SavedStateHandle as a list of exactly ten strings and
 * rebuilds it on restore. save first checks that the action's fields agree: a correction needs a
 * replacement id and a draft, while a cancellation needs neither and must have attempted a write.
 * It clears the key instead of storing an invalid or oversized list. restore checks the raw
 * value's shape, size and version, then parses each slot. It returns the snapshot only when it
 * matches the requested route; every other outcome removes the stored value.
 */
package app.velvitix.feature.expenses.ui

import androidx.lifecycle.SavedStateHandle
import app.velvitix.core.common.id.toUuidOrNull
import java.time.DateTimeException
import java.time.Instant
import java.util.UUID

/**
 * SavedStateHandle codec for expense-detail process recovery.
 * Raw SavedState values remain inside this adapter; bounded, well-formed fields
 * are parsed into snapshots, anything else is cleared.
 */
internal class SavedStateHandleExpenseDetailSavedState(
    private val handle: SavedStateHandle,
) : ExpenseDetailSavedState {
    override fun restore(routeExpenseId: UUID): ExpenseDetailSavedSnapshot? {
        // Lengths are summed as Long, so the total is compared with the limit without Int
        // overflow.
        val fields = handle.get<Any?>(KEY)
            ?.toStringListOrNull()
            ?.takeIf { fields ->
                fields.sumOf { it.length.toLong() } <= MAX_SAVED_CHARACTERS
            }
        val snapshot = fields?.toSnapshotOrNull()
        // A snapshot saved for a different route is handled like corrupt data: the key is cleared
        // and null is returned, so it cannot be restored later for another expense.
        return snapshot?.takeIf { it.routeExpenseId == routeExpenseId } ?: run {
            clear()
            null
        }
    }

    override fun save(snapshot: ExpenseDetailSavedSnapshot) {
        val fields = snapshot.toFieldsOrNull()
        if (
            fields == null ||
            fields.sumOf { it.length.toLong() } > MAX_SAVED_CHARACTERS
        ) {
            clear()
            return
        }
        // ArrayList<String> is a type a Bundle can hold, which lets the handle keep the list
        // across process death.
        handle.set(KEY, fields)
    }

    override fun clear() {
        handle.remove<Any?>(KEY)
    }

    private fun Any.toStringListOrNull(): List<String>? {
        val values = this as? List<*> ?: return null
        // A list of the wrong size fails here, and any non-String element ends the whole function
        // with null through the non-local return inside the lambda.
        if (values.size != FIELD_COUNT) return null
        return values.mapIndexed { _, value ->
            value as? String ?: return null
        }
    }

    private fun ExpenseDetailSavedSnapshot.toFieldsOrNull(): ArrayList<String>? {
        // These checks make the saved form match what toSnapshotOrNull accepts, so an inconsistent
        // snapshot is never written.
        when (action) {
            ExpenseDetailSavedAction.CORRECTION -> {
                if (replacementExpenseId == null || draft == null) return null
            }

            ExpenseDetailSavedAction.CANCELLATION -> {
                if (
                    replacementExpenseId != null ||
                    draft != null ||
                    !hasAttemptedWrite
                ) {
                    return null
                }
            }
        }
        // Missing optional values become empty strings so the slot count stays ten. For example, a
        // cancellation writes empty replacement id, title, amount, time and note slots, followed
        // by "true".
        return arrayListOf(
            VERSION,
            routeExpenseId.toString(),
            action.rawValue,
            targetExpenseId.toString(),
            replacementExpenseId?.toString().orEmpty(),
            draft?.title.orEmpty(),
            draft?.amountText.orEmpty(),
            try {
                // toEpochMilli throws ArithmeticException when the instant is too far from the
                // epoch to fit in milliseconds, and that snapshot is dropped rather than saved.
                draft?.occurredAt?.toEpochMilli()?.toString().orEmpty()
            } catch (_: ArithmeticException) {
                return null
            },
            draft?.note.orEmpty(),
            hasAttemptedWrite.toString(),
        )
    }

    private fun List<String>.toSnapshotOrNull(): ExpenseDetailSavedSnapshot? {
        // A list written by any other VERSION value is rejected outright and is not migrated.
        if (size != FIELD_COUNT || this[INDEX_VERSION] != VERSION) return null
        val routeId = this[INDEX_ROUTE_ID].toUuidOrNull() ?: return null
        val action = ExpenseDetailSavedAction.entries.firstOrNull {
            it.rawValue == this[INDEX_ACTION]
        } ?: return null
        val targetId = this[INDEX_TARGET_ID].toUuidOrNull() ?: return null
        // Only the exact output of Boolean.toString is accepted; "TRUE" or an empty slot rejects
        // the snapshot.
        val hasAttemptedWrite = when (this[INDEX_ATTEMPTED]) {
            "true" -> true
            "false" -> false
            else -> return null
        }
        return when (action) {
            ExpenseDetailSavedAction.CORRECTION -> {
                val replacementId = this[INDEX_REPLACEMENT_ID].toUuidOrNull() ?: return null
                val occurredAt = try {
                    // An empty or non-numeric time slot fails toLongOrNull and drops the snapshot.
                    // Title, amount and note are taken verbatim, and empty values are allowed.
                    Instant.ofEpochMilli(this[INDEX_OCCURRED_AT].toLongOrNull() ?: return null)
                } catch (_: DateTimeException) {
                    return null
                } catch (_: ArithmeticException) {
                    return null
                }
                ExpenseDetailSavedSnapshot(
                    routeExpenseId = routeId,
                    action = action,
                    targetExpenseId = targetId,
                    replacementExpenseId = replacementId,
                    draft = ExpenseCorrectionDraft(
                        title = this[INDEX_TITLE],
                        amountText = this[INDEX_AMOUNT],
                        occurredAt = occurredAt,
                        note = this[INDEX_NOTE],
                    ),
                    hasAttemptedWrite = hasAttemptedWrite,
                )
            }

            ExpenseDetailSavedAction.CANCELLATION -> {
                // This is the mirror of the save-side rule: any non-empty draft slot or a false
                // attempted flag means the data did not come from a valid cancellation.
                if (
                    !hasAttemptedWrite ||
                    this[INDEX_REPLACEMENT_ID].isNotEmpty() ||
                    this[INDEX_TITLE].isNotEmpty() ||
                    this[INDEX_AMOUNT].isNotEmpty() ||
                    this[INDEX_OCCURRED_AT].isNotEmpty() ||
                    this[INDEX_NOTE].isNotEmpty()
                ) {
                    null
                } else {
                    ExpenseDetailSavedSnapshot(
                        routeExpenseId = routeId,
                        action = action,
                        targetExpenseId = targetId,
                        hasAttemptedWrite = true,
                    )
                }
            }
        }
    }

    private companion object {
        const val KEY = "expenseDetail.snapshot"
        const val VERSION = "1"
        const val FIELD_COUNT = 10
        const val INDEX_VERSION = 0
        const val INDEX_ROUTE_ID = 1
        const val INDEX_ACTION = 2
        const val INDEX_TARGET_ID = 3
        const val INDEX_REPLACEMENT_ID = 4
        const val INDEX_TITLE = 5
        const val INDEX_AMOUNT = 6
        const val INDEX_OCCURRED_AT = 7
        const val INDEX_NOTE = 8
        const val INDEX_ATTEMPTED = 9
        /**
         * This budget counts UTF-16 characters summed across all ten slots and is enforced on both
         * save and restore.
         */
        const val MAX_SAVED_CHARACTERS = 32_768L
    }
}
