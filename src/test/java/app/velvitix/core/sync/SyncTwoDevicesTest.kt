package app.velvitix.core.sync

import android.app.Application
import app.velvitix.core.domain.model.Client
import app.velvitix.core.sync.execution.SyncActionRequired
import app.velvitix.core.sync.execution.SyncForegroundResult
import app.velvitix.core.sync.wire.SyncClientRecord
import app.velvitix.core.sync.wire.SyncConflictResolution
import app.velvitix.feature.backup.data.UnavailableBackupExportOperations
import app.velvitix.feature.sync.data.AccountSyncDataSourceGateway
import app.velvitix.feature.sync.data.SyncDataSourceStep
import app.velvitix.feature.sync.ui.SyncConflictsMessage
import app.velvitix.feature.sync.ui.SyncConflictsScreenState
import app.velvitix.feature.sync.ui.SyncConflictsStateHolder
import app.velvitix.feature.sync.ui.SyncConflictsUiState
import app.velvitix.feature.sync.ui.SyncDataSourceStateHolder
import app.velvitix.feature.sync.ui.SyncDataSourceUiState
import app.velvitix.stubs.auth.AndroidKeyStoreStandIn
import app.velvitix.stubs.auth.AuthStandInServer
import app.velvitix.stubs.sync.SyncStandInServer
import java.time.Clock
import java.time.Instant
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
    private val server = AuthStandInServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var first: SyncDevice
    private lateinit var second: SyncDevice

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
        first.write { insertClient(client(id, "Анна", now)) }
        first.awaitStatus { it.pendingChangeCount == 1 }

        // Going to the background with a pending change flushes it at once.
        assertTrue(first.coordinator.appDidEnterBackground())
        first.coordinator.runBackgroundFlush()
        assertEquals(0, first.database.syncOutboxDao().countPending())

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
        inbox.load()
        val loaded = await(inbox.conflictsState) { it.screen is SyncConflictsScreenState.Loaded }
        val conflict = (loaded.screen as SyncConflictsScreenState.Loaded).snapshot.serverConflicts.single()
        assertEquals("Анна Иванова", (conflict.losing as SyncClientRecord).name)
        assertEquals("Анна Петрова", (conflict.winning as SyncClientRecord).name)
        second.awaitStatus { it.conflictBadgeCount == 1 }

        inbox.requestResolution(conflict.id, SyncConflictResolution.KEPT_WINNING)
        inbox.confirmResolution()
        await(inbox.conflictsState) { it.toast?.message == SyncConflictsMessage.RESOLVED }
        await(inbox.conflictsState) { state ->
            (state.screen as? SyncConflictsScreenState.Loaded)?.snapshot?.serverConflicts?.isEmpty() == true
        }
        second.awaitStatus { it.conflictBadgeCount == 0 }
    }

    @Test
    fun initialUploadBindsAnAccount() = runBlocking<Unit> {
        startServer()
        val id = UUID.randomUUID()
        first.write { insertClient(client(id, "Анна", now)) }
        first.register(EMAIL, PASSWORD, server)
        first.coordinator.authenticationStateDidChange(true)
        // The device has data and the account has none: the master is asked to send it.
        first.awaitStatus { it.actionRequired == SyncActionRequired.INITIAL_UPLOAD }

        val dataSource = SyncDataSourceStateHolder(
            gateway = AccountSyncDataSourceGateway(
                first.sessionManager,
                first.foregroundExecutor,
                first.authorityExecutor,
                first.stager,
                first.backupPreparer,
                UnavailableBackupExportOperations,
                { _, _ -> false },
                Clock.systemUTC(),
            ),
            onSyncTopologyChanged = first.coordinator::runManually,
            coroutineScope = scope,
        )
        dataSource.load()
        await(dataSource.dataSourceState) { it.step == SyncDataSourceStep.InitialUploadReady && !it.isBusy }
        dataSource.continueOperation()
        await(dataSource.dataSourceState) { it.step == SyncDataSourceStep.Synchronized }

        // An empty device signing in to the bound account adopts its data.
        second.logIn(EMAIL, PASSWORD)
        second.signedIn()
        assertEquals("Анна", second.database.clientDao().getById(id)?.name)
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

    private suspend fun <State> await(flow: StateFlow<State>, condition: (State) -> Boolean): State =
        withTimeoutOrNull(20_000) { flow.first(condition) } ?: throw AssertionError("state stayed ${flow.value}")

    private fun assertSucceeded(result: SyncForegroundResult) =
        assertTrue(result.toString(), result is SyncForegroundResult.Succeeded)

    private fun client(id: UUID, name: String, now: Instant): Client =
        Client.createOrNull(id = id, name = name, createdAt = now)!!

    private companion object {
        const val EMAIL = "master@example.com"
        const val PASSWORD = "correct horse battery staple"
    }
}
