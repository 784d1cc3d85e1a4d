/*
 * Replaces all business data in the Room database with a restore plan. restore runs inside the
 * store write gate and one Room transaction: it first settles the stored sync lifecycle state,
 * then empties the business tables, then inserts the plan's collections, deleting in exactly the
 * reverse of the insert order. When the gate reports a commit, an appointment change signal is
 * published and the root reset token is returned, which callers can later read or acknowledge
 * through the gate pass-throughs. Sync barrier and sync validation exceptions become
 * BlockedBySyncLifecycle, SQLite errors become Failure, and cancellation is rethrown.
 */
package app.velvitix.core.backup.restore

import android.database.sqlite.SQLiteException
import androidx.room.withTransaction
import app.velvitix.core.backup.dto.BackupEnvelope
import app.velvitix.core.backup.mapping.BackupRestoreEntityPlan
import app.velvitix.core.data.transaction.AppointmentChangeSignal
import app.velvitix.core.data.transaction.PersistenceClock
import app.velvitix.core.data.transaction.StoreRestoreGateResult
import app.velvitix.core.data.transaction.VelvitixRootResetToken
import app.velvitix.core.data.transaction.VelvitixStoreWriteGate
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.dao.BackupRestoreWriteDataSource
import app.velvitix.core.sync.binding.SyncInitialAuthorityBlocker
import app.velvitix.core.sync.binding.SyncInitialAuthorityCancellationDisposition
import app.velvitix.core.sync.binding.SyncInitialAuthorityFlow
import app.velvitix.core.sync.binding.SyncInitialAuthorityPhase
import app.velvitix.core.sync.binding.SyncInitialAuthorityState
import app.velvitix.core.sync.state.SyncPushLifecyclePhase
import app.velvitix.core.sync.state.SyncReplicaPhase
import app.velvitix.core.sync.state.SyncStateActions
import app.velvitix.core.sync.state.SyncStateSingletons
import app.velvitix.core.sync.state.SyncStateValidationException
import java.util.concurrent.CancellationException

private suspend fun <Entity> insertIfNotEmpty(
    entities: List<Entity>,
    insert: suspend (List<Entity>) -> Unit
) {
    if (entities.isNotEmpty()) insert(entities)
}

/**
 * The write DAO defaults to the one taken from the same database whose transaction restore opens.
 */
