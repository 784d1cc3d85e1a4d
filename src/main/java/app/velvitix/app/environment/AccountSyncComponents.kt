/*
 * Builds the account sync object graph from app-wide dependencies and returns the few entry points
 * the rest of the app uses. One PersistenceClock, one session-backed credential provider, one read
 * stager and one read publication coordinator are each created once and shared. Because they are
 * shared, the initial authority flow and the regular read path stage and publish server data the
 * same way. Full syncs and conflict badge loads read the session state on each call, so they
 * follow logins and logouts without the graph being rebuilt.
 */
package app.velvitix.app.environment

import android.content.Context
import androidx.room.Room
import app.velvitix.core.auth.session.AuthSessionManager
import app.velvitix.core.auth.session.AuthSessionManagerException
import app.velvitix.core.auth.session.AuthSessionState
import app.velvitix.core.common.coroutines.AppDispatchers
import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.data.transaction.AppointmentChangeSignal
import app.velvitix.core.data.transaction.VelvitixStoreWriteGate
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.sync.SyncBatchPreparationCoordinator
import app.velvitix.core.sync.SyncPushResponseApplicationCoordinator
import app.velvitix.core.sync.SyncReadPublicationCoordinator
import app.velvitix.core.sync.binding.SyncInitialAuthorityFlowExecutor
import app.velvitix.core.sync.binding.SyncInitialBindingLifecycleActions
import app.velvitix.core.sync.binding.SyncServerGraphBackupPreparer
import app.velvitix.core.sync.execution.SyncConflictExecutor
import app.velvitix.core.sync.execution.SyncForegroundExecutor
import app.velvitix.core.sync.execution.SyncPushExecutor
import app.velvitix.core.sync.execution.SyncReadExecutor
import app.velvitix.core.sync.execution.SyncReadFullGraphStager
import app.velvitix.core.sync.transport.OkHttpSyncConflictTransport
import app.velvitix.core.sync.transport.OkHttpSyncGraphUploadTransport
import app.velvitix.core.sync.transport.OkHttpSyncPushTransport
import app.velvitix.core.sync.transport.OkHttpSyncReadTransport
import app.velvitix.core.sync.trigger.SyncAutoTriggerCoordinator
import app.velvitix.core.sync.trigger.SyncConflictBadge
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import java.time.Clock

/**
 * Carrier for the sync entry points built by production. The fields are the same instances that
 * the coordinator's callbacks and the executors use internally, so objects such as the shared
 * stager exist only once.
 */
