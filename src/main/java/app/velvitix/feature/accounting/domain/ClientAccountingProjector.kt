/*
 * Builds a read-only accounting view for one client from a request, appointments, packages and a
 * ledger index. project first checks that the request belongs to the client, then takes one branch
 * by request type: a scoped payment gets a fixed-appointment context, an unscoped payment gets a
 * sorted list of open appointments and packages, and a ledger entry gets its detail with
 * correction and reversal actions. When the fixed-appointment or ledger-detail branch fails a
 * consistency check, the whole projection is null rather than partial. cancellationCheckpoint is
 * called at the start, once per listed item and again before assembly.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.appointments.AppointmentLinkedPaymentPolicy
import app.velvitix.core.domain.ledger.AppointmentLedgerGraphResult
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.core.domain.ledger.ClientLedgerTargetState
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleResult
import app.velvitix.core.domain.ledger.ClientLedgerWriteRules
import app.velvitix.core.domain.ledger.inspectAppointmentLedgerGraph
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import java.util.UUID

internal object ClientAccountingProjector {
    /**
     * Returns null when the request does not match the client or when the chosen branch yields
     * null; otherwise the balance and the client's entries come straight from ledgerIndex.
     */
    fun project(
        request: ClientAccountingRequest,
        client: Client,
        appointments: List<Appointment>,
        packages: List<ClientPackage>,
        historicalAppointmentId: UUID?,
        historicalAppointment: Appointment?,
        packageUsages: List<PackageUsage> = emptyList(),
        appointmentPackageUsages: List<PackageUsage> = emptyList(),
        fixedAppointmentUsageScopeId: UUID? = null,
        ledgerIndex: ClientLedgerIndex,
        areClientPackagesEnabled: Boolean,
        cancellationCheckpoint: () -> Unit = {}
    ): ClientAccountingProjection? {
        cancellationCheckpoint()
        // For a ledger entry, an id absent from ledgerIndex.entries gives a null clientId, which
        // never equals client.id, so the request is rejected.
        if (!request.belongsTo(client, ledgerIndex)) return null

        // The return inside let exits project itself, so a scoped payment whose context cannot be
        // built yields no projection at all; an unscoped payment leaves fixedContext null.
        val fixedContext = when (request) {
            is ClientAccountingRequest.PaymentForClient -> request.fixedAppointmentId?.let { appointmentId ->
                fixedAppointmentContext(
                    client = client,
                    appointmentId = appointmentId,
                    appointments = appointments,
                    historicalAppointmentId = historicalAppointmentId,
                    historicalAppointment = historicalAppointment,
                    packageUsages = packageUsages,
                    appointmentPackageUsages = appointmentPackageUsages,
                    fixedAppointmentUsageScopeId = fixedAppointmentUsageScopeId,
                    ledgerIndex = ledgerIndex
                ) ?: return null
            }
            is ClientAccountingRequest.LedgerEntry -> null
        }

        val paymentContexts = if (
            request is ClientAccountingRequest.PaymentForClient && request.fixedAppointmentId == null
        ) {
            // With client packages disabled, an empty package list is passed, so only appointments
            // can appear as options.
            paymentContextOptions(
                client = client,
                appointments = appointments,
                packages = packages.takeIf { areClientPackagesEnabled }.orEmpty(),
                ledgerIndex = ledgerIndex,
                cancellationCheckpoint = cancellationCheckpoint
            )
        } else {
            emptyList()
        }

        // Only ledger-entry requests get a detail, and a missing or rejected detail makes project
        // return null.
        val ledgerDetail = when (request) {
            is ClientAccountingRequest.PaymentForClient -> null
            is ClientAccountingRequest.LedgerEntry -> ledgerEntryDetail(
                entryId = request.entryId,
                client = client,
                appointments = appointments,
                packages = packages,
                historicalAppointmentId = historicalAppointmentId,
                historicalAppointment = historicalAppointment,
                ledgerIndex = ledgerIndex,
                cancellationCheckpoint = cancellationCheckpoint
            ) ?: return null
        }

        // associateBy keeps the last entry for any repeated id.
        val entryById = ledgerIndex.entriesForClient(client.id)
            .associateBy(ClientLedgerEntry::id)
        cancellationCheckpoint()

        return ClientAccountingProjection(
            request = request,
            client = client,
            balance = ledgerIndex.balance(client.id),
            paymentContextOptions = immutableList(paymentContexts),
            fixedAppointmentContext = fixedContext,
            ledgerEntryDetail = ledgerDetail,
            ledgerEntriesById = immutableMap(entryById)
        )
    }

    private fun fixedAppointmentContext(
        client: Client,
        appointmentId: UUID,
        appointments: List<Appointment>,
        historicalAppointmentId: UUID?,
        historicalAppointment: Appointment?,
        packageUsages: List<PackageUsage>,
        appointmentPackageUsages: List<PackageUsage>,
        fixedAppointmentUsageScopeId: UUID?,
        ledgerIndex: ClientLedgerIndex
    ): FixedAppointmentPaymentContext? {
        // The usage scope must equal the requested appointment; a null scope fails this check for
        // any appointment id.
        if (fixedAppointmentUsageScopeId != appointmentId) return null
        // The current list wins; the historical appointment is used only when its id matches the
        // requested one.
        val appointment = appointments.firstOrNull { it.id == appointmentId }
            ?: historicalAppointment?.takeIf { historicalAppointmentId == appointmentId }
            ?: return null
        // At most one scoped usage is allowed, and it must point at this appointment.
        if (
            appointmentPackageUsages.size > 1 ||
            appointmentPackageUsages.any { it.appointmentId != appointmentId }
        ) return null
        // Two scoped rows can reference different packages or quantities,
        // so reject divergence instead of silently choosing one row.
        val packageUsagesForAppointment = packageUsages.filter { it.appointmentId == appointmentId }
        // The client-wide usages for this appointment must match the scoped set: both empty, or
        // one identical row each. For example, a scoped row with no client-wide row compares a row
        // with null and is rejected.
        if (
            packageUsagesForAppointment.size > 1 ||
            packageUsagesForAppointment.singleOrNull() != appointmentPackageUsages.singleOrNull()
        ) return null
        val packageUsed = appointmentPackageUsages.isNotEmpty()
        val appointmentLedgerEntries = ledgerIndex.entriesForAppointment(appointmentId)
        // Any non-success result from the graph inspection makes the context null.
        val graph = inspectAppointmentLedgerGraph(
            appointment = appointment,
            clientEntries = ledgerIndex.entriesForClient(client.id),
            appointmentEntries = appointmentLedgerEntries,
            directCorrectionsForEntry = ledgerIndex::directCorrectionsForEntry
        )
        val graphSummary = (graph as? AppointmentLedgerGraphResult.Success)?.value
            ?: return null
        val summary = ledgerIndex.appointmentPaymentSummary(appointmentId)
        // A missing summary is allowed, but one marked invalid is not.
        if (summary?.isValid == false) return null
        // A missing summary counts as balance 0. For example, no summary and a graph balance of
        // -5000 is a mismatch and is rejected.
        val expectedSummaryBalance = summary?.balanceMinor ?: 0L
        if (expectedSummaryBalance != graphSummary.sourceLocalBalanceMinor) return null
        // Both the active charge id and the presence of a charge must agree between the summary
        // and the graph.
        if (
            ledgerIndex.activeAppointmentChargeId(appointmentId) !=
            graphSummary.activeAppointmentCharge?.target?.id ||
            (summary?.hasCharge == true) != (graphSummary.activeAppointmentCharge != null)
        ) return null
        // Defence in depth: if the payment summary and the ledger graph disagree,
        // deny payment instead of guessing which total is right.
        val creditedOutstanding = AppointmentLinkedPaymentPolicy.eligibleOutstandingAmountMinor(
            appointment = appointment,
            clientId = client.id,
            hasPackageUsage = packageUsed,
            sourceLocalBalanceMinor = graphSummary.sourceLocalBalanceMinor,
            hasActiveAppointmentCharge = graphSummary.activeAppointmentCharge != null
        )
        // A completed, charged, fully paid appointment with no planned package or usage still gets
        // a context, but not an eligible one.
        val isFullyPaidChargedAppointment = appointment.clientId == client.id &&
            !appointment.isDeleted &&
            appointment.status == AppointmentStatus.COMPLETED &&
            appointment.plannedPackageId == null &&
            !packageUsed &&
            graphSummary.activeAppointmentCharge != null &&
            summary?.isFullyPaid == true
        // The amount is the policy result when it exists. Otherwise the fully paid fallback uses
        // the summary's outstanding amount. Every other case yields no context.
        val amountMinor = creditedOutstanding
            ?: if (isFullyPaidChargedAppointment) {
                summary?.outstandingAmountMinor ?: return null
            } else {
                return null
            }
        // isPaymentEligible is true only when the policy produced the amount, not when the
        // fallback did.
        return FixedAppointmentPaymentContext(
            appointment = appointment,
            outstandingAmountMinor = amountMinor,
            isPaymentEligible = creditedOutstanding != null
        )
    }

    /**
     * Lists the client's completed appointments and packages that still have a positive
     * outstanding amount, in a stable order for display.
     */
    private fun paymentContextOptions(
        client: Client,
        appointments: List<Appointment>,
        packages: List<ClientPackage>,
        ledgerIndex: ClientLedgerIndex,
        cancellationCheckpoint: () -> Unit
    ): List<PaymentContextOption> {
        val eligibleAppointments = appointments.mapNotNull { appointment ->
            cancellationCheckpoint()
            // Only the client's own completed appointments that are not deleted are considered.
            if (
                appointment.clientId != client.id ||
                appointment.isDeleted ||
                appointment.status != AppointmentStatus.COMPLETED
            ) return@mapNotNull null
            // A missing summary, or an outstanding amount of zero or less, drops the appointment.
            val amount = ledgerIndex.appointmentPaymentSummary(appointment.id)
                ?.outstandingAmountMinor
                ?.takeIf { it > 0 }
                ?: return@mapNotNull null
            PaymentContextOption(
                id = PaymentContextOptionId.Appointment(appointment.id),
                title = appointment.startsAt.toString(),
                outstandingAmountMinor = amount,
                sortDate = appointment.startsAt,
                appointment = appointment
            )
        }
        val eligiblePackages = packages.mapNotNull { clientPackage ->
            cancellationCheckpoint()
            // Packages are filtered only by client and a positive ledger amount.
            if (clientPackage.clientId != client.id) return@mapNotNull null
            // The outstanding package amount comes from the ledger.
            val amount = ledgerIndex.packageOutstandingAmountMinor(clientPackage.id)
                ?.takeIf { it > 0 }
                ?: return@mapNotNull null
            PaymentContextOption(
                id = PaymentContextOptionId.ClientPackage(clientPackage.id),
                title = clientPackage.title,
                outstandingAmountMinor = amount,
                sortDate = clientPackage.purchasedAt ?: clientPackage.createdAt,
                clientPackage = clientPackage
            )
        }
        // Options are ordered by date, then by title ignoring case, then by the id's string form,
        // so ties always resolve the same way.
        return (eligibleAppointments + eligiblePackages).sortedWith(
            compareBy<PaymentContextOption> { it.sortDate }
                .thenComparator { first, second -> first.title.compareTo(second.title, ignoreCase = true) }
                .thenBy { it.id.value.toString() }
        )
    }

    private fun ledgerEntryDetail(
        entryId: UUID,
        client: Client,
        appointments: List<Appointment>,
        packages: List<ClientPackage>,
        historicalAppointmentId: UUID?,
        historicalAppointment: Appointment?,
        ledgerIndex: ClientLedgerIndex,
        cancellationCheckpoint: () -> Unit
    ): LedgerEntryDetail? {
        // Resolves the entry through the index's display item; an unknown id yields no detail.
        val item = ledgerIndex.displayItem(entryId, cancellationCheckpoint) ?: return null
        val entry = item.primaryEntry
        // When the linked id equals historicalAppointmentId, the historical appointment is used
        // even if it is null, and the list is not searched.
        val appointment = entry.appointmentId?.let { linkedAppointmentId ->
            if (linkedAppointmentId == historicalAppointmentId) {
                historicalAppointment
            } else {
                appointments.firstOrNull { it.id == linkedAppointmentId }
            }
        }
        val clientPackage = entry.packageId?.let { packageId ->
            packages.firstOrNull { it.id == packageId }
        }
        // An appointment link takes precedence over a package link. A linked record that cannot be
        // found gives false, which disables both actions.
        val targetEntryClientMatches = when {
            entry.appointmentId != null -> appointment?.clientId == client.id
            entry.packageId != null -> clientPackage?.clientId == client.id
            else -> true
        }
        // A target that cannot be resolved leaves targetState null, which turns off editing and
        // reversal and reports no corrected amount.
        val targetState = when (
            val result = ClientLedgerWriteRules.resolveTarget(
                target = entry,
                directCorrections = item.directCorrectionEntries
            )
        ) {
            is ClientLedgerWriteRuleResult.Success -> result.value
            is ClientLedgerWriteRuleResult.Failure -> null
        }
        // Null when there is no target state or the kind has no correctable amount.
        val correctedAmount = targetState?.correctedAmountMinorOrNull()
        // Editing needs a matching client, no active reversal, a correctable kind and a corrected
        // amount.
        val editAvailable = targetEntryClientMatches && targetState?.activeReversal == null &&
            entry.kind in correctableEntryKinds && correctedAmount != null
        // A null state or a client mismatch gives null, and null is never a Success, so reversal
        // is reported as unavailable.
        val reversalAvailable = targetState?.takeIf { _ -> targetEntryClientMatches }
            ?.let(ClientLedgerWriteRules::reversalAvailability) is ClientLedgerWriteRuleResult.Success
        return LedgerEntryDetail(
            item = item,
            linkedAppointment = appointment,
            linkedPackage = clientPackage,
            actions = LedgerEntryActions(
                targetState = targetState,
                correctedAmountMinor = correctedAmount,
                canCorrectAmount = editAvailable,
                canReverse = reversalAvailable
            )
        )
    }

    /**
     * A payment matches on its client id. A ledger entry matches on the client id of the first
     * index entry with that id.
     */
    private fun ClientAccountingRequest.belongsTo(
        client: Client,
        ledgerIndex: ClientLedgerIndex
    ): Boolean = when (this) {
        is ClientAccountingRequest.PaymentForClient -> clientId == client.id
        is ClientAccountingRequest.LedgerEntry -> ledgerIndex.entries
            .firstOrNull { it.id == entryId }
            ?.clientId == client.id
    }

    /**
     * Only these kinds can have their amount corrected.
     */
    private val correctableEntryKinds = setOf(
        ClientLedgerEntryKind.PAYMENT,
        ClientLedgerEntryKind.APPOINTMENT_CHARGE,
        ClientLedgerEntryKind.PACKAGE_CHARGE
    )

    /**
     * Turns the effective balance delta into a positive-facing amount, or null when the kind or
     * sign does not fit.
     */
    private fun ClientLedgerTargetState.correctedAmountMinorOrNull(): Long? = when (target.kind) {
        // A payment must currently raise the balance; a delta of 0 or less gives null.
        ClientLedgerEntryKind.PAYMENT -> effectiveBalanceDeltaMinor.takeIf { it > 0L }
        // A charge is negated, so an effective delta of -4500 becomes 4500. A positive delta
        // negates below zero and gives null, as does a null result from negateOrNull.
        ClientLedgerEntryKind.APPOINTMENT_CHARGE,
        ClientLedgerEntryKind.PACKAGE_CHARGE -> CheckedArithmetic.negateOrNull(effectiveBalanceDeltaMinor)
            ?.takeIf { it >= 0L }
        else -> null
    }
}
