/*
 * Converts appointment-detail overlay and pending-mutation state to and from flat string records
 * for saved state. The encoders map each variant to a type tag plus optional fields. Absent values
 * become empty strings and timestamps become epoch milliseconds. A null result means the state has
 * no saved form. On the way back, the optional* helpers separate an empty field (absent) from a
 * malformed one (reject). The two decoders then accept only the field combinations that the
 * encoders write for the chosen option.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.domain.model.AppointmentStatus

import java.time.DateTimeException
import java.time.Instant
import java.util.Locale
import java.util.UUID

internal fun AppointmentDetailOverlay.toSavedFieldsOrNull(): SavedOverlayFields? =
    when (this) {
        AppointmentDetailOverlay.None -> SavedOverlayFields("none")
        AppointmentDetailOverlay.CancellationConfirmation -> SavedOverlayFields("cancel")
        AppointmentDetailOverlay.ReopenConfirmation -> SavedOverlayFields("reopen")
        is AppointmentDetailOverlay.CompletionCheckout ->
            if (draft.validation != null) {
                // A checkout draft that carries a validation error has no saved form, so the
                // overlay yields null rather than a record.
                null
            } else {
                SavedOverlayFields(
                    type = "checkout",
                    option = draft.option.savedValue,
                    priceText = draft.priceText,
                    packageId = draft.selectedPackageId?.toString(),
                )
            }

        is AppointmentDetailOverlay.PackagePlanPicker ->
            SavedOverlayFields(
                type = "packagePicker",
                packageId = selectedPackageId?.toString(),
            )

        // Series-end confirmation and mutation-failure overlays are never encoded and always yield
        // null.
        AppointmentDetailOverlay.SeriesEndConfirmation -> null
        is AppointmentDetailOverlay.MutationFailure -> null
    }

internal fun AppointmentDetailPendingMutation?.toSavedFieldsOrNull(): SavedMutationFields? {
    // A missing mutation is itself saveable as type "none". This keeps it distinct from the null
    // return, which means the mutation cannot be encoded.
    if (this == null) return SavedMutationFields(type = "none")
    val expectedEpochMilli =
        try {
            // toEpochMilli drops sub-millisecond precision and throws ArithmeticException when the
            // instant lies outside the long millisecond range. In that case the whole mutation is
            // unencodable.
            expectedUpdatedAt.toEpochMilli().toString()
        } catch (_: ArithmeticException) {
            return null
        }
    return when (this) {
        is AppointmentDetailPendingMutation.ConfirmRequested ->
            SavedMutationFields(
                type = "confirm",
                expectedStatus = AppointmentStatus.REQUESTED.rawValue,
                expectedUpdatedAt = expectedEpochMilli,
            )

        is AppointmentDetailPendingMutation.Cancel ->
            SavedMutationFields(
                type = kind.savedMutationType,
                expectedStatus = expectedStatus.rawValue,
                expectedUpdatedAt = expectedEpochMilli,
                packageId = packageId?.toString().orEmpty(),
                usageId = usageId?.toString().orEmpty(),
            )

        is AppointmentDetailPendingMutation.Complete ->
            SavedMutationFields(
                type = option.savedMutationType,
                expectedStatus = AppointmentStatus.CONFIRMED.rawValue,
                expectedUpdatedAt = expectedEpochMilli,
                priceMinor = closingPriceMinor?.toString().orEmpty(),
                sourceBalanceMinor = expectedSourceLocalBalanceMinor?.toString().orEmpty(),
                packageId = packageId?.toString().orEmpty(),
                usageId = usageId?.toString().orEmpty(),
                chargeId = chargeEntryId?.toString().orEmpty(),
                paymentId = paymentEntryId?.toString().orEmpty(),
            )

        is AppointmentDetailPendingMutation.Reopen ->
            SavedMutationFields(
                type = "reopen",
                expectedStatus = expectedStatus.rawValue,
                expectedUpdatedAt = expectedEpochMilli,
                packageId = expectedPackageId?.toString().orEmpty(),
                usageId = expectedUsageId?.toString().orEmpty(),
                chargeId = expectedActiveChargeId?.toString().orEmpty(),
                reversalId = chargeReversalEntryId.toString(),
                auditId = reopenedEntryId.toString(),
            )

        is AppointmentDetailPendingMutation.SavePackagePlan ->
            SavedMutationFields(
                type = "packagePlan",
                expectedStatus = expectedStatus.rawValue,
                expectedUpdatedAt = expectedEpochMilli,
                packageId = packageId?.toString().orEmpty(),
                usageId = expectedUsageId?.toString().orEmpty(),
                chargeId = expectedUsagePackageId?.toString().orEmpty(),
            )
    }
}

/**
 * The saved value is the lowercase enum name, for example PAID_NOW becomes "paid_now".
 * toCompletionOptionOrNull reverses this and returns null for a null or unknown string.
 */
