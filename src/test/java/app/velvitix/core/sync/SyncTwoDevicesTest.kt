package app.velvitix.core.sync

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.velvitix.R
import app.velvitix.core.auth.session.AuthDeviceMetadata
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.time.DomainTime
import app.velvitix.core.sync.binding.SyncInitialAuthorityPhase
import app.velvitix.core.sync.execution.SyncActionRequired
import app.velvitix.core.sync.execution.SyncForegroundResult
import app.velvitix.core.sync.wire.SyncClientRecord
import app.velvitix.core.sync.wire.SyncConflictResolution
import app.velvitix.feature.account.ui.AccountAccessViewModel
import app.velvitix.feature.account.ui.AccountDestination
import app.velvitix.feature.account.ui.SettingsAccountCard
import app.velvitix.feature.backup.data.UnavailableBackupExportOperations
import app.velvitix.feature.sync.data.AccountSyncDataSourceGateway
import app.velvitix.feature.sync.data.SyncDataSourceStep
import app.velvitix.feature.sync.ui.SyncConflictInboxDestination
import app.velvitix.feature.sync.ui.SyncConflictsMessage
import app.velvitix.feature.sync.ui.SyncDataSourceDestination
import app.velvitix.feature.sync.ui.SyncConflictsScreenState
import app.velvitix.feature.sync.ui.SyncConflictsStateHolder
import app.velvitix.feature.sync.ui.SyncDataSourceStateHolder
import app.velvitix.feature.sync.ui.SyncDataSourceUiState
import app.velvitix.feature.sync.ui.SyncSurfaceViewModel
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Two installations of one account kept in step through the sync stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncTwoDevicesTest {
    private val server = AuthStandInServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var first: SyncDevice
    private lateinit var second: SyncDevice

    @get:Rule
    val composeRule = createComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        first = SyncDevice(context, server, scope, "first")
        second = SyncDevice(context, server, scope, "second")
    }

    @After
    fun tearDown() {
        scope.cancel()
        first.close()
        second.close()
        server.stop()
    }

    @Test
    fun editPushedByOneDeviceIsPulledByTheOther() = runBlocking<Unit> {
        bindBoth()
        val id = UUID.randomUUID()
        // A local change goes out by itself once the debounce has passed.
        first.write { insertClient(client(id, "Анна", now)) }
        first.awaitStatus { it.pendingChangeCount == 1 }
        first.awaitStatus { it.pendingChangeCount == 0 && !it.isRunning }

        assertSucceeded(second.sync())
        assertEquals("Анна", second.database.clientDao().getById(id)?.name)
    }

    @Test
    fun concurrentEditShowsInTheConflictInboxAndResolves() = runBlocking<Unit> {
        bindBoth()
        val id = UUID.randomUUID()
        first.write { insertClient(client(id, "Анна", now)) }
        assertSucceeded(first.sync())
        assertSucceeded(second.sync())
        first.write { updateClient(id) { it.copy(name = "Анна Петрова", updatedAt = now) } }
        second.write { updateClient(id) { it.copy(name = "Анна Иванова", updatedAt = now) } }
        assertSucceeded(first.sync())

        // The second device's edit meets the first one's on the server: the saved version wins.
        val result = second.sync()
        assertTrue(result.toString(), (result as SyncForegroundResult.Succeeded).requiresMasterActionConflictIds.size == 1)
        assertEquals("Анна Петрова", second.database.clientDao().getById(id)?.name)

        val session = second.session()
        val inbox = SyncConflictsStateHolder(
            loadInbox = { second.conflictExecutor.loadInbox(session.accountId, session.deviceId) },
            resolve = { conflictId, resolution ->
                second.conflictExecutor.resolve(session.accountId, session.deviceId, conflictId, resolution)
            },
            onInboxLoaded = second.coordinator::conflictInboxDidLoad,
            coroutineScope = scope,
        )
        composeRule.setContent { SyncConflictInboxDestination(inbox, onBack = {}, onOpenConflict = {}) }
        val loaded = await(inbox.conflictsState) { it.screen is SyncConflictsScreenState.Loaded }
        val conflict = (loaded.screen as SyncConflictsScreenState.Loaded).snapshot.serverConflicts.single()
        assertEquals("Анна Иванова", (conflict.losing as SyncClientRecord).name)
        assertEquals("Анна Петрова", (conflict.winning as SyncClientRecord).name)
        second.awaitStatus { it.conflictBadgeCount == 1 }
        composeRule.onNodeWithText("Анна Петрова").assertIsDisplayed()

        inbox.requestResolution(conflict.id, SyncConflictResolution.KEPT_WINNING)
        inbox.confirmResolution()
        await(inbox.conflictsState) { it.toast?.message == SyncConflictsMessage.RESOLVED }
        await(inbox.conflictsState) { state ->
            (state.screen as? SyncConflictsScreenState.Loaded)?.snapshot?.serverConflicts?.isEmpty() == true
        }
        second.awaitStatus { it.conflictBadgeCount == 0 }
    }

    @Test
    fun initialUploadFromTheAccountScreenBindsAnAccount() = runBlocking<Unit> {
        startServer()
        val id = UUID.randomUUID()
        first.write { insertClient(client(id, "Анна", now)) }
        first.register(EMAIL, PASSWORD, server)
        first.coordinator.authenticationStateDidChange(true)
        // The device has data and the account has none: the master is asked to send it.
        first.awaitStatus { it.actionRequired == SyncActionRequired.INITIAL_UPLOAD }

        // The settings card and the account screen show the sync status; the account screen leads to the choice.
        val surface = SyncSurfaceViewModel(first.coordinator)
        val access = AccountAccessViewModel(first.sessionManager, AuthDeviceMetadata("Robolectric", "0.2.0"))
        val dataSource = dataSource(first) { _, _ -> false }
        var choosing by mutableStateOf(false)
        composeRule.setContent {
            if (choosing) {
                SyncDataSourceDestination(dataSource, onBack = { choosing = false })
            } else {
                Column {
                    SettingsAccountCard(access, onOpen = {}, syncPresenter = surface)
                    AccountDestination(access, {}, {}, {}, syncPresenter = surface, onOpenDataSource = { choosing = true })
                }
            }
        }
        cardStatus().assertTextEquals(string(R.string.sync_status_needs_data_source))
        awaitNode("account-sync-status-error")
        composeRule.onNodeWithText(string(R.string.sync_account_error_action_required)).assertIsDisplayed()
        composeRule.onNodeWithTag("account-sync-authority-choice-link").performScrollTo().performClick()
        composeRule.waitForIdle()
        await(dataSource.dataSourceState) { it.step == SyncDataSourceStep.InitialUploadReady && !it.isBusy }
        composeRule.onNodeWithText("Отправить данные на сервер").performClick()
        await(dataSource.dataSourceState) { it.step == SyncDataSourceStep.Synchronized }
        first.awaitStatus { it.actionRequired == null && !it.isRunning }
        choosing = false
        cardStatus().assertTextEquals(string(R.string.settings_account_status_neutral))
        awaitNode("account-sync-status-last-success")
        composeRule.onNodeWithTag("account-sync-status-error").assertDoesNotExist()

        // An empty device signing in to the bound account adopts its data.
        second.logIn(EMAIL, PASSWORD)
        second.signedIn()
        assertEquals("Анна", second.database.clientDao().getById(id)?.name)
    }

    @Test
    fun rejectedChangeHoldsBackPushesUntilItIsEdited() = runBlocking<Unit> {
        bindBoth()
        val clientId = UUID.randomUUID()
        val packageId = UUID.randomUUID()
        val visits = List(2) { UUID.randomUUID() }
        first.write {
            insertClient(client(clientId, "Анна", now))
            insertClientPackage(
                ClientPackage.createOrNull(packageId, clientId, "Абонемент", 1, DomainTime.PACKAGE_DAY_ZONE, createdAt = now)!!,
            )
            visits.forEach { insertAppointment(visit(it, clientId, now)) }
        }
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
        assertSucceeded(first.sync())
        assertEquals(1, (second.sync() as SyncForegroundResult.Succeeded).rejectedChangeCount)

        // While the rejected write-off stands, later changes stay on the device.
        val laterId = UUID.randomUUID()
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
        startServer()
        val onServer = UUID.randomUUID()
        val onDevice = UUID.randomUUID()
        first.register(EMAIL, PASSWORD, server)
        first.signedIn()
        first.write { insertClient(client(onServer, "Анна", now)) }
        assertSucceeded(first.sync())
        second.write { insertClient(client(onDevice, "Борис", now)) }
        second.logIn(EMAIL, PASSWORD)
        second.coordinator.authenticationStateDidChange(true)
        // Both sides have data: the master has to choose.
        second.awaitStatus { it.actionRequired == SyncActionRequired.GRAPH_CHOICE }

        val backup = File.createTempFile("server-backup", ".json")
        val dataSource = dataSource(second) { uri, json -> File(URI(uri)).writeText(json).let { true } }
        dataSource.load()
        await(dataSource.dataSourceState) { it.step == SyncDataSourceStep.AwaitingChoice && !it.isBusy }
        dataSource.chooseUseDevice()
        await(dataSource.dataSourceState) { it.awaits(SyncInitialAuthorityPhase.AWAITING_OPPOSITE_GRAPH_BACKUP) }
        // The server's data is what gets replaced, so it is saved first.
        dataSource.saveBackup()
        await(dataSource.dataSourceState) { it.exportEffect != null }
        dataSource.onBackupDocumentResult(backup.toURI().toString())
        await(dataSource.dataSourceState) { it.awaits(SyncInitialAuthorityPhase.AWAITING_DESTRUCTIVE_CONFIRMATION) }
        assertTrue(backup.readText().contains("Анна"))
        dataSource.requestReplaceServer()
        dataSource.confirmReplaceServer()
        await(dataSource.dataSourceState) { it.awaits(SyncInitialAuthorityPhase.READY_FOR_REMOTE_MUTATION) }
        dataSource.continueOperation()
        await(dataSource.dataSourceState) { it.step == SyncDataSourceStep.Synchronized }

        val session = second.session()
        val serverGraph = second.stager.stageFullGraph(session.accountId, session.deviceId).records
        assertEquals(listOf(onDevice), serverGraph.map { it.id })
        assertEquals("Борис", second.database.clientDao().getById(onDevice)?.name)
        backup.delete()
    }

    @Test
    fun expiredCursorLeadsToAFullDownload() = runBlocking<Unit> {
        bindBoth(logRetention = 2)
        val ids = List(3) { UUID.randomUUID() }
        ids.forEachIndexed { index, id ->
            first.write { insertClient(client(id, "Клиент $index", now)) }
            assertSucceeded(first.sync())
        }

        // The log kept only the last two changes, so the second device downloads everything again.
        assertSucceeded(second.sync())
        assertEquals(ids.map { "Клиент ${ids.indexOf(it)}" }, ids.map { second.database.clientDao().getById(it)?.name })
    }

    private fun startServer(logRetention: Int = Int.MAX_VALUE) {
        SyncStandInServer(server.tokens, logRetention = logRetention).attachTo(server.httpServer)
        server.start()
    }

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

    private fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    private fun cardStatus() = composeRule.onNodeWithTag("settings-account-status", useUnmergedTree = true)

    private fun awaitNode(tag: String): SemanticsNodeInteraction {
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        return composeRule.onNodeWithTag(tag)
    }

    private fun SyncDataSourceUiState.awaits(phase: SyncInitialAuthorityPhase): Boolean =
        (step as? SyncDataSourceStep.Awaiting)?.phase == phase && !isBusy

    private suspend fun <State> await(flow: StateFlow<State>, condition: (State) -> Boolean): State =
        withTimeoutOrNull(20_000) { flow.first(condition) } ?: throw AssertionError("state stayed ${flow.value}")

    private fun assertSucceeded(result: SyncForegroundResult) =
        assertTrue(result.toString(), result is SyncForegroundResult.Succeeded)

    private fun client(id: UUID, name: String, now: Instant): Client =
        Client.createOrNull(id = id, name = name, createdAt = now)!!

    private fun visit(id: UUID, clientId: UUID, now: Instant): Appointment = Appointment.createOrNull(
        id = id,
        clientId = clientId,
        startsAt = now.minusSeconds(86_400),
        status = AppointmentStatus.COMPLETED,
        createdAt = now,
    )!!

    private fun usage(id: UUID, packageId: UUID, appointmentId: UUID, now: Instant): PackageUsage =
        PackageUsage.createOrNull(
            id = id,
            packageId = packageId,
            appointmentId = appointmentId,
            usedAt = LocalDate.of(2025, 3, 1).atStartOfDay(DomainTime.PACKAGE_DAY_ZONE).toInstant(),
            createdAt = now,
        )!!

    private companion object {
        const val EMAIL = "master@example.com"
        const val PASSWORD = "correct horse battery staple"
    }
}
