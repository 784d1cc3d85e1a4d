/*
 * Turns scheduling warning fingerprints into display details by looking up the appointment, client
 * or calendar block each one points to in the repositories. Each lookup goes through readOrNull,
 * so a missing, unmappable or failing record leaves the matching detail fields null instead of
 * failing the whole batch. Outside-working-hours warnings carry no source record and pass through
 * with only the fingerprint.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.AppointmentRepository
import app.velvitix.core.data.repository.CalendarBlockRepository
import app.velvitix.core.data.repository.ClientRepository
import app.velvitix.feature.scheduling.domain.SchedulingWarningFingerprint
import app.velvitix.feature.scheduling.domain.SchedulingWarningSourceFingerprint
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

class RepositorySchedulingWarningDetailsSource(
    private val appointmentRepository: AppointmentRepository,
    private val clientRepository: ClientRepository,
    private val calendarBlockRepository: CalendarBlockRepository,
) : SchedulingWarningDetailsSource {

    /**
     * Warnings are resolved one at a time, and the result keeps the input order and length; an
     * empty list gives an empty list.
     */
    override suspend fun resolve(
        warnings: List<SchedulingWarningFingerprint>,
    ): List<SchedulingWarningDetails> = warnings.map { warning ->
        when (val source = warning.source) {
            SchedulingWarningSourceFingerprint.OutsideWorkingHours -> SchedulingWarningDetails(
                warning = warning,
            )

            is SchedulingWarningSourceFingerprint.Appointment -> {
                val appointment = readOrNull {
                    // first() takes the stream's current value and stops collecting, so this is a
                    // one-shot read.
                    appointmentRepository.observeById(source.id).first()
                }
                // The client is read only after the appointment succeeds; a failed client read
                // nulls only the name and keeps the times.
                val clientName = appointment?.let {
                    readOrNull { clientRepository.observeById(it.clientId).first() }?.name
                }
                SchedulingWarningDetails(
                    warning = warning,
                    appointmentClientName = clientName,
                    appointmentStartsAt = appointment?.startsAt,
                    appointmentEndsAt = appointment?.endsAt,
                )
            }

            is SchedulingWarningSourceFingerprint.CalendarBlock -> {
                // A failed block read still yields details for the warning, with all four block
                // fields null.
                val block = readOrNull {
                    calendarBlockRepository.observeById(source.id).first()
                }
                SchedulingWarningDetails(
                    warning = warning,
                    calendarBlockTitle = block?.title,
                    calendarBlockStartsAt = block?.startsAt,
                    calendarBlockEndsAt = block?.endsAt,
                    calendarBlockIsAllDay = block?.isAllDay,
                )
            }
        }
    }

    // Yields null on a mapping failure or any error; cancellation is still propagated.
    private suspend fun <T> readOrNull(
        block: suspend () -> EntityMappingResult<T>,
    ): T? = try {
        when (val result = block()) {
            is EntityMappingResult.Success -> result.value
            is EntityMappingResult.Failure -> null
        }
    } catch (cancellation: CancellationException) {
        // This must stay ahead of the general Exception catch, which would otherwise turn a
        // cancelled caller's read into null.
        throw cancellation
    } catch (_: Exception) {
        null
    }
}
