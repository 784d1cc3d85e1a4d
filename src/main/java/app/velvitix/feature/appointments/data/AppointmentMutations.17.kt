package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentServiceLineDraft
import app.velvitix.feature.appointments.domain.AppointmentServiceRules
import java.time.Instant
import java.util.UUID

/**
 * Builds a confirmed series member stamped with createdAt as both timestamps. Returns null when a
 * planned package and a price are both set, or when the stated service name disagrees with the
 * lines.
 */
internal fun AppointmentSeriesMemberValues.prepareOrNull(
    appointmentId: UUID,
    startsAt: Instant,
    plannedPackageId: UUID?,
    seriesId: UUID,
    createdAt: Instant
): Appointment? {
    // A planned package and an explicit price are mutually exclusive.
    if (plannedPackageId != null && priceMinor != null) return null
    val appointmentServiceName = AppointmentServiceRules.appointmentServiceName(serviceLines)
    // The submitted name must equal the name derived from the lines after normalization; a
    // mismatch is rejected, not overwritten.
    if (DomainText.optional(serviceName) != appointmentServiceName) return null
    return Appointment.createOrNull(
        id = appointmentId,
        clientId = clientId,
        startsAt = startsAt,
        durationMinutes = durationMinutes,
        serviceName = appointmentServiceName,
        priceMinor = priceMinor,
        note = note,
        plannedPackageId = plannedPackageId,
        seriesId = seriesId,
        status = AppointmentStatus.CONFIRMED,
        createdAt = createdAt,
        updatedAt = createdAt
    )
}

internal fun AppointmentEditorSubmission.prepareOrNull(
    status: AppointmentStatus,
    createdAt: Instant,
    updatedAt: Instant,
    seriesId: UUID? = null
): Appointment? {
    if (plannedPackageId != null && priceMinor != null) return null
    val appointmentServiceName = AppointmentServiceRules.appointmentServiceName(serviceLines)
    if (DomainText.optional(serviceName) != appointmentServiceName) return null
    return Appointment.createOrNull(
        id = appointmentId,
        clientId = clientId,
        startsAt = startsAt,
        durationMinutes = durationMinutes,
        serviceName = appointmentServiceName,
        priceMinor = priceMinor,
        note = note,
        plannedPackageId = plannedPackageId,
        seriesId = seriesId,
        status = status,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}

/**
 * A stored row counts as a replay of a create only if it is confirmed, not deleted and equal in
 * every editable value.
 */
internal fun Appointment.matchesCreateReplay(
    target: Appointment
): Boolean = status == AppointmentStatus.CONFIRMED &&
    !isDeleted &&
    hasSameEditableValuesAs(target)

/**
 * seriesId, createdAt and updatedAt are left out of the comparison.
 */
internal fun Appointment.hasSameEditableValuesAs(other: Appointment): Boolean = id == other.id &&
    clientId == other.clientId &&
    startsAt == other.startsAt &&
    durationMinutes == other.durationMinutes &&
    serviceName == other.serviceName &&
    priceMinor == other.priceMinor &&
    note == other.note &&
    plannedPackageId == other.plannedPackageId &&
    status == other.status &&
    deletedAt == other.deletedAt

internal fun List<AppointmentServiceLine>.matchDrafts(
    submission: AppointmentEditorSubmission
): Boolean {
    // Stored lines are sorted before pairing with the drafts in submission order. Each sortIndex
    // must equal its position, so a gap or duplicate index fails the match.
    val actual = sortedWith(AppointmentServiceLine.ORDERING)
    return actual.size == submission.serviceLines.size &&
        actual.zip(submission.serviceLines).withIndex().all { (index, pair) ->
            val (line, draft) = pair
            line.id == draft.id &&
                line.appointmentId == submission.appointmentId &&
                line.serviceId == draft.serviceId &&
                line.title == draft.title &&
                line.durationMinutes == draft.durationMinutes &&
                line.priceMinor == draft.priceMinor &&
                line.sortIndex == index
        }
}
