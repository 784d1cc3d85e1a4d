package app.velvitix.core.data.transaction

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.model.PackageUsage
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class RoomVelvitixWriteScope : VelvitixWriteScope, VelvitixSchedulingWriteScope {
    private var isOpen = false

    /**
     * Exactly one row must change; zero or several affected rows abort as a write conflict.
     */
    private fun ensureSingleRow(modelType: PersistedModelType, affectedRows: Int) {
        if (affectedRows != 1) {
            abortVelvitixTransaction(
                VelvitixTransactionFailure.WriteConflict(modelType = modelType),
            )
        }
    }

    // Runs a write and turns SQLite constraint failures into a write conflict.
    private suspend fun <Value> writeStatement(
        modelType: PersistedModelType,
        block: suspend () -> Value,
    ): Value {
        return try {
            block()
        } catch (error: SQLiteException) {
            if (error.hasConstraintCause()) {
                abortVelvitixTransaction(
                    VelvitixTransactionFailure.WriteConflict(modelType = modelType),
                )
            }
            // SQLite errors without a constraint cause are rethrown unchanged rather than reported
            // as a conflict.
            throw error
        }
    }

    /**
     * Walks the whole cause chain, so a constraint failure wrapped in another exception still
     * counts as a conflict.
     */
    private fun Throwable.hasConstraintCause(): Boolean =
        generateSequence(this) { throwable -> throwable.cause }
            .any { throwable -> throwable is SQLiteConstraintException }

    private fun recordNotFound(modelType: PersistedModelType): Nothing =
        abortVelvitixTransaction(
            VelvitixTransactionFailure.RecordNotFound(modelType = modelType),
        )

    private fun invalidWriteIntent(modelType: PersistedModelType): Nothing =
        abortVelvitixTransaction(
            VelvitixTransactionFailure.InvalidWriteIntent(modelType = modelType),
        )

    /**
     * Throws IllegalStateException whenever isOpen is false.
     */
    private fun ensureOpen() {
        check(isOpen) {
            "VelvitixWriteScope is no longer inside its transaction"
        }
    }

    /**
     * Mapping failures of rows read from storage report InvalidStoredData, while writeValue
     * reports InvalidWriteData for data about to be written.
     */
    private fun <Value> EntityMappingResult<Value>.storedValue(): Value =
        when (this) {
            is EntityMappingResult.Success -> value
            is EntityMappingResult.Failure -> abortVelvitixTransaction(
                VelvitixTransactionFailure.InvalidStoredData(error = error),
            )
        }

    private fun <Value> EntityMappingResult<Value>.writeValue(): Value =
        when (this) {
            is EntityMappingResult.Success -> value
            is EntityMappingResult.Failure -> abortVelvitixTransaction(
                VelvitixTransactionFailure.InvalidWriteData(error = error),
            )
        }

    private suspend fun <Entity, Domain> List<Entity>.mapStoredList(
        mapper: (Entity) -> EntityMappingResult<Domain>,
    ): List<Domain> {
        // The context is captured here because the cancellation callback passed to mapAllEntities
        // cannot read coroutineContext itself.
        val context = coroutineContext
        return mapAllEntities(this, { context.ensureActive() }, mapper).storedValue()
    }

    /**
     * Only the listed fields are compared; any other property may differ and still match.
     */
    private fun Expense.hasSameExpenseHistoryAs(other: Expense): Boolean =
        title == other.title &&
            amountMinor == other.amountMinor &&
            currencyCode == other.currencyCode &&
            occurredAt == other.occurredAt &&
            note == other.note &&
            replacesExpenseId == other.replacesExpenseId

    private fun ClientPackage.hasSamePackagePurchaseAs(other: ClientPackage): Boolean =
        clientId == other.clientId &&
            title == other.title &&
            totalUnits == other.totalUnits &&
            referencePriceMinor == other.referencePriceMinor &&
            purchasedAt == other.purchasedAt

    private fun PackageUsage.hasSameUsageIdentityAs(other: PackageUsage): Boolean =
        packageId == other.packageId &&
            appointmentId == other.appointmentId &&
            units == other.units &&
            note == other.note
}
