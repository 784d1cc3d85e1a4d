/*
 * Persists an in-progress expense-create draft in a SavedStateHandle as a flat list of seven
 * strings and rebuilds it on restore. save writes a version tag, the expense id, the draft fields,
 * the occurrence time as epoch milliseconds and the phase's raw value. restore checks the type,
 * count, version, total length and each field before rebuilding the snapshot. A snapshot that
 * cannot be encoded, or a stored value that cannot be decoded, clears the key instead of leaving
 * stale data.
 */
package app.velvitix.feature.expenses.ui

import androidx.lifecycle.SavedStateHandle

import app.velvitix.core.common.id.toUuidOrNull

import java.time.DateTimeException
import java.time.Instant

internal class SavedStateHandleExpenseCreateSavedState(
    private val handle: SavedStateHandle,
) : ExpenseCreateSavedState {
    override fun restore(): ExpenseCreateSavedSnapshot? {
        // Rejects the stored value when its total character count exceeds 32,768, for example when
        // the note alone is 40,000 characters.
        val fields = handle.get<Any?>(KEY)?.toStringListOrNull()
            ?.takeIf { fields -> fields.sumOf { value -> value.length.toLong() } <= MAX_SAVED_CHARACTERS }
        // A missing, malformed or oversized entry yields null and also removes the key.
        return fields?.toSnapshotOrNull().also { snapshot ->
            if (snapshot == null) clear()
        }
    }

    override fun save(snapshot: ExpenseCreateSavedSnapshot) {
        val fields = snapshot.toFieldsOrNull()?.takeIf { value ->
            value.sumOf { raw -> raw.length.toLong() } <= MAX_SAVED_CHARACTERS
        }
        // Clearing here instead of keeping the previous value stops restore from returning an
        // older draft than the one just edited.
        if (fields == null) {
            clear()
        } else {
            handle[KEY] = fields
        }
    }

    override fun clear() {
        handle.remove<Any?>(KEY)
    }

    private fun Any.toStringListOrNull(): List<String>? {
        val values = this as? List<*> ?: return null
        if (values.size != FIELD_COUNT) return null
        val strings = ArrayList<String>(values.size)
        for (value in values) {
            strings.add(value as? String ?: return null)
        }
        return strings
    }

    private fun ExpenseCreateSavedSnapshot.toFieldsOrNull(): ArrayList<String>? {
        // A non-draft phase is stored only when the snapshot still yields a pending command.
        if (phase != ExpenseCreateSavedPhase.DRAFT && pendingCommandOrNull() == null) return null
        // toEpochMilli throws ArithmeticException for instants too far from the epoch; such a
        // draft is not saved.
        val epochMilli = try {
            draft.occurredAt.toEpochMilli().toString()
        } catch (_: ArithmeticException) {
            return null
        }
        return arrayListOf(
            VERSION,
            expenseId.toString(),
            draft.title,
            draft.amountText,
            epochMilli,
            draft.note,
            phase.rawValue,
        )
    }

    private fun List<String>.toSnapshotOrNull(): ExpenseCreateSavedSnapshot? {
        if (size != FIELD_COUNT || get(INDEX_VERSION) != VERSION) return null
        val expenseId = get(INDEX_EXPENSE_ID).toUuidOrNull() ?: return null
        val occurredAt = try {
            // A non-numeric time string returns null, and values outside Instant's range are
            // caught below.
            Instant.ofEpochMilli(get(INDEX_OCCURRED_AT).toLongOrNull() ?: return null)
        } catch (_: DateTimeException) {
            return null
        } catch (_: ArithmeticException) {
            return null
        }
        val phase = ExpenseCreateSavedPhase.entries.find { value -> value.rawValue == get(INDEX_PHASE) }
            ?: return null
        val snapshot = ExpenseCreateSavedSnapshot(
            expenseId = expenseId,
            draft = ExpenseCreateDraft(
                title = get(INDEX_TITLE),
                amountText = get(INDEX_AMOUNT),
                occurredAt = occurredAt,
                note = get(INDEX_NOTE),
            ),
            phase = phase,
        )
        // Repeats the save-side rule, so a decoded non-draft phase without a pending command is
        // discarded.
        return snapshot.takeIf {
            phase == ExpenseCreateSavedPhase.DRAFT || it.pendingCommandOrNull() != null
        }
    }

    private companion object {
        const val KEY = "expenseCreate.snapshot"
        const val VERSION = "1"
        const val FIELD_COUNT = 7
        const val INDEX_VERSION = 0
        const val INDEX_EXPENSE_ID = 1
        const val INDEX_TITLE = 2
        const val INDEX_AMOUNT = 3
        const val INDEX_OCCURRED_AT = 4
        const val INDEX_NOTE = 5
        const val INDEX_PHASE = 6
        const val MAX_SAVED_CHARACTERS = 32_768L
    }
}
