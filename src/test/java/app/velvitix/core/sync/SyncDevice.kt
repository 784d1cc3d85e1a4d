/*
 * Builds one complete sync participant for tests that involve several devices. Each device has an
 * in-memory Room database, a temporary directory of its own for the session files, an
 * AuthSessionManager pointed at the given server, and the sync components. Its transaction runner
 * reports each commit to the coordinator. The components and the runner share the database and the
 * store write gate, so writes and sync work on the same store. Callers register or log in first,
 * then call signedIn or sync, write data through write, and finally call close.
 */
package app.velvitix.core.sync

import android.content.Context
import androidx.room.Room
import app.velvitix.app.environment.AccountSyncComponents
import app.velvitix.core.auth.session.AuthDeviceMetadata
import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.auth.session.AuthSessionState
import app.velvitix.core.auth.session.AuthSessionView
import app.velvitix.core.auth.session.FileAuthCredentialVault
import app.velvitix.core.auth.session.FileAuthInstallationSentinel
import app.velvitix.core.auth.session.KeystoreAuthSessionCipher
import app.velvitix.core.auth.transport.OkHttpAuthTransport
import app.velvitix.core.common.coroutines.AppDispatchers
import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.data.transaction.AppointmentChangeSignal
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.RoomVelvitixTransactionRunner
import app.velvitix.core.data.transaction.SyncChangeSignallingTransactionRunner
import app.velvitix.core.data.transaction.VelvitixStoreWriteGate
import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.sync.execution.SyncForegroundResult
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
 * sync components built by AccountSyncComponents.production, as the app's container builds them.
 */
internal class SyncDevice(context: Context, server: AuthStandInServer, scope: CoroutineScope, name: String) {
    /**
     * The database lives in memory, so each device starts empty and loses everything when closed.
     */
    val database: VelvitixDatabase = Room.inMemoryDatabaseBuilder(context, VelvitixDatabase::class.java).build()
    /**
     * Named after the device, so that separate devices keep separate session and sentinel files.
     */
    private val directory: File = Files.createTempDirectory(name).toFile()
    private val clock: Clock = Clock.systemUTC()
    private val persistenceClock = PersistenceClock(clock)
    /**
     * The same gate instance goes to the sync components and to the Room runner, so both
     * coordinate on it.
     */
    private val storeWriteGate = VelvitixStoreWriteGate()
    /**
     * One HTTP client serves both authentication and sync.
     */
    private val httpClient = OkHttpAuthTransport.defaultClient()
    private val baseUrl = server.baseUrl

    /**
     * The session manager stores its session in this device's directory, encrypted with a key
     * named after the device.
     */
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

    /** The sync part as the app's container builds it. */
    private val components = AccountSyncComponents.production(
        applicationContext = context,
        applicationScope = scope,
        database = database,
        storeWriteGate = storeWriteGate,
        appointmentChangeSignal = AppointmentChangeSignal(),
        sessionManager = sessionManager,
        httpClient = httpClient,
        baseUrl = baseUrl,
        clock = clock,
        uuidGenerator = UuidGenerator(UUID::randomUUID),
        dispatchers = AppDispatchers(Dispatchers.Default, Dispatchers.IO),
    )
    /**
     * Exposed so tests can drive each sync stage directly instead of through the coordinator.
     */
    val stager = components.stager
    val authorityExecutor = components.authorityExecutor
    val foregroundExecutor = components.foregroundExecutor
    val backupPreparer = components.backupPreparer
    val conflictExecutor = components.conflictExecutor
    val coordinator = components.coordinator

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

    /**
     * Runs the whole registration flow with the confirmation code the server recorded for this
     * email; sentCodes.getValue throws if no code was sent.
     */
    suspend fun register(email: String, password: String, server: AuthStandInServer): AuthSessionView {
        val attempt = sessionManager.beginRegistration(email)
        sessionManager.submitRegistration(attempt)
        sessionManager.confirmRegistration(attempt, server.sentCodes.getValue(email))
        return sessionManager.completeRegistration(attempt, password, DEVICE)
    }

    suspend fun logIn(email: String, password: String): AuthSessionView = sessionManager.logIn(email, password, DEVICE)

    /**
     * Throws ClassCastException unless the device is signed in, so call it only after register or
     * logIn.
     */
    suspend fun session(): AuthSessionView = (sessionManager.loadState() as AuthSessionState.Authenticated).session

    /** What the platform bindings do when the session becomes authenticated; returns once that run is over. */
    suspend fun signedIn() {
        // Tells the coordinator that the session is authenticated, then waits for a finished run
        // with a recorded success.
        coordinator.authenticationStateDidChange(true)
        awaitStatus { it.lastSuccessAt != null && !it.isRunning }
    }

    /**
     * Waits up to 20 s for a status that matches condition and otherwise fails with the last
     * status, so a stuck sync ends the test instead of hanging it.
     */
    suspend fun awaitStatus(condition: (SyncStatusSnapshot) -> Boolean): SyncStatusSnapshot =
        withTimeoutOrNull(20_000) { coordinator.status.first(condition) }
            ?: throw AssertionError("sync status stayed ${coordinator.status.value}")

    /**
     * One foreground run for the signed-in account and device, bypassing the coordinator's
     * scheduling.
     */
    suspend fun sync(): SyncForegroundResult = session().let { foregroundExecutor.runOnce(it.accountId, it.deviceId) }

    /**
     * Runs block in one transaction that always asks to commit; the check fails the caller with
     * the result's text if the transaction was not committed.
     */
    suspend fun write(block: suspend VelvitixWriteScope.() -> Unit) {
        val result = transactionRunner.write<Unit, Nothing> {
            block()
            VelvitixTransactionDecision.Commit(Unit)
        }
        check(result is VelvitixTransactionResult.Committed) { result.toString() }
    }

    fun close() {
        // Releases the in-memory database and deletes the session files; the device cannot be used
        // afterwards.
        database.close()
        directory.deleteRecursively()
    }

    private companion object {
        /**
         * Every device reports the same device metadata to the server.
         */
        val DEVICE = AuthDeviceMetadata("Robolectric", "0.2.0")
    }
}
