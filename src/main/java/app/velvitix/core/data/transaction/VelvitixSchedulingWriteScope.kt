/*
 * Declares suspending reads and writes over scheduling records: work schedules, their versions and
 * intervals, day overrides and their intervals, calendar blocks, and appointments. Reads follow
 * parent IDs from schedule to version to interval, and from schedule to day override to its
 * intervals. Six record types each get a find by ID, an insert returning the same type, and an
 * update through a caller-supplied transform.
 */
package app.velvitix.core.data.transaction

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion
import app.velvitix.core.domain.time.InstantInterval
import java.time.Instant
import java.util.UUID

interface VelvitixSchedulingWriteScope {
    suspend fun getActiveWorkScheduleCandidates(): List<WorkSchedule>

    suspend fun getActiveWorkScheduleVersions(workScheduleId: UUID): List<WorkScheduleVersion>

    suspend fun getActiveWorkScheduleIntervals(
        scheduleVersionId: UUID,
    ): List<WorkScheduleInterval>

    suspend fun getActiveScheduleDayOverrides(workScheduleId: UUID): List<ScheduleDayOverride>

    /**
     * Narrows day overrides to one schedule and one date; the date is passed as a String, and the
     * list result allows several matches.
     */
    suspend fun getActiveScheduleDayOverrideCandidates(
        workScheduleId: UUID,
        localDate: String,
    ): List<ScheduleDayOverride>

    suspend fun getActiveScheduleDayOverrideIntervals(
        dayOverrideId: UUID,
    ): List<ScheduleDayOverrideInterval>

    /**
     * Takes a whole window, whereas getActiveCalendarBlocksEndingAfter takes only a single lower
     * bound.
     */
    suspend fun getActiveCalendarBlocksOverlapping(
        window: InstantInterval,
    ): List<CalendarBlock>

    suspend fun getActiveCalendarBlocksEndingAfter(
        startInclusive: Instant,
    ): List<CalendarBlock>

    /**
     * Appointments are only read here; no insert or update is declared for them.
     */
    suspend fun getOpenAppointmentsStartingAtOrAfter(
        startInclusive: Instant,
    ): List<Appointment>

    suspend fun findWorkSchedule(id: UUID): WorkSchedule?

    suspend fun insertWorkSchedule(value: WorkSchedule): WorkSchedule

    /**
     * Update takes a function from the current value to the new one rather than a replacement, and
     * its nullable result must be handled by callers.
     */
    suspend fun updateWorkSchedule(
        id: UUID,
        transform: (WorkSchedule) -> WorkSchedule,
    ): WorkSchedule?

    suspend fun findWorkScheduleVersion(id: UUID): WorkScheduleVersion?

    suspend fun insertWorkScheduleVersion(value: WorkScheduleVersion): WorkScheduleVersion

    suspend fun updateWorkScheduleVersion(
        id: UUID,
        transform: (WorkScheduleVersion) -> WorkScheduleVersion,
    ): WorkScheduleVersion?

    suspend fun findWorkScheduleInterval(id: UUID): WorkScheduleInterval?

    suspend fun insertWorkScheduleInterval(value: WorkScheduleInterval): WorkScheduleInterval

    suspend fun updateWorkScheduleInterval(
        id: UUID,
        transform: (WorkScheduleInterval) -> WorkScheduleInterval,
    ): WorkScheduleInterval?

    suspend fun findScheduleDayOverride(id: UUID): ScheduleDayOverride?

    suspend fun insertScheduleDayOverride(value: ScheduleDayOverride): ScheduleDayOverride

    suspend fun updateScheduleDayOverride(
        id: UUID,
        transform: (ScheduleDayOverride) -> ScheduleDayOverride,
    ): ScheduleDayOverride?

    suspend fun findScheduleDayOverrideInterval(id: UUID): ScheduleDayOverrideInterval?

    suspend fun insertScheduleDayOverrideInterval(
        value: ScheduleDayOverrideInterval,
    ): ScheduleDayOverrideInterval

    suspend fun updateScheduleDayOverrideInterval(
        id: UUID,
        transform: (ScheduleDayOverrideInterval) -> ScheduleDayOverrideInterval,
    ): ScheduleDayOverrideInterval?

    suspend fun findCalendarBlock(id: UUID): CalendarBlock?

    suspend fun insertCalendarBlock(value: CalendarBlock): CalendarBlock

    suspend fun updateCalendarBlock(
        id: UUID,
        transform: (CalendarBlock) -> CalendarBlock,
    ): CalendarBlock?
}
