package app.velvitix.feature.scheduling.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.feature.scheduling.domain.CalendarBlockInput

import java.time.Instant
import java.util.UUID

/**
 * checkNotNull throws IllegalStateException if createOrNull refuses the input, so the input must
 * already be validated. A new block gets updatedAt equal to createdAt.
 */
private fun CalendarBlockInput.toModel(
    id: UUID,
    createdAt: Instant,
    updatedAt: Instant = createdAt,
): CalendarBlock =
    checkNotNull(
        CalendarBlock.createOrNull(
            id = id,
            title = title,
            note = note,
            startsAt = startsAt,
            endsAt = endsAt,
            isAllDay = isAllDay,
            timeZoneIdentifier = timeZoneIdentifier,
            createdAt = createdAt,
            updatedAt = updatedAt,
        ),
    )

/**
 * Compares only editable fields and skips createdAt and updatedAt, so two blocks that differ only
 * in timestamps count as unchanged.
 */
private fun CalendarBlock.hasSameEditableValuesAs(other: CalendarBlock): Boolean =
    id == other.id &&
        title == other.title &&
        note == other.note &&
        startsAt == other.startsAt &&
        endsAt == other.endsAt &&
        isAllDay == other.isAllDay &&
        timeZoneIdentifier == other.timeZoneIdentifier

/**
 * Decision that ends the transaction with a rollback carrying this rejection.
 */
private fun rollback(
    rejection: CalendarBlockMutationRejection,
): VelvitixTransactionDecision.Rollback<CalendarBlockMutationRejection> =
    VelvitixTransactionDecision.Rollback(rejection)

private fun <Value> rejected(
    rejection: CalendarBlockMutationRejection,
): VelvitixTransactionResult<Value, CalendarBlockMutationRejection> =
    VelvitixTransactionResult.Rejected(rejection)
