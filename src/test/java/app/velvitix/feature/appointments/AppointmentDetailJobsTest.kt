/*
 * Drives the appointment detail through an AppointmentsViewModel that AppointmentsTestApp builds
 * over an in-memory database, with the clock fixed at 10:00 Moscow time on a Monday. Each test
 * creates appointments through the test app's editor and opens the detail with open. It then calls
 * detail actions and waits with awaitReady until the detail state flow shows a fresh Ready state
 * that matches a predicate. The view model works on the main looper, so every wait goes through
 * awaitMain, which idles that looper; a test must wait after each action before it reads or acts
 * again. One test skips the view model and calls the completion mutation directly.
 */
package app.velvitix.feature.appointments

import android.app.Application
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.data.AppointmentCompletionMutationRejection
import app.velvitix.feature.appointments.domain.AppointmentCompletionIntent
import app.velvitix.feature.appointments.domain.AppointmentDetailPackageStatusChoice
import app.velvitix.feature.appointments.domain.CompleteAppointmentCommand
import app.velvitix.feature.appointments.domain.AppointmentEditorEvent
import app.velvitix.feature.appointments.ui.AppointmentCancellationOption
import app.velvitix.feature.appointments.ui.AppointmentDetailNavigationEffect
import app.velvitix.feature.appointments.ui.AppointmentDetailOperation
import app.velvitix.feature.appointments.ui.AppointmentDetailOverlay
import app.velvitix.feature.appointments.ui.AppointmentDetailUiState
import app.velvitix.feature.appointments.ui.AppointmentsViewModel
import app.velvitix.feature.packages.domain.ClientPackageInput
import app.velvitix.feature.packages.domain.CreateClientPackageCommand
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The appointment detail rules (AppointmentDetailJobsFromStartTest runs the jobs themselves) through AppointmentsViewModel as
 * the detail presenter, reading through the root view model, both built as MainActivity builds them over AppContainer's
 * persistence.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppointmentDetailJobsTest {
    /**
     * JUnit builds a new instance of the class for each test method, so each test gets a fresh
     * test app and a fresh in-memory database.
     */
    private val app = AppointmentsTestApp()
    private val container = app.container
    private val persistence = container.persistence
    /**
     * One detail view model serves every step of a test; open and awaitReady both read its
     * appointmentDetailState.
     */
    private val detail = app.appointmentsViewModel()
    private val anna = app.client("Анна Смирнова")
    /**
     * A 60-minute service priced at 150000 minor units; every appointment in these tests uses this
     * one service.
     */
    private val haircut = app.service("Стрижка", 60, 150_000)

    @After
    fun tearDown() = app.close()

    @Test
    fun opensTheDetailAndAsksToEdit() {
        // The appointment starts a day after the fixed clock, so the detail must report
        // canComplete as false.
        val id = app.createAppointment(anna, app.moscow("2025-03-04T10:00"), haircut)
        val ready = open(id)
        assertEquals("Анна Смирнова", ready.content.client.name)
        assertEquals(listOf("Стрижка"), ready.content.serviceLines.map { it.title })
        assertFalse("a future appointment can't be completed", ready.content.actions.canComplete)
        detail.requestAppointmentDetailEdit()
        // The edit request does not navigate directly; it shows up as a navigation effect on the
        // Ready state, so the test waits for that effect to appear.
        val edit = awaitReady { it.navigationEffect != null }.navigationEffect
        assertEquals(AppointmentDetailNavigationEffect.EditAppointment(id), edit)
        // Consuming the effect with the matching id must return true, which marks the effect as
        // handled.
        assertTrue(detail.consumeAppointmentDetailNavigation(id))
    }

    @Test
    fun completingBeforeTheStartIsRefusedByTheWrite() {
        val id = app.createAppointment(anna, app.moscow("2025-03-04T10:00"), haircut)
        // The command carries the single appointment's stored updatedAt and NoCharge and goes
        // straight to the completion mutations, so the refusal comes from the write itself and not
        // from the detail's canComplete flag.
        val command = CompleteAppointmentCommand(id, app.appointments(anna).single().updatedAt, AppointmentCompletionIntent.NoCharge)
        val result = runBlocking { persistence.appointmentCompletionMutations.complete(command) }
        assertEquals(VelvitixTransactionResult.Rejected(AppointmentCompletionMutationRejection.AppointmentNotStarted), result)
        // The rejected write leaves the stored status at CONFIRMED.
        assertEquals(AppointmentStatus.CONFIRMED, app.appointments(anna).single().status)
    }

    @Test
    fun cancelsAnAppointmentWithOrWithoutWritingOffItsPlannedPackage() {
        val plain = app.createAppointment(anna, app.moscow("2025-03-05T10:00"), haircut)
        open(plain)
        detail.openAppointmentCancellationConfirmation()
        awaitReady { it.overlay == AppointmentDetailOverlay.CancellationConfirmation }
        // With no planned package, the test chooses the option that writes nothing off; the
        // appointment must reach CANCELLED with the detail idle.
        detail.confirmAppointmentCancellation(AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF)
        awaitStatus(AppointmentStatus.CANCELLED)

        // With a planned package the cancellation may write a unit off.
        val packageId = packageOfFive()
        val planned = app.createAppointment(anna, app.moscow("2025-03-06T10:00"), haircut)
        open(planned)
        // Planning the package on the appointment first is what makes the detail offer a write-off
        // on cancellation.
        val choice = plan(packageId).content.cancellationPackageChoice
        assertEquals(AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF, choice)
        detail.openAppointmentCancellationConfirmation()
        awaitReady { it.overlay == AppointmentDetailOverlay.CancellationConfirmation }
        detail.confirmAppointmentCancellation(AppointmentCancellationOption.KEEP_PACKAGE_WRITE_OFF)
        val cancelled = awaitStatus(AppointmentStatus.CANCELLED).content
        assertEquals(packageId, cancelled.linkedUsage?.packageId)
        // The package starts with five units; keeping the write-off uses one, which leaves 4, and
        // links the cancelled appointment's usage to the package.
        assertEquals(4, cancelled.linkedPackage?.remainingUnits)
    }

    @Test
    fun endsASeriesFromAMember() {
        // Builds a weekly series of four members at 12:00 through the editor's repeat controls,
        // the same way createMondaySeries does in AppointmentEditorJobsTest.
        app.editor.activateCreate(anna, initialStartsAt = app.moscow("2025-03-03T12:00"))
        app.readyEditor()
        app.editor.dispatch(AppointmentEditorEvent.AddCatalogService(haircut))
        app.editor.dispatch(AppointmentEditorEvent.SetRepeating(true))
        app.editor.dispatch(AppointmentEditorEvent.ChangeRepeatEndDate(ScheduleDate.createOrNull(2025, 3, 24)!!))
        app.submit()
        app.saved()
        val series = app.appointments(anna)
        // Opened from the second member, the preview counts that member and the two after it, so 3
        // are removed.
        val ready = open(series[1].id)
        assertEquals(3, ready.content.seriesRemovalPreview?.removedCount)
        detail.openAppointmentEndSeriesConfirmation()
        awaitReady { it.overlay == AppointmentDetailOverlay.SeriesEndConfirmation }
        detail.confirmAppointmentEndSeries()
        awaitMain { app.appointments(anna).size == 1 }
        // Only the first member, which lies before the one the series was ended from, remains.
        assertEquals(listOf(series[0].id), app.appointments(anna).map { it.id })
    }

    /** Plans the package on the open appointment through the detail's package picker. */
    private fun plan(packageId: UUID): AppointmentDetailUiState.Ready {
        // Each picker step waits for its overlay before the next call, because the view model
        // applies the steps on the main looper.
        detail.openAppointmentPackagePlanPicker()
        awaitReady { it.overlay is AppointmentDetailOverlay.PackagePlanPicker }
        detail.selectAppointmentPackagePlan(packageId)
        detail.saveAppointmentPackagePlan()
        // The wait covers IDLE as well as the planned id, so the save has finished before the
        // caller acts on the detail again.
        return awaitReady { it.content.appointment.plannedPackageId == packageId && it.operation == AppointmentDetailOperation.IDLE }
    }

    /**
     * Turns the client packages setting on, then writes a five-unit package for anna bought at the
     * clock's instant; check fails the test with the result if the write is not Committed.
     */
    private fun packageOfFive(): UUID = runBlocking {
        container.deviceSettingsRepository.setClientPackagesEnabled(true)
        val packageId = UUID.randomUUID()
        val input = ClientPackageInput(anna, "Абонемент", 5, purchasedAt = app.now)
        val result = persistence.clientPackageMutations.create(CreateClientPackageCommand(packageId, null, input))
        check(result is VelvitixTransactionResult.Committed) { "package not saved: $result" }
        packageId
    }

    /**
     * Waits for a fresh Ready state for this id, so a leftover state from an appointment opened
     * earlier in the test does not count.
     */
    private fun open(id: UUID): AppointmentDetailUiState.Ready {
        detail.activateAppointmentDetail(id)
        return awaitReady { it.appointmentId == id }
    }

    /**
     * Requires the status and an IDLE operation together, so a state caught in the middle of an
     * operation does not pass.
     */
    private fun awaitStatus(status: AppointmentStatus) = awaitReady {
        it.content.appointment.status == status && it.operation == AppointmentDetailOperation.IDLE
    }

    /**
     * Polls the state through awaitMain and keeps the matching Ready state it finds; awaitMain
     * throws on timeout, so reaching the return means ready is set.
     */
    private fun awaitReady(predicate: (AppointmentDetailUiState.Ready) -> Boolean): AppointmentDetailUiState.Ready {
        var ready: AppointmentDetailUiState.Ready? = null
        awaitMain {
            // A state that is not Ready, or is Ready but not isReadFresh, counts as no match.
            ready = (detail.appointmentDetailState.value as? AppointmentDetailUiState.Ready)
                ?.takeIf { it.isReadFresh && predicate(it) }
            ready != null
        }
        return ready!!
    }

    /** The view models run on the main looper, as in the app: it is idled until the condition holds. */
    private fun awaitMain(condition: () -> Boolean) = app.awaitMain({ detail.appointmentDetailState.value }, condition)
}
