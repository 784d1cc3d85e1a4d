/*
 * Builds a read-only detail view of one client package. It first checks that the supplied package,
 * client, usages and appointments belong together, then derives the balance, the effective state,
 * a newest-first usage list and the package's ledger entries. It also works out whether prior used
 * units and sale cancellation are available. A scoping mismatch makes project return null instead
 * of throwing. The cancellationCheckpoint lambda runs at many steps so a caller can abort a long
 * projection. Eligibility decisions delegate to ClientPackageWriteRules and
 * ClientLedgerWriteRules, and their failures become presentation reasons.
 */
package app.velvitix.feature.packages.domain

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleResult
import app.velvitix.core.domain.ledger.ClientLedgerWriteRules
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.packages.ClientPackageUsageIndex
import app.velvitix.core.domain.packages.ClientPackageWriteRuleResult
import app.velvitix.core.domain.packages.ClientPackageWriteRules

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

object ClientPackageDetailProjector {
    // Newest usages first; the id breaks remaining ties deterministically.
    private val USAGE_ORDER = compareByDescending<PackageUsage> { it.usedAt }
        .thenByDescending { it.createdAt }
        .thenBy { it.id.toString() }

    /**
     * Returns null when the package belongs to another client, when usages are out of scope or
     * duplicated, or when appointments belong to another client or repeat an id. These checks run
     * before the usage index is built, so the index only sees validated input.
     */
    fun project(
        clientPackage: ClientPackage,
        client: Client,
        packageUsages: List<PackageUsage>,
        appointments: List<Appointment>,
        ledgerIndex: ClientLedgerIndex,
        now: Instant,
        zoneId: ZoneId,
        cancellationCheckpoint: () -> Unit = {}
    ): ClientPackageDetailProjection? {
        cancellationCheckpoint()
        if (clientPackage.clientId != client.id) return null
        if (!hasValidPackageUsageScope(clientPackage.id, packageUsages, cancellationCheckpoint)) {
            return null
        }
        val appointmentsById = appointmentsByIdOrNull(
            clientId = client.id,
            appointments = appointments,
            cancellationCheckpoint = cancellationCheckpoint
        ) ?: return null
        // The index is built from all usages, returned ones included; balance and effective state
        // both come from it.
        val usageIndex = ClientPackageUsageIndex.from(packageUsages, cancellationCheckpoint)
        val balance = usageIndex.balance(clientPackage)
        val effectiveState = usageIndex.effectiveState(clientPackage, now, zoneId)
        // A usage whose appointment is not in the supplied list still appears, with a null
        // appointment, because the map lookup yields null.
        val usageDetails = packageUsages
            .sortedWithCheckpoint(USAGE_ORDER, cancellationCheckpoint)
            .map { usage ->
                cancellationCheckpoint()
                ClientPackageUsageDetail(
                    usage = usage,
                    appointment = appointmentsById[usage.appointmentId]
                )
            }
        // Only entries tagged with this package's id count as package entries; the reversal search
        // further down scans the whole ledger index.
        val packageLedgerEntries = ledgerIndex.entries
            .filter { entry ->
                cancellationCheckpoint()
                entry.packageId == clientPackage.id
            }
        val saleCancellationState = saleCancellationState(
            clientPackage = clientPackage,
            packageUsages = packageUsages,
            packageLedgerEntries = packageLedgerEntries,
            ledgerIndex = ledgerIndex,
            cancellationCheckpoint = cancellationCheckpoint
        )
        val priorUsedUnitsState = priorUsedUnitsState(
            clientPackage = clientPackage,
            packageUsages = packageUsages
        )

        // A last checkpoint runs before the result is built, so a cancellation requested during
        // the sale-cancellation checks is still honoured.
        cancellationCheckpoint()
        // The unit price uses truncating integer division, so a reference price of 10000 over 3
        // units gives 3333; a null reference price gives a null unit price.
        return ClientPackageDetailProjection(
            clientPackage = clientPackage,
            client = client,
            balance = balance,
            effectiveState = effectiveState,
            usageDetails = immutableList(usageDetails),
            pricePerUnitMinor = clientPackage.referencePriceMinor
                ?.let { it / clientPackage.totalUnits },
            saleCancellation = saleCancellationState,
            priorUsedUnits = priorUsedUnitsState,
            packageLedgerEntryIds = immutableSet(packageLedgerEntries.mapTo(mutableSetOf()) { it.id }),
            evaluatedAt = now,
            zoneId = zoneId
        )
    }

