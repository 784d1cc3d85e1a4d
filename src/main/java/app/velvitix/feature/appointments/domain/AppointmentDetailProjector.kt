/*
 * Builds the read-only detail projection for one appointment from a preloaded snapshot, a client
 * ledger index, two feature flags and the evaluation clock, or returns null when the snapshot is
 * not self-consistent. project first checks ownership and deletion, then runs private validators
 * for packages, package usages, service lines and ledger payment state; each stops at the first
 * mismatch. Only after all of them pass does it derive package balances, the package choices shown
 * on completion and cancellation, action eligibility and series data. The caller's
 * cancellationCheckpoint is invoked at the start, inside every loop and just before the result is
 * built, so the work can be stopped between steps.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.appointments.AppointmentLinkedPaymentPolicy
import app.velvitix.core.domain.ledger.AppointmentLedgerGraphResult
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.core.domain.ledger.inspectAppointmentLedgerGraph
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.packages.AppointmentPackageFeatureGate
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import app.velvitix.core.domain.packages.ClientPackageUsageIndex
import app.velvitix.core.domain.scheduling.AppointmentSeriesActionAvailability
import app.velvitix.core.domain.scheduling.AppointmentSeriesMembership
import app.velvitix.core.domain.scheduling.ClientRegularAppointmentSummary
import app.velvitix.feature.appointments.data.AppointmentDetailReadSnapshot

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Stateless, so project can be called from any thread with its own snapshot; every input arrives
 * as a parameter.
 */
