package app.velvitix.feature.scheduling.domain

/** Исход создания начального рабочего расписания. */
enum class CreateInitialWorkScheduleOutcome {
    CREATED,
    /**
     * An existing schedule was kept, and the commit carries its id.
     */
    PRESERVED_EXISTING,
}
