/*
 * Keeps editor snapshots for restoring, either by client and optional fixed appointment or as a
 * general payment; clear discards them.
 */
package app.velvitix.feature.accounting.ui

import java.util.UUID

interface PaymentEditorSavedState {
    fun save(snapshot: PaymentEditorSavedSnapshot)

    fun restore(
        clientId: UUID,
        fixedAppointmentId: UUID? = null,
    ): PaymentEditorSavedSnapshot?

    fun restoreGeneral(): PaymentEditorSavedSnapshot?

    fun clear()
}
