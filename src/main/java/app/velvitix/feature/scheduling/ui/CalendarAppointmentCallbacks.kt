/*
 * Groups the appointment actions a calendar view can trigger, each taking a UUID; edit also takes
 * a flag, and payment takes two UUIDs.
 */
package app.velvitix.feature.scheduling.ui

import java.util.UUID

data class CalendarAppointmentCallbacks(
    val onOpen: (UUID) -> Unit,
    val onConfirm: (UUID) -> Unit,
    val onComplete: (UUID) -> Unit,
    val onEdit: (UUID, Boolean) -> Unit,
    val onReschedule: (UUID) -> Unit,
    val onCancel: (UUID) -> Unit,
    val onAddPayment: (UUID, UUID) -> Unit,
    val onEndSeries: (UUID) -> Unit,
)
