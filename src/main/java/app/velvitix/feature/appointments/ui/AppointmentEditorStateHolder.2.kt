package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.domain.AppointmentEditorMode
import app.velvitix.feature.appointments.domain.AppointmentEditorState
import app.velvitix.feature.scheduling.data.SchedulingWarningDetails
import app.velvitix.feature.scheduling.domain.SchedulingWarningSourceFingerprint

/**
 * Groups scheduling warnings for the editor UI. Appointments and calendar blocks are de-duplicated by id;
 * missing times fall back to the warning interval.
 */
fun List<SchedulingWarningDetails>.toAppointmentSchedulingUiWarnings(): AppointmentSchedulingUiWarnings {
    // A single working-hours warning sets this flag; no interval or other detail from such
    // warnings is kept.
    val outsideWorkingHours = any { details ->
        details.warning.source == SchedulingWarningSourceFingerprint.OutsideWorkingHours
    }

    // Warnings from other sources are skipped. When several warnings share an appointment id,
    // distinctBy keeps the first one's name and times.
    val appointments = mapNotNull { details ->
        val source = details.warning.source as? SchedulingWarningSourceFingerprint.Appointment
        source?.let {
            AppointmentSchedulingUiAppointment(
                it.id,
                details.appointmentClientName,
                details.appointmentStartsAt ?: details.warning.interval.start,
                details.appointmentEndsAt ?: details.warning.interval.endExclusive
            )
        }
    }.distinctBy { it.appointmentId }

    // Grouped the same way as appointments. A null all-day flag is treated as not all-day.
    val calendarBlocks = mapNotNull { details ->
        val source = details.warning.source as? SchedulingWarningSourceFingerprint.CalendarBlock
        source?.let {
            AppointmentSchedulingUiCalendarBlock(
                it.id,
                details.calendarBlockTitle,
                details.calendarBlockStartsAt ?: details.warning.interval.start,
                details.calendarBlockEndsAt ?: details.warning.interval.endExclusive,
                details.calendarBlockIsAllDay == true
            )
        }
    }.distinctBy { it.calendarBlockId }

    return AppointmentSchedulingUiWarnings(outsideWorkingHours, appointments, calendarBlocks)
}

/**
 * Both modes carry the appointment and client ids into the planner session unchanged.
 */
private fun AppointmentEditorState.plannerSession(): AppointmentPlannerEditorSession =
    when (val editorMode = mode) {
        is AppointmentEditorMode.CreateForClient ->
            AppointmentPlannerEditorSession.Create(editorMode.appointmentId, editorMode.clientId)

        is AppointmentEditorMode.Edit ->
            AppointmentPlannerEditorSession.Edit(editorMode.appointmentId, editorMode.clientId)
    }
