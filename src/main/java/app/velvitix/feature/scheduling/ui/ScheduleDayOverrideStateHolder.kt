package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot

/**
 * Checks whether the schedule holds exactly the override described by the saved draft
 * for its target date. Intervals are compared regardless of their order.
 */
private fun WorkScheduleSnapshot.matchesIntendedOverride(
    saved: ScheduleDayOverrideEditorSavedSnapshot,
): Boolean {
    // Yields null both when the date has no override and when it has more than one.
    val override = dayOverrides.singleOrNull { snapshot ->
        snapshot.dayOverride.localDate == saved.draft.targetDate.canonicalValue
    }

    return when (saved.draft.mode) {
        // Ordinary mode means the save should have left no single override on the date.
        ScheduleDayOverrideMode.ORDINARY -> override == null
        // Any interval fails a day off, even one marked deleted.
        ScheduleDayOverrideMode.DAY_OFF ->
            override != null &&
                override.dayOverride.id == saved.overrideId &&
                override.dayOverride.kind == ScheduleDayOverrideKind.DAY_OFF &&
                override.intervals.isEmpty()
        // Deleted schedule intervals are dropped, and both sides are sorted by id text. So [B
        // 600–720, A 480–540] matches a draft of [A 480–540, B 600–720].
        ScheduleDayOverrideMode.CUSTOM_HOURS ->
            override != null &&
                override.dayOverride.id == saved.overrideId &&
                override.dayOverride.kind == ScheduleDayOverrideKind.CUSTOM_HOURS &&
                override.intervals
                    .filter { interval -> interval.isDeleted.not() }
                    .map { interval ->
                        Triple(interval.id, interval.startMinute, interval.endMinute)
                    }.sortedBy { it.first.toString() } ==
                saved.draft.intervals
                    .map { interval ->
                        Triple(interval.id, interval.startMinute, interval.endMinute)
                    }.sortedBy { it.first.toString() }
    }
}