private val AppointmentCompletionOption.savedValue: String
    get() = name.lowercase(Locale.ROOT)

internal fun String?.toCompletionOptionOrNull(): AppointmentCompletionOption? =
    AppointmentCompletionOption.entries.firstOrNull { it.savedValue == this }

/**
 * These tags must stay identical to the strings matched in decodeCompletionMutation, or a saved
 * completion will not decode.
 */
private val AppointmentCompletionOption.savedMutationType: String
    get() =
        when (this) {
            AppointmentCompletionOption.PAID_NOW -> "completePaidNow"
            AppointmentCompletionOption.PAY_LATER -> "completePayLater"
            AppointmentCompletionOption.WRITE_OFF_PACKAGE -> "completePackage"
            AppointmentCompletionOption.NO_CHARGE -> "completeNoCharge"
        }

/**
 * These tags must stay identical to the strings matched in decodeCancellationMutation.
 */
private val AppointmentCancellationOption.savedMutationType: String
    get() =
        when (this) {
            AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF -> "cancelWithout"
            AppointmentCancellationOption.RETURN_PACKAGE_UNIT -> "cancelReturn"
            AppointmentCancellationOption.KEEP_PACKAGE_WRITE_OFF -> "cancelKeep"
        }

/**
 * There are three outcomes. An empty string gives OptionalValue(null), meaning the field is
 * absent. A parseable UUID gives it wrapped. Malformed text gives null, so the caller can reject
 * the record. An index past the list end throws.
 */
internal fun List<String>.optionalUuid(index: Int): OptionalValue<UUID?>? =
    when (val raw = this[index].takeIf(String::isNotEmpty)) {
        null ->
            if (this[index].isEmpty()) OptionalValue(null) else null

        else -> raw.toUuidOrNull()?.let { OptionalValue(it) }
    }

/**
 * The Long version follows the same three-way rule: "1500" gives OptionalValue(1500), "" gives
 * OptionalValue(null), and "1.5" gives null.
 */
internal fun List<String>.optionalLong(index: Int): OptionalValue<Long?>? =
    when (val raw = this[index].takeIf(String::isNotEmpty)) {
        null ->
            if (this[index].isEmpty()) OptionalValue(null) else null

        else -> raw.toLongOrNull()?.let { OptionalValue(it) }
    }

/**
 * The field holds epoch milliseconds as written by the encoder. Non-numeric text yields null.
 */
internal fun List<String>.optionalInstant(index: Int): OptionalValue<Instant?>? {
    val raw = this[index]
    if (raw.isEmpty()) return OptionalValue(null)
    val epochMilli = raw.toLongOrNull() ?: return null
    return try {
        // Instant.ofEpochMilli can throw DateTimeException for values outside the Instant range.
        // Both possible exceptions are turned into a rejected field instead of propagating.
        OptionalValue(Instant.ofEpochMilli(epochMilli))
    } catch (_: ArithmeticException) {
        null
    } catch (_: DateTimeException) {
        null
    }
}

/**
 * Returns true when at least one field was present, meaning it held a non-empty parsed value.
 */
internal fun hasAny(vararg values: OptionalValue<*>): Boolean =
    values.any { it.value != null }

