/*
 * Reads the Today screen's data from three repositories and turns it into read snapshots delivered
 * as flows. observeAppointments maps one repository flow, splitting appointments by start instant
 * into today, past-open and tomorrow-open lists and indexing clients, packages and usages by id.
 * observeScheduling first derives and checks several instants, then combines an appointment flow
 * with a calendar block flow and filters both down to what blocks scheduling today. Mapping
 * failures are passed on as flow values rather than thrown.
 */
package app.velvitix.feature.today.data

import app.velvitix.core.data.mapper.EntityMappingError
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.repository.AppointmentRepository
import app.velvitix.core.data.repository.CalendarBlockRepository
import app.velvitix.core.data.repository.TodayRepository
import app.velvitix.core.domain.time.InstantInterval
import app.velvitix.feature.today.domain.TodayAppointmentScope
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal class TodayQueries(
    private val appointmentRepository: AppointmentRepository,
    private val todayRepository: TodayRepository,
    private val calendarBlockRepository: CalendarBlockRepository
) : TodayReadSource {
    override fun observeAppointments(
        scope: TodayAppointmentScope
    ): Flow<EntityMappingResult<TodayAppointmentReadSnapshot>> {
        // The filters below treat scope.today and scope.tomorrow as half-open intervals [start,
        // endExclusive); the trailing distinctUntilChanged drops a rebuilt snapshot that is equal
        // to the previous one.
        return todayRepository.observe(
            today = scope.today,
            tomorrow = scope.tomorrow
        ).map { result ->
            when (result) {
                is EntityMappingResult.Failure -> result

                is EntityMappingResult.Success -> {
                    val rows = result.value
                    // The today list keeps every appointment starting inside today, whether or not
                    // it blocks scheduling, while the past and tomorrow lists keep only those with
                    // blocksScheduling; associateBy keeps the last row when ids repeat.
                    EntityMappingResult.Success(
                        TodayAppointmentReadSnapshot(
                            today = rows.appointments.filter { appointment ->
                                appointment.startsAt >= scope.today.start &&
                                    appointment.startsAt < scope.today.endExclusive
                            },
                            pastOpenCandidates = rows.appointments.filter { appointment ->
                                appointment.startsAt < scope.today.start &&
                                    appointment.blocksScheduling
                            },
                            tomorrowOpen = rows.appointments.filter { appointment ->
                                appointment.startsAt >= scope.tomorrow.start &&
                                    appointment.startsAt < scope.tomorrow.endExclusive &&
                                    appointment.blocksScheduling
                            },
                            hasLaterOpen = rows.hasLaterOpen,
                            seriesTailMembers = rows.seriesTailMembers,
                            clientsById = rows.clients.associateBy { it.id },
                            packagesById = rows.packages.associateBy { it.id },
                            packageUsagesByAppointmentId = rows.usages.associateBy { it.appointmentId }
                        )
                    )
                }
            }
        }.distinctUntilChanged()
    }

    /**
     * Availability day boundaries come from scheduleZoneId, while the padded calendar block range
     * uses scope.zoneId.
     */
    override fun observeScheduling(
        scope: TodayAppointmentScope,
        scheduleZoneId: ZoneId
    ): Flow<EntityMappingResult<TodaySchedulingReadSnapshot>> {
        // Each derived value returns a one-value Failure flow when the date arithmetic yields
        // null.
        val todayStart = scope.date.startOfDayOrNull(scheduleZoneId)
            ?: return invalidSchedulingWindow()
        val tomorrowDate = scope.date.plusDaysOrNull(1)
            ?: return invalidSchedulingWindow()
        val tomorrowStart = tomorrowDate.startOfDayOrNull(scheduleZoneId)
            ?: return invalidSchedulingWindow()
        // Reaching back by the maximum appointment duration fetches appointments that started
        // before today but may still run into it.
        val overlapStart = todayStart.minusMaximumAppointmentDurationOrNull()
            ?: return invalidSchedulingWindow()
        // With padding 2 and date D, the block range runs from the start of D-2 to the start of
        // D+3, five calendar days.
        val rawRangeStart = scope.date.plusDaysOrNull(-CALENDAR_QUERY_PADDING_DAYS)
            ?.startOfDayOrNull(scope.zoneId)
            ?: return invalidSchedulingWindow()
        val rawRangeEnd = scope.date.plusDaysOrNull(CALENDAR_QUERY_PADDING_DAYS + 1)
            ?.startOfDayOrNull(scope.zoneId)
            ?: return invalidSchedulingWindow()
        // Rejects empty or inverted windows as an InvalidModel failure instead of building an
        // InstantInterval from them.
        if (
            overlapStart >= tomorrowStart ||
            rawRangeStart >= rawRangeEnd ||
            todayStart >= tomorrowStart
        ) {
            return invalidSchedulingWindow()
        }

        val scheduleWindow = InstantInterval(todayStart, tomorrowStart)
        val appointmentWindow = InstantInterval(overlapStart, tomorrowStart)
        // minOf and maxOf make sure the block range covers the whole schedule window even when the
        // two zones differ.
        val rawWindow = InstantInterval(
            start = minOf(rawRangeStart, todayStart),
            endExclusive = maxOf(rawRangeEnd, tomorrowStart)
        )
        // combine emits once both sources have emitted, then again on each new value from either;
        // display blocks keep the whole padded range, but availability keeps only blocking items
        // that overlap today, so an appointment from 23:00 yesterday to 01:00 today passes
        // startsAt < tomorrowStart and endsAt > todayStart.
        return combine(
            appointmentRepository.observeVisibleInWindow(appointmentWindow),
            calendarBlockRepository.observeActiveOverlapping(rawWindow)
        ) { appointmentResult, blockResult ->
            when {
                // When both sources fail, the appointment failure is the one emitted.
                appointmentResult is EntityMappingResult.Failure -> appointmentResult
                blockResult is EntityMappingResult.Failure -> blockResult
                appointmentResult !is EntityMappingResult.Success ||
                    blockResult !is EntityMappingResult.Success -> {
                    // Reached only for a result that is neither Failure nor Success; error throws
                    // IllegalStateException into the flow.
                    error("Exhaustive EntityMappingResult combination expected")
                }

                else -> EntityMappingResult.Success(
                    TodaySchedulingReadSnapshot(
                        displayCalendarBlocks = blockResult.value,
                        availabilityAppointments = appointmentResult.value.filter { appointment ->
                            appointment.blocksScheduling &&
                                appointment.startsAt < tomorrowStart &&
                                appointment.endsAt > todayStart
                        },
                        availabilityCalendarBlocks = blockResult.value.filter { block ->
                            block.blocksScheduling &&
                                block.interval.overlaps(scheduleWindow)
                        }
                    )
                )
            }
        }
    }

    /**
     * flowOf emits the single failure and then completes.
     */
    private fun invalidSchedulingWindow(): Flow<EntityMappingResult<TodaySchedulingReadSnapshot>> {
        return flowOf(
            EntityMappingResult.Failure(
                EntityMappingError.InvalidModel(TODAY_MODEL_TYPE)
            )
        )
    }

    /**
     * Invalid-window failures are reported against the appointment model type.
     */
    private companion object {
        val TODAY_MODEL_TYPE = PersistedModelType.APPOINTMENT
        const val CALENDAR_QUERY_PADDING_DAYS: Int = 2
    }
}
