/*
 * Private suspend extension that forwards a request and month to loadVisibleWindows unchanged.
 */
package app.velvitix.feature.appointments.ui

import java.time.YearMonth

private suspend fun AppointmentPlannerStateHolder.loadWindows(
    request: AppointmentPlannerRequest,
    month: YearMonth,
): AppointmentPlannerStateHolder.LoadedWindows? = loadVisibleWindows(request, month)
