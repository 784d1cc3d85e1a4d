@file:JvmName("ServiceMutationsKt")

package app.velvitix.feature.services.data

import app.velvitix.core.domain.model.Service
import app.velvitix.feature.services.domain.ServiceInput
import java.time.Instant
import java.util.UUID

/**
 * Whether an existing active service carries the same data as a create request; archived services
 * never match. Used to make retried creates idempotent.
 */
internal fun Service.matchesCreate(input: ServiceInput): Boolean =
    !isArchived &&
        title == input.title &&
        defaultDurationMinutes == input.defaultDurationMinutes &&
        defaultPriceMinor == input.defaultPriceMinor

/**
 * archivedAt defaults to null, so a create yields an active service, while update passes the
 * stored value through. Returns null when createOrNull refuses.
 */
internal fun ServiceInput.toServiceOrNull(
    id: UUID,
    createdAt: Instant,
    updatedAt: Instant,
    archivedAt: Instant? = null
): Service? = Service.createOrNull(
    id = id,
    title = title,
    defaultDurationMinutes = defaultDurationMinutes,
    defaultPriceMinor = defaultPriceMinor,
    createdAt = createdAt,
    updatedAt = updatedAt,
    archivedAt = archivedAt
)
