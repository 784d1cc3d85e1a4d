/*
 * Identifies a group of outbox changes that must be pushed together. The group is keyed either by
 * one outbox key or by the UUID of the appointment, work schedule, ledger target or expense
 * component the changes share.
 */
package app.velvitix.core.sync.planning

import java.util.UUID

/** Names one transport closure: the changes that must travel in the same push batch. */
sealed interface SyncTransportClosureId {
    data class Singleton(val key: SyncOutboxKey) : SyncTransportClosureId

    data class Appointment(val id: UUID) : SyncTransportClosureId

    data class WorkSchedule(val id: UUID) : SyncTransportClosureId

    data class LedgerTarget(val id: UUID) : SyncTransportClosureId

    data class ExpenseComponent(val id: UUID) : SyncTransportClosureId
}
