/*
 * Drives the app's appointment flows end to end under Robolectric. Each test registers a new
 * account to Today and seeds clients, services, a schedule or a package straight through
 * persistence. It then works through Today, the client picker, the editor, the planner and the
 * detail screen by their test tags, and reads the stored appointments back to check duration,
 * price, note, start, series and package. All helpers share one AppDriver and the database behind
 * app.application.appContainer. launch and close bracket every test, while the auth server is
 * started once per class before any test instance exists.
 */
package app.velvitix.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import app.velvitix.R
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.feature.clients.domain.ClientInput
import app.velvitix.feature.packages.domain.ClientPackageInput
import app.velvitix.feature.packages.domain.CreateClientPackageCommand
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionCommand
import app.velvitix.feature.scheduling.domain.WeeklyScheduleIntervalCommand
import app.velvitix.feature.services.domain.ServiceInput
import app.velvitix.stubs.auth.AuthStandInServer
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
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

/**
 * The appointment editor jobs from the start: MainActivity on a fresh install, the appointment made from Today's "new
 * appointment" through the client picker and the editor, against the stand-ins. Where a job needs a
 * work schedule, it works every day but today from 09:00 to 18:00, so that today's times are outside
 * the working hours and the nearest free time is tomorrow at 09:00 whatever the real clock says.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppointmentEditorJobsFromStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = AppDriver(composeRule, server)
    /**
     * A getter, so the schedule, the expected start and today's date are all read in the same
     * system default zone each time they are used.
     */
    private val zoneId: ZoneId get() = ZoneId.systemDefault()
    /**
     * A getter, so each use reads the container of the application that is currently running.
     */
    private val persistence get() = app.application.appContainer.persistence

    @Before
    fun launch() = app.launch()

    @After
    fun close() = app.close()

    /** An appointment with a client and a service made through the screens, then a second one on top of it, which overlaps the first. */
    @Test
    fun createsAnAppointmentForANewClientThenChangesTheClientOfTheNext() {
        app.registerToToday("editor@example.org")
        workEveryDayButToday()
        app.click("today-settings")
        app.click("settings-services-row")
        app.click(hasContentDescription(app.application.getString(R.string.services_create_action)))
        app.type("service-title-field", "Стрижка")
        app.type("service-price-field", "1500")
        app.click("service-editor-save")
        app.awaitTag("services-list")
        // Two back presses leave the service list and then Settings, which returns to Today, where
        // the next step scrolls.
        back()
        back()

        onToday("today-new-appointment")
        // The client is created from the picker's create button, and saving it lands straight in
        // the editor with that client chosen.
        app.click("calendar-client-create")
        app.type("client-editor-name", "Анна Смирнова")
        app.click("client-editor-save")
        app.awaitTag("appointment-editor-screen")
        // Typing part of the title filters the service search, and clicking the match adds that
        // service to the appointment.
        app.type("appointment-editor-service-search", "Стри")
        app.click(hasText("Стрижка"))
        pickNinetyMinutes()
        // A price that is no amount stops the save with one message; the empty note shows its hint.
        replaceText("appointment-editor-price", "сто")
        app.click("appointment-editor-save")
        app.awaitText(R.string.appointment_editor_price_error)
        // Counting on the unmerged tree looks at every node, so the assertion requires the error
        // text to appear on exactly one node.
        composeRule.onAllNodes(hasText(app.application.getString(R.string.appointment_editor_price_error)), useUnmergedTree = true)
            .assertCountEquals(1)
        val noteHint = hasText(app.application.getString(R.string.appointment_editor_note_label))
        // The hint may be on the note field's own node or on one of its children, so either is
        // accepted.
        app.await(hasTestTag("appointment-editor-note") and (noteHint or hasAnyDescendant(noteHint)))
        // The replacement price is stored in minor units: 1800 × 100 = 180_000, which the
        // assertion below checks.
        replaceText("appointment-editor-price", "1800")
        app.type("appointment-editor-note", "Без чёлки")
        app.click("appointment-editor-save")
        // workEveryDayButToday leaves today without working hours, so saving opens the conflict
        // dialog with the outside-schedule message, and confirming saves anyway.
        app.awaitTag("appointment-overlap-dialog")
        app.awaitText(R.string.appointment_editor_conflict_outside_schedule)
        app.click("appointment-overlap-confirm")
        app.awaitTag("today-screen")
        app.awaitText("Анна Смирнова")
        // single() also requires that this client has exactly one stored appointment.
        val first = awaitAppointments("Анна Смирнова", 1).single()
        assertEquals(listOf(90, 180_000L, "Без чёлки"), listOf(first.durationMinutes, first.priceMinor, first.note))

        // The next appointment starts for Anna, moves to a client made from the change picker.
        onToday("today-new-appointment")
        // Tapping the stored client in the picker opens the editor for that client.
        app.click(hasText("Анна Смирнова"))
        app.type("appointment-editor-service-search", "Стри")
        app.click(hasText("Стрижка"))
        app.type("appointment-editor-note", "Кофе без сахара")
        // The client is changed from inside the editor to a newly created one; the awaitText below
        // requires the note typed earlier to survive the change.
        app.click("appointment-editor-client")
        app.click("calendar-client-create")
        app.type("client-editor-name", "Борис Петров")
        app.click("client-editor-save")
        app.await(hasTestTag("appointment-editor-client") and hasText("Борис Петров"))
        app.awaitText("Кофе без сахара")
        app.click("appointment-editor-save")
        // The new draft overlaps the first appointment, so the dialog names the first client;
        // hasAnyAncestor limits the match to text inside the dialog.
        app.await(hasAnyAncestor(hasTestTag("appointment-overlap-dialog")) and hasText("Анна Смирнова", substring = true))
        app.click("appointment-overlap-confirm")
        app.awaitTag("today-screen")
        val moved = awaitAppointments("Борис Петров", 1).single()
        // Only the note was set, so duration and price are the service's defaults: 60 minutes, and
        // the 1500 typed at creation stored as 150_000.
        assertEquals(listOf(60, 150_000L, "Кофе без сахара"), listOf(moved.durationMinutes, moved.priceMinor, moved.note))
        // The first client still has exactly one appointment, so the change of client applied only
        // to the new draft.
        assertEquals(1, awaitAppointments("Анна Смирнова", 1).size)
    }

    /** The planner's nearest free time is the first working hour after today. */
    @Test
    fun picksTheNearestFreeTimeInThePlanner() {
        app.registerToToday("planner@example.org")
        workEveryDayButToday()
        seedClientAndService()
        openEditorFor("Анна Смирнова")
        // The when field opens the planner; nearest asks it for the first free slot, and the
        // message tag shows that it found one.
        app.click("appointment-editor-when")
        app.click("appointment-planner-nearest")
        app.awaitTag("appointment-planner-nearest-message")
        app.click("appointment-planner-confirm")
        app.awaitTag("appointment-editor-screen")
        app.click("appointment-editor-save")
        app.awaitTag("today-screen")
        // Only today is left out of the schedule, so the first free slot is tomorrow at 09:00
        // whatever the clock reads, even when the test runs late in the evening.
        assertEquals(tomorrowAtNine(), awaitAppointments("Анна Смирнова", 1).single().startsAt)
    }

    /** A weekly series made in the editor, then its first member edited with the following ones. */
    @Test
    fun createsASeriesThenEditsAMemberAndTheFollowingOnes() {
        app.registerToToday("series@example.org")
        seedClientAndService()
        openEditorFor("Анна Смирнова")
        // Turning repeat on shows a summary of the weekly rule, and the test waits for it so that
        // the save includes the rule.
        app.click("appointment-editor-repeat")
        app.awaitTag("appointment-editor-repeat-summary")
        app.click("appointment-editor-save")
        app.awaitTag("today-screen")
        // At least two members must be stored; awaitAppointments returns them sorted earliest
        // first.
        val series = awaitAppointments("Анна Смирнова", 2)
        assertEquals(1, series.map { it.seriesId }.distinct().size)
        assertTrue(series.first().seriesId != null)
        // Each neighbouring pair of starts must be exactly seven whole days apart, the same
        // weekday and hour a week later.
        assertTrue(series.zipWithNext().all { (a, b) -> Duration.between(a.startsAt, b.startsAt).toDays() == 7L })

        // series.first() is the earliest member, so editing it with the following scope covers
        // every member.
        openDetailFromToday(series.first().id)
        app.click("appointment-detail-edit")
        pickNinetyMinutes()
        app.click("appointment-editor-save")
        // Saving a series member asks for a scope, and following applies the change to this member
        // and to every member after it.
        app.click("appointment-series-scope-following")
        app.awaitTag("appointment-detail-screen")
        // Every stored member, not only the edited one, must now last 90 minutes.
        app.awaitThat { appointments("Анна Смирнова").map { it.durationMinutes }.toSet() == setOf(90) }
    }

    /** An appointment billed to the client's package, with packages switched on. */
    @Test
    fun billsAnAppointmentToThePackage() {
        app.registerToToday("package@example.org")
        seedClientAndService()
        val packageId = UUID.randomUUID()
        runBlocking {
            // Packages are switched on in device settings and an 8-unit package is sold to the
            // seeded client through persistence, so only the billing step goes through the
            // screens.
            app.application.appContainer.deviceSettingsRepository.setClientPackagesEnabled(true)
            val client = checkNotNull(clientNamed("Анна Смирнова"))
            val sale = CreateClientPackageCommand(packageId, null, ClientPackageInput(client.id, "Абонемент", totalUnits = 8))
            // check fails the test at once unless the transaction committed.
            check(persistence.clientPackageMutations.create(sale) is VelvitixTransactionResult.Committed)
        }
        // The test waits until Today's list can be scrolled to the new-package entry, which is how
        // it sees that the setting has taken effect on screen.
        app.awaitThat { runCatching { scrollToday("today-new-package") }.isSuccess }
        openEditorFor("Анна Смирнова")
        app.click("appointment-editor-billing-package")
        app.click("appointment-editor-package")
        // The option's tag carries the id of the package created above.
        app.click("appointment-package-option-$packageId")
        // A fresh 8-unit package with nothing used shows 8/8 in its label.
        app.await(hasTestTag("appointment-editor-package") and hasText("Абонемент (8/8)", substring = true))
        app.click("appointment-editor-save")
        app.awaitTag("today-screen")
        // plannedPackageId links the stored appointment to the package that was sold.
        assertEquals(packageId, awaitAppointments("Анна Смирнова", 1).single().plannedPackageId)
    }

    /** The other way to a series: a single appointment turned into a weekly series from its detail's edit. */
    @Test
    fun turnsAnAppointmentIntoASeries() {
        app.registerToToday("single@example.org")
        seedClientAndService()
        openEditorFor("Анна Смирнова")
        app.click("appointment-editor-save")
        val single = awaitAppointments("Анна Смирнова", 1).single()
        // A save without repeat stores no seriesId.
        assertEquals(null, single.seriesId)
        openDetailFromToday(single.id)
        app.click("appointment-detail-edit")
        app.click("appointment-editor-repeat")
        app.awaitTag("appointment-editor-repeat-summary")
        app.click("appointment-editor-save")
        app.awaitTag("appointment-detail-screen")
        val series = awaitAppointments("Анна Смирнова", 2)
        // The conversion keeps the original appointment as the earliest member, with the same id,
        // now sharing one seriesId with every other member.
        assertEquals(single.id, series.first().id)
        assertTrue(series.first().seriesId != null && series.all { it.seriesId == series.first().seriesId })
    }

    /** Rescheduling from Today's row menu: the appointment moves to the nearest free time. */
    @Test
    fun reschedulesAnAppointmentFromToday() {
        app.registerToToday("reschedule@example.org")
        workEveryDayButToday()
        seedClientAndService()
        openEditorFor("Анна Смирнова")
        app.click("appointment-editor-save")
        // Today is outside the schedule, so the save stops at the conflict dialog, and confirming
        // stores the appointment anyway.
        app.click("appointment-overlap-confirm")
        app.awaitTag("today-screen")
        val appointment = awaitAppointments("Анна Смирнова", 1).single()
        // Each Today row has a menu tagged with its appointment id, and its reschedule entry opens
        // the planner.
        onToday("today-menu-${appointment.id}")
        app.click(hasText(app.application.getString(R.string.today_action_reschedule)))
        app.click("appointment-planner-nearest")
        app.awaitTag("appointment-planner-nearest-message")
        app.click("appointment-planner-confirm")
        app.awaitTag("today-screen")
        // The same appointment, still the client's only one, must now start tomorrow at 09:00.
        app.awaitThat { appointments("Анна Смирнова").single().startsAt == tomorrowAtNine() }
    }

    /** Today's "new appointment" for a stored client, up to the editor with the haircut added. */
    private fun openEditorFor(clientName: String) {
        onToday("today-new-appointment")
        app.click(hasText(clientName))
        app.type("appointment-editor-service-search", "Стри")
        app.click(hasText("Стрижка"))
    }

    /**
     * Stores one client and one service of 60 minutes priced at 150_000 minor units; check throws
     * unless each insert commits.
     */
    private fun seedClientAndService() = runBlocking {
        check(persistence.clientMutations.create(ClientInput(name = "Анна Смирнова")) is VelvitixTransactionResult.Committed)
        check(persistence.serviceMutations.create(ServiceInput("Стрижка", 60, 150_000)) is VelvitixTransactionResult.Committed)
    }

    /** Every weekday but today's, 09:00-18:00 in the device's zone, from today on. */
    private fun workEveryDayButToday() = runBlocking {
        val today = LocalDate.now(zoneId)
        // ISO dayOfWeek runs from 1 for Monday to 7 for Sunday, and subtracting one gives the
        // zero-based index that is compared with sortIndex. On a Wednesday (3), the weekday with
        // sortIndex 2 is dropped and six days remain.
        val days = ScheduleWeekday.entries.filter { it.sortIndex != today.dayOfWeek.value - 1 }
        // A new schedule with fresh ids takes effect from today in the device zone. Each interval
        // gives its start and end in minutes from midnight: 9 × 60 = 540 and 18 × 60 = 1080.
        val result = persistence.workScheduleMutations.addVersion(
            AddWorkScheduleVersionCommand(
                scheduleId = UUID.randomUUID(),
                versionId = UUID.randomUUID(),
                effectiveFromLocalDate = today.toString(),
                timeZoneIdentifier = zoneId.id,
                weeklyIntervals = days.map { WeeklyScheduleIntervalCommand(UUID.randomUUID(), it.rawValue, 9 * 60, 18 * 60) },
            ),
        )
        check(result is VelvitixTransactionResult.Committed) { "schedule not saved: $result" }
    }

    /**
     * Tomorrow's local 09:00 in the device zone, turned into an instant so it can be compared with
     * a stored startsAt.
     */
    private fun tomorrowAtNine() = LocalDate.now(zoneId).plusDays(1).atTime(LocalTime.of(9, 0)).atZone(zoneId).toInstant()

    private fun openDetailFromToday(appointmentId: UUID) {
        val rowTag = "today-appointment-$appointmentId"
        // The click goes to the node inside the row whose click action is labelled with the
        // open-appointment string, rather than to another clickable in the row such as its menu.
        onToday(rowTag, hasAnyAncestor(hasTestTag(rowTag)) and hasClickLabel(app.application.getString(R.string.today_open_appointment)))
    }

    /** The editor's duration sheet: a row picks, "Готово" closes it. */
    private fun pickNinetyMinutes() {
        app.click("appointment-editor-duration")
        app.click(hasText("1 ч 30 мин"))
        app.click(hasText(app.application.getString(R.string.appointment_editor_picker_confirm)))
        // Waits until the duration field itself shows 1 ч 30 мин, which means the sheet's choice
        // has reached the editor.
        app.await(hasTestTag("appointment-editor-duration") and hasText("1 ч 30 мин"))
    }

    /**
     * Clicks a node of Today's list once it is scrolled into view; scrolled and clicked in one go,
     * since Today's list may still grow (headline, sync card) and push the node out again.
     */
    private fun onToday(tag: String, target: SemanticsMatcher = hasTestTag(tag)) = app.awaitThat {
        // A failed scroll or click throws, and runCatching turns that into false, so the condition
        // fails and both steps are tried together again.
        runCatching {
            scrollToday(tag)
            // OnClick is invoked as a semantics action rather than a touch, and isEnabled keeps it
            // from firing on a node that is still disabled.
            composeRule.onNode(target and isEnabled()).performSemanticsAction(SemanticsActions.OnClick)
        }.isSuccess
    }

    private fun scrollToday(tag: String) {
        app.awaitTag("today-screen")
        // performScrollToNode scrolls the today-screen container until a node with the tag is
        // composed.
        composeRule.onNodeWithTag("today-screen").performScrollToNode(hasTestTag(tag))
    }

    /**
     * Matches a node whose OnClick action carries exactly this label; a node without OnClick
     * yields null and never matches.
     */
    private fun hasClickLabel(label: String) =
        SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    private fun back() {
        // The back press goes through the activity's own dispatcher inside onActivity, the same
        // route a system back takes.
        app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    private fun replaceText(tag: String, text: String) {
        // Waits until the field is enabled, then replaces its whole text rather than adding to it,
        // so the rejected price is overwritten.
        app.await(hasTestTag(tag) and isEnabled())
        composeRule.onNodeWithTag(tag).performTextReplacement(text)
    }

    /**
     * Takes the first emission of all clients and throws unless the read is a Success; it returns
     * null when no client, or more than one, has the name.
     */
    private fun clientNamed(name: String): Client? = runBlocking {
        (persistence.clientRepository.observeAll().first() as EntityMappingResult.Success).value.singleOrNull { it.name == name }
    }

    /** The named client's stored appointments, earliest first. */
    private fun appointments(clientName: String): List<Appointment> = runBlocking {
        // Before the client is stored the result is an empty list, so awaitAppointments keeps
        // waiting instead of failing.
        val client = clientNamed(clientName) ?: return@runBlocking emptyList()
        val stored = persistence.appointmentRepository.observeVisibleForClient(client.id).first()
        (stored as EntityMappingResult.Success).value.sortedBy { it.startsAt }
    }

    private fun awaitAppointments(clientName: String, atLeast: Int): List<Appointment> {
        // Waits until at least atLeast appointments exist, then reads them again; the result may
        // hold more, which is why callers that need exactly one use single().
        app.awaitThat { appointments(clientName).size >= atLeast }
        return appointments(clientName)
    }

    companion object {
        /**
         * Set once per class, before any instance is built, because the app field reads it at
         * construction.
         */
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
