/*
 * Lists the failure kinds that a transaction result's Failed case reports. Three cases name the
 * affected PersistedModelType, two wrap an EntityMappingError split into stored versus written
 * data, and DatabaseWrite carries nothing.
 */
package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.EntityMappingError
import app.velvitix.core.data.mapper.PersistedModelType

sealed interface VelvitixTransactionFailure {
    data class RecordNotFound(
        val modelType: PersistedModelType,
    ) : VelvitixTransactionFailure

    data class WriteConflict(
        val modelType: PersistedModelType,
    ) : VelvitixTransactionFailure

    data class InvalidWriteIntent(
        val modelType: PersistedModelType,
    ) : VelvitixTransactionFailure

    data class InvalidStoredData(
        val error: EntityMappingError,
    ) : VelvitixTransactionFailure

    data class InvalidWriteData(
        val error: EntityMappingError,
    ) : VelvitixTransactionFailure

    data object DatabaseWrite : VelvitixTransactionFailure
}
