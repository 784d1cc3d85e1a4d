/*
 * Reconciliation result: ids to delete, lines to update or insert, all lines in draft order, and a
 * no-change flag.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.AppointmentServiceLine
import java.util.UUID

data class AppointmentServiceLineSyncPlan(
    val deleteIds: List<UUID>,
    val updateLines: List<AppointmentServiceLine>,
    val insertLines: List<AppointmentServiceLine>,
    val orderedLines: List<AppointmentServiceLine>,
    val isSemanticNoOp: Boolean,
)
