/*
 * Exercises the appointment detail screen: calling the client, confirming, three ways of
 * completing, planning and writing off a package, reopening, cancelling, and ending and extending
 * a series. Each test launches fresh and registers a random address to reach Today, then builds
 * its data straight through the app's persistence and opens the appointment from the Today row
 * that the data produces. After the UI steps, read and openAppointments fetch the stored state
 * back by taking the first emission of the app's own queries; an emission that is not a success
 * fails with a cast error.
 */
package app.velvitix.app

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import app.velvitix.R
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.feature.appointments.data.AppointmentDetailReadSnapshot
import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import app.velvitix.feature.appointments.data.AppointmentMutationRejection
import app.velvitix.feature.appointments.data.AppointmentSeriesSubmission
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentServiceLineDraft
import app.velvitix.feature.appointments.ui.AppointmentDetailTestTags as Tags
import app.velvitix.feature.clients.domain.ClientInput
import app.velvitix.feature.packages.domain.ClientPackageInput
import app.velvitix.feature.packages.domain.CreateClientPackageCommand
import app.velvitix.stubs.auth.AuthStandInServer
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The appointment detail jobs from the start: MainActivity on a fresh install, registered to Today; the client, service and
 * appointments are set up through the app's persistence, and each appointment is opened from its Today row.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppointmentDetailJobsFromStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = AppDriver(composeRule, server)
    /**
     * A getter rather than a stored value, so it is resolved only once the test runs and the
     * application exists.
     */
    private val persistence get() = app.application.appContainer.persistence

    /**
     * Truncated to whole minutes, so the start times derived from it fall on minute boundaries.
     */
    private val now: Instant = Instant.now().truncatedTo(ChronoUnit.MINUTES)
    /**
     * Keeps startedAt on today: at 00:01, two minutes back would be 23:59 of the previous day, so
     * maxOf picks today's midnight instead.
     */
    private val today = LocalDate.now(ZoneId.systemDefault())

    /** Started a few minutes ago, today (the app's real clock): it can be completed, and Today lists it. */
    private val startedAt: Instant = maxOf(now.minus(Duration.ofMinutes(2)), today.atStartOfDay(ZoneId.systemDefault()).toInstant())

    @Before
    fun launch() {
        app.launch()
        // A random address per test, because the auth server lives for the whole class and keeps
        // every registration.
        app.registerToToday("appointments-${UUID.randomUUID()}@example.org")
    }

    @After
    fun close() = app.close()

    @Test
    fun detailCallsTheClientAndAddsAPayment() {
        val anna = client("Анна Смирнова", phone = "+79161234567")
        val id = appointment(anna)
        open(id)
        app.awaitText("Анна Смирнова")
        app.awaitText("Стрижка")
        app.click(Tags.CALL)
        var dial: Intent? = null
        // nextStartedActivity pops the intent that the call button started; if nothing was
        // started, dial stays null and the pair comparison fails.
        app.scenario.onActivity { dial = shadowOf(it).nextStartedActivity }
        // Action and number are checked in one assertion; the URI's scheme-specific part must
        // equal the stored phone exactly.
        assertEquals(Intent.ACTION_DIAL to "+79161234567", dial?.action to dial?.data?.schemeSpecificPart)
        app.click(Tags.ADD_PAYMENT)
        app.awaitTag("payment-editor-screen")
    }

    @Test
    fun confirmsARequestedAppointment() {
        val id = appointment(client("Анна Смирнова"))
        // Requests arrive only through sync; the setup writes the status into the app's database file.
        SQLiteDatabase.openDatabase(app.application.getDatabasePath("velvitix.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // The row is changed before the detail is opened, so the screen reads it as requested
            // from the start.
            it.execSQL("UPDATE appointments SET status_raw_value = 'requested' WHERE id = ?", arrayOf(id.toString()))
        }
        open(id)
        app.awaitText(R.string.appointment_detail_status_requested)
        app.click(Tags.CONFIRM)
        app.awaitText(R.string.appointment_detail_status_confirmed)
        // The stored status is checked as well as the label, so the confirmation must have reached
        // the database.
        assertEquals(AppointmentStatus.CONFIRMED, read(id).appointment.status)
    }

    /** Completion paid now, pay later and with no charge; a completed appointment offers to repeat it. */
    @Test
    fun completesPaidNowPayLaterAndWithoutCharge() {
        val anna = client("Анна Смирнова")
        val paid = appointment(anna)
        val later = appointment(anna)
        val free = appointment(anna)
        // Paid now keeps the prefilled amount, so no price is typed.
        complete(paid, Tags.COMPLETION_PAID_NOW, null)
        backToToday()
        // Pay later, with 1200 typed over the prefilled amount.
        complete(later, Tags.COMPLETION_PAY_LATER, "1200")
        backToToday()
        complete(free, Tags.COMPLETION_NO_CHARGE, null)
        // first() takes the ledger's current emission; a mapping that is not a success fails the
        // cast.
        val ledger = runBlocking { (persistence.clientLedgerRepository.observeForClient(anna).first() as EntityMappingResult.Success).value }
        fun deltas(id: UUID) = ledger.filter { it.appointmentId == id }.map { it.balanceDeltaMinor }.sortedBy { it }
        // Paid now leaves two entries of 150 000 minor units with opposite signs, which sum to
        // zero; pay later leaves a single -120 000 for the typed 1200; no charge leaves no entry
        // for that appointment.
        assertEquals(listOf(-150_000L, 150_000L), deltas(paid))
        assertEquals(listOf(-120_000L), deltas(later))
        assertEquals(emptyList<Long?>(), deltas(free))
        // The last appointment completed is still open on screen, and Repeat leads from it into
        // the editor.
        app.click(Tags.REPEAT)
        app.awaitTag("appointment-editor-screen")
    }

    /** Plans a package, writes it off on completion, then reopens (on to the editor) and gives the unit back. */
    @Test
    fun plansAPackageWritesItOffAndReopens() {
        val anna = client("Анна Смирнова")
        val packageId = packageOfFive(anna)
        val id = appointment(anna)
        open(id)
        planPackage(packageId)
        // The remove button appears only once a package is planned, so waiting for it shows that
        // the pick took effect.
        app.awaitTag(Tags.PACKAGE_REMOVE)
        assertEquals(packageId, read(id).appointment.plannedPackageId)
        app.click(Tags.COMPLETE)
        app.click(Tags.COMPLETION_PACKAGE)
        app.click(Tags.COMPLETION_CONFIRM)
        app.awaitText(R.string.appointment_detail_status_completed)
        // One unit written off from the package of five leaves 4.
        app.awaitText(app.application.getString(R.string.appointment_detail_package_remaining, 4))
        // single throws unless exactly one usage is not returned.
        assertEquals(packageId, read(id).appointmentPackageUsages.single { !it.isReturned }.packageId)

        app.click(Tags.EDIT)
        // The reopen goes through a confirmation into the editor; afterwards the status is back to
        // confirmed and no usage remains unreturned.
        app.click(Tags.REOPEN_CONFIRM)
        app.awaitTag("appointment-editor-screen")
        assertEquals(AppointmentStatus.CONFIRMED, read(id).appointment.status)
        assertEquals(emptyList<Any>(), read(id).appointmentPackageUsages.filter { !it.isReturned })
    }

    /**
     * Removes a planned package and plans it again, then cancels the appointment without a write-off, which keeps
     * the plan but drops the hint that completing writes a unit off.
     */
    @Test
    fun removesAPlannedPackageAndCancels() {
        val anna = client("Анна Смирнова")
        val packageId = packageOfFive(anna)
        val id = appointment(anna)
        open(id)
        planPackage(packageId)
        app.click(Tags.PACKAGE_REMOVE)
        app.awaitTag(Tags.PACKAGE_CHOOSE)
        // Removing the package clears the stored plan, not just the screen.
        assertNull(read(id).appointment.plannedPackageId)
        planPackage(packageId)
        val planHint = hasText(app.application.getString(R.string.appointment_detail_package_plan_hint), substring = true)
        // The hint is awaited first, so its absence after cancelling is meaningful.
        app.await(planHint)
        app.click(Tags.CANCEL)
        app.click(Tags.CANCELLATION_WITHOUT)
        app.awaitText(R.string.appointment_detail_status_cancelled)
        // Cancelling without a write-off keeps plannedPackageId equal to packageId.
        assertEquals(listOf(AppointmentStatus.CANCELLED, packageId), read(id).appointment.let { listOf(it.status, it.plannedPackageId) })
        // Searched in the unmerged tree, so a hint merged into a parent's semantics cannot escape
        // the count.
        composeRule.onAllNodes(planHint, useUnmergedTree = true).assertCountEquals(0)
    }

    private fun planPackage(packageId: UUID) {
        app.click(Tags.PACKAGE_CHOOSE)
        // The option's tag is built from the package id, so the picker must list this very
        // package.
        app.click(Tags.packageOption(packageId))
        app.click(Tags.PACKAGE_PICKER_CONFIRM)
    }

    @Test
    fun endsASeries() {
        val anna = client("Анна Смирнова")
        // Three members a week apart from startedAt: the first has already started, and the other
        // two lie ahead.
        val members = series(anna, startedAt, startedAt.plus(Duration.ofDays(7)), startedAt.plus(Duration.ofDays(14)))
        open(members.first())
        app.click(Tags.END_SERIES)
        app.click(Tags.END_SERIES_CONFIRM)
        // Waits until only the first member is left among the client's undeleted appointments.
        app.awaitThat { openAppointments(anna).map { it.id } == listOf(members.first()) }
    }

    @Test
    fun extendsASeries() {
        val anna = client("Анна Смирнова")
        // The last member starts later today: a series whose members have all started has no summary to extend from.
        val soon = minOf(now.plus(Duration.ofMinutes(5)), today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().minusSeconds(60))
        val members = series(anna, soon.minus(Duration.ofDays(7)), soon)
        open(members.last())
        app.click(Tags.EXTEND_SERIES)
        app.click("appointment-series-extension-save-button")
        // Saving the extension form as shown must add at least one member to the two.
        app.awaitThat { openAppointments(anna).size > 2 }
        // A set of size 1 means every undeleted appointment, old and new, carries the same
        // seriesId.
        assertEquals(1, openAppointments(anna).map { it.seriesId }.toSet().size)
    }

    /** Opens the appointment from its Today row and waits for its detail. */
    private fun open(id: UUID) {
        // The tag sits on the row's parent node, so the click goes to its child that has the click
        // action.
        app.click(hasParent(hasTestTag("today-appointment-$id")) and hasClickAction())
        app.awaitTag(Tags.CONTENT)
    }

    private fun complete(id: UUID, option: String, price: String?) {
        open(id)
        app.click(Tags.COMPLETE)
        app.click(option)
        // performTextReplacement replaces the prefilled amount instead of appending to it; a null
        // price leaves the amount as shown.
        price?.let { composeRule.onNodeWithTag(Tags.COMPLETION_AMOUNT).performTextReplacement(it) }
        app.click(Tags.COMPLETION_CONFIRM)
        app.awaitText(R.string.appointment_detail_status_completed)
    }

    private fun backToToday() {
        app.click(Tags.CLOSE)
        app.awaitTag("today-screen")
    }

    /**
     * The cast throws if the create was not committed.
     */
    private fun client(name: String, phone: String? = null): UUID = runBlocking {
        (persistence.clientMutations.create(ClientInput(name = name, phone = phone)) as VelvitixTransactionResult.Committed).value.id
    }

    /**
     * Each call gives the line a new id; its 60 minutes and 150 000 minor units match the
     * appointment's own totals.
     */
    private fun line() = AppointmentServiceLineDraft(UUID.randomUUID(), title = "Стрижка", durationMinutes = 60, priceMinor = 150_000)

    /** A one-hour haircut for the client, saved as the editor saves it (warnings confirmed). */
    private fun appointment(clientId: UUID, startsAt: Instant = startedAt): UUID = runBlocking {
        // The first argument is the appointment id that the function returns at the end.
        val submission = AppointmentEditorSubmission(
            UUID.randomUUID(), clientId, startsAt, 60, "Стрижка", 150_000, null, null, listOf(line()),
        )
        // The first attempt carries no confirmation; on a warning, the same submission is sent
        // again with the warning's confirmation, and any other rejection fails the check.
        var result = persistence.appointmentMutations.create(submission, null)
        val rejection = (result as? VelvitixTransactionResult.Rejected)?.reason
        if (rejection is AppointmentMutationRejection.WarningConfirmationRequired) {
            result = persistence.appointmentMutations.create(submission, rejection.warning.confirmation)
        }
        check(result is VelvitixTransactionResult.Committed) { "appointment not saved: $result" }
        submission.appointmentId
    }

    private fun series(clientId: UUID, vararg starts: Instant): List<UUID> = runBlocking {
        val submission = AppointmentSeriesSubmission(clientId, starts.toList(), 60, "Стрижка", 150_000, null, null, listOf(line()))
        var result = persistence.appointmentMutations.createSeries(submission, null)
        val rejection = (result as? VelvitixTransactionResult.Rejected)?.reason
        // The series warning's create-all confirmation is sent back in the same way as the single
        // appointment's warning.
        if (rejection is AppointmentMutationRejection.SeriesWarningConfirmationRequired) {
            result = persistence.appointmentMutations.createSeries(submission, rejection.createAllConfirmation)
        }
        check(result is VelvitixTransactionResult.Committed) { "series not saved: $result" }
        // Returns the ids of all the client's undeleted appointments, earliest first, which are
        // exactly the series members only while the client has no other appointments.
        openAppointments(clientId).map { it.id }
    }

    private fun packageOfFive(clientId: UUID): UUID = runBlocking {
        app.application.appContainer.deviceSettingsRepository.setClientPackagesEnabled(true)
        val packageId = UUID.randomUUID()
        // Five units, bought a day before now, so the purchase comes before startedAt.
        val input = ClientPackageInput(clientId, "Абонемент", 5, purchasedAt = Instant.now().minus(Duration.ofDays(1)))
        val result = persistence.clientPackageMutations.create(CreateClientPackageCommand(packageId, null, input))
        check(result is VelvitixTransactionResult.Committed) { "package not saved: $result" }
        packageId
    }

    /**
     * The detail as stored now; the !! throws if the query finds no appointment.
     */
    private fun read(id: UUID): AppointmentDetailReadSnapshot = runBlocking {
        (persistence.appointmentDetailQueries.observe(id).first() as EntityMappingResult.Success).value!!
    }

    /** The client's stored appointments that are not deleted, earliest first. */
    private fun openAppointments(clientId: UUID): List<Appointment> = runBlocking {
        // The editor's create-for-client snapshot carries the client's appointments, and it is
        // reused here only to list them.
        val result = persistence.appointmentEditorQueries.observe(AppointmentEditorRequest.CreateForClient(clientId)).first()
        (result as EntityMappingResult.Success).value!!.appointments.filter { !it.isDeleted }.sortedBy { it.startsAt }
    }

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
