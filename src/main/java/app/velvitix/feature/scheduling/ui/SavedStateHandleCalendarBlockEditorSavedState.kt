/*
 * Persists a calendar block editor snapshot in a SavedStateHandle as a fixed-length list of 14
 * strings and rebuilds it on restore. save encodes the snapshot, and restore decodes it and checks
 * it against the current request. Both directions apply the same mode invariants, zone check and
 * total character limit. Any value that fails these checks is removed from the handle instead of
 * being kept. The field order in the encoder must match the INDEX constants that the decoder
 * reads.
 */
package app.velvitix.feature.scheduling.ui

import androidx.lifecycle.SavedStateHandle

import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.domain.scheduling.ScheduleDate

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId

internal class SavedStateHandleCalendarBlockEditorSavedState(
    private val savedStateHandle: SavedStateHandle,
) : CalendarBlockEditorSavedState {

    /**
     * Checks the size before parsing, so an oversized list is dropped without being decoded. A
     * snapshot saved for a different request (another date, another block, or create versus edit)
     * is discarded and cleared, so it can't fill the wrong editor.
     */
    override fun restore(request: CalendarBlockEditorRequest): CalendarBlockEditorSavedSnapshot? {
        val encoded = savedStateHandle.get<Any?>(KEY_SNAPSHOT) ?: return null
        val snapshot = encoded.toStringListOrNull()
            ?.takeIf { fields -> fields.totalCharacterCount() <= MAX_SAVED_CHARACTERS }
            ?.toSnapshotOrNull()
        // Clearing here also removes a value that is well formed but stale, so later restores
        // don't keep decoding it.
        if (snapshot == null || snapshot.request != request) {
            clear()
            return null
        }
        return snapshot
    }

    /**
     * If the snapshot can't be encoded, or its fields total more than 65536 characters, the old
     * value is removed rather than left in place.
     */
    override fun save(snapshot: CalendarBlockEditorSavedSnapshot) {
        val encoded = snapshot.toFieldsOrNull()
        if (encoded == null || encoded.totalCharacterCount() > MAX_SAVED_CHARACTERS) {
            clear()
            return
        }
        savedStateHandle[KEY_SNAPSHOT] = encoded
    }

    override fun clear() {
        savedStateHandle.remove<Any?>(KEY_SNAPSHOT)
    }

    /**
     * Returns null unless the value is a list of exactly FIELD_COUNT entries that are all Strings.
     */
    private fun Any.toStringListOrNull(): List<String>? {
        val fields = this as? List<*> ?: return null
        if (fields.size != FIELD_COUNT) return null
        // The return inside map is non-local because map is inline, so one non-String element
        // makes the whole function return null.
        return fields.map { field -> field as? String ?: return null }
    }

    /**
     * Returns null when the snapshot breaks the mode invariants, when an instant loses precision
     * at millisecond resolution, or when the zone fails the persistable check.
     */
    private fun CalendarBlockEditorSavedSnapshot.toFieldsOrNull(): ArrayList<String>? {
        if (!hasValidModeInvariants()) return null

        val encodedExpectedUpdatedAt = expectedUpdatedAt?.toExactEpochMillisOrNull()
        // A null expectedUpdatedAt is allowed, but a present value that can't be stored exactly
        // rejects the whole snapshot.
        if (expectedUpdatedAt != null && encodedExpectedUpdatedAt == null) return null
        val encodedStartsAt = draft.startsAt.toExactEpochMillisOrNull() ?: return null
        val encodedEndsAt = draft.endsAt.toExactEpochMillisOrNull() ?: return null
        if (!draft.zoneId.isPersistableSchedulingZoneId()) return null

        val requestMode: String
        val requestTarget: String
        when (val current = request) {
            is CalendarBlockEditorRequest.Create -> {
                requestMode = MODE_CREATE
                requestTarget = current.initialDate.canonicalValue
            }
            is CalendarBlockEditorRequest.Edit -> {
                requestMode = MODE_EDIT
                requestTarget = current.calendarBlockId.toString()
            }
        }

        // The position of each element must match the INDEX constants used by toSnapshotOrNull.
        return arrayListOf(
            SNAPSHOT_VERSION,
            requestMode,
            requestTarget,
            calendarBlockId.toString(),
            if (encodedExpectedUpdatedAt == null) {
                // The mode field records whether a timestamp is present, so an empty field 5 is
                // never read as a value.
                EXPECTED_UPDATED_AT_NONE
            } else {
                EXPECTED_UPDATED_AT_VALUE
            },
            encodedExpectedUpdatedAt?.toString().orEmpty(),
            draft.title,
            draft.note,
            encodedStartsAt.toString(),
            encodedEndsAt.toString(),
            draft.isAllDay.toString(),
            draft.zoneId.id,
            wasSubmitting.toString(),
            wasDeleting.toString(),
        )
    }

    /**
     * Every field is parsed strictly, and any malformed field makes the whole result null instead
     * of falling back to a default.
     */
    private fun List<String>.toSnapshotOrNull(): CalendarBlockEditorSavedSnapshot? {
        if (size != FIELD_COUNT) return null
        if (this[INDEX_VERSION] != SNAPSHOT_VERSION) return null
        val request = when (this[INDEX_REQUEST_MODE]) {
            MODE_CREATE -> CalendarBlockEditorRequest.Create(
                initialDate = ScheduleDate.fromCanonicalOrNull(this[INDEX_REQUEST_TARGET]) ?: return null,
            )
            MODE_EDIT -> CalendarBlockEditorRequest.Edit(
                calendarBlockId = this[INDEX_REQUEST_TARGET].toUuidOrNull() ?: return null,
            )
            else -> return null
        }
        val calendarBlockId = this[INDEX_CALENDAR_BLOCK_ID].toUuidOrNull() ?: return null
        val expectedUpdatedAt = when (this[INDEX_EXPECTED_UPDATED_AT_MODE]) {
            EXPECTED_UPDATED_AT_NONE -> {
                // For mode "none", field 5 must be empty, which mirrors the orEmpty() used by the
                // encoder.
                if (this[INDEX_EXPECTED_UPDATED_AT].isNotEmpty()) return null
                null
            }
            EXPECTED_UPDATED_AT_VALUE -> this[INDEX_EXPECTED_UPDATED_AT].toInstantOrNull() ?: return null
            else -> return null
        }
        val startsAt = this[INDEX_STARTS_AT].toInstantOrNull() ?: return null
        val endsAt = this[INDEX_ENDS_AT].toInstantOrNull() ?: return null
        val isAllDay = strictBooleanOrNull(this[INDEX_IS_ALL_DAY]) ?: return null
        val zoneId = this[INDEX_ZONE_ID].toPersistableZoneIdOrNull() ?: return null
        val wasSubmitting = strictBooleanOrNull(this[INDEX_WAS_SUBMITTING]) ?: return null
        val wasDeleting = strictBooleanOrNull(this[INDEX_WAS_DELETING]) ?: return null
        val snapshot = CalendarBlockEditorSavedSnapshot(
            request = request,
            calendarBlockId = calendarBlockId,
            expectedUpdatedAt = expectedUpdatedAt,
            draft = CalendarBlockEditorDraft(
                title = this[INDEX_TITLE],
                note = this[INDEX_NOTE],
                startsAt = startsAt,
                endsAt = endsAt,
                isAllDay = isAllDay,
                zoneId = zoneId,
            ),
            wasSubmitting = wasSubmitting,
            wasDeleting = wasDeleting,
        )
        // Decoded data must pass the same invariants that save enforced, so a list that parses but
        // is contradictory is rejected.
        return snapshot.takeIf { current -> current.hasValidModeInvariants() }
    }

    /**
     * Create mode must have no expected timestamp and can't be deleting. Edit mode must target the
     * same block id as its request and must carry an expected timestamp. Submitting and deleting
     * are never both true.
     */
    private fun CalendarBlockEditorSavedSnapshot.hasValidModeInvariants(): Boolean {
        if (wasSubmitting && wasDeleting) return false
        return when (val current = request) {
            is CalendarBlockEditorRequest.Create -> {
                expectedUpdatedAt == null && !wasDeleting
            }
            is CalendarBlockEditorRequest.Edit -> {
                calendarBlockId == current.calendarBlockId && expectedUpdatedAt != null
            }
        }
    }

    // Only instants that survive a round trip through epoch milliseconds are saved.
    private fun Instant.toExactEpochMillisOrNull(): Long? {
        try {
            val millis = toEpochMilli()
            // For example, an instant 1.5 ms after the epoch converts to 1 ms, which compares
            // unequal on the way back, so it yields null.
            if (Instant.ofEpochMilli(millis) == this) {
                return millis
            }
        } catch (e: ArithmeticException) {
        }
        return null
    }

    /**
     * Rejects non-numeric text and millisecond values that fall outside the range Instant
     * supports.
     */
    private fun String.toInstantOrNull(): Instant? {
        val millis = toLongOrNull() ?: return null
        return try {
            Instant.ofEpochMilli(millis)
        } catch (e: DateTimeException) {
            null
        } catch (e: ArithmeticException) {
            null
        }
    }

    /**
     * Rejects zone ids that ZoneId.of can't parse, and also parsable zones that fail the same
     * check the encoder applies.
     */
    private fun String.toPersistableZoneIdOrNull(): ZoneId? {
        try {
            val zoneId = ZoneId.of(this)
            if (zoneId.isPersistableSchedulingZoneId()) {
                return zoneId
            }
        } catch (e: DateTimeException) {
        }
        return null
    }

    // Accepts only the exact strings "true" and "false".
    private fun strictBooleanOrNull(value: String): Boolean? {
        if (value == "true") return true
        if (value == "false") return false
        return null
    }

    /**
     * The sum is kept in a Long so that adding many field lengths can't overflow an Int.
     */
    private fun List<String>.totalCharacterCount(): Long {
        var total = 0L
        for (field in this) {
            total += field.length.toLong()
        }
        return total
    }

    private companion object {
        const val KEY_SNAPSHOT = "calendarBlockEditor.snapshot"
        const val SNAPSHOT_VERSION = "1"
        const val MODE_CREATE = "create"
        const val MODE_EDIT = "edit"
        const val EXPECTED_UPDATED_AT_NONE = "none"
        const val EXPECTED_UPDATED_AT_VALUE = "value"
        /**
         * Must equal the number of elements the encoder writes and exceed the largest INDEX
         * constant.
         */
        const val FIELD_COUNT = 14
        const val INDEX_VERSION = 0
        const val INDEX_REQUEST_MODE = 1
        const val INDEX_REQUEST_TARGET = 2
        const val INDEX_CALENDAR_BLOCK_ID = 3
        const val INDEX_EXPECTED_UPDATED_AT_MODE = 4
        const val INDEX_EXPECTED_UPDATED_AT = 5
        const val INDEX_TITLE = 6
        const val INDEX_NOTE = 7
        const val INDEX_STARTS_AT = 8
        const val INDEX_ENDS_AT = 9
        const val INDEX_IS_ALL_DAY = 10
        const val INDEX_ZONE_ID = 11
        const val INDEX_WAS_SUBMITTING = 12
        const val INDEX_WAS_DELETING = 13
        /**
         * The limit counts characters summed across all fields, not bytes.
         */
        const val MAX_SAVED_CHARACTERS = 65536L
    }
}
