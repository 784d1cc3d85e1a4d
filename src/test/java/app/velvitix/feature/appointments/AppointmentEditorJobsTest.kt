/*
 * Tests the appointment editor, planner, reschedule and series-extension holders that
 * AppointmentsTestApp wires over an in-memory database, with the clock fixed at 10:00 Moscow time
 * on a Monday. Most tests build state in the editor: they activate a create or an edit, wait for
 * readyEditor, dispatch events and submit. They then read the stored appointments back with
 * app.appointments, which returns them sorted by start. The series tests share createMondaySeries
 * and pick members from its list by position. Every wait polls a holder's state flow through
 * app.await, which idles the main looper until the predicate holds.
 */
package app.velvitix.feature.appointments

import android.app.Application
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.domain.AppointmentEditorEvent
import app.velvitix.feature.appointments.ui.AppointmentEditorOverlay
import app.velvitix.feature.appointments.ui.AppointmentEditorUiState
import app.velvitix.feature.appointments.ui.AppointmentPlannerEditorSession
import app.velvitix.feature.appointments.ui.AppointmentPlannerNearestTimeMessage
import app.velvitix.feature.appointments.ui.AppointmentPlannerSelection
import app.velvitix.feature.appointments.ui.AppointmentPlannerUiState
import app.velvitix.feature.appointments.ui.AppointmentRescheduleOverlay
import app.velvitix.feature.appointments.ui.AppointmentRescheduleUiState
import app.velvitix.feature.appointments.ui.AppointmentSeriesExtensionLoadFailure
import app.velvitix.feature.appointments.ui.AppointmentSeriesExtensionUiState
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The editor jobs (creating with its warnings, changing the client, series, their members and their
 * extension) through the editor-side holders on Room, and the rules they rest on; the planner's nearest
 * free time and the move to it run through their screens in AppointmentEditorScreensTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppointmentEditorJobsTest {
    /**
     * A new test app and database are built for each test method, because JUnit makes a new
     * instance of the class per test.
     */
    private val app = AppointmentsTestApp()
    private val anna = app.client("Анна Смирнова")
    private val boris = app.client("Борис Петров")
    private val haircut = app.service("Стрижка", 60, 150_000)

    @After
    fun tearDown() = app.close()

    @Test
    fun createsAnAppointmentAndAsksToConfirmAnOverlap() {
        // workWeek sets Monday to Friday, 09:00–18:00; the overlap and working-hours checks in the
        // later steps read this schedule.
        app.workWeek()
        // Given only a selected day, the editor picks the start itself; the assertion below
        // expects 10:00, the clock's current time.
        app.editor.activateCreate(anna, selectedDay = app.now)
        app.readyEditor()
        app.editor.dispatch(AppointmentEditorEvent.AddCatalogService(haircut))
        app.editor.dispatch(AppointmentEditorEvent.ChangeNote("Без чёлки"))
        assertNotNull(app.submit().savedAppointmentId)
        val first = app.appointments(anna).single()
        assertEquals(app.moscow("2025-03-03T10:00"), first.startsAt)
        // Duration and price come from the catalog service (60 minutes, 150000 minor units), and
        // the note comes from the dispatched event.
        assertEquals(listOf(60, 150_000L, "Без чёлки"), listOf(first.durationMinutes, first.priceMinor, first.note))

        app.editor.activateCreate(boris, initialStartsAt = first.startsAt)
        app.readyEditor()
        app.editor.dispatch(AppointmentEditorEvent.AddCatalogService(haircut))
        // The second client's appointment at the same start overlaps the first. Submit therefore
        // returns a warning overlay instead of saving, and nothing is stored until
        // confirmOverlapWarning.
        val warning = app.submit().overlay as AppointmentEditorOverlay.OverlapWarning
        assertEquals(listOf(first.id), warning.warnings.appointments.map { it.appointmentId })
        assertTrue(app.appointments(boris).isEmpty())
        app.editor.confirmOverlapWarning()
        app.saved()
        assertEquals(first.startsAt, app.appointments(boris).single().startsAt)
    }

    @Test
    fun aTimeOutsideTheWorkingHoursIsWarnedOf() {
        app.workWeek()
        // The day is a Saturday, outside workWeek's Monday to Friday. The warning flags
        // outsideWorkingHours and lists no overlapping appointments, even though no service was
        // added.
        app.editor.activateCreate(anna, initialStartsAt = app.moscow("2025-03-08T10:00"))
        app.readyEditor()
        val warning = app.submit().overlay as AppointmentEditorOverlay.OverlapWarning
        assertTrue(warning.warnings.outsideWorkingHours)
        assertTrue(warning.warnings.appointments.isEmpty())
    }

    @Test
    fun changingTheClientWhileCreatingMovesTheDraft() {
        app.editor.activateCreate(anna, selectedDay = app.now)
        app.readyEditor()
        app.editor.dispatch(AppointmentEditorEvent.AddCatalogService(haircut))
        app.editor.dispatch(AppointmentEditorEvent.ChangeNote("Кофе без сахара"))
        // A client change takes three steps, each using the result of the one before: a request
        // (here with a random id), a handoff staged for the new client, and its activation.
        // requireNotNull fails the test if a step returns null.
        val request = requireNotNull(app.editor.requestClientChange(UUID.randomUUID()))
        val handoff = requireNotNull(app.editor.stageClientChange(request, boris))
        assertTrue(app.editor.activateClientChange(handoff))
        // The draft's services and note move to the new client, and saving stores the appointment
        // under boris only.
        val moved = app.await(app.editor.state) { (it as? AppointmentEditorUiState.Ready)?.client?.id == boris } as AppointmentEditorUiState.Ready
        assertEquals(listOf("Стрижка"), moved.editor.draft.serviceLines.map { it.title })
        app.submit()
        app.saved()
        assertEquals("Кофе без сахара", app.appointments(boris).single().note)
        assertTrue(app.appointments(anna).isEmpty())
    }

    @Test
    fun createsAWeeklySeries() {
        createMondaySeries()
        val series = app.appointments(anna)
        // Weekly starts at 12:00 from the clock's Monday up to the repeat end date give four
        // starts, a week apart, all sharing one non-null seriesId.
        assertEquals(listOf("2025-03-03", "2025-03-10", "2025-03-17", "2025-03-24").map { app.moscow("${it}T12:00") }, series.map { it.startsAt })
        assertNotNull(series.first().seriesId)
        assertEquals(1, series.map { it.seriesId }.distinct().size)
    }

    @Test
    fun editingAMemberChangesItAndTheFollowingOnes() {
        val series = createMondaySeries()
        app.editor.activateEdit(series[1].id)
        app.readyEditor()
        // Because the second member belongs to a series, changing its duration makes submit ask
        // for a series scope before it saves.
        app.editor.dispatch(AppointmentEditorEvent.ChangeDuration(90))
        assertEquals(AppointmentEditorOverlay.SeriesScopeChoice(2), app.submit().overlay)
        app.editor.chooseSeriesScopeFollowing()
        app.saved()
        // The following scope changes the edited member and every later one: the first member
        // keeps 60 minutes and the other three become 90.
        assertEquals(listOf(60, 90, 90, 90), app.appointments(anna).map { it.durationMinutes })
    }

    @Test
    fun extendsASeriesFromItsLastMember() {
        val series = createMondaySeries()
        // Extension is activated from the last member, and its Ready state lists the start dates
        // it would add.
        app.extension.activate(series.last().id)
        val ready = app.await(app.extension.state) { it is AppointmentSeriesExtensionUiState.Ready } as AppointmentSeriesExtensionUiState.Ready
        assertTrue(ready.startDates.isNotEmpty())
        app.extension.requestSave()
        app.await(app.extension.state) { (it as? AppointmentSeriesExtensionUiState.Ready)?.savedAppointmentId != null }
        val extended = app.appointments(anna)
        // The new members come after the existing ones in start order, at exactly the listed
        // dates, and join the same series.
        assertEquals(series.size + ready.startDates.size, extended.size)
        assertEquals(ready.startDates, extended.drop(series.size).map { it.startsAt })
        assertEquals(1, extended.map { it.seriesId }.distinct().size)
    }

    @Test
    fun theNearestTimeNeedsAWorkSchedule() {
        app.editor.activateCreate(anna, selectedDay = app.now)
        app.readyEditor()
        // The planner opens with the editor's own request; with no workWeek set up, asking for the
        // nearest time yields ScheduleNotConfigured.
        app.planner.activate(requireNotNull(app.editor.plannerRequestOrNull()))
        app.await(app.planner.state) { (it as? AppointmentPlannerUiState.Ready)?.isLoaded == true }
        app.planner.chooseNearestTime()
        val ready = app.await(app.planner.state) { (it as? AppointmentPlannerUiState.Ready)?.nearestMessage != null }
            as AppointmentPlannerUiState.Ready
        assertEquals(AppointmentPlannerNearestTimeMessage.ScheduleNotConfigured, ready.nearestMessage)
    }

    @Test
    fun reschedulingASeriesMemberCanMoveTheFollowingOnes() {
        val series = createMondaySeries()
        val member = series[1]
        app.reschedule.activate(member.id)
        app.await(app.reschedule.state) { it is AppointmentRescheduleUiState.Ready }
        // The second member moves from its Monday to the Tuesday at 12:00, one day later, and
        // keeps its 60 minutes.
        val selection = AppointmentPlannerSelection(AppointmentPlannerEditorSession.Edit(member.id, anna), app.moscow("2025-03-11T12:00"), 60, app.zoneId)
        app.reschedule.requestSave(selection)
        app.await(app.reschedule.state) { (it as? AppointmentRescheduleUiState.Ready)?.overlay is AppointmentRescheduleOverlay.ScopeChoice }
        app.reschedule.chooseFollowingScope()
        app.await(app.reschedule.state) { (it as? AppointmentRescheduleUiState.Ready)?.savedAppointmentId == member.id }
        // With the following scope, the later members move by the same one day and the first
        // member stays where it was.
        assertEquals(
            listOf("2025-03-03T12:00", "2025-03-11T12:00", "2025-03-18T12:00", "2025-03-25T12:00").map(app::moscow),
            app.appointments(anna).map { it.startsAt },
        )
    }

    @Test
    fun onlyTheLastOpenMemberExtendsTheSeries() {
        val series = createMondaySeries()
        // Activating from the second of four members, not the last, makes the load fail with
        // NOT_AVAILABLE.
        app.extension.activate(series[1].id)
        val failed = app.await(app.extension.state) { it is AppointmentSeriesExtensionUiState.LoadFailed }
        assertEquals(AppointmentSeriesExtensionLoadFailure.NOT_AVAILABLE, (failed as AppointmentSeriesExtensionUiState.LoadFailed).failure)
    }

    /** Four Mondays at 12:00, 3–24 March, for Anna, through the editor's repeat controls. */
    private fun createMondaySeries(): List<app.velvitix.core.domain.model.Appointment> {
        // Returns the stored list sorted by start, so callers pick members by position, with index
        // 1 the second week.
        app.editor.activateCreate(anna, initialStartsAt = app.moscow("2025-03-03T12:00"))
        app.readyEditor()
        app.editor.dispatch(AppointmentEditorEvent.AddCatalogService(haircut))
        app.editor.dispatch(AppointmentEditorEvent.SetRepeating(true))
        app.editor.dispatch(AppointmentEditorEvent.ChangeRepeatEndDate(ScheduleDate.createOrNull(2025, 3, 24)!!))
        app.submit()
        app.saved()
        return app.appointments(anna)
    }
}
