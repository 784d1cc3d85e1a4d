/*
 * Builds the calendar screen model from one repository snapshot: a seven-day strip around the
 * selected date, the visible month grid with the months before and after it, and the selected day
 * with its availability, override mode and agenda. project checks its inputs and works out two
 * zones. The display zone places appointments and blocks on dates, and the schedule zone drives
 * availability. All day projections share one appointment index and one lazily filled per-date
 * block cache. A date that cannot be built returns null for the whole projection, except in the
 * adjacent months, which fall back to empty lists, and cancellationCheckpoint runs inside every
 * loop.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.data.repository.CalendarRepositorySnapshot
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.scheduling.AppointmentSeriesTailIndex
import app.velvitix.core.domain.scheduling.CalendarBlockDayProjection
import app.velvitix.core.domain.scheduling.DayAvailability
import app.velvitix.core.domain.scheduling.InstantIntervalOperations
import app.velvitix.core.domain.scheduling.PersistedScheduleAdapter
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.SchedulingBlocker
import app.velvitix.core.domain.scheduling.WorkScheduleResolver
import app.velvitix.core.domain.time.InstantInterval
import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

internal object CalendarProjector {

    private const val DAYS_PER_WEEK = 7
    /**
     * A 28-day month whose first day falls on firstDayOfWeek fills exactly four rows, and a long
     * month that starts late fills six, so grids outside this range are rejected.
     */
    private const val MIN_MONTH_ROWS = 4
    private const val MAX_MONTH_ROWS = 6
    /**
     * Markers beyond this count on a day are only counted in overflowCount.
     */
    private const val MAX_VISIBLE_MARKERS = 3

    fun project(
        snapshot: CalendarRepositorySnapshot,
        selectedDate: ScheduleDate,
        visibleMonthFirstDate: ScheduleDate,
        displayZoneId: ZoneId,
        firstDayOfWeek: DayOfWeek,
        now: Instant,
        cancellationCheckpoint: () -> Unit = {},
    ): CalendarProjection? {
        // The month grid and the adjacent-month arithmetic assume the visible month is given by
        // its first day, so any other day yields no projection.
        if (visibleMonthFirstDate.day != 1) return null
        val displayToday = ScheduleDate.fromInstantOrNull(now, displayZoneId) ?: return null
        // The persisted schedule may carry its own zone; otherwise schedule dates use the display
        // zone.
        val scheduleZoneId =
            PersistedScheduleAdapter.zoneId(snapshot.workScheduleSnapshot, fallbackZoneId = displayZoneId)
        // Past days in the schedule zone get no availability, so this can differ from displayToday
        // near midnight when the zones differ.
        val scheduleToday = ScheduleDate.fromInstantOrNull(now, scheduleZoneId) ?: return null
        val weekDates = weekDatesOrNull(selectedDate, firstDayOfWeek) ?: return null
        val monthGridDates = monthGridDatesOrNull(visibleMonthFirstDate, firstDayOfWeek) ?: return null
        val resolver = PersistedScheduleAdapter.resolver(snapshot.workScheduleSnapshot)
        // Availability blockers come from snapshot.schedulingAppointments and the blocks, not from
        // the appointment list shown on the calendar.
        val blockers = SchedulingBlocker.from(snapshot.schedulingAppointments, snapshot.calendarBlocks)

        // Non-deleted appointments are grouped only by the display-zone date of startsAt, so one
        // running past midnight is listed on its start date alone, and one whose start cannot map
        // to a date is dropped.
        val appointmentsByDate = buildMap<ScheduleDate, MutableList<Appointment>> {
            snapshot.appointments.asSequence().onEach { cancellationCheckpoint() }
                .filterNot(Appointment::isDeleted)
                .mapNotNull { appointment ->
                    ScheduleDate.fromInstantOrNull(
                        appointment.startsAt,
                        displayZoneId,
                    )?.to(appointment)
                }
                .forEach { (date, appointment) ->
                    getOrPut(date, ::mutableListOf).add(appointment)
                }
        }.mapValues { (_, appointments) -> appointments.sortedWith(APPOINTMENT_ORDERING) }
        // A memo cache filled by projectEvents, so a date shown in the week strip, a month grid
        // and the selected day filters the blocks only once.
        val eventsByDate =
            mutableMapOf<ScheduleDate, List<CalendarBlock>>()
        // Blocks are sorted once, all-day first, so each per-date list and its markers keep that
        // order.
        val activeCalendarBlocks = snapshot.calendarBlocks
            .filter { cancellationCheckpoint(); !it.isDeleted }
            .sortedWith(EVENT_ORDERING)

        val clientsById = snapshot.clients.associateBy(Client::id)
        val packagesById = snapshot.clientPackages.associateBy(ClientPackage::id)
        // associateBy keeps the last element for a repeated key, and the list is sorted newest
        // first, so the oldest usage of an appointment wins; usages at 10:00 and 09:00 leave the
        // 09:00 one.
        val usagesByAppointmentId = snapshot.packageUsages
            .sortedWith(PACKAGE_USAGE_ORDERING)
            .associateBy(PackageUsage::appointmentId)

        val weekDays = weekDates.map { date ->
            projectDay(
                date,
                displayToday,
                appointmentsByDate,
                scheduleToday,
                resolver,
                blockers,
                now,
                scheduleZoneId,
                eventsByDate,
                activeCalendarBlocks,
                displayZoneId,
                cancellationCheckpoint,
            )
        }
        val monthGrid = projectMonthGrid(
            visibleMonthFirstDate,
            monthGridDates,
            displayToday,
            appointmentsByDate,
            scheduleToday,
            resolver,
            blockers,
            now,
            scheduleZoneId,
            eventsByDate,
            activeCalendarBlocks,
            displayZoneId,
            cancellationCheckpoint,
        )
        // The adjacent months are built with the same shared caches; a month out of range gives an
        // empty grid, not a null projection.
        val previousMonth = adjacentMonthGridOrNull(visibleMonthFirstDate, offsetByMonths = -1, firstDayOfWeek) { month, dates ->
            projectMonthGrid(
                month, dates, displayToday, appointmentsByDate, scheduleToday, resolver, blockers,
                now, scheduleZoneId, eventsByDate, activeCalendarBlocks, displayZoneId,
                cancellationCheckpoint,
            )
        }
        val nextMonth = adjacentMonthGridOrNull(visibleMonthFirstDate, offsetByMonths = 1, firstDayOfWeek) { month, dates ->
            projectMonthGrid(
                month, dates, displayToday, appointmentsByDate, scheduleToday, resolver, blockers,
                now, scheduleZoneId, eventsByDate, activeCalendarBlocks, displayZoneId,
                cancellationCheckpoint,
            )
        }
        // The selected day always gets markers and availability, even when it lies outside the
        // visible month.
        val selectedDay = projectDay(
            selectedDate,
            displayToday,
            appointmentsByDate,
            scheduleToday,
            resolver,
            blockers,
            now,
            scheduleZoneId,
            eventsByDate,
            activeCalendarBlocks,
            displayZoneId,
            cancellationCheckpoint,
        )
        val selectedEvents = projectEvents(
            selectedDate,
            activeCalendarBlocks,
            displayZoneId,
            eventsByDate,
            cancellationCheckpoint,
        )
        // A null agenda means a timed event could not be clipped to the selected day, and it
        // cancels the whole projection.
        val agenda = agenda(
            date = selectedDate,
            appointments = appointmentsByDate[selectedDate].orEmpty(),
            events = selectedEvents,
            clientsById = clientsById,
            packagesById = packagesById,
            usagesByAppointmentId = usagesByAppointmentId,
            seriesTailIndex = AppointmentSeriesTailIndex.from(snapshot.seriesTailMembers, now),
            displayZoneId = displayZoneId,
        ) ?: return null
        // This runs one last time before the result is assembled, after the agenda work that has
        // no checkpoint of its own.
        cancellationCheckpoint()

        return CalendarProjection(
            selectedDate = selectedDate,
            visibleMonthFirstDate = visibleMonthFirstDate,
            displayZoneId = displayZoneId,
            scheduleZoneId = scheduleZoneId,
            displayToday = displayToday,
            scheduleToday = scheduleToday,
            weekDays = weekDays,
            monthGrid = monthGrid,
            previousMonthGrid = previousMonth,
            nextMonthGrid = nextMonth,
            selectedDay = CalendarSelectedDayProjection(
                day = selectedDay,
                overrideMode = selectedOverrideMode(snapshot, selectedDate),
                agenda = agenda,
            ),
        )
    }

    private fun projectDay(
        date: ScheduleDate,
        displayToday: ScheduleDate,
        appointmentsByDate: Map<ScheduleDate, List<Appointment>>,
        scheduleToday: ScheduleDate,
        resolver: WorkScheduleResolver,
        blockers: List<SchedulingBlocker>,
        now: Instant,
        scheduleZoneId: ZoneId,
        eventsByDate: MutableMap<ScheduleDate, List<CalendarBlock>>,
        calendarBlocks: List<CalendarBlock>,
        displayZoneId: ZoneId,
        cancellationCheckpoint: () -> Unit,
        computeAvailability: Boolean = true,
    ): CalendarDayProjection {
        cancellationCheckpoint()
        // Month cells outside the visible month take this path and carry only the date and the
        // today flag, which spares the availability work for them.
        if (!computeAvailability) {
            return CalendarDayProjection(
                date = date,
                isToday = date == displayToday,
                markers = CalendarDayMarkers.Empty,
                availability = null,
            )
        }
        val appointments = appointmentsByDate[date].orEmpty()
        val events = projectEvents(date, calendarBlocks, displayZoneId, eventsByDate, cancellationCheckpoint)
        // Schedule dates before scheduleToday get null availability; today and later days are
        // computed from the resolved hours for that date and the blockers.
        val availability = if (date >= scheduleToday) {
            DayAvailability.calculate(date, resolver.resolve(date), blockers, now, scheduleZoneId)
        } else {
            null
        }
        return CalendarDayProjection(
            date = date,
            isToday = date == displayToday,
            markers = markers(appointments, events),
            availability = availability,
        )
    }

    /**
     * The in-month flag is passed as computeAvailability, so only the cells of the visible month
     * get markers and availability.
     */
    private fun projectMonthGrid(
        visibleMonthFirstDate: ScheduleDate,
        monthGridDates: List<ScheduleDate>,
        displayToday: ScheduleDate,
        appointmentsByDate: Map<ScheduleDate, List<Appointment>>,
        scheduleToday: ScheduleDate,
        resolver: WorkScheduleResolver,
        blockers: List<SchedulingBlocker>,
        now: Instant,
        scheduleZoneId: ZoneId,
        eventsByDate: MutableMap<ScheduleDate, List<CalendarBlock>>,
        calendarBlocks: List<CalendarBlock>,
        displayZoneId: ZoneId,
        cancellationCheckpoint: () -> Unit,
    ): List<CalendarMonthCellProjection> =
        monthGridDates.map { date ->
            val inMonth =
                date.year == visibleMonthFirstDate.year &&
                    date.month == visibleMonthFirstDate.month
            CalendarMonthCellProjection(
                day = projectDay(
                    date, displayToday, appointmentsByDate, scheduleToday, resolver, blockers, now,
                    scheduleZoneId, eventsByDate, calendarBlocks, displayZoneId,
                    cancellationCheckpoint, inMonth,
                ),
                isInVisibleMonth = inMonth,
            )
        }

    /**
     * getOrPut caches the filtered list under the date, so later calls for that date return it
     * without filtering again; a block is listed on each date where
     * CalendarBlockDayProjection.overlaps reports true.
     */
    private fun projectEvents(
        date: ScheduleDate,
        calendarBlocks: List<CalendarBlock>,
        displayZoneId: ZoneId,
        eventsByDate: MutableMap<ScheduleDate, List<CalendarBlock>>,
        cancellationCheckpoint: () -> Unit,
    ): List<CalendarBlock> {
        cancellationCheckpoint()
        return eventsByDate.getOrPut(date) {
            calendarBlocks.filter { block ->
                cancellationCheckpoint()
                CalendarBlockDayProjection.overlaps(block, date, displayZoneId)
            }
        }
    }

    /**
     * Events come before appointments in the visible markers, while the counts cover everything;
     * for example, 2 events and 4 appointments show both events and the first appointment, with
     * overflowCount 3.
     */
    private fun markers(
        appointments: List<Appointment>,
        calendarBlocks: List<CalendarBlock>,
    ): CalendarDayMarkers {
        val all = buildList {
            calendarBlocks.forEach {
                add(CalendarMarkerProjection.EventMarker(it.id, it.startsAt, it.isAllDay))
            }
            appointments.forEach {
                add(CalendarMarkerProjection.AppointmentMarker(it.id, it.startsAt, it.status))
            }
        }
        val visible = all.take(MAX_VISIBLE_MARKERS)
        return CalendarDayMarkers(
            visible = visible,
            appointmentCount = appointments.size,
            eventCount = calendarBlocks.size,
            overflowCount = all.size - visible.size,
        )
    }

    /**
     * The return inside buildList leaves agenda itself, so one timed event that cannot be clipped
     * makes the result null instead of skipping that event.
     */
    private fun agenda(
        date: ScheduleDate,
        appointments: List<Appointment>,
        events: List<CalendarBlock>,
        clientsById: Map<UUID, Client>,
        packagesById: Map<UUID, ClientPackage>,
        usagesByAppointmentId: Map<UUID, PackageUsage>,
        seriesTailIndex: Map<UUID, Instant>,
        displayZoneId: ZoneId,
    ): List<CalendarAgendaItemProjection>? {
        val items = buildList {
            appointments.forEach { appointment ->
                val usage = usagesByAppointmentId[appointment.id]
                add(
                    CalendarAgendaItemProjection.AppointmentItem(
                        CalendarAppointmentAgendaContext(
                            appointment = appointment,
                            hasFollowingOpenSeriesMember = AppointmentSeriesTailIndex.hasFollowingOpenMember(
                                appointment,
                                seriesTailIndex,
                            ),
                            client = clientsById[appointment.clientId],
                            plannedPackage = appointment.plannedPackageId?.let(packagesById::get),
                            packageUsage = usage,
                            writtenOffPackage = usage?.packageId?.let(packagesById::get),
                        ),
                    ),
                )
            }
            events.forEach { event ->
                add(
                    CalendarAgendaItemProjection.EventItem(
                        calendarBlock = event,
                        displayInterval = if (event.isAllDay) {
                            // All-day events carry no display interval and sort ahead of timed
                            // items.
                            null
                        } else {
                            // A timed event spanning several days is shown only for the part
                            // inside the selected display-zone day.
                            event.interval.clipToDisplayDayOrNull(date, displayZoneId)
                                ?: return null
                        },
                    ),
                )
            }
        }
        // Items are sorted all-day first, then by start, and stableId breaks ties so the order
        // stays the same between projections.
        return items.sortedWith(AGENDA_ORDERING)
    }

    private fun selectedOverrideMode(
        snapshot: CalendarRepositorySnapshot,
        date: ScheduleDate,
    ): CalendarSelectedDayOverrideMode {
        // Without a persisted schedule, the day reports the unconfigured mode.
        val workSchedule = snapshot.workScheduleSnapshot ?: return CalendarSelectedDayOverrideMode.UNCONFIGURED
        // singleOrNull also gives null when several overrides share the date, so duplicates read
        // as an ordinary day.
        val override = workSchedule.dayOverrides
            .singleOrNull { it.dayOverride.localDate == date.canonicalValue }
            ?: return CalendarSelectedDayOverrideMode.ORDINARY
        return when (override.dayOverride.kind) {
            ScheduleDayOverrideKind.CUSTOM_HOURS -> CalendarSelectedDayOverrideMode.CUSTOM_HOURS
            ScheduleDayOverrideKind.DAY_OFF -> CalendarSelectedDayOverrideMode.DAY_OFF
        }
    }

    private fun InstantInterval.clipToDisplayDayOrNull(
        date: ScheduleDate,
        displayZoneId: ZoneId,
    ): InstantInterval? {
        // The day runs from its own start to the next day's start in the display zone, so it can
        // be 23 or 25 hours long across a daylight-saving change.
        val dayStart = date.startOfDayOrNull(displayZoneId) ?: return null
        val dayEnd = date.plusDaysOrNull(1)?.startOfDayOrNull(displayZoneId) ?: return null
        // This guard keeps an empty or reversed day interval from reaching the intersection.
        if (dayStart >= dayEnd) return null
        val dayInterval = InstantInterval(
            start = dayStart,
            endExclusive = dayEnd,
        )
        return InstantIntervalOperations.intersection(this, dayInterval)
    }

    /**
     * With Monday first and a Wednesday selected, weekdayDistance gives (3 - 1 + 7) % 7 = 2, so
     * the week starts two days earlier and holds seven consecutive dates.
     */
    private fun weekDatesOrNull(
        selectedDate: ScheduleDate,
        firstDayOfWeek: DayOfWeek,
    ): List<ScheduleDate>? {
        val local = try {
            LocalDate.of(selectedDate.year, selectedDate.month, selectedDate.day)
        } catch (_: DateTimeException) {
            return null
        }
        val firstDate = try {
            local.minusDays(weekdayDistance(firstDayOfWeek, local.dayOfWeek).toLong())
        } catch (_: DateTimeException) {
            // Stepping back past the smallest LocalDate may fail in either way, and both give
            // null.
            return null
        } catch (_: ArithmeticException) {
            return null
        }
        return buildList {
            repeat(DAYS_PER_WEEK) { offset ->
                add(firstDate.plusDaysOrNull(offset) ?: return null)
            }
        }
    }

    /**
     * The grid builder is passed in so the caller's shared caches and zones are reused; a failed
     * month shift or grid yields an empty list.
     */
    private fun adjacentMonthGridOrNull(
        visibleMonthFirstDate: ScheduleDate,
        offsetByMonths: Int,
        firstDayOfWeek: DayOfWeek,
        grid: (ScheduleDate, List<ScheduleDate>) -> List<CalendarMonthCellProjection>,
    ): List<CalendarMonthCellProjection> {
        val month = visibleMonthFirstDate
            .plusMonthsOrNull(offsetByMonths) ?: return emptyList()
        val dates = monthGridDatesOrNull(month, firstDayOfWeek) ?: return emptyList()
        return grid(month, dates)
    }

    /**
     * The result is always the first day of the shifted month, whatever day the receiver holds.
     */
    private fun ScheduleDate.plusMonthsOrNull(months: Int): ScheduleDate? = try {
        LocalDate.of(year, month, 1).plusMonths(months.toLong()).let { value ->
            ScheduleDate.createOrNull(value.year, value.monthValue, 1)
        }
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }

    private fun monthGridDatesOrNull(
        monthFirstDate: ScheduleDate,
        firstDayOfWeek: DayOfWeek,
    ): List<ScheduleDate>? {
        val first = try {
            LocalDate.of(monthFirstDate.year, monthFirstDate.month, monthFirstDate.day)
        } catch (_: DateTimeException) {
            return null
        }
        // Leading cells are taken from the previous month until the first day lands in its weekday
        // column.
        val leadingDays = weekdayDistance(firstDayOfWeek, first.dayOfWeek)
        val visibleSlots = leadingDays + first.lengthOfMonth()
        // This rounds up to whole weeks; a 31-day month starting on Saturday with Monday first has
        // 5 leading days, 36 visible slots and 6 padding slots, giving 42 cells in 6 rows.
        val totalSlots = visibleSlots + (DAYS_PER_WEEK - visibleSlots % DAYS_PER_WEEK) % DAYS_PER_WEEK
        val rowCount = totalSlots / DAYS_PER_WEEK
        // The range is 4 to 6 rows inclusive.
        if (rowCount !in MIN_MONTH_ROWS..<MAX_MONTH_ROWS + 1) return null
        val firstGridDate = try {
            first.minusDays(leadingDays.toLong())
        } catch (_: DateTimeException) {
            return null
        } catch (_: ArithmeticException) {
            return null
        }
        return buildList {
            // Any cell whose date cannot be built rejects the whole grid.
            repeat(totalSlots) { offset -> add(firstGridDate.plusDaysOrNull(offset) ?: return null) }
        }
    }

    /**
     * Gives how many days value lies after first in a week starting on first, from 0 to 6; adding
     * seven keeps the remainder from going negative.
     */
    private fun weekdayDistance(first: DayOfWeek, value: DayOfWeek): Int =
        (value.value - first.value + DAYS_PER_WEEK) % DAYS_PER_WEEK

    /**
     * Both date overflow and an out-of-range ScheduleDate give null instead of throwing.
     */
    private fun LocalDate.plusDaysOrNull(days: Int): ScheduleDate? = try {
        plusDays(days.toLong()).let { date ->
            ScheduleDate.createOrNull(date.year, date.monthValue, date.dayOfMonth)
        }
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }

    /**
     * Appointments starting together are ordered by creation time, then by id text, so the order
     * is stable.
     */
    private val APPOINTMENT_ORDERING: Comparator<Appointment> = compareBy(
        Appointment::startsAt,
        Appointment::createdAt,
        { it.id.toString() },
    )

    /**
     * false sorts before true, so all-day blocks come first and then timed blocks by start.
     */
    private val EVENT_ORDERING: Comparator<CalendarBlock> = compareBy<CalendarBlock> {
        !it.isAllDay
    }
        .thenBy(CalendarBlock::startsAt)
        .thenBy(CalendarBlock::createdAt)
        .thenBy { it.id.toString() }

    /**
     * Newest usage first, ties broken by ascending id text, which together with associateBy
     * decides which usage is kept.
     */
    private val PACKAGE_USAGE_ORDERING: Comparator<PackageUsage> = compareByDescending<PackageUsage> {
        it.createdAt
    }.thenBy { it.id.toString() }

    private val AGENDA_ORDERING: Comparator<CalendarAgendaItemProjection> = compareBy<CalendarAgendaItemProjection> {
        !it.isAllDay
    }
        .thenBy(CalendarAgendaItemProjection::startsAt)
        .thenBy(CalendarAgendaItemProjection::stableId)
}