internal class AccountSyncComponents(
    val coordinator: SyncAutoTriggerCoordinator,
    val foregroundExecutor: SyncForegroundExecutor,
    val authorityExecutor: SyncInitialAuthorityFlowExecutor,
    val conflictExecutor: SyncConflictExecutor,
    val backupPreparer: SyncServerGraphBackupPreparer,
    val stager: SyncReadFullGraphStager,
    val sessionManager: AuthSessionManager,
) {
    companion object {
        /**
         * Builds every object in dependency order. Transports and the credential provider come
         * first, then the read, push and authority executors, then the foreground executor that
         * combines them. The auto-trigger coordinator comes last, because its callbacks close over
         * that executor and the conflict executor.
         */
        fun production(
            applicationContext: Context,
            applicationScope: CoroutineScope,
            database: VelvitixDatabase,
            storeWriteGate: VelvitixStoreWriteGate,
            appointmentChangeSignal: AppointmentChangeSignal,
            sessionManager: AuthSessionManager,
            httpClient: OkHttpClient,
            baseUrl: String,
            clock: Clock,
            uuidGenerator: UuidGenerator,
            dispatchers: AppDispatchers,
        ): AccountSyncComponents {
            val persistenceClock = PersistenceClock(clock)
            // A single provider backed by the session manager is given to every sync component
            // that calls a transport, so all sync requests draw credentials from the same session.
            val credentialProvider = SessionManagerSyncCredentialProvider(sessionManager)
            val readTransport = OkHttpSyncReadTransport(baseUrl, httpClient)
            // The authority flow and the read executor share this stager, and the same instance is
            // exposed as a field.
            val stager = SyncReadFullGraphStager(readTransport, credentialProvider)
            // Publication is built with the shared store write gate and the appointment change
            // signal parameter, the same objects the rest of the app receives.
            val readCoordinator = SyncReadPublicationCoordinator(
                database = database,
                storeWriteGate = storeWriteGate,
                persistenceClock = persistenceClock,
                appointmentChangeSignal = appointmentChangeSignal,
            )
            val actions = SyncInitialBindingLifecycleActions(database, persistenceClock)
            val authorityExecutor = SyncInitialAuthorityFlowExecutor(
                database = database,
                lifecycleActions = actions,
                uploadTransport = OkHttpSyncGraphUploadTransport(baseUrl, httpClient),
                credentialProvider = credentialProvider,
                stager = stager,
                publication = readCoordinator,
                persistenceClock = persistenceClock,
                generateId = uuidGenerator::generate,
            )
            // Reuses the read coordinator and stager built above rather than new ones, so regular
            // reads publish through the same path as the authority flow.
            val readExecutor = SyncReadExecutor(readCoordinator, stager)
            // Preparation, response application and the push transport are built inline because
            // nothing else here needs them. Preparation and application share the write gate and
            // clock with the read side.
            val pushExecutor = SyncPushExecutor(
                preparation = SyncBatchPreparationCoordinator(
                    database = database,
                    storeWriteGate = storeWriteGate,
                    persistenceClock = persistenceClock,
                    generateId = uuidGenerator::generate,
                ),
                application = SyncPushResponseApplicationCoordinator(
                    database = database,
                    storeWriteGate = storeWriteGate,
                    persistenceClock = persistenceClock,
                ),
                transport = OkHttpSyncPushTransport(baseUrl, httpClient),
                credentialProvider = credentialProvider,
            )
            val foregroundExecutor = SyncForegroundExecutor(readExecutor, pushExecutor, authorityExecutor)
            val conflictExecutor = SyncConflictExecutor(
                database = database,
                transport = OkHttpSyncConflictTransport(baseUrl, httpClient),
                credentialProvider = credentialProvider,
            )
            // Each callback looks up the session state at call time. runFullSync throws a
            // REQUIRES_LOGIN exception when the state is anything but Authenticated, while
            // loadConflictBadge returns null in that case. pendingChangeCount queries the outbox
            // DAO on every call.
            val coordinator = SyncAutoTriggerCoordinator(
                scope = applicationScope,
                clock = clock,
                runFullSync = {
                    when (val state = sessionManager.loadState()) {
                        is AuthSessionState.Authenticated ->
                            foregroundExecutor.runOnce(state.session.accountId, state.session.deviceId)

                        else ->
                            throw AuthSessionManagerException(AuthSessionManagerException.Kind.REQUIRES_LOGIN)
                    }
                },
                pendingChangeCount = { database.syncOutboxDao().countPending() },
                loadConflictBadge = {
                    val state = sessionManager.loadState()
                    if (state is AuthSessionState.Authenticated) {
                        // A null inbox gives a null badge. Server conflict ids are collected into
                        // a set, so ids a, a and b count as two open conflicts, while the
                        // rejection count is the raw list size.
                        conflictExecutor.loadInbox(state.session.accountId, state.session.deviceId)?.let { inbox ->
                            SyncConflictBadge(
                                openServerConflictIds = inbox.serverConflicts.map { it.id }.toSet(),
                                unresolvedRejectionCount = inbox.localRejections.size,
                            )
                        }
                    } else {
                        null
                    }
                },
            )
            // The backup preparer's factory builds a new in-memory Room database each time it is
            // invoked, separate from the on-disk database.
            return AccountSyncComponents(
                coordinator = coordinator,
                foregroundExecutor = foregroundExecutor,
                authorityExecutor = authorityExecutor,
                conflictExecutor = conflictExecutor,
                backupPreparer = SyncServerGraphBackupPreparer(
                    scratchDatabaseFactory = {
                        Room.inMemoryDatabaseBuilder(applicationContext, VelvitixDatabase::class.java).build()
                    },
                    computationDispatcher = dispatchers.computation,
                ),
                stager = stager,
                sessionManager = sessionManager,
            )
        }
    }
}
