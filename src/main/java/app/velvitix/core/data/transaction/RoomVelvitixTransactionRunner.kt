/*
 * Each write passes through the store write gate first, then opens a Room transaction and builds a
 * new RoomVelvitixWriteScope from the database's DAOs for the caller's block. The block returns a
 * decision: Commit hands its value out through the gate, while Rollback throws a rejection from
 * inside the transaction. Room then undoes the writes, and an outer catch turns the throw into
 * Rejected. Aborts, SQLite errors and a gate refusal all become Failed. Coroutine cancellation is
 * rethrown rather than turned into a result.
 */
package app.velvitix.core.data.transaction

import android.database.sqlite.SQLiteException
import androidx.room.withTransaction
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.database.VelvitixDatabase
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs write blocks inside the store write gate and a Room transaction, and maps every outcome to
 * a VelvitixTransactionResult.
 */
class RoomVelvitixTransactionRunner(
    private val database: VelvitixDatabase,
    private val persistenceClock: PersistenceClock,
    private val zoneIdProvider: ZoneIdProvider,
    private val generateId: () -> UUID,
    internal val storeWriteGate: VelvitixStoreWriteGate = VelvitixStoreWriteGate(),
) : VelvitixTransactionRunner {

    /**
     * The caller supplies Value and Rejection; the runner only transports them and never inspects
     * them.
     */
    override suspend fun <Value, Rejection> write(
        block: suspend VelvitixWriteScope.() -> VelvitixTransactionDecision<Value, Rejection>,
    ): VelvitixTransactionResult<Value, Rejection> {
        // Every exit path of the gate and transaction funnels through this try, so callers get a
        // result object instead of an exception, except for cancellation and exception types not
        // caught below.
        return try {
            when (
                val writeResult = storeWriteGate.runWrite {
                    database.withTransaction {
                        // The scope is built per transaction, and now and zoneId are read once
                        // here. Every write in one block therefore sees the same timestamp and
                        // zone.
                        val scope = RoomVelvitixWriteScope(
                            clientDao = database.clientDao(),
                            appointmentDao = database.appointmentDao(),
                            clientLedgerEntryDao = database.clientLedgerEntryDao(),
                            expenseDao = database.expenseDao(),
                            clientPackageDao = database.clientPackageDao(),
                            packageUsageDao = database.packageUsageDao(),
                            serviceDao = database.serviceDao(),
                            appointmentServiceLineDao = database.appointmentServiceLineDao(),
                            calendarBlockDao = database.calendarBlockDao(),
                            workScheduleDao = database.workScheduleDao(),
                            workScheduleVersionDao = database.workScheduleVersionDao(),
                            workScheduleIntervalDao = database.workScheduleIntervalDao(),
                            scheduleDayOverrideDao = database.scheduleDayOverrideDao(),
                            scheduleDayOverrideIntervalDao = database.scheduleDayOverrideIntervalDao(),
                            syncOutboxDao = database.syncOutboxDao(),
                            syncReplicaStateDao = database.syncReplicaStateDao(),
                            syncFrozenPushBatchDao = database.syncFrozenPushBatchDao(),
                            syncStoreStateDao = database.syncStoreStateDao(),
                            syncPushLifecycleDao = database.syncPushLifecycleDao(),
                            syncRejectedChangeDao = database.syncRejectedChangeDao(),
                            generateId = generateId,
                            now = persistenceClock.now(),
                            zoneId = zoneIdProvider.currentZoneId(),
                        )
                        try {
                            val decision = block(scope)
                            // Rollback must throw rather than return, because a normal return
                            // would let withTransaction commit whatever the block already wrote.
                            when (decision) {
                                is VelvitixTransactionDecision.Commit -> decision.value
                                is VelvitixTransactionDecision.Rollback -> rejectVelvitixTransaction(decision.reason)
                            }
                        } finally {
                            // Runs on Commit, on Rollback's throw and on any exception from the
                            // block, so the scope is closed before the transaction ends either
                            // way.
                            scope.close()
                        }
                    }
                }
            ) {
                is StoreWriteGateResult.Completed ->
                    VelvitixTransactionResult.Committed(writeResult.value)
                // A gate refusal is reported as the same DatabaseWrite failure as a SQLite error,
                // so callers cannot tell the two apart.
                StoreWriteGateResult.Rejected ->
                    VelvitixTransactionResult.Failed(VelvitixTransactionFailure.DatabaseWrite)
            }
        } catch (cancellation: CancellationException) {
            // Caught before the other handlers so a cancelled coroutine keeps unwinding instead of
            // being reported as a failure.
            throw cancellation
        } catch (abort: VelvitixTransactionAbort) {
            VelvitixTransactionResult.Failed(abort.failure)
        } catch (rejection: VelvitixTransactionRejection) {
            // The reason travels as Any?, and generic erasure means this cast cannot fail here. A
            // reason of the wrong type would only surface where the caller reads the Rejected
            // value.
            @Suppress("UNCHECKED_CAST")
            VelvitixTransactionResult.Rejected(rejection.reason as Rejection)
        } catch (exception: SQLiteException) {
            // Only SQLiteException is mapped; any other exception from the block or the DAOs
            // propagates to the caller.
            VelvitixTransactionResult.Failed(VelvitixTransactionFailure.DatabaseWrite)
        }
    }
}
