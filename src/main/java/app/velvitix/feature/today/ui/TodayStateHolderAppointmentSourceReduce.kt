/*
 * Passes an appointment update to RetainedSource.reduce and returns the source that reduce
 * produces.
 */
package app.velvitix.feature.today.ui

import app.velvitix.feature.today.data.TodayAppointmentReadSnapshot

private suspend fun RetainedSource<TodayAppointmentReadSnapshot>.reduceAppointmentSource(
    update: SourceUpdate<TodayAppointmentReadSnapshot>,
): RetainedSource<TodayAppointmentReadSnapshot> = reduce(update)
