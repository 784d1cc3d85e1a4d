package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixTransactionFailure
import app.velvitix.feature.appointments.domain.AppointmentPackageValidationError
import app.velvitix.feature.scheduling.data.SchedulingWarningDetails
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.SchedulingWarningEvaluation
import java.time.ZoneId
import java.util.UUID

/**
 * Why an appointment mutation was refused.
 */
sealed interface AppointmentMutationRejection {
    /** The requested appointment does not exist. */
    data object AppointmentNotFound : AppointmentMutationRejection

    /** The requested appointment does not belong in a recurring series. */
    data object AppointmentNotInSeries : AppointmentMutationRejection

    /** The requested appointment is not the final member of its recurring series. */
    data object AppointmentIsNotTheLastInSeries : AppointmentMutationRejection

    /** The recurring series contains no appointments. */
    data object EmptyAppointmentSeries : AppointmentMutationRejection

    /** A recurring series member has package usage. */
    data class SeriesMemberHasPackageUsage(
        val appointmentId: UUID,
    ) : AppointmentMutationRejection

    /** The requested appointment does not belong to the requested client. */
    data object AppointmentBelongsToDifferentClient : AppointmentMutationRejection

    /** The requested appointment cannot be edited. */
    data object AppointmentNotEditable : AppointmentMutationRejection

    /** A service line identifier conflicts with an existing one. */
    data class ServiceLineIdConflict(
        val lineId: UUID,
    ) : AppointmentMutationRejection

    /** The client was not found. */
    data object ClientNotFound : AppointmentMutationRejection

    /** The client is archived. */
    data object ClientArchived : AppointmentMutationRejection

    /** The origin of a service was not found. */
    data class ServiceOriginNotFound(
        val serviceId: UUID,
    ) : AppointmentMutationRejection

    /** A client package failed validation. */
    data class PackageInvalid(
        val reason: AppointmentPackageValidationError,
    ) : AppointmentMutationRejection

    /** The persisted schedule is invalid. */
    data object InvalidPersistedSchedule : AppointmentMutationRejection

    /** The appointment data is invalid. */
    data object InvalidAppointmentData : AppointmentMutationRejection

    /** The series has nothing left to end. */
    data object NothingToEndInSeries : AppointmentMutationRejection

    /** The appointment identifier conflicts with an existing record. */
    data object AppointmentIdConflict : AppointmentMutationRejection

    /** The scheduling check could not be completed. */
    data class SchedulingCheckFailed(
        val failure: VelvitixTransactionFailure,
    ) : AppointmentMutationRejection

    /** A single-appointment scheduling conflict needs explicit confirmation. */
    data class WarningConfirmationRequired(
        val warning: SchedulingWarningEvaluation.RequiresConfirmation,
        val details: List<SchedulingWarningDetails>,
        val displayZoneId: ZoneId,
    ) : AppointmentMutationRejection

    /** A recurrence requires overall or per-conflicting-day confirmation. */
    data class SeriesWarningConfirmationRequired(
        val warning: SchedulingWarningEvaluation.RequiresConfirmation,
        val createAllConfirmation: SchedulingWarningConfirmation,
        val skipConflictingConfirmation: SchedulingWarningConfirmation?,
        val days: List<AppointmentSeriesConflictDayDetails>,
        val totalCount: Int,
        val conflictFreeCount: Int,
        val displayZoneId: ZoneId,
    ) : AppointmentMutationRejection
}
