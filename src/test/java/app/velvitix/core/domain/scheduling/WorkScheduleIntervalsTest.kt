/*
 * Checks how a persisted work schedule becomes hours and availability for a single day.
 * PersistedScheduleAdapter turns a WorkScheduleSnapshot of versions, weekday intervals and day
 * overrides into a resolver, and the resolver gives a ResolvedWorkday for each ScheduleDate.
 * DayAvailability.calculate then combines that day with blockers to produce free intervals and the
 * conflicts for a candidate interval. Hours are minutes from local midnight, and instants are
 * built in the schedule's Moscow zone. Overrides always target nextMonday, so the first Monday
 * keeps plain weekday hours.
 */
package app.velvitix.core.domain.scheduling

import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.ScheduleWeekday.MONDAY
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion
import app.velvitix.core.domain.time.InstantInterval
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

class WorkScheduleIntervalsTest {
    private val zone = ZoneId.of("Europe/Moscow")
    private val now = Instant.parse("2025-01-01T00:00:00Z")
    private val schedule = WorkSchedule(UUID.randomUUID(), zone.id, now)
    /**
     * The only version takes effect on the first Monday, so earlier dates have no version in
     * force.
     */
    private val version = WorkScheduleVersion(UUID.randomUUID(), schedule.id, "2025-03-03", now)

    // 2025-03-03 is a Monday, 2025-03-04 a Tuesday.
    private val monday = ScheduleDate.fromCanonicalOrNull("2025-03-03")!!
    private val tuesday = ScheduleDate.fromCanonicalOrNull("2025-03-04")!!
    private val nextMonday = ScheduleDate.fromCanonicalOrNull("2025-03-10")!!

    /**
     * start and end are minutes of the day; deleted sets deletedAt so the row counts as removed.
     */
    private fun interval(weekday: ScheduleWeekday, start: Int, end: Int, deleted: Boolean = false) =
        WorkScheduleInterval(UUID.randomUUID(), version.id, weekday, start, end, now, deletedAt = if (deleted) now else null)

    private fun snapshot(vararg intervals: WorkScheduleInterval, overrides: List<ScheduleDayOverrideSnapshot> = emptyList()) =
        WorkScheduleSnapshot(schedule, listOf(WorkScheduleVersionSnapshot(version, intervals.toList())), overrides)

    /**
     * Every override built here lands on nextMonday, with one override interval for each
     * start-to-end pair.
     */
    private fun dayOverride(kind: ScheduleDayOverrideKind, vararg ranges: Pair<Int, Int>): ScheduleDayOverrideSnapshot {
        val override = ScheduleDayOverride(UUID.randomUUID(), schedule.id, nextMonday.canonicalValue, kind, now)
        return ScheduleDayOverrideSnapshot(
            override,
            ranges.map { (start, end) -> ScheduleDayOverrideInterval(UUID.randomUUID(), override.id, start, end, now) },
        )
    }

    /**
     * Gives the instant a number of minutes after the zone's start of the date; for example,
     * minute 600 is 10:00 Moscow time.
     */
    private fun at(date: ScheduleDate, minute: Int): Instant = date.startOfDayOrNull(zone)!!.plusSeconds(minute * 60L)

    @Test
    fun weekdayWithoutHoursIsADayOffAndDaysBeforeTheFirstVersionAreUnconfigured() {
        // Monday has two ranges, 600–780 (10:00–13:00) and 840–1 080 (14:00–18:00), and they come
        // back in that order.
        val resolver = PersistedScheduleAdapter.resolver(snapshot(interval(MONDAY, 600, 780), interval(MONDAY, 840, 1_080)))
        assertEquals(listOf(LocalTimeRange(600, 780), LocalTimeRange(840, 1_080)), resolver.resolve(monday).ranges)
        assertTrue(resolver.resolve(tuesday) is ResolvedWorkday.DayOff)
        // The day before the version's first date is Unconfigured rather than a day off.
        assertEquals(ResolvedWorkday.Unconfigured, resolver.resolve(monday.plusDaysOrNull(-1)!!))
        assertEquals(ResolvedWorkday.Unconfigured, PersistedScheduleAdapter.resolver(null).resolve(monday))
    }