internal object AppointmentDetailProjector {
    /**
     * Returns null instead of a partial projection whenever any cross-check fails, so callers must
     * treat null as the snapshot being unusable. zoneId drives package validity and usage dates,
     * while displayZoneId is used only for the series summary and is copied into the result.
     */
    fun project(
        snapshot: AppointmentDetailReadSnapshot,
        ledgerIndex: ClientLedgerIndex,
        areClientPackagesEnabled: Boolean,
        areRegularAppointmentsEnabled: Boolean,
        now: Instant,
        zoneId: ZoneId,
        displayZoneId: ZoneId,
        cancellationCheckpoint: () -> Unit = {},
    ): AppointmentDetailProjection? {
        cancellationCheckpoint()
        val appointment = snapshot.appointment
        val client = snapshot.client
        // An appointment whose clientId differs from the loaded client would mix two clients'
        // data, so it is rejected along with deleted appointments.
        if (appointment.isDeleted || appointment.clientId != client.id) return null
        // Done before usage validation because validateUsageScopes needs the id map to check that
        // every usage points at a known package.
        val packages = packagesByIdOrNull(
            clientId = client.id,
            packages = snapshot.clientPackages,
            zoneId = zoneId,
            cancellationCheckpoint = cancellationCheckpoint,
        ) ?: return null
        val linkedUsage = when (
            val scopes = validateUsageScopes(
                appointment = appointment,
                packagesById = packages,
                packageUsages = snapshot.packageUsages,
                packageUsageAppointmentClientIds = snapshot.packageUsageAppointmentClientIds,
                appointmentPackageUsages = snapshot.appointmentPackageUsages,
                cancellationCheckpoint = cancellationCheckpoint,
            )
        ) {
            // This return exits project itself, not just the when expression.
            UsageScopeValidation.Invalid -> return null
            is UsageScopeValidation.Valid -> scopes.linkedUsage
        }
        // Service lines are checked here but sorted only when the result is built.
        if (!hasValidServiceLines(appointment.id, snapshot.serviceLines, cancellationCheckpoint)) return null
        // Payment state depends on linkedUsage, so it must come after usage validation.
        val payment = paymentStateOrNull(appointment, client, linkedUsage, ledgerIndex, cancellationCheckpoint) ?: return null
        val usages = snapshot.packageUsages
        // Two indexes are kept: one over every usage, and one without this appointment's own
        // usage. The second lets the selection balance and state treat the unit already used by
        // this appointment as free again, so re-picking the same package is not blocked by its own
        // usage.
        val allUsageIndex = ClientPackageUsageIndex.from(usages, cancellationCheckpoint)
        val visibleUsageIndex = ClientPackageUsageIndex.from(
            if (linkedUsage == null) usages else usages.filter { it.id != linkedUsage.id },
            cancellationCheckpoint,
        )
        val packageSummaries = snapshot.clientPackages.map { clientPackage ->
            cancellationCheckpoint()
            // Because map is inline, any of these returns exits project, so one package whose
            // balance or state cannot be computed discards the whole projection.
            val allUsageBalance = allUsageIndex.balance(clientPackage) ?: return null
            val visibleUsageBalance = visibleUsageIndex.balance(clientPackage) ?: return null
            val allUsageEffectiveState = allUsageIndex.effectiveState(clientPackage, now, zoneId) ?: return null
            val visibleUsageEffectiveState = visibleUsageIndex.effectiveState(clientPackage, now, zoneId) ?: return null
            // A package counts as available only if the appointment's start date falls inside its
            // validity range and it is ACTIVE when this appointment's own usage is ignored.
            AppointmentDetailPackageSummary(
                clientPackage = clientPackage,
                balance = allUsageBalance,
                selectionBalance = visibleUsageBalance,
                effectiveState = allUsageEffectiveState,
                selectionEffectiveState = visibleUsageEffectiveState,
                isAvailableForAppointment = clientPackage.includesUsageDate(
                    usedAt = appointment.startsAt,
                    zoneId = zoneId,
                ) && visibleUsageEffectiveState == ClientPackageEffectiveState.ACTIVE,
            )
        }
        val packagesById = packageSummaries.associateBy { it.clientPackage.id }
        // A planned package id that names none of the client's packages aborts the projection
        // instead of showing an empty plan; the same rule applies to the linked usage's package.
        val potentialPlannedPackage = appointment.plannedPackageId?.let { packagesById[it] ?: return null }
        val linkedPackage = linkedUsage?.let { packagesById[it.packageId] ?: return null }
        // The explicit plan wins. With no plan, the linked package is shown only while the
        // appointment is open, for example plan null, usage present and status open shows the
        // linked package, while the same data on a closed appointment shows none.
        val visiblePlannedPackage = potentialPlannedPackage ?: linkedPackage.takeUnless { appointment.status.isClosed }
        // An unavailable planned package is still shown but is not used as the default for
        // selection or write-off.
        val packageContextPackage = visiblePlannedPackage?.takeIf { it.isAvailableForAppointment }
        val availableForAppointment = packageSummaries.filter { it.isAvailableForAppointment }
        val plannedPackages = AppointmentPackageFeatureGate.selectablePackages(
            isFeatureEnabled = areClientPackagesEnabled,
            availablePackages = availableForAppointment,
            eligiblePlannedPackage = packageContextPackage,
        )
        val canOfferWriteOff = AppointmentPackageFeatureGate.canOfferWriteOff(
            isFeatureEnabled = areClientPackagesEnabled,
            appointment = appointment,
            hasEligiblePlannedPackage = packageContextPackage != null,
        )
        // Example: canOfferWriteOff true with no linked usage gives OFFER_WRITE_OFF; with a usage
        // already linked it gives SIMPLE_STATUS, since the unit is already written off.
        val packageChoiceWhenEmpty = if (canOfferWriteOff && linkedUsage == null) {
            AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF
        } else {
            AppointmentDetailPackageStatusChoice.SIMPLE_STATUS
        }
        // An existing usage takes precedence here, so cancelling an appointment that already used
        // a package asks how to resolve that usage before any write-off offer is considered.
        val packageChoiceWhenPicking = when {
            linkedUsage != null -> AppointmentDetailPackageStatusChoice.RESOLVE_EXISTING_USAGE
            canOfferWriteOff -> AppointmentDetailPackageStatusChoice.OFFER_WRITE_OFF
            else -> AppointmentDetailPackageStatusChoice.SIMPLE_STATUS
        }
        // Manual payment is allowed only for a non-archived client and only when the policy
        // returns an outstanding amount; a null amount means nothing is payable.
        val canManageManualPayment = !client.isArchived &&
            AppointmentLinkedPaymentPolicy.eligibleOutstandingAmountMinor(
                appointment = appointment,
                clientId = client.id,
                hasPackageUsage = linkedUsage != null,
                sourceLocalBalanceMinor = payment.sourceLocalBalanceMinor,
                hasActiveAppointmentCharge = payment.activeAppointmentChargeId != null,
            ) != null
        // Following members are limited by now, while later members are not, so the end action and
        // the extend action can see different counts.
        val followingSeriesMembers = AppointmentSeriesMembership.futureOpenFollowingMembers(
            appointment = appointment,
            candidates = snapshot.clientAppointments,
            now = now,
        )
        val laterSeriesMembers = AppointmentSeriesMembership.laterOpenMembers(
            appointment = appointment,
            candidates = snapshot.clientAppointments,
        )
        val canEndSeries = AppointmentSeriesActionAvailability.canEndSeries(
            isFeatureEnabled = areRegularAppointmentsEnabled,
            appointment = appointment,
            futureOpenFollowingCount = followingSeriesMembers.size,
        )
        // Removal targets are computed only when ending the series is allowed, and an empty list
        // later suppresses the removal preview.
        val seriesRemovalTargets = if (canEndSeries) {
            AppointmentSeriesMembership.removableMembers(
                appointment = appointment,
                futureOpenFollowingMembers = followingSeriesMembers,
                now = now,
            )
        } else {
            emptyList()
        }
        // Editing, confirming, completing and cancelling depend only on status and start time, not
        // on the feature flags. Completion also requires the start to be at or before now.
        val actions = AppointmentDetailActionEligibility(
            canEditOpenAppointment = !appointment.status.isClosed,
            canOpenClosedAppointmentForEditing = appointment.status.isClosed,
            canConfirm = appointment.status == AppointmentStatus.REQUESTED,
            canComplete = appointment.status == AppointmentStatus.CONFIRMED && !appointment.startsAt.isAfter(now),
            canCancel = !appointment.status.isClosed,
            canAddAppointmentLinkedPayment = canManageManualPayment,
            canEditPackagePlan = AppointmentPackageFeatureGate.canEditPackagePlan(
                isFeatureEnabled = areClientPackagesEnabled,
                isOpen = !appointment.status.isClosed,
            ),
            canEndSeries = canEndSeries,
            canExtendSeries = AppointmentSeriesActionAvailability.canExtendSeries(
                isFeatureEnabled = areRegularAppointmentsEnabled,
                appointment = appointment,
                laterOpenMemberCount = laterSeriesMembers.size,
            ),
        )
        // A final check after all derivations, so a cancellation requested during the series work
        // is seen before the result is allocated.
        cancellationCheckpoint()
        // Service lines are ordered by AppointmentServiceLine.ORDERING regardless of snapshot
        // order, and the default write-off package is set only when a write-off can be offered.
        return AppointmentDetailProjection(
            appointment = appointment,
            client = client,
            serviceLines = immutableList(snapshot.serviceLines.sortedWith(AppointmentServiceLine.ORDERING)),
            actions = actions,
            payment = payment,
            linkedUsage = linkedUsage,
            linkedPackage = linkedPackage,
            plannedPackage = visiblePlannedPackage,
            packageSummaries = immutableList(packageSummaries),
            availablePackages = immutableList(plannedPackages),
            completionPackageChoice = packageChoiceWhenEmpty,
            cancellationPackageChoice = packageChoiceWhenPicking,
            defaultWriteOffPackageId = packageContextPackage?.clientPackage?.id.takeIf { canOfferWriteOff },
            areClientPackagesEnabled = areClientPackagesEnabled,
            areRegularAppointmentsEnabled = areRegularAppointmentsEnabled,
            seriesSummary = ClientRegularAppointmentSummary.forSeriesOrNull(
                seriesId = appointment.seriesId,
                appointments = snapshot.clientAppointments,
                now = now,
                zoneId = displayZoneId,
                isFeatureEnabled = areRegularAppointmentsEnabled,
            ),
            seriesRemovalPreview = seriesRemovalTargets.takeIf { it.isNotEmpty() }?.let { targets ->
                AppointmentSeriesRemovalPreview(
                    removedCount = targets.size,
                    includesThisAppointment = targets.any { it.id == appointment.id },
                )
            },
            evaluatedAt = now,
            zoneId = zoneId,
            displayZoneId = displayZoneId,
        )
    }

