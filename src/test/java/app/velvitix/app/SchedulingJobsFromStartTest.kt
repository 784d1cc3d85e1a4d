/*
 * Runs onboarding and the calendar and work-schedule features from a fresh install, checking both
 * what the screens show and what the scheduling store holds. Most tests register straight to Today
 * and set the first schedule through configureFirstSchedule. They then move the calendar through
 * its panel's accessibility custom actions, its day tags, and lazy lists reached via inList.
 * Assertions read the active work-schedule snapshot, calendar blocks and the SchedulingViewModel's
 * Ready state directly. Dates come from the app's own zone provider, so the test's today matches
 * the app's.
 */
package app.velvitix.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import app.velvitix.R
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import app.velvitix.feature.clients.domain.ClientInput
import app.velvitix.feature.scheduling.domain.CalendarBlockInput
import app.velvitix.feature.scheduling.domain.CreateCalendarBlockCommand
import app.velvitix.feature.scheduling.ui.CalendarDayUiState
import app.velvitix.feature.scheduling.ui.SchedulingViewModel
import app.velvitix.stubs.auth.AuthStandInServer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Onboarding and the scheduling jobs from the start: MainActivity on a fresh install, against the auth stand-in, on the real clock. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SchedulingJobsFromStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Needs the class-level server, which startStandIns sets before test instances are built.
     */
    private val app = AppDriver(composeRule, server)

    @Before
    fun launch() = app.launch()

    @After
    fun close() = app.close()

    @Test
    fun onboardingStoresPreferencesAndTheFirstWorkSchedule() {
        app.register("onboarding@example.org")
        app.click("onboarding-continue")
        // Packages start on, so this tap turns them off while expenses are turned on. The stored
        // flags are checked at the end as false and true.
        app.click("onboarding-client-packages")
        app.click("onboarding-expenses")
        app.click("onboarding-continue")
        app.click("onboarding-work-schedule-toggle")
        // The summary gives the days with both the start and the end time, and no fixed schedule stands beside it.
        val startAndEnd = SemanticsMatcher("a start and an end time") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d:\\d\\d.*–.*\\d:\\d\\d").containsMatchIn(it.text) }
        }
        // The regex asks for a digit, a colon and two digits on each side of an en dash, as in
        // 9:00 – 18:00, so both ends of the proposed hours must be shown.
        app.await(hasTestTag("onboarding-work-schedule-summary") and startAndEnd)
        composeRule.onAllNodes(hasText(app.application.getString(R.string.onboarding_work_schedule_default_summary))).assertCountEquals(0)
        app.click("onboarding-continue")
        app.click("onboarding-complete")
        app.await(hasTestTag("today-screen"))

        val application = app.application
        val settings = runBlocking { application.appContainer.deviceSettingsRepository.settings.first() }
        assertEquals(listOf(false, true, true), listOf(settings.areClientPackagesEnabled, settings.areExpensesEnabled, settings.hasCompletedOnboarding))
        // Finishing onboarding with the schedule toggled on stores exactly one schedule version.
        assertEquals(1, snapshot()!!.versions.size)
    }

    /** The week strip, moving by day, week and month, the month grid, back to today, and "now" ticking. */
    @Test
    fun calendarMovesBetweenDaysWeeksAndMonthsAndItsNowTicks() {
        app.registerToToday("calendar-days@example.org")
        app.click("root-tab-calendar")
        val today = today()
        app.await(hasTestTag(dayTag(today)) and isSelected())
        // Yesterday, or tomorrow when today is Monday, so the picked day differs from today and
        // never falls before that Monday.
        val otherDay = if (today.dayOfWeek == DayOfWeek.MONDAY) today.plusDays(1) else today.minusDays(1)
        app.click(dayTag(otherDay))
        app.await(hasTestTag(dayTag(otherDay)) and isSelected())

        // Next week moves the selection seven days on and keeps its weekday.
        panelAction(R.string.calendar_next_week)
        app.await(hasTestTag(dayTag(otherDay.plusWeeks(1))) and isSelected())
        app.click("calendar-expansion-handle")
        // The expanded state is read from the view model rather than from the UI.
        app.awaitThat { calendarState().isCalendarExpanded }
        // The first day of the selected day's month. That day plus one month minus one day is the
        // month's last day, and its cell proves the whole month grid is shown.
        val month = otherDay.plusWeeks(1).withDayOfMonth(1)
        app.awaitTag(dayTag(month.plusMonths(1).minusDays(1)))
        // Next month moves the selected day a month on. The wait then looks for the last day of
        // the month after.
        panelAction(R.string.calendar_next_month)
        app.await(hasTestTag(dayTag(otherDay.plusWeeks(1).plusMonths(1))) and isSelected())
        app.awaitTag(dayTag(month.plusMonths(2).minusDays(1)))
        app.click("calendar-today")
        app.await(hasTestTag(dayTag(today)) and isSelected())

        // The calendar's own ticking loop: a minute on, its "now" has moved on.
        val before = calendarState().now
        // Advances the compose clock by 61 seconds, just past a full minute.
        composeRule.mainClock.advanceTimeBy(61_000)
        app.awaitThat { calendarState().now > before }
    }

    /** The first weekly schedule from the calendar, then a future version past its validation and conflict warning. */
    @Test
    fun weeklyScheduleIsSetAndAFutureVersionIsAddedPastItsConflictWarning() {
        app.registerToToday("schedule@example.org")
        configureFirstSchedule()
        // A block on the next working day, whose weekday the new version makes a day off.
        val day = generateSequence(today().plusDays(1)) { it.plusDays(1) }.first { it.dayOfWeek.value <= 5 }
        // A one-hour block at 10:00 on that day, which the new version will conflict with.
        addBlock(day, LocalTime.of(10, 0))

        app.click("work-schedule-add-version")
        // Takes the first five weekday entries on the assumption that they run Monday to Friday in
        // order, so index i stands for dayOfWeek value i + 1.
        val weekdays = ScheduleWeekday.entries.take(5).map { "work-schedule-day-${it.rawValue}-switch" }
        // Turning all five days off leaves no working day, so the validation message shows and
        // save stays disabled.
        weekdays.forEach { inList("work-schedule-editor-form", it) }
        inList("work-schedule-editor-form", hasTestTag("work-schedule-editor-validation"))
        app.await(hasTestTag("work-schedule-editor-save") and isNotEnabled())
        // Turns every weekday back on except the block's, leaving four working days.
        weekdays.filterIndexed { index, _ -> index != day.dayOfWeek.value - 1 }.forEach { inList("work-schedule-editor-form", it) }
        app.click("work-schedule-editor-save")
        // Saving a version that makes the block's day a day off brings up the conflict warning,
        // which is then confirmed.
        app.awaitTag("work-schedule-conflict-warning")
        app.click("work-schedule-conflict-confirm")
        inList("work-schedule-content", hasTestTagStartingWith("work-schedule-future-"))

        // The future version is the one with the latest effective date. It must start tomorrow,
        // span four distinct weekdays, and have none on the block's day, with sortIndex 0 for
        // Monday.
        val future = snapshot()!!.versions.maxBy { it.version.effectiveFromLocalDate }
        assertEquals(today().plusDays(1).toString(), future.version.effectiveFromLocalDate)
        assertEquals(4, future.intervals.map { it.weekday }.distinct().size)
        assertTrue(future.intervals.none { it.weekday.sortIndex == day.dayOfWeek.value - 1 })
    }

    /** A future version opens with its date locked and is replaced by one that works on Saturdays. */
    @Test
    fun futureScheduleVersionIsReplaced() {
        app.registerToToday("replace@example.org")
        configureFirstSchedule()
        app.click("work-schedule-add-version")
        // Saving the unchanged proposal creates a future version that takes effect tomorrow.
        app.click("work-schedule-editor-save")
        app.click(inList("work-schedule-content", hasTestTagStartingWith("work-schedule-future-")))
        // Opening a future version locks its effective date.
        app.awaitText(R.string.work_schedule_editor_locked_effective_date)
        inList("work-schedule-editor-form", "work-schedule-day-saturday-switch")
        // The future version's id is taken before saving, so the wait below can require a row with
        // a different id.
        val replaced = snapshot()!!.versions.maxBy { it.version.effectiveFromLocalDate }.version.id
        app.click("work-schedule-editor-save")
        inList("work-schedule-content", hasTestTagStartingWith("work-schedule-future-") and !hasTestTag("work-schedule-future-$replaced"))

        val versions = snapshot()!!.versions
        // Two versions in all: the current one and the replacement. The replaced future version is
        // gone from the active snapshot.
        assertEquals(2, versions.size)
        val future = versions.maxBy { it.version.effectiveFromLocalDate }
        assertEquals(today().plusDays(1).toString(), future.version.effectiveFromLocalDate)
        assertTrue(future.intervals.any { it.weekday == ScheduleWeekday.SATURDAY })
    }

    /** Next week's working day gets custom hours, then a day off, then its ordinary hours back. */
    @Test
    fun dayHoursAreOverriddenAndRestored() {
        app.registerToToday("override@example.org")
        configureFirstSchedule()
        // Leaves the work schedule screen for the calendar.
        goBack()
        val day = selectWorkingDayNextWeek()

        // Custom hours plus one added interval give two intervals, and the calendar shows a second
        // free slot at index 1.
        editDay("schedule-day-override-mode-custom_hours") { app.click("schedule-day-override-add-interval") }
        app.awaitThat { overrideOn(day)?.let { it.dayOverride.kind to it.intervals.size } == ScheduleDayOverrideKind.CUSTOM_HOURS to 2 }
        app.awaitTag("calendar-free-time-1")

        editDay("schedule-day-override-mode-day_off") {}
        app.awaitThat { overrideOn(day)?.dayOverride?.kind == ScheduleDayOverrideKind.DAY_OFF }
        app.awaitText(R.string.calendar_day_off)

        // Ordinary removes the override entirely. The day's free time returns to a single slot,
        // and no second slot remains.
        editDay("schedule-day-override-mode-ordinary") {}
        app.awaitThat { overrideOn(day) == null }
        app.awaitTag("calendar-free-time-0")
        assertTrue(composeRule.onAllNodes(hasTestTag("calendar-free-time-1")).fetchSemanticsNodes().isEmpty())
    }

    /** A block next week is created from the add menu, then edited and deleted from its agenda row. */
    @Test
    fun calendarBlockIsCreatedEditedAndDeleted() {
        app.registerToToday("block@example.org")
        app.click("root-tab-calendar")
        panelAction(R.string.calendar_next_week)
        // The selected day is a week on from today, and the new block is created on it.
        app.await(hasTestTag(dayTag(today().plusWeeks(1))) and isSelected())
        app.click("calendar-add-menu")
        app.click("calendar-create-event-button")
        app.type("calendar-block-title-field", "Врач")
        app.click("calendar-block-save-button")
        inList("calendar-agenda-list", hasTestTagStartingWith("calendar-event-") and hasText("Врач"))

        // The id is read back from the only event row's tag, whose suffix after calendar-event- is
        // the block's UUID.
        val id = UUID.fromString(eventTag().removePrefix("calendar-event-"))
        // Converted in the app's zone, the block's start falls on the selected day.
        assertEquals(today().plusWeeks(1), block(id)!!.startsAt.atZone(zone()).toLocalDate())
        app.click("calendar-event-$id")
        inList("calendar-block-form", hasTestTag("calendar-block-note-field"))
        app.type("calendar-block-note-field", "Взять полис")
        app.click("calendar-block-save-button")
        app.awaitTag("calendar-day-screen")
        // Saving returns to the day screen, and the store is then polled for the new note.
        app.awaitThat { block(id)?.note == "Взять полис" }

        // Matching the note in the content description ties the click to the updated row.
        app.click(inList("calendar-agenda-list", hasTestTag("calendar-event-$id") and hasContentDescription("Взять полис", substring = true)))
        inList("calendar-block-form", "calendar-block-delete-button")
        // The confirm button is matched by its label inside the confirmation, not anywhere else on
        // screen.
        app.click(hasText(app.application.getString(R.string.calendar_block_delete_confirm)) and hasAnyAncestor(hasTestTag("calendar-block-delete-confirmation")))
        app.awaitTag("calendar-day-screen")
        // Deleting sets deletedAt on the stored block, which observeById still returns. The agenda
        // then shows its empty state.
        app.awaitThat { block(id)?.deletedAt != null }
        inList("calendar-agenda-list", hasTestTag("calendar-empty-agenda"))
    }

    /** From the calendar tab: the day's add menu opens the client picker for a new appointment. */
    @Test
    fun calendarDayStartsAnAppointment() {
        app.registerToToday("calendar@example.org")
        app.click("root-tab-calendar")
        app.click("calendar-add-menu")
        app.click("calendar-create-appointment-button")
        app.await(hasTestTag("calendar-appointment-client-picker"))
    }

    /** From a free slot next week: the picked client's new appointment starts at the slot's start. */
    @Test
    fun freeSlotStartsAnAppointmentAtItsStart() {
        app.registerToToday("slot@example.org")
        // The client is created in the store so that its picker row, tagged by id, exists.
        val client = runBlocking { app.application.appContainer.persistence.clientMutations.create(ClientInput("Анна Петрова")) }
        val clientId = (client as VelvitixTransactionResult.Committed).value.id
        configureFirstSchedule()
        goBack()
        selectWorkingDayNextWeek()
        // The first free slot of a working day under the proposed schedule, so the editor's start
        // must show 9:00.
        app.click("calendar-free-time-0")
        app.click("calendar-client-$clientId")
        app.await(hasTestTag("appointment-editor-when") and hasText("9:00", substring = true))
    }

    /** From the calendar's unconfigured day: the work schedule screen, its editor's proposal (Monday to Friday, 09:00–18:00) from today. */
    private fun configureFirstSchedule() {
        app.click("root-tab-calendar")
        app.click("calendar-day-schedule-action")
        app.click("work-schedule-configure")
        app.click("work-schedule-editor-save")
        app.awaitTag("work-schedule-current")
        // The first version takes effect today, and single proves it is the only one.
        assertEquals(today().toString(), snapshot()!!.versions.single().version.effectiveFromLocalDate)
    }

    /** Moves the calendar a week on and selects a working day of that week, after tomorrow. */
    private fun selectWorkingDayNextWeek(): LocalDate {
        panelAction(R.string.calendar_next_week)
        app.await(hasTestTag(dayTag(today().plusWeeks(1))) and isSelected())
        // The first day of the shown week that is Monday to Friday and later than tomorrow.
        val day = calendarState().projection.weekDays.map { it.date.toLocalDate() }
            .first { it > today().plusDays(1) && it.dayOfWeek.value <= 5 }
        app.click(dayTag(day))
        app.await(hasTestTag(dayTag(day)) and isSelected())
        return day
    }

    /** Opens the selected day's override editor, picks [mode], edits, saves and is back on the calendar. */
    private fun editDay(mode: String, edit: () -> Unit) {
        app.click("calendar-day-schedule-action")
        app.click(mode)
        edit()
        app.click("schedule-day-override-save")
        app.awaitTag("calendar-day-screen")
    }

    private fun addBlock(day: LocalDate, start: LocalTime) {
        // The wall-clock start becomes an instant in the app's zone, and the block ends an hour
        // later.
        val startsAt = day.atTime(start).atZone(zone()).toInstant()
        val input = CalendarBlockInput("Врач", null, startsAt, startsAt.plusSeconds(3600), false, zone().id)
        val result = runBlocking {
            app.application.appContainer.persistence.calendarBlockMutations.create(CreateCalendarBlockCommand(UUID.randomUUID(), input))
        }
        assertTrue(result is VelvitixTransactionResult.Committed)
    }

    /** Waits until the [list] holds a node matching [matcher] and scrolls it into view. */
    private fun inList(list: String, matcher: SemanticsMatcher): SemanticsMatcher {
        // Retries until the scroll succeeds. performScrollToNode throws while the list or the node
        // is missing, runCatching turns that into false, and awaitThat polls again. The matcher is
        // returned so callers can click it or wait on it.
        app.awaitThat { runCatching { composeRule.onNodeWithTag(list).performScrollToNode(matcher) }.isSuccess }
        return matcher
    }

    /** Scrolls the [list] to the node tagged [tag] and clicks it. */
    private fun inList(list: String, tag: String) = app.click(inList(list, hasTestTag(tag)))

    private fun panelAction(label: Int) {
        app.awaitTag("calendar-panel")
        val text = app.application.getString(label)
        // Runs the panel's custom accessibility action whose label equals the resource text,
        // without any gesture. first throws if no action has that label.
        composeRule.onNodeWithTag("calendar-panel").fetchSemanticsNode().config[SemanticsActions.CustomActions]
            .first { it.label == text }.action()
    }

    /**
     * single requires exactly one event row on screen.
     */
    private fun eventTag(): String =
        composeRule.onAllNodes(hasTestTagStartingWith("calendar-event-")).fetchSemanticsNodes().single()
            .config[SemanticsProperties.TestTag]

    /**
     * Sends a back press through the activity's dispatcher.
     */
    private fun goBack() = app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun calendarState(): CalendarDayUiState.Ready {
        lateinit var viewModel: SchedulingViewModel
        // Returns the SchedulingViewModel already held in the activity's store, or creates one
        // there.
        app.scenario.onActivity { viewModel = ViewModelProvider(it)[SchedulingViewModel::class.java] }
        // The cast fails unless the state is Ready.
        return viewModel.calendarDayState.value as CalendarDayUiState.Ready
    }

    /**
     * The first emission of the active snapshot. It may be null, and callers that expect a
     * schedule use !!.
     */
    private fun snapshot(): WorkScheduleSnapshot? = runBlocking {
        (app.application.appContainer.persistence.schedulingQueries.observeActiveWorkScheduleSnapshot().first()
            as EntityMappingResult.Success).value
    }

    /**
     * Override dates are kept as ISO strings, so the day is compared through LocalDate.toString.
     */
    private fun overrideOn(day: LocalDate) = snapshot()!!.dayOverrides.singleOrNull { it.dayOverride.localDate == day.toString() }

    private fun block(id: UUID) = runBlocking {
        (app.application.appContainer.persistence.calendarBlockRepository.observeById(id).first() as EntityMappingResult.Success).value
    }

    /**
     * Read from the app's provider, so today() agrees with the app's own date.
     */
    private fun zone() = app.application.appContainer.zoneIdProvider.currentZoneId()

    private fun today(): LocalDate = LocalDate.now(zone())

    private fun dayTag(day: LocalDate) = "calendar-day-$day"

    /**
     * Checks for the key first, because reading an absent TestTag from a semantics configuration
     * throws.
     */
    private fun hasTestTagStartingWith(prefix: String) =
        SemanticsMatcher("TestTag starts with $prefix") { SemanticsProperties.TestTag in it.config && it.config[SemanticsProperties.TestTag].startsWith(prefix) }

    companion object {
        private lateinit var server: AuthStandInServer

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            server = AppStandIns.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() = AppStandIns.stop(server)
    }
}
