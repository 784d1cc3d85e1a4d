/*
 * Persists the appointment detail screen's open overlay and any pending mutation in a
 * SavedStateHandle as a flat list of 17 strings, and rebuilds that state on restore. save encodes
 * through toFieldsOrNull, while restore decodes through toStringListOrNull, toSnapshotOrNull,
 * overlayOrNull and pendingMutationOrNull. If either path fails, the stored entry is removed
 * rather than kept in part. The list layout is fixed by the INDEX_ constants and tagged with
 * SNAPSHOT_VERSION, and both directions cap the total length at MAX_SAVED_CHARACTERS.
 */
package app.velvitix.feature.appointments.ui

import androidx.lifecycle.SavedStateHandle
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.domain.model.AppointmentStatus
import java.util.UUID

/**
 * The class keeps no state of its own; the one entry under KEY_SNAPSHOT in the handle is the whole
 * store.
 */
internal class SavedStateHandleAppointmentDetailSavedState(
    private val savedStateHandle: SavedStateHandle,
) : AppointmentDetailSavedState {
    /**
     * Returns null and clears the entry when nothing is stored, when decoding fails, or when the
     * snapshot was saved for another appointment; for example, a snapshot for A asked for with B
     * gives A != B, so it is cleared and null is returned.
     */
    override fun restore(appointmentId: UUID): AppointmentDetailSavedSnapshot? {
        val value = savedStateHandle.get<Any?>(KEY_SNAPSHOT)
        // Lengths are summed as Long so the total cannot overflow Int, and a list longer than
        // 32,768 characters in all is treated as invalid.
        val fields = value?.toStringListOrNull()
            ?.takeIf { list -> list.sumOf { it.length.toLong() } <= MAX_SAVED_CHARACTERS }
        val snapshot = fields?.toSnapshotOrNull()
        // Saved state that is invalid or belongs to another appointment is discarded.
        if (snapshot?.appointmentId != appointmentId) {
            clear()
            return null
        }
        return snapshot
    }

    /**
     * When encoding fails or is too long, the previous entry is removed, so an older snapshot
     * cannot be restored later in place of this one.
     */
    override fun save(snapshot: AppointmentDetailSavedSnapshot) {
        val fields = snapshot.toFieldsOrNull()
            ?.takeIf { list -> list.sumOf { it.length.toLong() } <= MAX_SAVED_CHARACTERS }
        if (fields == null) {
            clear()
            return
        }
        // An ArrayList of Strings is a type a SavedStateHandle can hold.
        savedStateHandle[KEY_SNAPSHOT] = fields
    }

    override fun clear() {
        savedStateHandle.remove<Any?>(KEY_SNAPSHOT)
    }

    /**
     * Checks shape only: it must be a List of exactly FIELD_COUNT elements, all of them Strings; a
     * null or non-String element aborts through the non-local return out of map's inline lambda.
     */
    private fun Any.toStringListOrNull(): List<String>? {
        val list = this as? List<*> ?: return null
        if (list.size != FIELD_COUNT) return null
        return list.map { it as? String ?: return null }
    }

    private fun AppointmentDetailSavedSnapshot.toFieldsOrNull(): ArrayList<String>? {
        // A pending mutation is only saved while no overlay is shown.
        if (pendingMutation != null && overlay != AppointmentDetailOverlay.None) return null
        // If either encoder returns null, the whole save is aborted, which then clears the entry.
        val overlayFields = overlay.toSavedFieldsOrNull() ?: return null
        val pending = pendingMutation.toSavedFieldsOrNull() ?: return null
        // The element order must match the INDEX_ constants; for example, pending.type is the
        // seventh element, index 6, which is INDEX_MUTATION_TYPE. An absent overlay package id is
        // written as an empty string.
        return arrayListOf(
            SNAPSHOT_VERSION,
            appointmentId.toString(),
            overlayFields.type,
            overlayFields.option,
            overlayFields.priceText,
            overlayFields.packageId.orEmpty(),
            pending.type,
            pending.expectedStatus,
            pending.expectedUpdatedAt,
            pending.priceMinor,
            pending.sourceBalanceMinor,
            pending.packageId,
            pending.usageId,
            pending.chargeId,
            pending.paymentId,
            pending.reversalId,
            pending.auditId,
        )
    }

    private fun List<String>.toSnapshotOrNull(): AppointmentDetailSavedSnapshot? {
        // The size check guards the indexed reads below, and a version field that differs means
        // the list was written in another layout and is discarded rather than misread.
        if (size != FIELD_COUNT || this[INDEX_VERSION] != SNAPSHOT_VERSION) return null
        val appointmentId = this[INDEX_APPOINTMENT_ID].toUuidOrNull() ?: return null
        val overlay = overlayOrNull() ?: return null
        val pending = pendingMutationOrNull(appointmentId) ?: return null
        // Enforces on decode the same rule that toFieldsOrNull enforces on encode.
        if (pending.value != null && overlay != AppointmentDetailOverlay.None) return null
        return AppointmentDetailSavedSnapshot(
            appointmentId = appointmentId,
            overlay = overlay,
            pendingMutation = pending.value,
        )
    }

    /**
     * Each overlay type accepts only the fields it uses and the others must be empty, so "cancel"
     * with non-empty price text is rejected. A malformed package id rejects the overlay whatever
     * its type.
     */
    private fun List<String>.overlayOrNull(): AppointmentDetailOverlay? {
        val option = this[INDEX_OVERLAY_OPTION]
        val price = this[INDEX_OVERLAY_PRICE]
        val overlayPackageId = optionalUuid(INDEX_OVERLAY_PACKAGE_ID) ?: return null
        return when (this[INDEX_OVERLAY_TYPE]) {
            // takeIf returns the list only when the condition holds, and let then maps it to the
            // overlay; otherwise the result is null.
            OVERLAY_NONE -> takeIf {
                option.isEmpty() && price.isEmpty() && overlayPackageId.value == null
            }?.let { AppointmentDetailOverlay.None }

            OVERLAY_CHECKOUT -> {
                // Checkout needs an option that parses and price text of at most 128 characters;
                // its package id may be absent.
                val completionOption = option.toCompletionOptionOrNull() ?: return null
                if (price.length > MAX_PRICE_TEXT_CHARACTERS) return null
                AppointmentDetailOverlay.CompletionCheckout(
                    AppointmentCompletionDraft(completionOption, price, overlayPackageId.value),
                )
            }

            // The package picker is the only non-checkout overlay that may carry a package id.
            OVERLAY_PACKAGE_PICKER -> takeIf {
                option.isEmpty() && price.isEmpty()
            }?.let { AppointmentDetailOverlay.PackagePlanPicker(overlayPackageId.value) }

            OVERLAY_CANCEL -> takeIf {
                option.isEmpty() && price.isEmpty() && overlayPackageId.value == null
            }?.let { AppointmentDetailOverlay.CancellationConfirmation }

            OVERLAY_REOPEN -> takeIf {
                option.isEmpty() && price.isEmpty() && overlayPackageId.value == null
            }?.let { AppointmentDetailOverlay.ReopenConfirmation }

            else -> null
        }
    }

    /**
     * Wraps the result so that "no pending mutation" (a wrapper holding null) stays distinct from
     * a decoding failure (null itself).
     */
    private fun List<String>.pendingMutationOrNull(
        appointmentId: UUID,
    ): DecodedPendingMutation? {
        val type = this[INDEX_MUTATION_TYPE]
        val expectedStatus = this[INDEX_EXPECTED_STATUS].ifEmpty { null }
        // Every optional field is parsed before the type is looked at, so one malformed field
        // rejects the snapshot whatever the mutation type; an outer null means malformed, and a
        // null value means absent.
        val expectedUpdatedAt = optionalInstant(INDEX_EXPECTED_UPDATED_AT) ?: return null
        val priceMinor = optionalLong(INDEX_PRICE_MINOR) ?: return null
        val sourceBalance = optionalLong(INDEX_SOURCE_BALANCE) ?: return null
        val packageId = optionalUuid(INDEX_PACKAGE_ID) ?: return null
        val usageId = optionalUuid(INDEX_USAGE_ID) ?: return null
        val chargeId = optionalUuid(INDEX_CHARGE_ID) ?: return null
        val paymentId = optionalUuid(INDEX_PAYMENT_ID) ?: return null
        val reversalId = optionalUuid(INDEX_REVERSAL_ID) ?: return null
        val auditId = optionalUuid(INDEX_AUDIT_ID) ?: return null
        // "none" must carry no other mutation field at all.
        if (type == MUTATION_NONE) {
            return takeIf {
                expectedStatus.isNullOrEmpty() &&
                    expectedUpdatedAt.value == null &&
                    priceMinor.value == null &&
                    sourceBalance.value == null &&
                    packageId.value == null &&
                    usageId.value == null &&
                    chargeId.value == null &&
                    paymentId.value == null &&
                    reversalId.value == null &&
                    auditId.value == null
            }?.let { DecodedPendingMutation(null) }
        }

        // Every real mutation needs the expected update time.
        val expectedUpdatedAtValue = expectedUpdatedAt.value ?: return null
        // status is null when the field is empty.
        val status = expectedStatus?.let(AppointmentStatus::fromRawValue)
        return when (type) {
            MUTATION_CONFIRM -> {
                // Confirming is accepted only from REQUESTED and only with no amounts or ids.
                if (status != AppointmentStatus.REQUESTED ||
                    hasAny(
                        priceMinor,
                        sourceBalance,
                        packageId,
                        usageId,
                        chargeId,
                        paymentId,
                        reversalId,
                        auditId,
                    )
                ) {
                    null
                } else {
                    DecodedPendingMutation(
                        AppointmentDetailPendingMutation.ConfirmRequested(
                            appointmentId,
                            expectedUpdatedAtValue,
                        ),
                    )
                }
            }

            // The three cancellation types are passed on along with a flag that is true when any
            // field that cancellation does not use is present.
            MUTATION_CANCEL_RETURN,
            MUTATION_CANCEL_WITHOUT,
            MUTATION_CANCEL_KEEP,
            -> decodeCancellationMutation(
                appointmentId,
                expectedUpdatedAtValue,
                status,
                type,
                packageId.value,
                usageId.value,
                priceMinor.value != null || sourceBalance.value != null ||
                    chargeId.value != null || paymentId.value != null ||
                    reversalId.value != null || auditId.value != null,
            )?.let(::DecodedPendingMutation)

            MUTATION_REOPEN -> {
                val value = status
                // Reopen needs a closed status, no price, source balance or payment id, and
                // package and usage ids that are both present or both absent.
                if (value == null || !value.isClosed || priceMinor.value != null ||
                    sourceBalance.value != null || paymentId.value != null ||
                    (packageId.value == null) != (usageId.value == null)
                ) {
                    null
                } else {
                    DecodedPendingMutation(
                        AppointmentDetailPendingMutation.Reopen(
                            appointmentId,
                            expectedUpdatedAtValue,
                            value,
                            packageId.value,
                            usageId.value,
                            chargeId.value,
                            reversalId.value ?: return null,
                            auditId.value ?: return null,
                        ),
                    )
                }
            }

            MUTATION_PACKAGE_PLAN -> {
                val value = status
                // Saving a package plan is accepted only from REQUESTED or CONFIRMED, with no
                // amounts, payment, reversal or audit id.
                if (value == null || value !in OPEN_STATUSES || priceMinor.value != null ||
                    sourceBalance.value != null || paymentId.value != null ||
                    reversalId.value != null || auditId.value != null
                ) {
                    null
                } else {
                    // Usage and charge ids must come as a pair; for example, a usage id with no
                    // charge id gives false != true and is rejected.
                    if ((usageId.value == null) != (chargeId.value == null)) return null
                    DecodedPendingMutation(
                        AppointmentDetailPendingMutation.SavePackagePlan(
                            appointmentId,
                            expectedUpdatedAtValue,
                            value,
                            usageId.value,
                            chargeId.value,
                            packageId.value,
                        ),
                    )
                }
            }

            // The four completion types pass every decoded value on for type-specific checks.
            MUTATION_COMPLETE_NO_CHARGE,
            MUTATION_COMPLETE_PAY_LATER,
            MUTATION_COMPLETE_PAID_NOW,
            MUTATION_COMPLETE_PACKAGE,
            -> decodeCompletionMutation(
                appointmentId,
                expectedUpdatedAtValue,
                status,
                type,
                priceMinor.value,
                sourceBalance.value,
                packageId.value,
                usageId.value,
                chargeId.value,
                paymentId.value,
                reversalId.value,
                auditId.value,
            )?.let(::DecodedPendingMutation)
            else -> null
        }
    }

    /**
     * The overlay and mutation tag values share strings such as "none" and "reopen", but they are
     * never confused because each is read from its own index.
     */
    private companion object {
        const val KEY_SNAPSHOT = "appointmentDetail.snapshot"
        const val SNAPSHOT_VERSION = "2"
        /**
         * This limit counts characters, not bytes.
         */
        const val MAX_SAVED_CHARACTERS = 32_768L
        const val MAX_PRICE_TEXT_CHARACTERS = 128
        /**
         * Matches both the number of INDEX_ constants, 0 through 16, and the number of elements
         * toFieldsOrNull writes.
         */
        const val FIELD_COUNT = 17

        const val INDEX_VERSION = 0
        const val INDEX_APPOINTMENT_ID = 1
        const val INDEX_OVERLAY_TYPE = 2
        const val INDEX_OVERLAY_OPTION = 3
        const val INDEX_OVERLAY_PRICE = 4
        const val INDEX_OVERLAY_PACKAGE_ID = 5
        const val INDEX_MUTATION_TYPE = 6
        const val INDEX_EXPECTED_STATUS = 7
        const val INDEX_EXPECTED_UPDATED_AT = 8
        const val INDEX_PRICE_MINOR = 9
        const val INDEX_SOURCE_BALANCE = 10
        const val INDEX_PACKAGE_ID = 11
        const val INDEX_USAGE_ID = 12
        const val INDEX_CHARGE_ID = 13
        const val INDEX_PAYMENT_ID = 14
        const val INDEX_REVERSAL_ID = 15
        const val INDEX_AUDIT_ID = 16

        const val OVERLAY_NONE = "none"
        const val OVERLAY_CHECKOUT = "checkout"
        const val OVERLAY_PACKAGE_PICKER = "packagePicker"
        const val OVERLAY_CANCEL = "cancel"
        const val OVERLAY_REOPEN = "reopen"

        const val MUTATION_NONE = "none"
        const val MUTATION_CANCEL_RETURN = "cancelReturn"
        const val MUTATION_CANCEL_WITHOUT = "cancelWithout"
        const val MUTATION_CANCEL_KEEP = "cancelKeep"
        const val MUTATION_REOPEN = "reopen"
        const val MUTATION_CONFIRM = "confirm"
        const val MUTATION_PACKAGE_PLAN = "packagePlan"
        const val MUTATION_COMPLETE_NO_CHARGE = "completeNoCharge"
        const val MUTATION_COMPLETE_PAY_LATER = "completePayLater"
        const val MUTATION_COMPLETE_PAID_NOW = "completePaidNow"
        const val MUTATION_COMPLETE_PACKAGE = "completePackage"

        /**
         * Read only when a package plan mutation is decoded.
         */
        val OPEN_STATUSES = setOf(AppointmentStatus.REQUESTED, AppointmentStatus.CONFIRMED)
    }
}
