package app.velvitix.core.sync

import android.content.Context
import androidx.room.Room
import app.velvitix.core.auth.session.AccountSyncCredential
import app.velvitix.core.auth.session.AuthDeviceMetadata
import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.auth.session.AuthSessionState
import app.velvitix.core.auth.session.AuthSessionView
import app.velvitix.core.auth.session.FileAuthCredentialVault
import app.velvitix.core.auth.session.FileAuthInstallationSentinel
import app.velvitix.core.auth.session.KeystoreAuthSessionCipher
import app.velvitix.core.auth.transport.OkHttpAuthTransport
import app.velvitix.core.data.transaction.AppointmentChangeSignal
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.RoomVelvitixTransactionRunner
import app.velvitix.core.data.transaction.SyncChangeSignallingTransactionRunner
import app.velvitix.core.data.transaction.VelvitixStoreWriteGate
import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.sync.binding.SyncInitialAuthorityFlowExecutor
import app.velvitix.core.sync.binding.SyncInitialBindingLifecycleActions
import app.velvitix.core.sync.binding.SyncServerGraphBackupPreparer
import app.velvitix.core.sync.execution.SyncConflictExecutor
import app.velvitix.core.sync.execution.SyncForegroundExecutor
import app.velvitix.core.sync.execution.SyncForegroundResult
import app.velvitix.core.sync.execution.SyncPushExecutor
import app.velvitix.core.sync.execution.SyncReadExecutor
import app.velvitix.core.sync.execution.SyncReadFullGraphStager
import app.velvitix.core.sync.transport.OkHttpSyncConflictTransport
import app.velvitix.core.sync.transport.OkHttpSyncGraphUploadTransport
import app.velvitix.core.sync.transport.OkHttpSyncPushTransport
import app.velvitix.core.sync.transport.OkHttpSyncReadTransport
import app.velvitix.core.sync.transport.SyncVerifiedCredentialProvider
import app.velvitix.core.sync.trigger.SyncAutoTriggerCoordinator
import app.velvitix.core.sync.trigger.SyncConflictBadge
import app.velvitix.core.sync.trigger.SyncStatusSnapshot
import app.velvitix.stubs.auth.AuthStandInServer
import java.io.File
import java.nio.file.Files
import java.time.Clock
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One installation of the app as far as sync goes: its own database and signed-in session, with the
 * sync components joined the way the app's container joins them (AccountSyncComponents.production).
 */
internal class SyncDevice(context: Context, server: AuthStandInServer, scope: CoroutineScope, name: String) {
    val database: VelvitixDatabase = Room.inMemoryDatabaseBuilder(context, VelvitixDatabase::class.java).build()
    private val directory: File = Files.createTempDirectory(name).toFile()
    private val clock: Clock = Clock.systemUTC()
    private val persistenceClock = PersistenceClock(clock)
    private val storeWriteGate = VelvitixStoreWriteGate()
    private val httpClient = OkHttpAuthTransport.defaultClient()
    private val baseUrl = server.baseUrl

    val sessionManager = AuthSessionManager(
        OkHttpAuthTransport(baseUrl, httpClient),
        FileAuthCredentialVault(
            File(directory, "session-store.v1"),
            // One key per installation, as two phones would have.
            KeystoreAuthSessionCipher("app.velvitix.auth.session.$name"),
            FileAuthInstallationSentinel(File(directory, "installation-prepared.v1")),
            Dispatchers.IO,
        ),
        scope,
        clock,
    )

    /** What the app's SessionManagerSyncCredentialProvider does: every request takes the session's credential. */
    private val credentials = object : SyncVerifiedCredentialProvider {
        override suspend fun credential(accountId: UUID, deviceId: UUID): AccountSyncCredential =
            sessionManager.syncCredential(accountId, deviceId)

        override suspend fun replacementCredential(afterUnauthorized: AccountSyncCredential): AccountSyncCredential =
            sessionManager.replacementSyncCredential(afterUnauthorized)

        override suspend fun invalidateSession(afterRepeatUnauthorized: AccountSyncCredential) =
            sessionManager.invalidateSessionAfterUnauthorized(afterRepeatUnauthorized)
    }

