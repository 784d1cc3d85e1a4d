package app.velvitix.feature.clients.data

import app.velvitix.core.domain.model.Client
import app.velvitix.feature.clients.domain.ClientInput
import java.time.Instant
import java.util.UUID

/**
 * Validation is left to Client.createOrNull, so a null result means that factory rejected these
 * fields.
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
