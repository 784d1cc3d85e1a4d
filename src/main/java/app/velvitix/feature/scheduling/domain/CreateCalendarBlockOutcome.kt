package app.velvitix.feature.scheduling.domain

/** Исход создания блока времени. */
enum class CreateCalendarBlockOutcome {
    CREATED,
    /**
     * Outcome when the block id was already committed, so no second block is created.
     */
    ALREADY_COMMITTED,
}
