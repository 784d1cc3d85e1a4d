/*
 * Saves and clears planner snapshots; restore looks one up for a request and may return null.
 */
package app.velvitix.feature.appointments.ui

interface AppointmentPlannerSavedState {
    fun restore(request: AppointmentPlannerRequest): AppointmentPlannerSavedSnapshot?
    fun save(snapshot: AppointmentPlannerSavedSnapshot)
    fun clear()
}
