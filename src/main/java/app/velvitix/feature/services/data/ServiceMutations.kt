package app.velvitix.feature.services.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.domain.model.Service
import app.velvitix.feature.services.domain.ServiceInput
import java.util.UUID

/**
 * Write API for the service catalogue.
 *
 * This class does not implement an unbounded `save(service)`. Callers provide product intent
 * (`create` / `update`), while persistent entity identity, timestamps, and invariants remain internal.
 */
class ServiceMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateServiceId: () -> UUID
) {
    /** Generates a stable target id before durable creation. */
    fun newServiceId(): UUID = generateServiceId()

    /**
     * Creates one active catalogue service with an internally generated stable id.
     * Invalid input is rejected before any transaction is started.
     */
    suspend fun create(input: ServiceInput): VelvitixTransactionResult<Service, ServiceMutationRejection> {
        // Invalid input is rejected here without opening a write transaction. createWithId checks
        // it again because it is also called directly.
        val normalizedInput = input.normalizedOrNull()
            ?: return VelvitixTransactionResult.Rejected(ServiceMutationRejection.InvalidServiceData)
        return createWithId(newServiceId(), normalizedInput)
    }

    /** Creates one active service with a caller-provided stable id. Retrying the same id is idempotent. */
    suspend fun createWithId(
        id: UUID,
        input: ServiceInput
    ): VelvitixTransactionResult<Service, ServiceMutationRejection> = transactionRunner.write {
        val normalizedInput = input.normalizedOrNull()
            ?: return@write VelvitixTransactionDecision.Rollback(ServiceMutationRejection.InvalidServiceData)

        val existing = findService(id)
        if (existing != null) {
            // Reusing an id with different data is a conflict, not an overwrite. Archived services
            // never match, so they conflict too.
            return@write if (existing.matchesCreate(normalizedInput)) {
                VelvitixTransactionDecision.Commit(existing)
            } else {
                VelvitixTransactionDecision.Rollback(ServiceMutationRejection.ServiceIdConflict)
            }
        }

        // Service.createOrNull may still refuse the fields, which is reported as invalid data.
        val service = normalizedInput.toServiceOrNull(
            id = id,
            createdAt = now,
            updatedAt = now
        ) ?: return@write VelvitixTransactionDecision.Rollback(ServiceMutationRejection.InvalidServiceData)

        VelvitixTransactionDecision.Commit(insertService(service))
    }

    /** Updates one active catalogue service without changing its stable identity or creation instant. */
    suspend fun update(
        id: UUID,
        input: ServiceInput
    ): VelvitixTransactionResult<Service, ServiceMutationRejection> = transactionRunner.write {
        // The not-found and archived checks run before input validation, so those reasons win over
        // invalid data.
        val service = findService(id)
            ?: return@write VelvitixTransactionDecision.Rollback(ServiceMutationRejection.ServiceNotFound)
        if (service.isArchived) {
            return@write VelvitixTransactionDecision.Rollback(ServiceMutationRejection.ServiceArchived)
        }

        val normalizedInput = input.normalizedOrNull()
            ?: return@write VelvitixTransactionDecision.Rollback(ServiceMutationRejection.InvalidServiceData)

        // The candidate keeps the stored updatedAt so that equality with the stored service means
        // nothing changed.
        val candidate = normalizedInput.toServiceOrNull(
            id = service.id,
            createdAt = service.createdAt,
            updatedAt = service.updatedAt,
            archivedAt = service.archivedAt
        ) ?: return@write VelvitixTransactionDecision.Rollback(ServiceMutationRejection.InvalidServiceData)

        // An unchanged edit commits the stored service without writing, so updatedAt is not
        // bumped.
        if (candidate == service) return@write VelvitixTransactionDecision.Commit(service)

        // The service is rebuilt from the value read here. If it turned archived or invalid, it
        // throws rather than returning a rejection.
        updateService(id) { current ->
            check(!current.isArchived) {
                "An archived service cannot be edited through the active catalog"
            }
            checkNotNull(
                normalizedInput.toServiceOrNull(
                    id = current.id,
                    createdAt = current.createdAt,
                    updatedAt = now,
                    archivedAt = current.archivedAt
                )
            )
        }
            .let { VelvitixTransactionDecision.Commit(it) }
    }
}