    /**
     * Returns the client's packages keyed by id in input order, or null if any package belongs to
     * another client, has an invalid validity range in zoneId, or repeats an id.
     */
    private fun packagesByIdOrNull(
        clientId: UUID,
        packages: List<ClientPackage>,
        zoneId: ZoneId,
        cancellationCheckpoint: () -> Unit,
    ): Map<UUID, ClientPackage>? {
        val result = linkedMapOf<UUID, ClientPackage>()
        packages.forEach { clientPackage ->
            cancellationCheckpoint()
            if (clientPackage.clientId != clientId || !clientPackage.hasValidValidityRange(zoneId)) return null
            // put returns the previous value, so non-null means a duplicate package id in the
            // snapshot.
            if (result.put(clientPackage.id, clientPackage) != null) return null
        }
        return result
    }

    /**
     * Checks that the client-wide usages, the appointment-to-client map and this appointment's own
     * usage list agree, and yields the single usage linked to this appointment, or null if it has
     * none.
     */
    private fun validateUsageScopes(
        appointment: Appointment,
        packagesById: Map<UUID, ClientPackage>,
        packageUsages: List<PackageUsage>,
        packageUsageAppointmentClientIds: Map<UUID, UUID>,
        appointmentPackageUsages: List<PackageUsage>,
        cancellationCheckpoint: () -> Unit,
    ): UsageScopeValidation {
        val usageIds = hashSetOf<UUID>()
        val usageAppointmentIds = hashSetOf<UUID>()
        packageUsages.forEach { usage ->
            cancellationCheckpoint()
            // Each usage must reference a loaded package and have a unique id and a unique
            // appointment id, so at most one usage exists per appointment.
            if (
                usage.packageId !in packagesById ||
                !usageIds.add(usage.id) ||
                !usageAppointmentIds.add(usage.appointmentId)
            ) return UsageScopeValidation.Invalid
        }
        // The client-id map must cover exactly the appointments that have usages, with no extra or
        // missing keys.
        if (packageUsageAppointmentClientIds.keys != usageAppointmentIds) return UsageScopeValidation.Invalid
        // Every usage's appointment must belong to this appointment's client, so no usage from
        // another client's appointment is counted.
        if (packageUsageAppointmentClientIds.values.any { it != appointment.clientId }) {
            return UsageScopeValidation.Invalid
        }
        if (appointmentPackageUsages.size > 1) return UsageScopeValidation.Invalid
        val exactUsage = appointmentPackageUsages.singleOrNull()
        if (exactUsage != null && exactUsage.appointmentId != appointment.id) return UsageScopeValidation.Invalid
        // The client-wide list is filtered again so that the separately loaded appointment list
        // can be compared with it.
        val visibleUsage = packageUsages
            .filter {
                cancellationCheckpoint()
                it.appointmentId == appointment.id
            }
        if (visibleUsage.size > 1) return UsageScopeValidation.Invalid
        // Example: if the client-wide list holds a usage for this appointment but
        // appointmentPackageUsages is empty, visibleUsage is that usage and exactUsage is null, so
        // the result is Invalid. When both are empty, null equals null and the result is Valid
        // with no linked usage.
        if (visibleUsage.singleOrNull() != exactUsage) return UsageScopeValidation.Invalid
        return UsageScopeValidation.Valid(linkedUsage = exactUsage)
    }