    @Test
    fun overlappingHoursOnOneWeekdayMakeTheWholeScheduleUntrusted() {
        val overlapping = snapshot(interval(MONDAY, 600, 780), interval(MONDAY, 720, 900))
        // 600–780 and 720–900 share 720–780, so resolverOrNull refuses the whole snapshot, and
        // resolver falls back to Unconfigured for every day.
        assertNull(PersistedScheduleAdapter.resolverOrNull(overlapping))
        assertEquals(ResolvedWorkday.Unconfigured, PersistedScheduleAdapter.resolver(overlapping).resolve(monday))
        // Touching ranges and a deleted overlapping row are fine.
        val touching = snapshot(interval(MONDAY, 600, 720), interval(MONDAY, 720, 900), interval(MONDAY, 700, 800, deleted = true))
        // 600–720 and 720–900 only touch, so they merge into one range, and the deleted 700–800
        // row is ignored.
        assertEquals(listOf(LocalTimeRange(600, 900)), PersistedScheduleAdapter.resolver(touching).resolve(monday).ranges)
    }

    @Test
    fun invalidHoursAreRefused() {
        // The end must come after the start, and both must lie within 0..1 440; a range covering
        // the whole day is valid.
        assertNull(LocalTimeRange.createOrNull(600, 600))
        assertNull(LocalTimeRange.createOrNull(700, 600))
        assertNull(LocalTimeRange.createOrNull(-1, 600))
        assertNull(LocalTimeRange.createOrNull(600, 1_441))
        assertEquals(LocalTimeRange(0, 1_440), LocalTimeRange.createOrNull(0, 1_440))
        // The interval factory applies the same rule and refuses an end before its start.
        assertNull(WorkScheduleInterval.createOrNull(UUID.randomUUID(), version.id, MONDAY, 900, 600, now))
    }

    @Test
    fun dayOverrideClosesTheDayOrReplacesItsHours() {
        val base = interval(MONDAY, 600, 1_080)
        val closed = PersistedScheduleAdapter.resolver(snapshot(base, overrides = listOf(dayOverride(ScheduleDayOverrideKind.DAY_OFF))))
        assertTrue(closed.resolve(nextMonday) is ResolvedWorkday.DayOff)
        // The first Monday has no override, so it keeps its weekday hours.
        assertEquals(listOf(LocalTimeRange(600, 1_080)), closed.resolve(monday).ranges)

        val custom = snapshot(base, overrides = listOf(dayOverride(ScheduleDayOverrideKind.CUSTOM_HOURS, 720 to 840)))
        // CUSTOM_HOURS replaces the weekday's 600–1 080 with 720–840 rather than adding to it.
        assertEquals(listOf(LocalTimeRange(720, 840)), PersistedScheduleAdapter.resolver(custom).resolve(nextMonday).ranges)

        // A day off that still has hours contradicts itself.
        val contradictory = snapshot(base, overrides = listOf(dayOverride(ScheduleDayOverrideKind.DAY_OFF, 720 to 840)))
        // A contradictory override makes the whole snapshot refused, just as overlapping weekday
        // hours do.
        assertNull(PersistedScheduleAdapter.resolverOrNull(contradictory))
    }

    @Test
    fun candidateIsCheckedAgainstWorkingHoursAndBlockers() {
        val resolver = PersistedScheduleAdapter.resolver(snapshot(interval(MONDAY, 600, 1_080)))
        val appointmentId = UUID.randomUUID()
        // The appointment blocks 10:00–11:00, inside working hours of 10:00–18:00.
        val blocker = SchedulingBlocker(SchedulingBlockerSource.Appointment(appointmentId), InstantInterval(at(monday, 600), at(monday, 660)))
        val day = DayAvailability.calculate(monday, resolver.resolve(monday), listOf(blocker), now, zone)

        assertEquals(DayAvailabilityState.AVAILABLE, day.state)
        // Free time is what remains of 600–1 080 once the blocked 600–660 is removed.
        assertEquals(listOf(InstantInterval(at(monday, 660), at(monday, 1_080))), day.freeIntervals)
        // The 540–630 candidate gives one conflict per source, each clipped to the candidate:
        // 540–600 lies before working hours, and 600–630 overlaps the appointment.
        assertEquals(
            listOf(
                SchedulingConflict(SchedulingConflictSource.OutsideWorkingHours, InstantInterval(at(monday, 540), at(monday, 600))),
                SchedulingConflict(SchedulingConflictSource.Appointment(appointmentId), InstantInterval(at(monday, 600), at(monday, 630))),
            ),
            day.conflicts(InstantInterval(at(monday, 540), at(monday, 630))),
        )
        // Back to back with the appointment is no conflict.
        assertEquals(emptyList<SchedulingConflict>(), day.conflicts(InstantInterval(at(monday, 660), at(monday, 720))))
        // A weekday with no hours gives DAY_OFF availability.
        assertEquals(
            DayAvailabilityState.DAY_OFF,
            DayAvailability.calculate(tuesday, resolver.resolve(tuesday), emptyList(), now, zone).state,
        )
    }
}
