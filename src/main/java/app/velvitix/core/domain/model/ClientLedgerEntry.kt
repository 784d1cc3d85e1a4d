/*
 * Represents one client balance ledger entry whose amount in minor units may be absent, together
 * with optional links to an appointment, a package or an earlier entry it reverses. The
 * constructor's init block throws on any invalid combination. createOrNull runs the same checks
 * and returns null instead, normalizing title, note and metadataJson before building. Both paths
 * share hasValidLocalShape, which decides per kind which amount sign and links are allowed. Voided
 * entries stay in place but add nothing to the balance.
 */
package app.velvitix.core.domain.model

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import java.time.Instant
import java.util.UUID

data class ClientLedgerEntry(
    val id: UUID,
    val clientId: UUID,
    val kind: ClientLedgerEntryKind,
    val balanceDeltaMinor: Long?,
    val currencyCode: String = "RUB",
    val occurredAt: Instant,
    val title: String,
    val note: String? = null,
    val appointmentId: UUID? = null,
    val packageId: UUID? = null,
    val reversesEntryId: UUID? = null,
    val metadataJson: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val voidedAt: Instant? = null,
) {
    /**
     * These require calls throw IllegalArgumentException, so text fields must already arrive
     * normalized; callers holding raw input should go through createOrNull.
     */
    init {
        require(currencyCode == "RUB") { "currencyCode must be RUB" }
        require(balanceDeltaMinor == null || DomainValueLimits.isValidMoneyMagnitude(balanceDeltaMinor)) {
            "balanceDeltaMinor is outside the accepted range"
        }
        require(DomainText.isNormalizedRequired(title)) {
            "title must be normalized and non-empty"
        }
        require(DomainText.isNormalizedOptional(note)) {
            "note must be normalized"
        }
        require(DomainText.isNormalizedOptional(metadataJson)) {
            "metadataJson must be normalized"
        }
        // A null reversesEntryId never equals the non-null id, so this only rejects an entry that
        // names itself as its reversal target.
        require(reversesEntryId != id) {
            "ledger entry cannot reverse itself"
        }
        require(hasValidLocalShape(kind, balanceDeltaMinor, appointmentId, packageId, reversesEntryId)) {
            "ledger entry fields do not match kind"
        }
    }

    /**
     * False for voided entries and for amount-less kinds such as APPOINTMENT_REOPENED and
     * MIGRATION_NOTE, whose shape requires a null amount.
     */
    val isIncludedInBalance: Boolean
        get() = voidedAt == null && balanceDeltaMinor != null

    /**
     * For example, an unvoided entry with -1500 yields -1500, the same entry once voided yields 0,
     * and a null amount yields 0, so callers summing this never handle null.
     */
    val balanceContributionMinor: Long
        get() = if (voidedAt == null) balanceDeltaMinor ?: 0L else 0L

    companion object {
        fun createOrNull(
            id: UUID,
            clientId: UUID,
            kind: ClientLedgerEntryKind,
            balanceDeltaMinor: Long?,
            currencyCode: String = "RUB",
            occurredAt: Instant,
            title: String,
            note: String? = null,
            appointmentId: UUID? = null,
            packageId: UUID? = null,
            reversesEntryId: UUID? = null,
            metadataJson: String? = null,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            voidedAt: Instant? = null,
        ): ClientLedgerEntry? {
            // The title is normalized before any other check, and a null result rejects the entry;
            // later failures also return null rather than reaching init and throwing.
            val normalizedTitle = DomainText.required(title) ?: return null

            if (currencyCode != "RUB") return null
            if (balanceDeltaMinor != null && !DomainValueLimits.isValidMoneyMagnitude(balanceDeltaMinor)) return null
            if (reversesEntryId == id) return null
            if (!hasValidLocalShape(kind, balanceDeltaMinor, appointmentId, packageId, reversesEntryId)) {
                return null
            }

            return ClientLedgerEntry(
                id = id,
                clientId = clientId,
                kind = kind,
                balanceDeltaMinor = balanceDeltaMinor,
                currencyCode = currencyCode,
                occurredAt = occurredAt,
                title = normalizedTitle,
                note = DomainText.optional(note),
                appointmentId = appointmentId,
                packageId = packageId,
                reversesEntryId = reversesEntryId,
                metadataJson = DomainText.optional(metadataJson),
                createdAt = createdAt,
                updatedAt = updatedAt,
                voidedAt = voidedAt,
            )
        }

        // Checks that the amount sign and the linked appointment, package and reversed entry fit the kind.
        private fun hasValidLocalShape(
            kind: ClientLedgerEntryKind,
            balanceDeltaMinor: Long?,
            appointmentId: UUID?,
            packageId: UUID?,
            reversesEntryId: UUID?,
        ): Boolean {
            val hasAppointment = appointmentId != null
            val hasPackage = packageId != null
            // True when at most one of the two links is set, including when neither is set.
            val hasSingleResource = !(hasAppointment && hasPackage)

            return when (kind) {
                // A payment must be strictly positive, for example 2000, and may link one
                // appointment, one package or nothing.
                ClientLedgerEntryKind.PAYMENT ->
                    balanceDeltaMinor != null &&
                        balanceDeltaMinor > 0 &&
                        hasSingleResource &&
                        reversesEntryId == null

                // Zero is accepted here, while PACKAGE_CHARGE below requires a strictly negative
                // amount.
                ClientLedgerEntryKind.APPOINTMENT_CHARGE ->
                    balanceDeltaMinor != null &&
                        balanceDeltaMinor <= 0 &&
                        hasAppointment &&
                        !hasPackage &&
                        reversesEntryId == null

                ClientLedgerEntryKind.PACKAGE_CHARGE ->
                    balanceDeltaMinor != null &&
                        balanceDeltaMinor < 0 &&
                        hasPackage &&
                        !hasAppointment &&
                        reversesEntryId == null

                ClientLedgerEntryKind.MANUAL_ADJUSTMENT ->
                    balanceDeltaMinor != null &&
                        balanceDeltaMinor != 0L &&
                        !hasAppointment &&
                        !hasPackage &&
                        reversesEntryId == null

                // Carries no amount, so it never affects isIncludedInBalance or
                // balanceContributionMinor.
                ClientLedgerEntryKind.APPOINTMENT_REOPENED ->
                    balanceDeltaMinor == null &&
                        hasAppointment &&
                        !hasPackage &&
                        reversesEntryId == null

                // Both adjustment kinds must name the entry they adjust and accept either sign,
                // but not zero.
                ClientLedgerEntryKind.PAYMENT_ADJUSTMENT ->
                    balanceDeltaMinor != null &&
                        balanceDeltaMinor != 0L &&
                        hasSingleResource &&
                        reversesEntryId != null

                ClientLedgerEntryKind.CHARGE_ADJUSTMENT ->
                    balanceDeltaMinor != null &&
                        balanceDeltaMinor != 0L &&
                        (hasAppointment || hasPackage) &&
                        hasSingleResource &&
                        reversesEntryId != null

                ClientLedgerEntryKind.PAYMENT_REVERSAL ->
                    balanceDeltaMinor != null &&
                        balanceDeltaMinor < 0 &&
                        hasSingleResource &&
                        reversesEntryId != null

                // The amount sign decides which links are allowed. A value of -500 passes only
                // with no links, 0 needs exactly one link, and a positive value may have one link
                // or none.
                ClientLedgerEntryKind.CHARGE_REVERSAL ->
                    balanceDeltaMinor != null &&
                        hasSingleResource &&
                        reversesEntryId != null &&
                        if (balanceDeltaMinor < 0) {
                            !hasAppointment && !hasPackage
                        } else {
                            balanceDeltaMinor != 0L || hasAppointment || hasPackage
                        }

                // hasSingleResource is not checked here, so a note may link both an appointment
                // and a package.
                ClientLedgerEntryKind.MIGRATION_NOTE ->
                    balanceDeltaMinor == null && reversesEntryId == null
            }
        }
    }
}
