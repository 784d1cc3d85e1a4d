/*
 * Runs two devices, each a SyncDevice signed in to the same account, against one auth server that
 * the sync routes are attached to. All coroutine work runs in one scope, which is cancelled at
 * tearDown. Each test starts the server itself, through startServer or bindBoth, and then
 * alternates writes to a device's database with sync runs. It checks each run's
 * SyncForegroundResult and what the other device's database now holds. The data-source test also
 * builds that screen's presenter on the second device and steps its state flow through each phase,
 * waiting with await before every next action.
 */
package app.velvitix.core.sync

import android.app.Application
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.time.DomainTime
import app.velvitix.core.sync.binding.SyncInitialAuthorityPhase
import app.velvitix.core.sync.execution.SyncActionRequired
import app.velvitix.core.sync.execution.SyncForegroundResult
import app.velvitix.feature.backup.data.UnavailableBackupExportOperations
import app.velvitix.feature.sync.data.AccountSyncDataSourceGateway
import app.velvitix.feature.sync.data.SyncDataSourceStep
import app.velvitix.feature.sync.ui.SyncDataSourceStateHolder
import app.velvitix.feature.sync.ui.SyncDataSourceUiState
import app.velvitix.stubs.auth.AndroidKeyStoreStandIn
import app.velvitix.stubs.auth.AuthStandInServer
import app.velvitix.stubs.sync.SyncStandInServer
import java.io.File
import java.net.URI
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Two installations of one account kept in step through the sync stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncTwoDevicesTest {
    /**
     * One server for both devices; it starts only in startServer, after the sync routes are
     * attached to its HTTP server.
     */
    private val server = AuthStandInServer()
    /**
     * SupervisorJob keeps one failed child from cancelling the rest; the devices and the presenter
     * built by dataSource all run their work here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var first: SyncDevice
    private lateinit var second: SyncDevice

    @Before
    fun setUp() {
        // Installed before either device is created; both devices share one application context,
        // server and scope and differ only in the name passed last.
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        first = SyncDevice(context, server, scope, "first")
        second = SyncDevice(context, server, scope, "second")
    }

    @After
    fun tearDown() {
        // Background work in the shared scope is cancelled before the devices close and the server
        // stops.
        scope.cancel()
        first.close()
        second.close()
        server.stop()
    }

    @Test
    fun rejectedChangeHoldsBackPushesUntilItIsEdited() = runBlocking<Unit> {
        // Both devices are now bound to one account and hold the same empty graph.
        bindBoth()
        val clientId = UUID.randomUUID()
        val packageId = UUID.randomUUID()
        // Two visits, so each device can write off the package against a visit of its own.
        val visits = List(2) { UUID.randomUUID() }
        first.write {
            insertClient(client(clientId, "Анна", now))
            // The package is created with 1 as its fourth argument; the test relies on it holding
            // a single unit, so only one write-off can be accepted.
            insertClientPackage(
                ClientPackage.createOrNull(packageId, clientId, "Абонемент", 1, DomainTime.PACKAGE_DAY_ZONE, createdAt = now)!!,
            )
            visits.forEach { insertAppointment(visit(it, clientId, now)) }
        }
        // The first device pushes the client, package and visits and the second pulls them, so
        // both start the conflict from the same data.
        assertSucceeded(first.sync())
        assertSucceeded(second.sync())

        // Both devices write off the package's only unit (and both rename the client).
        val secondUsage = UUID.randomUUID()
        first.write {
            insertPackageUsage(usage(UUID.randomUUID(), packageId, visits[0], now))
            updateClient(clientId) { it.copy(name = "Анна Петрова", updatedAt = now) }
        }
        second.write {
            insertPackageUsage(usage(secondUsage, packageId, visits[1], now))
            updateClient(clientId) { it.copy(name = "Анна Иванова", updatedAt = now) }
        }
        // The first device syncs first, so its write-off is the one accepted; the second device's
        // write-off comes back as rejected, and the count is 1, not 2, although both devices also
        // renamed the client.
        assertSucceeded(first.sync())
        assertEquals(1, (second.sync() as SyncForegroundResult.Succeeded).rejectedChangeCount)

        // While the rejected write-off stands, later changes stay on the device.
        val laterId = UUID.randomUUID()
        // The new client is queued, but the count stays at 1 and the first device, syncing
        // afterwards, still has no such client.
        second.write { insertClient(client(laterId, "Борис", now)) }
        assertEquals(1, (second.sync() as SyncForegroundResult.Succeeded).rejectedChangeCount)
        assertSucceeded(first.sync())
        assertNull(first.database.clientDao().getById(laterId))

        // Editing the rejected record (taking the write-off back) lets everything through.
        second.write { returnPackageUsage(secondUsage) }
        assertEquals(0, (second.sync() as SyncForegroundResult.Succeeded).rejectedChangeCount)
        assertEquals(0, second.database.syncOutboxDao().countPending())
        assertSucceeded(first.sync())
        assertEquals("Борис", first.database.clientDao().getById(laterId)?.name)
    }

    @Test
    fun choosingTheDeviceDataBacksUpTheServerDataFirst() = runBlocking<Unit> {
        // Only the server is started here; the devices are bound by hand so that the second one
        // holds local data before it signs in.
        startServer()
        val onServer = UUID.randomUUID()
        val onDevice = UUID.randomUUID()
        first.register(EMAIL, PASSWORD, server)
        first.signedIn()
        first.write { insertClient(client(onServer, "Анна", now)) }
        assertSucceeded(first.sync())
        // The second device writes while signed out, so after it logs in both it and the server
        // hold a graph.
        second.write { insertClient(client(onDevice, "Борис", now)) }
        second.logIn(EMAIL, PASSWORD)
        // The coordinator is told of the sign-in directly; the run it starts stops with
        // GRAPH_CHOICE as the required action.
        second.coordinator.authenticationStateDidChange(true)
        // Both sides have data: the master has to choose.
        second.awaitStatus { it.actionRequired == SyncActionRequired.GRAPH_CHOICE }

        // Receives the server's data before that data is replaced.
        val backup = File.createTempFile("server-backup", ".json")
        // The document writer turns the URI string into a file, writes the JSON there and reports
        // success.
        val dataSource = dataSource(second) { uri, json -> File(URI(uri)).writeText(json).let { true } }
        dataSource.load()
        await(dataSource.dataSourceState) { it.step == SyncDataSourceStep.AwaitingChoice && !it.isBusy }
        // Choosing the device's data means the server's graph will be replaced, so the flow next
        // waits for a backup of that graph.
        dataSource.chooseUseDevice()
        await(dataSource.dataSourceState) { it.awaits(SyncInitialAuthorityPhase.AWAITING_OPPOSITE_GRAPH_BACKUP) }
        // The server's data is what gets replaced, so it is saved first.
        dataSource.saveBackup()
        // saveBackup produces an export effect; answering it with the file's URI through
        // onBackupDocumentResult is what moves the flow on to the destructive confirmation.
        await(dataSource.dataSourceState) { it.exportEffect != null }
        dataSource.onBackupDocumentResult(backup.toURI().toString())
        await(dataSource.dataSourceState) { it.awaits(SyncInitialAuthorityPhase.AWAITING_DESTRUCTIVE_CONFIRMATION) }
        // The backup already holds the server's client before anything on the server has changed.
        assertTrue(backup.readText().contains("Анна"))
        // Replacing the server takes both calls: the request and then its confirmation.
        dataSource.requestReplaceServer()
        dataSource.confirmReplaceServer()
        await(dataSource.dataSourceState) { it.awaits(SyncInitialAuthorityPhase.READY_FOR_REMOTE_MUTATION) }
        // continueOperation makes the remote change, after which the screen reports Synchronized.
        dataSource.continueOperation()
        await(dataSource.dataSourceState) { it.step == SyncDataSourceStep.Synchronized }

        val session = second.session()
        // The full graph staged for the session's account and device lists only the device's
        // client, so the client first written through the first device is gone from it.
        val serverGraph = second.stager.stageFullGraph(session.accountId, session.deviceId).records
        assertEquals(listOf(onDevice), serverGraph.map { it.id })
        assertEquals("Борис", second.database.clientDao().getById(onDevice)?.name)
        backup.delete()
    }

    @Test
    fun expiredCursorLeadsToAFullDownload() = runBlocking<Unit> {
        // Each sync pushes one change, and the log keeps only two, so three pushes drop the
        // earliest one before the second device syncs.
        bindBoth(logRetention = 2)
        val ids = List(3) { UUID.randomUUID() }
        // Each client goes up in its own run, so the log receives three separate changes.
        ids.forEachIndexed { index, id ->
            first.write { insertClient(client(id, "Клиент $index", now)) }
            assertSucceeded(first.sync())
        }

        // The log kept only the last two changes, so the second device downloads everything again.
        assertSucceeded(second.sync())
        // The expected names are rebuilt from each id's position, so they follow the order in
        // which the clients were written.
        assertEquals(ids.map { "Клиент ${ids.indexOf(it)}" }, ids.map { second.database.clientDao().getById(it)?.name })
    }

    private fun startServer(logRetention: Int = Int.MAX_VALUE) {
        // The sync routes share the auth server's tokens and HTTP server and are attached before
        // start; logRetention caps how many changes the log keeps, and Int.MAX_VALUE leaves it
        // unbounded for these tests.
        SyncStandInServer(server.tokens, logRetention = logRetention).attachTo(server.httpServer)
        server.start()
    }

    /**
     * Registers the first device and logs the second into the same account, then completes sign-in
     * on both in that order.
     */
    private suspend fun bindBoth(logRetention: Int = Int.MAX_VALUE) {
        startServer(logRetention)
        first.register(EMAIL, PASSWORD, server)
        second.logIn(EMAIL, PASSWORD)
        // Signing in starts a run; both devices are empty, so each adopts the (empty) server graph.
        first.signedIn()
        second.signedIn()
    }

    /** The data-source screen's presenter, joined as the app joins it, with the document writes the activity does. */
    private fun dataSource(device: SyncDevice, writeDocument: suspend (String, String) -> Boolean) =
        SyncDataSourceStateHolder(
            gateway = AccountSyncDataSourceGateway(
                device.sessionManager,
                device.foregroundExecutor,
                device.authorityExecutor,
                device.stager,
                device.backupPreparer,
                UnavailableBackupExportOperations,
                writeDocument,
                Clock.systemUTC(),
            ),
            onSyncTopologyChanged = device.coordinator::runManually,
            coroutineScope = scope,
        )

    /**
     * True only when the step is Awaiting in the given phase and nothing is running, so the test
     * never acts while the previous step is still busy.
     */
    private fun SyncDataSourceUiState.awaits(phase: SyncInitialAuthorityPhase): Boolean =
        (step as? SyncDataSourceStep.Awaiting)?.phase == phase && !isBusy

    /**
     * Waits up to 20 seconds for a matching state; on timeout the AssertionError shows the last
     * state seen.
     */
    private suspend fun <State> await(flow: StateFlow<State>, condition: (State) -> Boolean): State =
        withTimeoutOrNull(20_000) { flow.first(condition) } ?: throw AssertionError("state stayed ${flow.value}")

    /**
     * The result's own text is the failure message, so a non-Succeeded outcome shows which one it
     * was.
     */
    private fun assertSucceeded(result: SyncForegroundResult) =
        assertTrue(result.toString(), result is SyncForegroundResult.Succeeded)

    /**
     * The !! fails the test at once if createOrNull returns null.
     */
    private fun client(id: UUID, name: String, now: Instant): Client =
        Client.createOrNull(id = id, name = name, createdAt = now)!!

    /**
     * A COMPLETED visit that started one day (86 400 s) before now; the package write-offs point
     * at these visits.
     */
    private fun visit(id: UUID, clientId: UUID, now: Instant): Appointment = Appointment.createOrNull(
        id = id,
        clientId = clientId,
        startsAt = now.minusSeconds(86_400),
        status = AppointmentStatus.COMPLETED,
        createdAt = now,
    )!!

    /**
     * usedAt is the start of one fixed calendar day in DomainTime.PACKAGE_DAY_ZONE, so both
     * write-offs carry the same usage instant.
     */
    private fun usage(id: UUID, packageId: UUID, appointmentId: UUID, now: Instant): PackageUsage =
        PackageUsage.createOrNull(
            id = id,
            packageId = packageId,
            appointmentId = appointmentId,
            usedAt = LocalDate.of(2025, 3, 1).atStartOfDay(DomainTime.PACKAGE_DAY_ZONE).toInstant(),
            createdAt = now,
        )!!

    /**
     * Both devices use these credentials, which is what puts them on one account.
     */
    private companion object {
        const val EMAIL = "master@example.com"
        const val PASSWORD = "correct horse battery staple"
    }
}
