/*
 * Extension properties turn a ClientLedgerEntry into display text: a title, a label for its kind,
 * and a filtered note. Each when is exhaustive over ClientLedgerEntryKind without an else, so
 * adding a kind will not compile until it is handled here.
 */
package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind

internal val ClientLedgerEntry.ledgerDisplayTitle: String
    get() = when (kind) {
        // Only reopened entries swap their stored title for a fixed string. Every other kind shows
        // the entry's own title.
        ClientLedgerEntryKind.APPOINTMENT_REOPENED -> "Запись вернули в расписание"

        ClientLedgerEntryKind.PAYMENT,
        ClientLedgerEntryKind.APPOINTMENT_CHARGE,
        ClientLedgerEntryKind.PACKAGE_CHARGE,
        ClientLedgerEntryKind.MANUAL_ADJUSTMENT,
        ClientLedgerEntryKind.PAYMENT_ADJUSTMENT,
        ClientLedgerEntryKind.CHARGE_ADJUSTMENT,
        ClientLedgerEntryKind.PAYMENT_REVERSAL,
        ClientLedgerEntryKind.CHARGE_REVERSAL,
        ClientLedgerEntryKind.MIGRATION_NOTE -> title
    }

internal val ClientLedgerEntry.ledgerKindTitle: String
    get() = when (kind) {
        ClientLedgerEntryKind.PAYMENT -> "Оплата"
        ClientLedgerEntryKind.APPOINTMENT_CHARGE -> "Счёт за запись"
        ClientLedgerEntryKind.PACKAGE_CHARGE -> "Счёт за абонемент"
        ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> "Корректировка"
        ClientLedgerEntryKind.PAYMENT_ADJUSTMENT -> "Корректировка оплаты"
        ClientLedgerEntryKind.CHARGE_ADJUSTMENT -> "Корректировка счёта"
        ClientLedgerEntryKind.PAYMENT_REVERSAL -> "Отмена оплаты"
        ClientLedgerEntryKind.APPOINTMENT_REOPENED -> "Запись вернули в расписание"
        // Charge reversals show the same generic label as MANUAL_ADJUSTMENT.
        ClientLedgerEntryKind.CHARGE_REVERSAL -> "Корректировка"
        ClientLedgerEntryKind.MIGRATION_NOTE -> "Заметка"
    }

internal val ClientLedgerEntry.userFacingNote: String?
    get() {
        val raw = note ?: return null
        // A note starting with either prefix is hidden and yields null, as does a missing note.
        return raw.takeUnless { it.startsWith("Компенсация:") || it.startsWith("Исправлено:") }
    }
