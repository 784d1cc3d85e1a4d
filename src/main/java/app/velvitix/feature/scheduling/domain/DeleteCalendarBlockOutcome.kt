package app.velvitix.feature.scheduling.domain

/** Исход удаления блока времени. */
enum class DeleteCalendarBlockOutcome {
    DELETED,
    /**
     * Outcome when the delete command removed nothing.
     */
    NO_OP,
}