internal fun decodeCompletionMutation(
    appointmentId: UUID,
    updatedAt: Instant,
    status: AppointmentStatus?,
    type: String,
    priceMinor: Long?,
    sourceBalance: Long?,
    packageId: UUID?,
    usageId: UUID?,
    chargeId: UUID?,
    paymentId: UUID?,
    reversalId: UUID?,
    auditId: UUID?,
): AppointmentDetailPendingMutation.Complete? {
    // Completion is only valid from CONFIRMED. The reversal and audit ids are written only for
    // reopen, so their presence marks a record that is not a completion.
    if (
        status != AppointmentStatus.CONFIRMED ||
        reversalId != null ||
        auditId != null
    ) {
        return null
    }
    val option =
        when (type) {
            "completePaidNow" -> AppointmentCompletionOption.PAID_NOW
            "completePayLater" -> AppointmentCompletionOption.PAY_LATER
            "completePackage" -> AppointmentCompletionOption.WRITE_OFF_PACKAGE
            "completeNoCharge" -> AppointmentCompletionOption.NO_CHARGE
            else -> return null
        }
    // Each option requires an exact set of present and absent fields. PAID_NOW needs price,
    // balance, charge and payment. PAY_LATER needs the same but no payment. WRITE_OFF_PACKAGE
    // needs only package and usage. NO_CHARGE needs none of them. For example, a PAY_LATER record
    // that carries a paymentId is rejected.
    val valid =
        when (option) {
            AppointmentCompletionOption.PAID_NOW ->
                priceMinor != null &&
                    sourceBalance != null &&
                    chargeId != null &&
                    paymentId != null &&
                    packageId == null &&
                    usageId == null

            AppointmentCompletionOption.PAY_LATER ->
                priceMinor != null &&
                    sourceBalance != null &&
                    chargeId != null &&
                    paymentId == null &&
                    packageId == null &&
                    usageId == null

            AppointmentCompletionOption.WRITE_OFF_PACKAGE ->
                priceMinor == null &&
                    sourceBalance == null &&
                    chargeId == null &&
                    paymentId == null &&
                    packageId != null &&
                    usageId != null

            AppointmentCompletionOption.NO_CHARGE ->
                priceMinor == null &&
                    sourceBalance == null &&
                    chargeId == null &&
                    paymentId == null &&
                    packageId == null &&
                    usageId == null
        }
    if (!valid) return null
    return AppointmentDetailPendingMutation.Complete(
        appointmentId = appointmentId,
        expectedUpdatedAt = updatedAt,
        option = option,
        closingPriceMinor = priceMinor,
        expectedSourceLocalBalanceMinor = sourceBalance,
        packageId = packageId,
        usageId = usageId,
        chargeEntryId = chargeId,
        paymentEntryId = paymentId,
    )
}

internal fun decodeCancellationMutation(
    appointmentId: UUID,
    updatedAt: Instant,
    status: AppointmentStatus?,
    type: String,
    packageId: UUID?,
    usageId: UUID?,
    hasUnexpectedValue: Boolean,
): AppointmentDetailPendingMutation.Cancel? {
    // A null status fails this set check, which is why requireNotNull(status) below cannot throw.
    // hasUnexpectedValue lets the caller reject a record that carries fields cancellation never
    // writes.
    if (
        status !in setOf(AppointmentStatus.REQUESTED, AppointmentStatus.CONFIRMED) ||
        hasUnexpectedValue
    ) {
        return null
    }
    val option =
        when (type) {
            "cancelWithout" -> AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF
            "cancelReturn" -> AppointmentCancellationOption.RETURN_PACKAGE_UNIT
            "cancelKeep" -> AppointmentCancellationOption.KEEP_PACKAGE_WRITE_OFF
            else -> return null
        }
    // A plain cancellation must carry neither package nor usage id. Returning or keeping a package
    // unit needs both ids.
    val valid =
        when (option) {
            AppointmentCancellationOption.WITHOUT_PACKAGE_WRITE_OFF ->
                packageId == null && usageId == null

            AppointmentCancellationOption.RETURN_PACKAGE_UNIT,
            AppointmentCancellationOption.KEEP_PACKAGE_WRITE_OFF,
            -> packageId != null && usageId != null
        }
    if (!valid) return null
    return AppointmentDetailPendingMutation.Cancel(
        appointmentId = appointmentId,
        expectedUpdatedAt = updatedAt,
        expectedStatus = requireNotNull(status),
        kind = option,
        packageId = packageId,
        usageId = usageId,
    )
}
