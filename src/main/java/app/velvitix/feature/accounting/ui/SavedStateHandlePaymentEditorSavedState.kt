/*
 * Keeps one payment editor snapshot in a SavedStateHandle as a list of eleven strings, and
 * rebuilds it only when every field parses and the fields pass the same consistency rules used
 * when writing. save encodes through toFieldsOrNull, while restore and restoreGeneral decode
 * through toStringListOrNull and toSnapshotOrNull and then compare the result with what the caller
 * expects. A value that fails encoding, decoding, the character cap or that comparison is removed.
 * Fixed and general snapshots share one key, so saving either replaces the other.
 */
package app.velvitix.feature.accounting.ui

import androidx.lifecycle.SavedStateHandle
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.feature.accounting.domain.PaymentContextOptionId
import java.time.DateTimeException
import java.time.Instant
import java.util.UUID

class SavedStateHandlePaymentEditorSavedState(
    private val savedStateHandle: SavedStateHandle,
) : PaymentEditorSavedState {

    override fun restore(
        clientId: UUID,
        fixedAppointmentId: UUID?,
    ): PaymentEditorSavedSnapshot? {
        // The length cap is checked on the raw strings before parsing, so an oversized stored
        // value is never turned into a snapshot.
        val snapshot = savedStateHandle.get<Any>(KEY_SNAPSHOT)
            ?.toStringListOrNull()
            ?.takeIf { fields -> fields.sumOf { it.length.toLong() } <= MAX_SAVED_CHARACTERS }
            ?.toSnapshotOrNull()
        // A general snapshot, or one saved for a different client or appointment, is stale here
        // and is deleted. For example, restoring for client A after client B's draft was saved
        // removes B's draft.
        if (snapshot == null || snapshot.isGeneral ||
            snapshot.clientId != clientId || snapshot.fixedAppointmentId != fixedAppointmentId
        ) {
            clear()
            return null
        }
        return snapshot
    }

    override fun restoreGeneral(): PaymentEditorSavedSnapshot? {
        val snapshot = savedStateHandle.get<Any>(KEY_SNAPSHOT)
            ?.toStringListOrNull()
            ?.takeIf { fields -> fields.sumOf { it.length.toLong() } <= MAX_SAVED_CHARACTERS }
            ?.toSnapshotOrNull()
        // Only general snapshots are accepted. A fixed one is cleared, the same as one that cannot
        // be read.
        if (snapshot == null || !snapshot.isGeneral || snapshot.fixedAppointmentId != null) {
            clear()
            return null
        }
        return snapshot
    }

    override fun save(snapshot: PaymentEditorSavedSnapshot) {
        val fields = snapshot.toFieldsOrNull()
        // Field lengths are summed as Long and compared with the same cap that restore applies, so
        // nothing is written that restore would later reject for size.
        if (fields == null || fields.sumOf { it.length.toLong() } > MAX_SAVED_CHARACTERS) {
            clear()
            return
        }
        // The value is an ArrayList of strings, a type SavedStateHandle can keep across process
        // death.
        savedStateHandle[KEY_SNAPSHOT] = fields
    }

    override fun clear() {
        savedStateHandle.remove<Any>(KEY_SNAPSHOT)
    }

    private fun Any.toStringListOrNull(): List<String>? {
        val list = this as? List<*> ?: return null
        if (list.size != FIELD_COUNT) return null
        // Because map is inline, this return null exits toStringListOrNull, so one non-string
        // element rejects the whole list.
        return list.map { it as? String ?: return null }
    }

    private fun PaymentEditorSavedSnapshot.toFieldsOrNull(): ArrayList<String>? {
        // Refuses four combinations: fixed mode without a client, general mode with a fixed
        // appointment, an attempted write without a client, and a fixed appointment whose selected
        // context is not that appointment.
        if ((!isGeneral && clientId == null) ||
            (isGeneral && fixedAppointmentId != null) ||
            (hasAttemptedWrite && clientId == null) ||
            (fixedAppointmentId != null && draft.selectedContextId != PaymentContextOptionId.Appointment(fixedAppointmentId))
        ) return null
        // toEpochMilli throws ArithmeticException when the instant does not fit in Long
        // milliseconds. In that case nothing is encoded and save clears the key.
        val occurredAtMillis = try {
            draft.occurredAt.toEpochMilli()
        } catch (_: ArithmeticException) {
            return null
        }
        val contextType: String
        val contextId: String
        when (val selected = draft.selectedContextId) {
            null -> {
                contextType = CONTEXT_NONE
                contextId = ""
            }
            is PaymentContextOptionId.Appointment -> {
                contextType = CONTEXT_APPOINTMENT
                contextId = selected.value.toString()
            }
            is PaymentContextOptionId.ClientPackage -> {
                contextType = CONTEXT_PACKAGE
                contextId = selected.value.toString()
            }
        }
        // The order of these fields must match the INDEX_ constants. Absent ids are written as
        // empty strings.
        return arrayListOf(
            SNAPSHOT_VERSION,
            if (isGeneral) MODE_GENERAL else MODE_FIXED,
            clientId?.toString().orEmpty(),
            fixedAppointmentId?.toString().orEmpty(),
            entryId.toString(),
            draft.amountText,
            occurredAtMillis.toString(),
            draft.note,
            contextType,
            contextId,
            hasAttemptedWrite.toString(),
        )
    }

    private fun List<String>.toSnapshotOrNull(): PaymentEditorSavedSnapshot? {
        // A list whose version field differs from SNAPSHOT_VERSION is rejected rather than read as
        // a different layout.
        if (size != FIELD_COUNT || this[INDEX_VERSION] != SNAPSHOT_VERSION) return null
        val generalMode = when (this[INDEX_MODE]) {
            MODE_GENERAL -> true
            MODE_FIXED -> false
            else -> return null
        }
        val clientId = this[INDEX_CLIENT_ID].takeIf(String::isNotEmpty)?.toUuidOrNull()
        // An empty client id is allowed only in general mode. Non-empty text that is not a UUID
        // always rejects the list.
        if (clientId == null && (this[INDEX_CLIENT_ID].isNotEmpty() || !generalMode)) return null
        val fixedAppointmentId = this[INDEX_FIXED_APPOINTMENT_ID].takeIf(String::isNotEmpty)?.toUuidOrNull()
        if (fixedAppointmentId == null && this[INDEX_FIXED_APPOINTMENT_ID].isNotEmpty()) return null
        val entryId = this[INDEX_ENTRY_ID].toUuidOrNull() ?: return null
        // A non-numeric value, or either exception from Instant.ofEpochMilli, makes the whole list
        // unreadable.
        val occurredAt = this[INDEX_OCCURRED_AT].toLongOrNull()
            ?.let { millis ->
                try {
                    Instant.ofEpochMilli(millis)
                } catch (_: DateTimeException) {
                    null
                } catch (_: ArithmeticException) {
                    null
                }
            }
            ?: return null
        val contextId = this[INDEX_CONTEXT_ID]
        val selectedContextId = when (this[INDEX_CONTEXT_TYPE]) {
            // The "none" type must come with an empty id, which is how toFieldsOrNull writes it.
            CONTEXT_NONE -> if (contextId.isEmpty()) null else return null
            CONTEXT_APPOINTMENT -> contextId.toUuidOrNull()
                ?.let(PaymentContextOptionId::Appointment) ?: return null
            CONTEXT_PACKAGE -> contextId.toUuidOrNull()
                ?.let(PaymentContextOptionId::ClientPackage) ?: return null
            else -> return null
        }
        // Only the exact strings produced by Boolean.toString are accepted. For example, "TRUE"
        // rejects the list.
        val attemptedWrite = when (this[INDEX_ATTEMPTED]) {
            "true" -> true
            "false" -> false
            else -> return null
        }
        // Reject field combinations that save() would never have written.
        if ((!generalMode && clientId == null) || (generalMode && fixedAppointmentId != null) ||
            (attemptedWrite && clientId == null) ||
            (fixedAppointmentId != null &&
                selectedContextId != PaymentContextOptionId.Appointment(fixedAppointmentId))
        ) return null
        return PaymentEditorSavedSnapshot(
            clientId = clientId,
            fixedAppointmentId = fixedAppointmentId,
            entryId = entryId,
            draft = PaymentEditorDraft(
                amountText = this[INDEX_AMOUNT],
                occurredAt = occurredAt,
                note = this[INDEX_NOTE],
                selectedContextId = selectedContextId,
            ),
            hasAttemptedWrite = attemptedWrite,
            isGeneral = generalMode,
        )
    }

    private companion object {
        /**
         * The cap applies to the total length of all eleven fields, so a 30,000-character note
         * leaves 2,768 characters for the other fields.
         */
        const val MAX_SAVED_CHARACTERS = 32_768L
        const val KEY_SNAPSHOT = "paymentEditor.snapshot"
        /**
         * The first stored field must equal this string for the list to be decoded.
         */
        const val SNAPSHOT_VERSION = "3"
        const val MODE_FIXED = "fixed"
        const val MODE_GENERAL = "general"
        const val CONTEXT_NONE = "none"
        const val CONTEXT_APPOINTMENT = "appointment"
        const val CONTEXT_PACKAGE = "package"
        const val INDEX_VERSION = 0
        const val INDEX_MODE = 1
        const val INDEX_CLIENT_ID = 2
        const val INDEX_FIXED_APPOINTMENT_ID = 3
        const val INDEX_ENTRY_ID = 4
        const val INDEX_AMOUNT = 5
        const val INDEX_OCCURRED_AT = 6
        const val INDEX_NOTE = 7
        const val INDEX_CONTEXT_TYPE = 8
        const val INDEX_CONTEXT_ID = 9
        const val INDEX_ATTEMPTED = 10
        /**
         * Equals the number of fields toFieldsOrNull writes, which is one past INDEX_ATTEMPTED.
         */
        const val FIELD_COUNT = 11
    }
}
