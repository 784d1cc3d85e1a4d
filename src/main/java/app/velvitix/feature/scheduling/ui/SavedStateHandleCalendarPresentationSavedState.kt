/*
 * Saves the calendar's selected date and whether it is expanded, as a list of strings in a
 * SavedStateHandle. save always writes the version "2" layout. restore also accepts the two-field
 * version "1" layout and reads it as collapsed. Any value that can't be decoded is removed on
 * restore.
 */
package app.velvitix.feature.scheduling.ui

import androidx.lifecycle.SavedStateHandle

import app.velvitix.core.domain.scheduling.ScheduleDate

internal class SavedStateHandleCalendarPresentationSavedState(
    private val savedStateHandle: SavedStateHandle,
) : CalendarPresentationSavedState {

    /**
     * Field counts from 2 to 3 are passed as bounds, so both layouts can reach the decoder, which
     * then checks that the count matches the version.
     */
    override fun restore(): CalendarPresentationSavedSnapshot? {
        val encoded = savedStateHandle.get<Any?>(KEY_SELECTED_DATE) ?: return null
        val snapshot = encoded
            .toBoundedStringListOrNull(
                minSize = LEGACY_FIELD_COUNT,
                maxSize = FIELD_COUNT,
                maxCharacters = MAX_SAVED_CHARACTERS,
            )
            ?.toCalendarPresentationSnapshotOrNull()
        // Removing the bad value means the next restore starts clean instead of failing again.
        if (snapshot == null) clear()
        return snapshot
    }

    override fun save(snapshot: CalendarPresentationSavedSnapshot) {
        savedStateHandle[KEY_SELECTED_DATE] = arrayListOf(
            SNAPSHOT_VERSION,
            snapshot.selectedDate.canonicalValue,
            snapshot.isCalendarExpanded.toString(),
        )
    }

    private fun List<String>.toCalendarPresentationSnapshotOrNull(): CalendarPresentationSavedSnapshot? {
        // The date is checked before the version, so an invalid date fails in both layouts.
        val selectedDate = getOrNull(INDEX_SELECTED_DATE)
            ?.let { value -> ScheduleDate.fromCanonicalOrNull(value) } ?: return null
        return when (getOrNull(INDEX_VERSION)) {
            // Version 1 had no expanded flag, so it restores as collapsed. For example, ["1",
            // date] gives isCalendarExpanded = false.
            LEGACY_SNAPSHOT_VERSION -> {
                if (size != LEGACY_FIELD_COUNT) return null
                CalendarPresentationSavedSnapshot(
                    selectedDate = selectedDate,
                    isCalendarExpanded = false,
                )
            }
            SNAPSHOT_VERSION -> {
                if (size != FIELD_COUNT) return null
                // Only the exact strings "true" and "false" are accepted. A missing or differently
                // spelled flag rejects the snapshot.
                val expanded = strictBooleanOrNull(getOrNull(INDEX_EXPANDED) ?: return null)
                    ?: return null
                CalendarPresentationSavedSnapshot(
                    selectedDate = selectedDate,
                    isCalendarExpanded = expanded,
                )
            }
            else -> null
        }
    }

    private fun clear() {
        savedStateHandle.remove<Any?>(KEY_SELECTED_DATE)
    }

    // Accepts only the exact strings "true" and "false".
    private fun strictBooleanOrNull(value: String): Boolean? {
        if (value == "true") return true
        if (value == "false") return false
        return null
    }

    private companion object {
        const val KEY_SELECTED_DATE = "calendar.selectedDate"
        const val SNAPSHOT_VERSION = "2"
        const val LEGACY_SNAPSHOT_VERSION = "1"
        const val LEGACY_FIELD_COUNT = 2
        const val FIELD_COUNT = 3
        const val INDEX_VERSION = 0
        const val INDEX_SELECTED_DATE = 1
        const val INDEX_EXPANDED = 2
        /**
         * The limit covers the total characters across all fields.
         */
        const val MAX_SAVED_CHARACTERS = 64L
    }
}