    val stager = SyncReadFullGraphStager(OkHttpSyncReadTransport(baseUrl, httpClient), credentials)
    private val readCoordinator = SyncReadPublicationCoordinator(
        database,
        storeWriteGate,
        persistenceClock,
        AppointmentChangeSignal(),
    )
    val authorityExecutor = SyncInitialAuthorityFlowExecutor(
        database,
        SyncInitialBindingLifecycleActions(database, persistenceClock),
        OkHttpSyncGraphUploadTransport(baseUrl, httpClient),
        credentials,
        stager,
        readCoordinator,
        persistenceClock,
        UUID::randomUUID,
    )
    val foregroundExecutor = SyncForegroundExecutor(
        SyncReadExecutor(readCoordinator, stager),
        SyncPushExecutor(
            SyncBatchPreparationCoordinator(database, storeWriteGate, persistenceClock, UUID::randomUUID),
            SyncPushResponseApplicationCoordinator(database, storeWriteGate, persistenceClock),
            OkHttpSyncPushTransport(baseUrl, httpClient),
            credentials,
        ),
        authorityExecutor,
    )
    val backupPreparer = SyncServerGraphBackupPreparer(
        { Room.inMemoryDatabaseBuilder(context, VelvitixDatabase::class.java).build() },
        Dispatchers.Default,
    )
    val conflictExecutor = SyncConflictExecutor(database, OkHttpSyncConflictTransport(baseUrl, httpClient), credentials)

    val coordinator = SyncAutoTriggerCoordinator(
        scope = scope,
        clock = clock,
        runFullSync = { session().let { foregroundExecutor.runOnce(it.accountId, it.deviceId) } },
        pendingChangeCount = { database.syncOutboxDao().countPending() },
        loadConflictBadge = {
            val session = session()
            conflictExecutor.loadInbox(session.accountId, session.deviceId)?.let { inbox ->
                SyncConflictBadge(inbox.serverConflicts.map { it.id }.toSet(), inbox.localRejections.size)
            }
        },
    )

    /** The app's writes: every committed one tells the sync coordinator, as the container wires it. */
    val transactionRunner = SyncChangeSignallingTransactionRunner(
        RoomVelvitixTransactionRunner(
            database = database,
            persistenceClock = persistenceClock,
            zoneIdProvider = { ZoneId.of("Europe/Moscow") },
            generateId = UUID::randomUUID,
            storeWriteGate = storeWriteGate,
        ),
        coordinator::mutationDidPersist,
    )

    suspend fun register(email: String, password: String, server: AuthStandInServer): AuthSessionView {
        val attempt = sessionManager.beginRegistration(email)
        sessionManager.submitRegistration(attempt)
        sessionManager.confirmRegistration(attempt, server.sentCodes.getValue(email))
        return sessionManager.completeRegistration(attempt, password, DEVICE)
    }

    suspend fun logIn(email: String, password: String): AuthSessionView = sessionManager.logIn(email, password, DEVICE)

    suspend fun session(): AuthSessionView = (sessionManager.loadState() as AuthSessionState.Authenticated).session

    /** What the platform bindings do when the session becomes authenticated; returns once that run is over. */
    suspend fun signedIn() {
        coordinator.authenticationStateDidChange(true)
        awaitStatus { it.lastSuccessAt != null && !it.isRunning }
    }

    suspend fun awaitStatus(condition: (SyncStatusSnapshot) -> Boolean): SyncStatusSnapshot =
        withTimeoutOrNull(20_000) { coordinator.status.first(condition) }
            ?: throw AssertionError("sync status stayed ${coordinator.status.value}")

    suspend fun sync(): SyncForegroundResult = session().let { foregroundExecutor.runOnce(it.accountId, it.deviceId) }

    suspend fun write(block: suspend VelvitixWriteScope.() -> Unit) {
        val result = transactionRunner.write<Unit, Nothing> {
            block()
            VelvitixTransactionDecision.Commit(Unit)
        }
        check(result is VelvitixTransactionResult.Committed) { result.toString() }
    }

    fun close() {
        database.close()
        directory.deleteRecursively()
    }

    private companion object {
        val DEVICE = AuthDeviceMetadata("Robolectric", "0.2.0")
    }
}
