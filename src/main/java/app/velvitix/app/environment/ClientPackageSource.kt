/*
 * Models each stage of reading one client package: no read, a read in progress, a mapped query
 * result, or a database failure, where every stage except Inactive carries its attempt.
 */
package app.velvitix.app.environment

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.feature.packages.data.ClientPackageQuerySnapshot

/**
 * Read state of a client package, tied to the [ClientPackageReadAttempt] it belongs to.
 */
internal sealed interface ClientPackageSource {
    data object Inactive : ClientPackageSource

    data class Loading(
        val attempt: ClientPackageReadAttempt,
    ) : ClientPackageSource

    /**
     * The snapshot type is nullable, so a completed and mapped read can still yield no package.
     */
    data class Result(
        val attempt: ClientPackageReadAttempt,
        val result: EntityMappingResult<ClientPackageQuerySnapshot?>,
    ) : ClientPackageSource

    /**
     * Holds no mapping result, unlike Result, because the database read itself failed.
     */
    data class DatabaseReadFailed(
        val attempt: ClientPackageReadAttempt,
    ) : ClientPackageSource
}
