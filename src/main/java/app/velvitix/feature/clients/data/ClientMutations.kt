/*
 * Runs client create, batch import, update, archive and restore as writes inside
 * transactionRunner.write, each ending in a Commit of the resulting Client(s) or a Rollback
 * carrying a ClientMutationRejection. Input goes through normalizedOrNull and then toClientOrNull,
 * and a null at either step rolls back with InvalidClientData. The write block's receiver supplies
 * now, findClient, insertClient and updateClient. Update, archive and restore look the id up
 * before calling updateClient, so an unknown id rolls back with ClientNotFound.
 */
package app.velvitix.feature.clients.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.domain.model.Client
import app.velvitix.feature.clients.domain.ClientContactImportDraft
import app.velvitix.feature.clients.domain.ClientInput
import java.time.Instant
import java.util.UUID

/**
 * generateClientId is called once for each new client built, here or in importBatch.
 */
class ClientMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateClientId: () -> UUID,
) {
    suspend fun create(input: ClientInput): VelvitixTransactionResult<Client, ClientMutationRejection> =
        transactionRunner.write {
            val normalized = input.normalizedOrNull()
                ?: return@write VelvitixTransactionDecision.Rollback(
                    ClientMutationRejection.InvalidClientData,
                )
            // The id is generated before Client.createOrNull validates, so a rejected client still
            // consumes one generated id.
            val client = normalized.toClientOrNull(
                id = generateClientId(),
                createdAt = now,
                updatedAt = now,
            ) ?: return@write VelvitixTransactionDecision.Rollback(
                ClientMutationRejection.InvalidClientData,
            )
            VelvitixTransactionDecision.Commit(insertClient(client))
        }

    suspend fun importBatch(
        drafts: List<ClientContactImportDraft>,
    ): VelvitixTransactionResult<List<Client>, ClientMutationRejection> =
        transactionRunner.write {
            // The return@write inside the map lambda leaves the whole write block, so one invalid
            // draft rolls back the batch before any insert runs; an empty list commits an empty
            // list.
            val normalized = drafts.map { draft ->
                draft.toClientInput().normalizedOrNull()
                    ?: return@write VelvitixTransactionDecision.Rollback(
                        ClientMutationRejection.InvalidClientData,
                    )
            }
            // Every draft is turned into a Client before the first insert, so a failure here also
            // leaves nothing inserted.
            val clients = normalized.map { input ->
                input.toClientOrNull(
                    id = generateClientId(),
                    createdAt = now,
                    updatedAt = now,
                ) ?: return@write VelvitixTransactionDecision.Rollback(
                    ClientMutationRejection.InvalidClientData,
                )
            }
            // Inserts run in draft order, and the committed list follows that order.
            VelvitixTransactionDecision.Commit(clients.map { insertClient(it) })
        }

    suspend fun update(
        id: UUID,
        input: ClientInput,
    ): VelvitixTransactionResult<Client, ClientMutationRejection> =
        transactionRunner.write {
            val existing = findClient(id)
                ?: return@write VelvitixTransactionDecision.Rollback(
                    ClientMutationRejection.ClientNotFound,
                )
            val normalized = input.normalizedOrNull()
                ?: return@write VelvitixTransactionDecision.Rollback(
                    ClientMutationRejection.InvalidClientData,
                )
            // The candidate reuses the stored id and timestamps, so the equality check below
            // compares only the fields taken from the input.
            val candidate = normalized.toClientOrNull(
                id = existing.id,
                createdAt = existing.createdAt,
                updatedAt = existing.updatedAt,
                archivedAt = existing.archivedAt,
            ) ?: return@write VelvitixTransactionDecision.Rollback(
                ClientMutationRejection.InvalidClientData,
            )
            // Resubmitting identical data commits the stored client unchanged, keeping its old
            // updatedAt instead of setting it to now.
            if (candidate == existing) {
                return@write VelvitixTransactionDecision.Commit(existing)
            }

            // The client is rebuilt from the current row with updatedAt = now; checkNotNull relies
            // on the same normalized input passing Client.createOrNull again, as it did for the
            // candidate.
            VelvitixTransactionDecision.Commit(
                updateClient(id) { current ->
                    checkNotNull(
                        normalized.toClientOrNull(
                            id = current.id,
                            createdAt = current.createdAt,
                            updatedAt = now,
                            archivedAt = current.archivedAt,
                        ),
                    )
                },
            )
        }

    suspend fun archive(id: UUID): VelvitixTransactionResult<Client, ClientMutationRejection> =
        transactionRunner.write {
            // An already archived client is not rejected; archiving it again replaces archivedAt
            // and updatedAt with now.
            findClient(id)
                ?: return@write VelvitixTransactionDecision.Rollback(
                    ClientMutationRejection.ClientNotFound,
                )
            VelvitixTransactionDecision.Commit(
                updateClient(id) { current ->
                    val archivedAt = now
                    current.copy(
                        updatedAt = now,
                        archivedAt = archivedAt,
                    )
                },
            )
        }

    suspend fun restore(id: UUID): VelvitixTransactionResult<Client, ClientMutationRejection> =
        transactionRunner.write {
            findClient(id)
                ?: return@write VelvitixTransactionDecision.Rollback(
                    ClientMutationRejection.ClientNotFound,
                )
            // Restoring a client that is not archived still commits and moves updatedAt to now.
            VelvitixTransactionDecision.Commit(
                updateClient(id) { current ->
                    current.copy(
                        updatedAt = now,
                        archivedAt = null,
                    )
                },
            )
        }
}

/**
 * archivedAt defaults to null, so create and importBatch build clients that start unarchived.
 */
internal fun ClientInput.toClientOrNull(
    id: UUID,
    createdAt: Instant,
    updatedAt: Instant,
    archivedAt: Instant? = null,
): Client? = Client.createOrNull(
    id = id,
    name = name,
    phone = phone,
    importantInfo = importantInfo,
    note = note,
    birthday = birthday,
    source = source,
    createdAt = createdAt,
    updatedAt = updatedAt,
    archivedAt = archivedAt,
)
