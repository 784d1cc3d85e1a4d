/*
 * A no-op saved state for the payment editor. Both restore variants return null whatever client or
 * appointment ids they get, and save and clear do nothing.
 */
package app.velvitix.feature.accounting.ui

import java.util.UUID

object EmptyPaymentEditorSavedState : PaymentEditorSavedState {
    override fun restore(
        clientId: UUID,
        fixedAppointmentId: UUID?,
    ): PaymentEditorSavedSnapshot? = null

    override fun restoreGeneral(): PaymentEditorSavedSnapshot? = null

    override fun save(snapshot: PaymentEditorSavedSnapshot) = Unit

    override fun clear() = Unit
}
