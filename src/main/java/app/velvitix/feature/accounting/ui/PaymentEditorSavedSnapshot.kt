/*
 * Captures an editor draft with its scope and write-attempt flag so the draft can be restored
 * later.
 */
package app.velvitix.feature.accounting.ui

import java.util.UUID

data class PaymentEditorSavedSnapshot(
    val clientId: UUID?,
    val fixedAppointmentId: UUID? = null,
    val entryId: UUID,
    val draft: PaymentEditorDraft,
    val hasAttemptedWrite: Boolean,
    val isGeneral: Boolean = false,
)