    /**
     * An empty list passes, since all on an empty collection is true.
     */
    private fun hasValidServiceLines(
        appointmentId: UUID,
        serviceLines: List<AppointmentServiceLine>,
        cancellationCheckpoint: () -> Unit,
    ): Boolean {
        val ids = hashSetOf<UUID>()
        return serviceLines.all { line ->
            cancellationCheckpoint()
            // ids.add is false for a repeated line id, which fails the whole check.
            line.appointmentId == appointmentId && ids.add(line.id)
        }
    }

    /**
     * Cross-checks the ledger graph built from raw entries against the precomputed index summary
     * and active charge, and returns null if they disagree on validity, balance or charge.
     */
    private fun paymentStateOrNull(
        appointment: Appointment,
        client: Client,
        linkedUsage: PackageUsage?,
        ledgerIndex: ClientLedgerIndex,
        cancellationCheckpoint: () -> Unit,
    ): AppointmentDetailPaymentState? {
        val ledgerEntries = ledgerIndex.entriesForAppointment(appointment.id)
        // Any graph result other than Success, such as an inconsistent entry graph, makes the
        // whole projection null.
        val ledgerGraph = inspectAppointmentLedgerGraph(
            appointment = appointment,
            clientEntries = ledgerIndex.entriesForClient(client.id),
            appointmentEntries = ledgerEntries,
            directCorrectionsForEntry = ledgerIndex::directCorrectionsForEntry,
            cancellationCheckpoint = cancellationCheckpoint,
        ) as? AppointmentLedgerGraphResult.Success ?: return null
        val indexedSummary = ledgerIndex.appointmentPaymentSummary(appointment.id)
        if (indexedSummary?.isValid == false) return null
        // A missing summary is treated as a zero balance, so the graph must then also report zero,
        // for example an appointment with no ledger entries.
        val indexedBalance = indexedSummary?.balanceMinor ?: 0L
        if (indexedBalance != ledgerGraph.value.sourceLocalBalanceMinor) return null
        val graphActiveChargeId = ledgerGraph.value.activeAppointmentCharge?.target?.id
        // The index's active charge id must match the graph's exactly, including both being null.
        if (ledgerIndex.activeAppointmentChargeId(appointment.id) != graphActiveChargeId) return null
        // The summary's hasCharge flag must agree with whether the graph found an active charge; a
        // missing summary counts as having no charge.
        if ((indexedSummary?.hasCharge == true) != (graphActiveChargeId != null)) return null
        val graph = ledgerGraph.value
        // Fully paid is reported only for completed appointments with no planned package and no
        // package usage whose summary says fully paid, so package-covered visits never show as
        // paid in cash.
        return AppointmentDetailPaymentState(
            summary = indexedSummary,
            sourceLocalBalanceMinor = graph.sourceLocalBalanceMinor,
            activeAppointmentChargeId = graphActiveChargeId,
            ledgerEntryIds = immutableSet(graph.ledgerEntryIds),
            isFullyPaid = appointment.status == AppointmentStatus.COMPLETED &&
                appointment.plannedPackageId == null &&
                linkedUsage == null &&
                indexedSummary?.isFullyPaid == true,
        )
    }

    /**
     * Private result of validateUsageScopes. Valid can still carry a null usage, so Invalid is
     * kept separate from the case where no usage is linked.
     */
    private sealed interface UsageScopeValidation {
        data class Valid(val linkedUsage: PackageUsage?) : UsageScopeValidation

        data object Invalid : UsageScopeValidation
    }
}
