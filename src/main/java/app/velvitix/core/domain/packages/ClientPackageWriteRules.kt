/*
 * Checks run before writing package changes: new validity dates, a new prior-used unit count, and
 * cancelling a package sale. Each check rejects rows that belong to another package, then applies
 * its rules in a fixed order, so the first rule that fails is the one reported. The first two
 * checks return a failure or null. Cancellation returns a result whose success value is the single
 * live package charge, or null.
 */
package app.velvitix.core.domain.packages

import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.time.DomainTime
import java.time.Instant

object ClientPackageWriteRules {
    fun validateValidityChange(
        clientPackage: ClientPackage,
        startsAt: Instant?,
        expiresAt: Instant?,
        usages: List<PackageUsage>,
    ): ClientPackageValidityRuleFailure? {
        // Dates are checked as inclusive calendar days in the fixed package-day zone before any
        // usage is looked at.
        if (!DomainTime.isValidInclusiveCalendarDayRange(
                startsAt = startsAt,
                expiresAt = expiresAt,
                zoneId = DomainTime.PACKAGE_DAY_ZONE,
            )
        ) {
            return ClientPackageValidityRuleFailure.INVALID_DATE_RANGE
        }
        if (usages.any { it.packageId != clientPackage.id }) {
            return ClientPackageValidityRuleFailure.INCONSISTENT_USAGE_SCOPE
        }
        // Every usage must fall inside the new range. An empty usage list passes, because all() on
        // an empty list is true.
        return if (usages.all {
                DomainTime.isWithinInclusiveCalendarDayRange(
                    instant = it.usedAt,
                    startsAt = startsAt,
                    expiresAt = expiresAt,
                    zoneId = DomainTime.PACKAGE_DAY_ZONE,
                )
            }
        ) {
            null
        } else {
            ClientPackageValidityRuleFailure.USAGE_OUTSIDE_VALIDITY
        }
    }

    fun validatePriorUsedUnitsChange(
        clientPackage: ClientPackage,
        priorUsedUnits: Int?,
        usages: List<PackageUsage>,
    ): ClientPackagePriorUsedUnitsRuleFailure? {
        if (usages.any { it.packageId != clientPackage.id }) {
            return ClientPackagePriorUsedUnitsRuleFailure.INCONSISTENT_USAGE_SCOPE
        }
        // Order matters: a cancelled package that has usages reports PACKAGE_CANCELLED, not
        // PACKAGE_HAS_USAGES.
        if (clientPackage.status == ClientPackageStatus.CANCELLED) {
            return ClientPackagePriorUsedUnitsRuleFailure.PACKAGE_CANCELLED
        }
        if (usages.isNotEmpty()) {
            return ClientPackagePriorUsedUnitsRuleFailure.PACKAGE_HAS_USAGES
        }
        // The range is checked against the package's total units, and only for a live package that
        // has no usages.
        if (!DomainValueLimits.isValidPriorUsedUnits(priorUsedUnits, clientPackage.totalUnits)) {
            return ClientPackagePriorUsedUnitsRuleFailure.VALUE_OUT_OF_RANGE
        }
        return null
    }

    /**
     * A sale can be cancelled only when it has no usages and a ledger history that matches this
     * package and client.
     */
    fun cancellationCharge(
        clientPackage: ClientPackage,
        usages: List<PackageUsage>,
        packageLedgerEntries: List<ClientLedgerEntry>,
    ): ClientPackageWriteRuleResult<ClientLedgerEntry?, ClientPackageSaleCancellationRuleFailure> {
        if (usages.any { it.packageId != clientPackage.id }) {
            return failed(ClientPackageSaleCancellationRuleFailure.INCONSISTENT_PACKAGE_HISTORY)
        }
        if (usages.isNotEmpty()) {
            return failed(ClientPackageSaleCancellationRuleFailure.PACKAGE_HAS_USAGES)
        }
        if (packageLedgerEntries.any {
                it.packageId != clientPackage.id || it.clientId != clientPackage.clientId
            }
        ) {
            return failed(ClientPackageSaleCancellationRuleFailure.INCONSISTENT_PACKAGE_HISTORY)
        }
        // Duplicate entry ids, such as the same entry listed twice, count as inconsistent history.
        if (packageLedgerEntries.mapTo(mutableSetOf()) { it.id }.size != packageLedgerEntries.size) {
            return failed(ClientPackageSaleCancellationRuleFailure.INCONSISTENT_PACKAGE_HISTORY)
        }
        // Voided charges are ignored, so one voided charge plus one live charge counts as a single
        // charge.
        val packageCharges = packageLedgerEntries.filter {
            it.voidedAt == null && it.kind == ClientLedgerEntryKind.PACKAGE_CHARGE
        }
        if (packageCharges.size > 1) {
            return failed(ClientPackageSaleCancellationRuleFailure.MULTIPLE_PACKAGE_CHARGES)
        }
        // With a reference price, exactly one live charge is required. Without a price, zero
        // charges is also allowed and the success value is null.
        if (clientPackage.referencePriceMinor != null && packageCharges.isEmpty()) {
            return failed(ClientPackageSaleCancellationRuleFailure.PACKAGE_CHARGE_MISSING)
        }
        return ClientPackageWriteRuleResult.Success(packageCharges.singleOrNull())
    }

    private fun <Failure> failed(
        reason: Failure,
    ): ClientPackageWriteRuleResult.Failed<Failure> = ClientPackageWriteRuleResult.Failed(reason)
}
