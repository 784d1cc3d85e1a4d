package app.velvitix.feature.appointments.ui

/**
 * No-op saved state: it never restores a snapshot and ignores saves.
 */
internal object EmptyAppointmentPlannerSavedState : AppointmentPlannerSavedState {
    /**
     * Null for every request, since nothing is ever stored.
     */
    override fun restore(request: AppointmentPlannerRequest): AppointmentPlannerSavedSnapshot? =
        null

    override fun save(snapshot: AppointmentPlannerSavedSnapshot) = Unit

    override fun clear() = Unit
}