internal class RoomBackupRestoreRepository(
    private val database: VelvitixDatabase,
    private val storeWriteGate: VelvitixStoreWriteGate,
    private val writeDataSource: BackupRestoreWriteDataSource = database.backupRestoreDao(),
    private val appointmentChangeSignal: AppointmentChangeSignal = AppointmentChangeSignal(),
    private val clock: PersistenceClock,
) {
    suspend fun restore(plan: BackupRestoreEntityPlan): BackupPersistenceRestoreResult {
        return try {
            when (
                val result = storeWriteGate.runRestore {
                    // All three steps share one transaction, so a throw from declareSyncEpoch or
                    // any DAO call rolls back every delete and insert made before it.
                    database.withTransaction {
                        // Sync state is checked first, so a barrier aborts before any business row
                        // is touched.
                        declareSyncEpoch()
                        deleteAllChildFirst()
                        insertAllParentFirst(plan)
                    }
                }
            ) {
                is StoreRestoreGateResult.Committed -> {
                    // Published only in the Committed branch, so a rejected or failed restore
                    // sends no change signal.
                    appointmentChangeSignal.publish()
                    BackupPersistenceRestoreResult.Committed(result.rootResetToken)
                }

                StoreRestoreGateResult.Rejected -> BackupPersistenceRestoreResult.Rejected
            }
        } catch (cancellation: CancellationException) {
            // Rethrown ahead of the other clauses so a cancelled coroutine stays cancelled instead
            // of turning into a result.
            throw cancellation
        } catch (barrier: RestoreSyncBarrierException) {
            BackupPersistenceRestoreResult.BlockedBySyncLifecycle
        } catch (validation: SyncStateValidationException) {
            // Validation errors from the sync state code are reported the same way as barriers.
            BackupPersistenceRestoreResult.BlockedBySyncLifecycle
        } catch (sqlite: SQLiteException) {
            // Only SQLiteException becomes Failure; any other exception escapes restore.
            BackupPersistenceRestoreResult.Failure
        }
    }

    /**
     * Закрывает сохранённые sync lifecycle до удаления и замены business rows.
     * Существующий replica state переводится в `replaceRequired`; отсутствующая
     * строка не создаётся. Если инвариант lifecycle нарушен, восстановление
     * прерывается через [RestoreSyncBarrierException].
     */
    private suspend fun declareSyncEpoch() {
        // One timestamp serves the replica update and both store-state calls, so they record the
        // same moment.
        val now = clock.now()
        val pushLifecycles = database.syncPushLifecycleDao().getAll()
        // More than one push lifecycle row aborts, as does a single row in any phase but PREPARED.
        if (pushLifecycles.size > 1) {
            throw RestoreSyncBarrierException()
        }
        pushLifecycles.singleOrNull()?.let { lifecycle ->
            if (lifecycle.phase != SyncPushLifecyclePhase.PREPARED.rawValue) {
                throw RestoreSyncBarrierException()
            }
            // Удаляются и lifecycle подготовленного push, и его frozen batch.
            database.syncPushLifecycleDao().deleteById(lifecycle.id)
            database.syncFrozenPushBatchDao().deleteById(lifecycle.id)
        }
        val initialLifecycles = database.syncInitialBindingLifecycleDao().getAll()
        if (initialLifecycles.size > 1) {
            throw RestoreSyncBarrierException()
        }
        // A null stored flow or blocker stays null; a non-null raw value that fromRawValue cannot
        // map aborts, and so does an unknown phase.
        initialLifecycles.singleOrNull()?.let { lifecycle ->
            val authorityState = SyncInitialAuthorityState(
                flow = lifecycle.flow?.let { raw -> SyncInitialAuthorityFlow.fromRawValue(raw) }
                    ?: if (lifecycle.flow == null) {
                        // For example, a stored flow that fromRawValue maps to null reaches the
                        // else branch and throws, while a stored null flow yields null here.
                        null
                    } else {
                        throw RestoreSyncBarrierException()
                    },
                phase = SyncInitialAuthorityPhase.fromRawValue(lifecycle.phase)
                    ?: throw RestoreSyncBarrierException(),
                blocker = lifecycle.blocker?.let { raw -> SyncInitialAuthorityBlocker.fromRawValue(raw) }
                    ?: if (lifecycle.blocker == null) {
                        null
                    } else {
                        throw RestoreSyncBarrierException()
                    },
            )
            // The lifecycle is deleted only if its decoded state is valid and its disposition is
            // not KEEP_LIFECYCLE_FOR_RECOVERY; a lifecycle kept for recovery blocks the restore
            // instead.
            if (
                !authorityState.isValid() ||
                authorityState.cancellationDisposition ==
                SyncInitialAuthorityCancellationDisposition.KEEP_LIFECYCLE_FOR_RECOVERY
            ) {
                throw RestoreSyncBarrierException()
            }
            database.syncInitialBindingLifecycleDao().deleteById(lifecycle.id)
        }
        // Очищаем outbox и отклонённые изменения прежнего store.
        database.syncOutboxDao().deleteAll()
        database.syncRejectedChangeDao().deleteAll()
        // The replica table follows the same single-row rule as the lifecycle tables.
        val replicaStates = database.syncReplicaStateDao().getAll()
        if (replicaStates.size > 1) {
            throw RestoreSyncBarrierException()
        }
        // A replica row is changed only if it exists. It must have the singleton id and a known
        // phase. Its active push batch, deleted above, is cleared so the replica starts from
        // REPLACE_REQUIRED.
        replicaStates.singleOrNull()?.let { state ->
            if (
                state.id != SyncStateSingletons.REPLICA_STATE_ID ||
                SyncReplicaPhase.fromRawValue(state.phase) == null
            ) {
                throw RestoreSyncBarrierException()
            }
            // copy keeps every other column of the existing row; only phase, active batch and
            // updatedAt change.
            database.syncReplicaStateDao().update(
                state.copy(
                    phase = SyncReplicaPhase.REPLACE_REQUIRED.rawValue,
                    activePushBatchId = null,
                    updatedAt = now,
                ),
            )
        }
        // Built from this database's DAOs, so its writes join the open transaction.
        val actions = stateActions()
        // Гарантируем наличие store-state, затем увеличиваем store revision.
        actions.initializeStoreStateIfNeeded(now)
        actions.bumpStoreRevision(now)
    }

    private fun stateActions(): SyncStateActions = SyncStateActions(
        replicaStateDao = database.syncReplicaStateDao(),
        frozenPushBatchDao = database.syncFrozenPushBatchDao(),
        storeStateDao = database.syncStoreStateDao(),
        pushLifecycleDao = database.syncPushLifecycleDao(),
        rejectedChangeDao = database.syncRejectedChangeDao(),
        outboxDao = database.syncOutboxDao(),
    )

    /**
     * Passes a token, such as one returned in a Committed result, to the gate and returns the
     * gate's answer unchanged.
     */
    fun acknowledgeRootReset(token: VelvitixRootResetToken): Boolean =
        storeWriteGate.acknowledgeRootReset(token)

    fun pendingRootResetToken(): VelvitixRootResetToken? =
        storeWriteGate.pendingRootResetToken()

    /**
     * Every business table is emptied whatever the plan's schema version, so a V1 restore also
     * leaves calendar-block and schedule tables empty.
     */
    private suspend fun deleteAllChildFirst() {
        writeDataSource.deleteScheduleDayOverrideIntervals()
        writeDataSource.deleteScheduleDayOverrides()
        writeDataSource.deleteWorkScheduleIntervals()
        writeDataSource.deleteWorkScheduleVersions()
        writeDataSource.deleteWorkSchedules()
        writeDataSource.deleteCalendarBlocks()
        writeDataSource.deleteAppointmentServiceLines()
        writeDataSource.deleteServices()
        writeDataSource.deleteExpenses()
        writeDataSource.deleteClientLedgerEntries()
        writeDataSource.deletePackageUsages()
        writeDataSource.deleteAppointments()
        writeDataSource.deleteClientPackages()
        writeDataSource.deleteClients()
    }

    /**
     * Empty collections are skipped rather than passed to the DAO.
     */
    private suspend fun insertAllParentFirst(plan: BackupRestoreEntityPlan) {
        if (plan.clients.isNotEmpty()) {
            writeDataSource.insertClients(plan.clients)
        }
        if (plan.clientPackages.isNotEmpty()) {
            writeDataSource.insertClientPackages(plan.clientPackages)
        }
        if (plan.appointments.isNotEmpty()) {
            writeDataSource.insertAppointments(plan.appointments)
        }
        if (plan.packageUsages.isNotEmpty()) {
            writeDataSource.insertPackageUsages(plan.packageUsages)
        }
        if (plan.clientLedgerEntries.isNotEmpty()) {
            writeDataSource.insertClientLedgerEntries(plan.clientLedgerEntries)
        }
        if (plan.expenses.isNotEmpty()) {
            writeDataSource.insertExpenses(plan.expenses)
        }
        if (plan.services.isNotEmpty()) {
            writeDataSource.insertServices(plan.services)
        }
        if (plan.appointmentServiceLines.isNotEmpty()) {
            writeDataSource.insertAppointmentServiceLines(plan.appointmentServiceLines)
        }
        // A V1 source stops after the eight core collections; the schedule and calendar-block
        // tables stay empty even if the plan carries entries for them.
        if (plan.sourceSchemaVersion == BackupEnvelope.SCHEMA_VERSION_V1) {
            return
        }
        if (plan.calendarBlocks.isNotEmpty()) {
            writeDataSource.insertCalendarBlocks(plan.calendarBlocks)
        }
        if (plan.workSchedules.isNotEmpty()) {
            writeDataSource.insertWorkSchedules(plan.workSchedules)
        }
        if (plan.workScheduleVersions.isNotEmpty()) {
            writeDataSource.insertWorkScheduleVersions(plan.workScheduleVersions)
        }
        if (plan.workScheduleIntervals.isNotEmpty()) {
            writeDataSource.insertWorkScheduleIntervals(plan.workScheduleIntervals)
        }
        if (plan.scheduleDayOverrides.isNotEmpty()) {
            writeDataSource.insertScheduleDayOverrides(plan.scheduleDayOverrides)
        }
        if (plan.scheduleDayOverrideIntervals.isNotEmpty()) {
            writeDataSource.insertScheduleDayOverrideIntervals(
                plan.scheduleDayOverrideIntervals,
            )
        }
    }
}
