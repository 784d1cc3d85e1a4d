/*
 * Bundles one ledger display item with the appointment and package it may link to, each null when
 * absent, plus the actions allowed on it.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientPackage

data class LedgerEntryDetail(
    val item: ClientLedgerDisplayItem,
    val linkedAppointment: Appointment?,
    val linkedPackage: ClientPackage?,
    val actions: LedgerEntryActions,
)