    /**
     * Re-runs the write-time validation against the stored value. A null failure means the stored
     * prior units are consistent with the active usages.
     */
    private fun priorUsedUnitsState(
        clientPackage: ClientPackage,
        packageUsages: List<PackageUsage>
    ): ClientPackagePriorUsedUnitsState {
        val storedUnits = clientPackage.priorUsedUnits
        // Returned usages no longer consume units, so they are left out of the check.
        val activeUsages = packageUsages.filter { !it.isReturned }
        return when (
            val failure = ClientPackageWriteRules.validatePriorUsedUnitsChange(
                clientPackage = clientPackage,
                priorUsedUnits = storedUnits,
                usages = activeUsages
            )
        ) {
            null -> ClientPackagePriorUsedUnitsState.Available(
                priorUsedUnits = storedUnits,
                totalUnits = clientPackage.totalUnits
            )

            else -> ClientPackagePriorUsedUnitsState.Unavailable(
                reason = failure.toPresentationReason(),
                priorUsedUnits = storedUnits
            )
        }
    }

    /**
     * Walks a fixed sequence of checks and stops at the first that fails: package status, the
     * original charge, the ledger target and its reversals, reversal availability, the sign and
     * overflow of the amount, duplicate client entries, and finally the prospective client
     * balance.
     */
    private fun saleCancellationState(
        clientPackage: ClientPackage,
        packageUsages: List<PackageUsage>,
        packageLedgerEntries: List<ClientLedgerEntry>,
        ledgerIndex: ClientLedgerIndex,
        cancellationCheckpoint: () -> Unit
    ): ClientPackageSaleCancellationState {
        cancellationCheckpoint()
        // A cancelled package cannot be cancelled again.
        if (clientPackage.status == ClientPackageStatus.CANCELLED) {
            return unavailable(ClientPackageSaleCancellationUnavailableReason.PACKAGE_ALREADY_CANCELLED)
        }

        val activeUsages = packageUsages.filter { !it.isReturned }
        // A successful result with no charge means there is nothing to reverse, so cancellation is
        // available with no balance effect.
        val originalCharge = when (
            val result = ClientPackageWriteRules.cancellationCharge(
                clientPackage = clientPackage,
                usages = activeUsages,
                packageLedgerEntries = packageLedgerEntries
            )
        ) {
            is ClientPackageWriteRuleResult.Failed -> return unavailable(result.reason.toPresentationReason())
            is ClientPackageWriteRuleResult.Success -> result.value
        } ?: return ClientPackageSaleCancellationState.Available(
            clientBalanceIncreaseMinor = 0L,
            balanceEffect = ClientPackageCancellationBalanceEffect.NONE
        )

        // Reversals are looked up across every ledger entry by reversesEntryId, not only among the
        // package's own entries.
        val ledgerTarget = ledgerIndex.entries
            .filter { entry ->
                cancellationCheckpoint()
                entry.reversesEntryId == originalCharge.id
            }
            .let { reversals ->
                when (val result = ClientLedgerWriteRules.resolveTarget(originalCharge, reversals)) {
                    is ClientLedgerWriteRuleResult.Failure -> return unavailable(result.reason.toPresentationReason())
                    is ClientLedgerWriteRuleResult.Success -> result.value
                }
            }
        // The charge is already reversed, so cancelling adds nothing to the client's balance.
        if (ledgerTarget.activeReversal != null) {
            return ClientPackageSaleCancellationState.Available(
                clientBalanceIncreaseMinor = 0L,
                balanceEffect = ClientPackageCancellationBalanceEffect.NONE
            )
        }
        (ClientLedgerWriteRules.reversalAvailability(
            targetState = ledgerTarget,
            allowZeroTerminalCharge = true
        ) as? ClientLedgerWriteRuleResult.Failure)?.let {
            // The reversal check allows a zero-amount charge; any other failure it reports makes
            // cancellation unavailable.
            return unavailable(it.reason.toPresentationReason())
        }
        // The balance increase is the negated effective delta: a delta of -5000 gives 5000. A null
        // from negateOrNull is reported as overflow.
        val chargeAmount = CheckedArithmetic.negateOrNull(ledgerTarget.effectiveBalanceDeltaMinor)
            ?: return unavailable(ClientPackageSaleCancellationUnavailableReason.ARITHMETIC_OVERFLOW)
        // A positive effective delta would mean the charge credited the client, which does not fit
        // a sale charge.
        if (chargeAmount < 0L) {
            return unavailable(ClientPackageSaleCancellationUnavailableReason.INCONSISTENT_LEDGER_HISTORY)
        }
        val clientEntries = ledgerIndex.entriesForClient(clientPackage.clientId)
        // If the id set is smaller than the list, some entry id repeats.
        if (clientEntries.mapTo(HashSet()) { it.id }.size != clientEntries.size) {
            return unavailable(ClientPackageSaleCancellationUnavailableReason.INCONSISTENT_LEDGER_HISTORY)
        }
        // The computed balance is discarded. The call only confirms that adding chargeAmount to
        // the client's current balance stays representable.
        ClientLedgerWriteRules.prospectiveClientBalanceMinorOrNull(
            clientId = clientPackage.clientId,
            currentEntries = clientEntries,
            newContributionMinor = chargeAmount
        ) ?: return unavailable(ClientPackageSaleCancellationUnavailableReason.ARITHMETIC_OVERFLOW)

        return ClientPackageSaleCancellationState.Available(
            clientBalanceIncreaseMinor = chargeAmount,
            balanceEffect = if (chargeAmount == 0L) {
                ClientPackageCancellationBalanceEffect.ZERO_CHARGE
            } else {
                ClientPackageCancellationBalanceEffect.INCREASE
            }
        )
    }

    /**
     * Each usage must reference packageId and have a unique id. Non-returned usages must also use
     * distinct appointments, while returned ones may share one: a returned and an active usage on
     * one appointment pass, but two active ones fail.
     */
    private fun hasValidPackageUsageScope(
        packageId: UUID,
        packageUsages: List<PackageUsage>,
        cancellationCheckpoint: () -> Unit
    ): Boolean {
        val usageIds = HashSet<UUID>()
        val activeAppointmentIds = HashSet<UUID>()
        for (usage in packageUsages) {
            cancellationCheckpoint()
            if (usage.packageId != packageId || !usageIds.add(usage.id)) {
                return false
            }
            if (!usage.isReturned && !activeAppointmentIds.add(usage.appointmentId)) {
                return false
            }
        }
        return true
    }

    /**
     * Returns null when any appointment has another client or a repeated id. A duplicate is caught
     * because put returns the earlier value; LinkedHashMap keeps input order.
     */
    private fun appointmentsByIdOrNull(
        clientId: UUID,
        appointments: List<Appointment>,
        cancellationCheckpoint: () -> Unit
    ): Map<UUID, Appointment>? {
        val appointmentsById = LinkedHashMap<UUID, Appointment>()
        for (appointment in appointments) {
            cancellationCheckpoint()
            if (appointment.clientId != clientId ||
                appointmentsById.put(appointment.id, appointment) != null
            ) {
                return null
            }
        }
        return appointmentsById
    }
}
