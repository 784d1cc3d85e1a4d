/*
 * Runs every appointment scheduling write (single create, single edit, series creation, series
 * extension and ending a series) as one call to the transaction runner, whose block returns either
 * a Commit with the saved rows or a Rollback with an AppointmentMutationRejection. Each routine
 * reads the stored rows first, then validates the input, client, service lines, package and
 * scheduling warnings, and only then writes. The series operations share
 * validateSeriesSchedulingWarningsSafely, which can approve, skip conflicting dates or ask for a
 * confirmation, and insertSeriesMembers, which writes the new members. An edit stages its series
 * changes before touching any row and applies them with applySeriesStaging after the edited
 * appointment, its lines and its package usage are written. Every update of an existing row runs a
 * check that the stored row still equals the row read earlier in the same write.
 */
package app.velvitix.feature.appointments.data

import android.database.sqlite.SQLiteException
import app.velvitix.core.data.transaction.VelvitixTransactionAbort
import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionFailure
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.scheduling.AppointmentSeriesConflictDetector
import app.velvitix.core.domain.scheduling.AppointmentSeriesMembership
import app.velvitix.core.domain.scheduling.AppointmentSeriesOccurrence
import app.velvitix.core.domain.scheduling.AppointmentSeriesPackagePlan
import app.velvitix.core.domain.scheduling.AppointmentSeriesReschedule
import app.velvitix.core.domain.scheduling.AppointmentSeriesSchedule
import app.velvitix.core.domain.scheduling.SchedulingBlockerSource
import app.velvitix.core.domain.scheduling.SchedulingConflict
import app.velvitix.core.domain.scheduling.SchedulingConflictDetector
import app.velvitix.core.domain.scheduling.SchedulingConflictSource
import app.velvitix.core.domain.scheduling.WorkScheduleResolver
import app.velvitix.core.domain.time.InstantInterval
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentPackageValidationError
import app.velvitix.feature.appointments.domain.AppointmentSchedulingPackageRules
import app.velvitix.feature.appointments.domain.AppointmentSchedulingValidation
import app.velvitix.feature.appointments.domain.AppointmentServiceLineDraft
import app.velvitix.feature.appointments.domain.AppointmentServiceLineSyncPlan
import app.velvitix.feature.appointments.domain.AppointmentServiceLineSyncRules
import app.velvitix.feature.appointments.domain.AppointmentServiceRules
import app.velvitix.feature.scheduling.data.ActiveWorkScheduleRead
import app.velvitix.feature.scheduling.data.SchedulingWarningDetails
import app.velvitix.feature.scheduling.data.getSchedulingBlockersOverlapping
import app.velvitix.feature.scheduling.data.readActiveWorkSchedule
import app.velvitix.feature.scheduling.domain.SchedulingMutationIntentFingerprint
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.SchedulingWarningEvaluation
import app.velvitix.feature.scheduling.domain.SchedulingWarningFingerprint
import app.velvitix.feature.scheduling.domain.SchedulingWarningPolicy
import app.velvitix.feature.scheduling.domain.SchedulingWarningSourceFingerprint
import app.velvitix.feature.scheduling.domain.canonicalWarningFingerprints
import java.time.Instant
import java.time.ZoneId
import java.util.LinkedHashSet
import java.util.UUID

// Runs the appointment scheduling operations as writes through the transaction runner.
internal class AppointmentMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateAppointmentId: () -> UUID
) : AppointmentSchedulingMutator {
    /**
     * Appointment ids and service line ids come from the same generator; whether a generated id is
     * actually free in the store is checked separately by newUnusedIdOrNull where it matters.
     */
    override fun newAppointmentId(): UUID = generateAppointmentId()
    override fun newServiceLineId(): UUID = generateAppointmentId()

    /**
     * Runs saveCreate inside one write; the result carries either the committed appointment or the
     * rejection the decision rolled back with.
     */
    override suspend fun create(
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation?
    ): VelvitixTransactionResult<AppointmentSchedulingCommit, AppointmentMutationRejection> =
        transactionRunner.write { saveCreate(submission, warningConfirmation) }

    /**
     * saveEdit takes the write scope as a parameter rather than as a receiver, so the lambda
     * passes its own receiver explicitly.
     */
    override suspend fun edit(
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation?,
        seriesPlan: AppointmentSeriesEditPlan
    ): VelvitixTransactionResult<AppointmentSchedulingCommit, AppointmentMutationRejection> =
        transactionRunner.write { saveEdit(this, submission, warningConfirmation, seriesPlan) }

    /**
     * Soft-deletes the removable tail of the selected appointment's series in one write.
     */
    override suspend fun endSeries(
        appointmentId: UUID
    ): VelvitixTransactionResult<AppointmentSeriesEndCommit, AppointmentMutationRejection> =
        transactionRunner.write { saveEndSeries(appointmentId) }

    /**
     * Appends new members after the last open member of an existing series, copying that member's
     * values and service lines.
     */
    override suspend fun extendSeries(
        submission: AppointmentSeriesExtensionSubmission,
        warningConfirmation: SchedulingWarningConfirmation?
    ): VelvitixTransactionResult<AppointmentSeriesCommit, AppointmentMutationRejection> =
        transactionRunner.write { saveExtendSeries(submission, warningConfirmation) }

    /**
     * Creates one appointment per distinct start date, sharing a series id when two or more dates
     * are accepted.
     */
    override suspend fun createSeries(
        submission: AppointmentSeriesSubmission,
        warningConfirmation: SchedulingWarningConfirmation?
    ): VelvitixTransactionResult<AppointmentSeriesCommit, AppointmentMutationRejection> =
        transactionRunner.write { saveCreateSeries(submission, warningConfirmation) }

    /**
     * Order matters: replay detection runs before the client, line, package and warning checks, so
     * a repeated create of an appointment already stored still commits as ALREADY_COMMITTED even
     * if the client has since been archived.
     */
    private suspend fun VelvitixWriteScope.saveCreate(
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation?,
    ): VelvitixTransactionDecision<AppointmentSchedulingCommit, AppointmentMutationRejection> {
        // Named alias for the receiver so the helpers that take the scope as a parameter read the
        // same way as in saveEdit.
        val scope = this
        // Returns null when both a planned package and a price are set, when the submitted service
        // name differs from the name derived from its lines, or when Appointment.createOrNull
        // rejects the values; a new appointment starts CONFIRMED with both timestamps at the
        // scope's current time.
        val prepared = submission.prepareOrNull(
            status = AppointmentStatus.CONFIRMED,
            createdAt = scope.now,
            updatedAt = scope.now,
        ) ?: return invalidAppointment()
        // The interval built from start and duration is only needed later for the warning check,
        // but computing it here rejects an unusable start or duration before any lookups.
        val candidateInterval = AppointmentSchedulingValidation.candidateIntervalOrNull(
            prepared.startsAt,
            prepared.durationMinutes,
        ) ?: return invalidAppointment()
        // An appointment that already exists with this id is only accepted as a replay
        // of the same create; anything else is an id conflict.
        val existing = scope.findAppointment(prepared.id)
        // Any stored row with the submitted id, deleted or not, ends the create here with either a
        // replay commit or an id conflict.
        if (existing != null) {
            // Stored lines and the active usage are read so the replay test can compare the whole
            // create, not just the appointment row.
            val lines = scope.getAppointmentServiceLines(existing.id)
            val usage = scope.findActivePackageUsageForAppointment(existing.id)
            // A replay needs the stored row to be CONFIRMED, not deleted and equal in editable
            // values, its lines to equal the drafts in order, and no active package usage; the
            // stored rows are returned without writing anything.
            return if (existing.matchesCreateReplay(prepared) && lines.matchDrafts(submission) && usage == null) {
                VelvitixTransactionDecision.Commit(
                    AppointmentSchedulingCommit(
                        appointment = existing,
                        serviceLines = lines,
                        linkedUsage = null,
                        outcome = AppointmentSchedulingOutcome.ALREADY_COMMITTED,
                    ),
                )
            } else {
                // Same id with different values, a changed status, a deletion or a linked usage is
                // treated as a different appointment claiming an existing id.
                VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentIdConflict)
            }
        }
        // Client existence and archive state are checked only for a genuinely new appointment.
        val client = scope.findClient(prepared.clientId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.ClientNotFound)
        // Archived clients cannot receive new appointments.
        if (client.isArchived) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.ClientArchived)
        }
        // With no existing lines every draft becomes an insert; a null plan means the drafts
        // themselves are invalid.
        val servicePlan = scope.validateAndPlanServiceLines(
            submission,
            existingLines = emptyList(),
        ) ?: return invalidAppointment()
        // An empty set of current line ids means any draft id already present in the store is
        // reported as a ServiceLineIdConflict.
        validateLineReferences(scope, submission, emptySet())?.let { return VelvitixTransactionDecision.Rollback(it) }
        // Validated as a create: there is no previously planned package and no linked usage, so
        // only the newly selected package is checked.
        validatePackage(scope, prepared, null, null, isCreate = true)?.let { return VelvitixTransactionDecision.Rollback(it) }
        // Warnings are evaluated last because they read blockers and the work schedule; the
        // rejection may be a request to confirm warnings, or a failed check if the read itself
        // failed.
        validateSchedulingWarningsSafely(scope, prepared, candidateInterval, warningConfirmation)
            ?.let { return VelvitixTransactionDecision.Rollback(it) }
        // The appointment is inserted before its lines so the lines always refer to a stored
        // appointment.
        val savedAppointment = scope.insertAppointment(prepared)
        // Lines are inserted in the plan's order and the stored versions are what the commit
        // returns.
        val savedLines = servicePlan.insertLines.map { scope.insertAppointmentServiceLine(it) }
        return VelvitixTransactionDecision.Commit(
            AppointmentSchedulingCommit(
                appointment = savedAppointment,
                serviceLines = savedLines,
                linkedUsage = null,
                outcome = AppointmentSchedulingOutcome.CREATED,
            ),
        )
    }


    /**
     * Validates an edited appointment, syncs its service lines and package usage, and applies
     * the staged series changes. A rescheduled appointment is set back to CONFIRMED; an edit
     * that changes nothing commits the stored state unchanged.
     */
    private suspend fun saveEdit(
        scope: VelvitixWriteScope,
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation?,
        seriesPlan: AppointmentSeriesEditPlan,
    ): VelvitixTransactionDecision<AppointmentSchedulingCommit, AppointmentMutationRejection> {
        // Edits are looked up by the submitted appointment id; a missing row rolls back before
        // anything else is read.
        val existing = scope.findAppointment(submission.appointmentId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotFound)
        // The client of an appointment cannot be changed through an edit; a mismatch is rejected
        // rather than reassigned.
        if (existing.clientId != submission.clientId) {
            return VelvitixTransactionDecision.Rollback(
                AppointmentMutationRejection.AppointmentBelongsToDifferentClient,
            )
        }
        // Deleted appointments and any status other than REQUESTED or CONFIRMED are frozen.
        if (existing.isDeleted || existing.status !in EDITABLE_STATUSES) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotEditable)
        }
        // Only existence of the client is required here; unlike create there is no archived-client
        // check on edit.
        scope.findClient(existing.clientId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.ClientNotFound)

        // Example: a REQUESTED appointment moved from one start time to another becomes CONFIRMED,
        // while changing only its note or price keeps REQUESTED.
        val staleStatus = if (
            existing.startsAt != submission.startsAt || existing.durationMinutes != submission.durationMinutes
        ) {
            AppointmentStatus.CONFIRMED
        } else {
            existing.status
        }
        // The rebuilt appointment keeps the stored createdAt and seriesId; the series id in the
        // submission is never used.
        val appointment = submission.prepareOrNull(
            status = staleStatus,
            createdAt = existing.createdAt,
            updatedAt = scope.now,
            seriesId = existing.seriesId,
        ) ?: return invalidAppointment()
        // Null for a start or duration that cannot form a valid interval, which also rejects the
        // edit before any write.
        val candidateInterval = AppointmentSchedulingValidation.candidateIntervalOrNull(
            appointment.startsAt,
            appointment.durationMinutes,
        ) ?: return invalidAppointment()
        // Current lines and the active usage are read before planning so the plan can decide which
        // lines to delete, update or insert.
        val existingLines = scope.getAppointmentServiceLines(existing.id)
        val existingUsage = scope.findActivePackageUsageForAppointment(existing.id)
        // The plan is built against the stored lines of this appointment; null means the drafts
        // are invalid.
        val linePlan = scope.validateAndPlanServiceLines(submission, existingLines)
            ?: return invalidAppointment()
        // The usage day the edited appointment would map to; compared with the stored usage to see
        // whether the usage must move.
        val requestedUsageDay = scope.appointmentUsageDayOrNull(appointment)
        // A no-op needs a single-appointment plan, equal editable values (status included, so a
        // reset to CONFIRMED counts as a change), a line plan with no semantic change and a usage
        // that is absent or already on the requested day.
        val isSingleNoOp = seriesPlan is AppointmentSeriesEditPlan.SingleAppointment &&
            existing.hasSameEditableValuesAs(appointment) &&
            linePlan.isSemanticNoOp &&
            (existingUsage == null || existingUsage.usedAt == requestedUsageDay)
        // Returning the stored rows without writing leaves updatedAt untouched, so saving an
        // unchanged form does not bump timestamps.
        if (isSingleNoOp) {
            return VelvitixTransactionDecision.Commit(
                AppointmentSchedulingCommit(
                    appointment = existing,
                    serviceLines = existingLines,
                    linkedUsage = existingUsage,
                    outcome = AppointmentSchedulingOutcome.ALREADY_COMMITTED,
                ),
            )
        }
        // Ids of this appointment's own lines are allowed in the drafts; only draft ids outside
        // this set must be unused in the store.
        val currentLineIds = existingLines.mapTo(mutableSetOf()) { it.id }
        // Each distinct service id is looked up once and each new draft id is checked against the
        // whole store.
        validateLineReferences(scope, submission, currentLineIds)
            ?.let { return VelvitixTransactionDecision.Rollback(it) }
        // The stored planned package is passed as the current one and the existing usage as the
        // linked usage, so the package rules can judge a change of package or date against what is
        // already consumed.
        validatePackage(scope, appointment, existing.plannedPackageId, existingUsage, false)
            ?.let { return VelvitixTransactionDecision.Rollback(it) }
        // For a move of following members the edited start is validated together with the moved
        // members, with its date pinned, inside stageFollowingMoves, so the single-appointment
        // check is skipped here.
        if (seriesPlan !is AppointmentSeriesEditPlan.MoveFollowingMembers) {
            // Rejects with a confirmation request when warnings are present and the supplied
            // confirmation does not satisfy the policy.
            validateSchedulingWarningsSafely(scope, appointment, candidateInterval, warningConfirmation)
                ?.let { return VelvitixTransactionDecision.Rollback(it) }
        }
        // All series staging is decided before the first write of this routine, so a staging
        // rejection returns with no row changed.
        val stagedSeries = when (val staged = stageSeriesPlan(scope, seriesPlan, existing, appointment, submission)) {
            is AppointmentSeriesStagingDecision.Rejected -> return VelvitixTransactionDecision.Rollback(staged.rejection)
            is AppointmentSeriesStagingDecision.Approved -> staged
        }

        // The stored row must still match what was read at the start; the edited appointment takes
        // the approved series id when the plan starts a series.
        val savedAppointment = scope.updateAppointment(
            existing.id,
            editedAppointmentUpdate(existing, stagedSeries, appointment),
        )
        // Deletes run before updates and inserts, matching the plan's split of stored lines.
        linePlan.deleteIds.forEach { appointmentServiceLineId ->
            scope.deleteAppointmentServiceLine(appointmentServiceLineId)
        }
        // Each updated line must still belong to this appointment and keep its stored createdAt;
        // otherwise check throws IllegalStateException inside the write.
        linePlan.updateLines.forEach { line ->
            scope.updateAppointmentServiceLine(line.id) { existingLine ->
                check(
                    existingLine.appointmentId == existing.id &&
                        existingLine.createdAt == line.createdAt,
                )
                // The planned line replaces the stored one entirely once the check passes.
                line
            }
        }
        // New lines use the ids from the drafts, which validateLineReferences has already checked
        // against the store.
        linePlan.insertLines.forEach { line ->
            scope.insertAppointmentServiceLine(line)
        }
        // The usage is left alone when absent or already on the requested day, and otherwise moved
        // to the requested day.
        val updatedUsage = when {
            existingUsage == null || existingUsage.usedAt == requestedUsageDay -> existingUsage
            // A linked usage cannot be kept when the edited appointment yields no usage day, so
            // the edit is rejected as invalid data.
            requestedUsageDay == null -> return invalidAppointment()
            else -> scope.updatePackageUsage(
                existingUsage.id,
                packageUsageUpdate(existingUsage, requestedUsageDay, scope),
            )
        }
        // Series changes are applied last; member updates and expanded members come back in
        // seriesAppointments, while the edited appointment's lines are returned from the plan
        // instead of being read again.
        return when (val stagedResult = scope.applySeriesStaging(stagedSeries)) {
            is AppointmentSeriesApplyResult.Rejected -> VelvitixTransactionDecision.Rollback(stagedResult.rejection)
            is AppointmentSeriesApplyResult.Applied -> VelvitixTransactionDecision.Commit(
                AppointmentSchedulingCommit(
                    appointment = savedAppointment,
                    serviceLines = linePlan.orderedLines,
                    linkedUsage = updatedUsage,
                    outcome = AppointmentSchedulingOutcome.UPDATED,
                    seriesAppointments = stagedResult.appointments,
                ),
            )
        }
    }

    /**
     * Validation runs in this order: dates, client, line references, scheduling warnings, package
     * existence, and then per-member package rules during insertion.
     */
    private suspend fun VelvitixWriteScope.saveCreateSeries(
        submission: AppointmentSeriesSubmission,
        warningConfirmation: SchedulingWarningConfirmation?,
    ): VelvitixTransactionDecision<AppointmentSeriesCommit, AppointmentMutationRejection> {
        // Duplicates are dropped and dates are sorted, so submitting t2, t1, t2 produces the
        // series t1, t2.
        val startDates = submission.startDates.distinct().sorted()
        // An empty submission is rejected before any lookup.
        if (startDates.isEmpty()) {
            return VelvitixTransactionDecision.Rollback(
                reason = AppointmentMutationRejection.EmptyAppointmentSeries,
            )
        }
        // The return inside map is a non-local return from saveCreateSeries, so one invalid
        // interval rejects the whole series.
        val intervals = startDates.map { startAt ->
            AppointmentSchedulingValidation.candidateIntervalOrNull(
                startsAt = startAt,
                durationMinutes = submission.durationMinutes,
            ) ?: return invalidAppointment()
        }

        // The client is checked once for the whole series.
        val client = findClient(submission.clientId)
            ?: return VelvitixTransactionDecision.Rollback(
                reason = AppointmentMutationRejection.ClientNotFound,
            )
        // Archived clients cannot receive new series, matching single create.
        if (client.isArchived) {
            return VelvitixTransactionDecision.Rollback(
                reason = AppointmentMutationRejection.ClientArchived,
            )
        }

        // Checks duplicate draft ids and that referenced services exist; draft ids themselves are
        // replaced later by insertSeriesMembers.
        validateSeriesLineReferences(this, submission)?.let { rejection ->
            return VelvitixTransactionDecision.Rollback(rejection)
        }

        // Uses the default empty exclusions and pins, so every submitted date can be skipped when
        // skipping conflicts is requested.
        val staging = validateSeriesSchedulingWarningsSafely(
            clientId = submission.clientId,
            durationMinutes = submission.durationMinutes,
            startDates = startDates,
            candidates = intervals,
            skipsConflictingDates = submission.skipsConflictingDates,
            confirmation = warningConfirmation,
        )
        // A rejection here is either a confirmation request listing conflicting days or a failure
        // to read the schedule or blockers.
        val approved = when (staging) {
            is AppointmentSeriesSchedulingDecision.Rejected ->
                return VelvitixTransactionDecision.Rollback(staging.rejection)
            is AppointmentSeriesSchedulingDecision.Approved -> staging
        }
        // Accepted dates can be fewer than submitted dates when conflicting dates are skipped.
        val acceptedDates = approved.startDates
        // Skipping every conflicting date may leave nothing to create, which is rejected like an
        // empty submission.
        if (acceptedDates.isEmpty()) {
            return VelvitixTransactionDecision.Rollback(
                reason = AppointmentMutationRejection.EmptyAppointmentSeries,
            )
        }

        // Here the package only has to exist; whether it can be planned on each date is decided
        // during insertion.
        val clientPackage = submission.plannedPackageId?.let { packageId ->
            findClientPackage(packageId)
                ?: return VelvitixTransactionDecision.Rollback(
                    reason = AppointmentMutationRejection.PackageInvalid(
                        reason = AppointmentPackageValidationError.NOT_FOUND,
                    ),
                )
        }
        // Only a series of two or more appointments gets a shared series id.
        val seriesId =
            if (acceptedDates.size >= MINIMUM_SERIES_SIZE) generateAppointmentId() else null
        // One set of values shared by every member; only id, start, planned package and series id
        // differ per member.
        val values = AppointmentSeriesMemberValues(
            clientId = submission.clientId,
            durationMinutes = submission.durationMinutes,
            serviceName = submission.serviceName,
            priceMinor = submission.priceMinor,
            note = submission.note,
            serviceLines = submission.serviceLines,
        )
        // Members are inserted in sorted date order within the same write.
        return when (
            val inserted = insertSeriesMembers(
                seriesId = seriesId,
                values = values,
                startDates = acceptedDates,
                plannedPackage = clientPackage,
                packageZoneId = approved.packageZoneId,
            )
        ) {
            is AppointmentSeriesInsertResult.Rejected ->
                VelvitixTransactionDecision.Rollback(inserted.rejection)
            is AppointmentSeriesInsertResult.Inserted -> VelvitixTransactionDecision.Commit(
                value = AppointmentSeriesCommit(
                    appointments = inserted.appointments,
                    serviceLines = inserted.serviceLines,
                    seriesId = seriesId,
                ),
            )
        }
    }


    /**
     * Inserts one appointment per start date, each with fresh ids for itself and its service lines.
     * The planned package is attached only to the dates it covers and is validated once, on the
     * first member that carries it.
     */
    private suspend fun VelvitixWriteScope.insertSeriesMembers(
        seriesId: UUID?,
        values: AppointmentSeriesMemberValues,
        startDates: List<Instant>,
        plannedPackage: ClientPackage?,
        packageZoneId: ZoneId
    ): AppointmentSeriesInsertResult {
        // The package is attached only to dates it includes in the package zone; with no package
        // this set is empty and every member gets a null planned package.
        val packageIncludedDates = startDates
            .filterTo(mutableSetOf()) { date ->
                plannedPackage?.includesUsageDate(date, packageZoneId) == true
            }
        // These sets stop the same generated id from being handed out twice in this call; line ids
        // in particular are generated for all drafts of a member before any of them is inserted.
        val usedAppointmentIds = mutableSetOf<UUID>()
        val usedServiceLineIds = mutableSetOf<UUID>()
        // Collects inserted appointments in date order for the result.
        val inserted = ArrayList<Appointment>(startDates.size)
        val lines = mutableListOf<AppointmentServiceLine>()
        // Set after the first successful package check so later members carrying the package skip
        // validation.
        var packageValidated = false
        // Any rejection returns out of insertSeriesMembers immediately, leaving earlier members
        // already written in this scope.
        startDates.forEach { startsAt ->
            val appointmentId = newUnusedAppointmentIdOrNull(usedAppointmentIds)
                ?: return AppointmentSeriesInsertResult.Rejected(
                    AppointmentMutationRejection.AppointmentIdConflict
                )
            usedAppointmentIds += appointmentId
            // The member's createdAt is the scope's current time, and the package id is passed
            // only when this date is one the package includes.
            val appointment = values.prepareOrNull(
                appointmentId,
                startsAt,
                plannedPackage?.id?.takeIf { startsAt in packageIncludedDates },
                seriesId,
                now
            ) ?: return AppointmentSeriesInsertResult.Rejected(
                AppointmentMutationRejection.InvalidAppointmentData
            )
            // Only the first member carrying the package is checked, treating it as a create
            // against the package's active usages.
            if (!packageValidated && appointment.plannedPackageId != null) {
                validateSeriesPackage(
                    this,
                    appointment.id,
                    values.clientId,
                    appointment.startsAt,
                    plannedPackage,
                    packageZoneId
                )?.let { rejection ->
                    return AppointmentSeriesInsertResult.Rejected(rejection)
                }
                packageValidated = true
            }
            // Every draft gets a fresh id; the original draft id only appears in the conflict
            // rejection if no free id is found.
            val draftLines = values.serviceLines.map { draft ->
                val lineId = newUnusedServiceLineIdOrNull(usedServiceLineIds)
                    ?: return AppointmentSeriesInsertResult.Rejected(
                        AppointmentMutationRejection.ServiceLineIdConflict(draft.id)
                    )
                usedServiceLineIds += lineId
                draft.copy(id = lineId)
            }
            // With no existing lines the plan turns every draft into an insert for this member;
            // null means the drafts are invalid.
            val plan = AppointmentServiceLineSyncRules.planOrNull(
                appointmentId,
                draftLines,
                emptyList(),
                now
            ) ?: return AppointmentSeriesInsertResult.Rejected(
                AppointmentMutationRejection.InvalidAppointmentData
            )
            // The appointment is inserted before its lines so each line refers to a stored
            // appointment.
            inserted += insertAppointment(appointment)
            plan.insertLines.forEach { line ->
                lines += insertAppointmentServiceLine(line)
            }
        }
        // Returns immutable copies of everything inserted, appointments in date order and lines in
        // insertion order.
        return AppointmentSeriesInsertResult.Inserted(inserted.toList(), lines.toList())
    }

    /**
     * Unlike validateLineReferences, draft ids are not checked against the store, because
     * insertSeriesMembers replaces them with fresh ids.
     */
    private suspend fun validateSeriesLineReferences(
        scope: VelvitixWriteScope,
        submission: AppointmentSeriesSubmission,
    ): AppointmentMutationRejection? {
        val lines = submission.serviceLines
        // Duplicate draft ids within the submission are invalid even though they will be re-keyed.
        if (lines.map { it.id }.toSet().size != lines.size) {
            return AppointmentMutationRejection.InvalidAppointmentData
        }
        // Each distinct service id is looked up once; add returns false for a repeat, which
        // short-circuits the lookup.
        val originServiceIds = linkedSetOf<UUID>()
        lines.forEach { draft ->
            val serviceId = draft.serviceId
            if (serviceId != null && originServiceIds.add(serviceId) && scope.findService(serviceId) == null) {
                return AppointmentMutationRejection.ServiceOriginNotFound(serviceId)
            }
        }
        // Null means every referenced service exists.
        return null
    }

    /**
     * Validates one series member's use of a package as if it were a fresh create.
     */
    private suspend fun validateSeriesPackage(
        scope: VelvitixWriteScope,
        appointmentId: UUID,
        clientId: UUID,
        startsAt: Instant,
        plannedPackage: ClientPackage?,
        packageZoneId: ZoneId,
    ): AppointmentMutationRejection.PackageInvalid? {
        // No package or a package without an id means there is nothing to validate.
        val item = plannedPackage ?: return null
        val packageId = item.id ?: return null
        // All active usages of the package are loaded so the rules can judge remaining capacity.
        val usages = scope.getActivePackageUsages(packageId)
        // No current package and no linked usage are passed, and the zone is the series' package
        // zone rather than the scope zone.
        val rejection = AppointmentSchedulingPackageRules.validate(
            appointmentId = appointmentId,
            clientId = clientId,
            startsAt = startsAt,
            currentPlannedPackageId = null,
            selectedPackageId = packageId,
            clientPackage = item,
            packageUsages = usages,
            linkedUsage = null,
            isCreate = true,
            relativeTo = scope.now,
            zoneId = packageZoneId,
        )
        // Wraps the domain error into the mutation rejection, or returns null when the package is
        // acceptable.
        return rejection?.let { AppointmentMutationRejection.PackageInvalid(it) }
    }

    // Checks a series against overlapping blockers and the work schedule; rejects with confirmation options when warnings need acknowledgement.
    private suspend fun VelvitixWriteScope.validateSeriesSchedulingWarnings(
        context: AppointmentSeriesSchedulingContext,
        clientId: UUID,
        durationMinutes: Int,
        startDates: List<Instant>,
        candidates: List<InstantInterval>,
        skipsConflictingDates: Boolean,
        excludedAppointmentIds: Set<UUID>,
        pinnedStartDates: Set<Instant>,
        confirmation: SchedulingWarningConfirmation?,
    ): AppointmentSeriesSchedulingDecision {
        // Read blockers overlapping the whole candidate span once, ignoring the appointments being rescheduled.
        val blockers = getSchedulingBlockersOverlapping(
            InstantInterval(
                candidates.minOf { candidate -> candidate.start },
                candidates.maxOf { candidate -> candidate.endExclusive },
            ),
        )
            .filterNot { blocker -> (blocker.source as? SchedulingBlockerSource.Appointment)?.id in excludedAppointmentIds }
        // One occurrence per start date, carrying that date's conflicts with blockers and with the
        // work schedule in the display zone.
        val occurrences = AppointmentSeriesConflictDetector.occurrences(
            startDates = startDates,
            durationMinutes = durationMinutes,
            resolver = context.resolver,
            zoneId = context.displayZoneId,
            blockers = blockers,
        )
        // All conflicts across all dates are evaluated together against one confirmation.
        val conflicts = occurrences.flatMap(AppointmentSeriesOccurrence::conflicts)
        // The intent fingerprint covers the client, dates, duration and skip flag, and is what the
        // supplied confirmation is evaluated against.
        val dates = SchedulingMutationIntentFingerprint.AppointmentSeriesDates(clientId, startDates, durationMinutes, skipsConflictingDates)
        val evaluation = SchedulingWarningPolicy.evaluate(dates, conflicts, confirmation)
        // Any evaluation other than RequiresConfirmation approves the series.
        if (evaluation !is SchedulingWarningEvaluation.RequiresConfirmation) {
            // Start dates of occurrences that have at least one conflict, in date order.
            val conflictedDates = occurrences
                .filter(AppointmentSeriesOccurrence::hasConflicts)
                .mapTo(linkedSetOf(), AppointmentSeriesOccurrence::startsAt)
            // Example: dates t1, t2, t3 with t2 conflicting give t1, t3 when skipping, but all
            // three when t2 is pinned or skipping is off.
            val resultStartDates = when {
                skipsConflictingDates -> startDates.filter { start -> start !in conflictedDates || start in pinnedStartDates }
                else -> startDates
            }
            // Only conflicts that were actually skipped are reported; stageFollowingMoves uses
            // this set to leave those members unmoved.
            val acknowledgedConflicts = when {
                skipsConflictingDates -> conflictedDates - pinnedStartDates
                else -> emptySet()
            }
            // The display zone is returned as the package zone so package coverage is judged in
            // the same zone as the conflict check.
            return AppointmentSeriesSchedulingDecision.Approved(
                startDates = resultStartDates,
                conflictingStartDates = acknowledgedConflicts,
                packageZoneId = context.displayZoneId,
            )
        }
        // The conflicting occurrences are collected again for the rejection's per-day details.
        val conflictedOccurrences = occurrences.filter(AppointmentSeriesOccurrence::hasConflicts)
        val conflictedStarts = conflictedOccurrences.mapTo(linkedSetOf(), AppointmentSeriesOccurrence::startsAt)
        // A confirmation for creating every date, with the skip flag off in its fingerprint; both
        // offered confirmations carry all conflicts.
        val allDatesConfirmation = SchedulingWarningConfirmation.create(
            intentFingerprint = dates.copy(skipsConflictingDates = false),
            warnings = conflicts,
        )
        // Dates kept when conflicting ones are skipped; pinned dates always stay.
        val okStartDates = startDates.filter { start -> start !in conflictedStarts || start in pinnedStartDates }
        // Example: four dates with one conflicting offer a skip confirmation for three dates; four
        // conflicting dates or none conflicting offer no skip option.
        val okDatesConfirmation = okStartDates
            .takeIf { okDates -> okDates.isNotEmpty() && okDates.size != startDates.size }
            ?.let {
                SchedulingWarningConfirmation.create(
                    intentFingerprint = dates.copy(skipsConflictingDates = true),
                    warnings = conflicts,
                )
            }
        // The rejection carries both confirmations, per-day warning details for conflicting days
        // and the counts the caller can show, such as 3 of 4 dates free of conflicts.
        return AppointmentSeriesSchedulingDecision.Rejected(
            AppointmentMutationRejection.SeriesWarningConfirmationRequired(
                warning = evaluation,
                createAllConfirmation = allDatesConfirmation,
                skipConflictingConfirmation = okDatesConfirmation,
                days = conflictedOccurrences.map { occurrence ->
                    AppointmentSeriesConflictDayDetails(
                        startsAt = occurrence.startsAt,
                        details = schedulingWarningDetails(
                            scope = this,
                            warnings = occurrence.conflicts.canonicalWarningFingerprints(),
                        ),
                    )
                },
                totalCount = startDates.size,
                conflictFreeCount = okStartDates.size,
                displayZoneId = context.displayZoneId,
            ),
        )
    }

    // Returns null when the stored work schedule is invalid.
    private suspend fun VelvitixWriteScope.readSeriesSchedulingContext(): AppointmentSeriesSchedulingContext? = when (val read = scheduling.readActiveWorkSchedule()) {
        // Without a configured schedule, an empty resolver is used in the scope's zone.
        ActiveWorkScheduleRead.Unconfigured -> AppointmentSeriesSchedulingContext(WorkScheduleResolver(emptyList()), zoneId)
        is ActiveWorkScheduleRead.Invalid -> null
        is ActiveWorkScheduleRead.Configured -> AppointmentSeriesSchedulingContext(read.resolver, read.zoneId)
    }

    // Uses the given context or reads it from the store; database failures become rejections.
    private suspend fun VelvitixWriteScope.validateSeriesSchedulingWarningsSafely(
        clientId: UUID,
        durationMinutes: Int,
        startDates: List<Instant>,
        candidates: List<InstantInterval>,
        skipsConflictingDates: Boolean,
        excludedAppointmentIds: Set<UUID> = emptySet(),
        pinnedStartDates: Set<Instant> = emptySet(),
        confirmation: SchedulingWarningConfirmation?,
        context: AppointmentSeriesSchedulingContext? = null,
    ): AppointmentSeriesSchedulingDecision =
        try {
            // A context passed in by the caller is reused so the schedule is not read twice; an
            // invalid stored schedule becomes a rejection.
            val schedulingContext = context ?: readSeriesSchedulingContext() ?: return AppointmentSeriesSchedulingDecision.Rejected(
                AppointmentMutationRejection.InvalidPersistedSchedule,
            )
            // Any exception other than the two caught below propagates out of the write.
            validateSeriesSchedulingWarnings(
                context = schedulingContext,
                clientId = clientId,
                durationMinutes = durationMinutes,
                startDates = startDates,
                candidates = candidates,
                skipsConflictingDates = skipsConflictingDates,
                excludedAppointmentIds = excludedAppointmentIds,
                pinnedStartDates = pinnedStartDates,
                confirmation = confirmation,
            )
        } catch (abort: VelvitixTransactionAbort) {
            // A transaction abort raised during the check carries its own failure into the
            // rejection.
            AppointmentSeriesSchedulingDecision.Rejected(
                AppointmentMutationRejection.SchedulingCheckFailed(abort.failure),
            )
        } catch (_: SQLiteException) {
            // A raw SQLite error is reported as a database write failure.
            AppointmentSeriesSchedulingDecision.Rejected(
                AppointmentMutationRejection.SchedulingCheckFailed(
                    VelvitixTransactionFailure.DatabaseWrite,
                ),
            )
        }

    /**
     * An appointment id is free when no stored appointment has it.
     */
    private suspend fun VelvitixWriteScope.newUnusedAppointmentIdOrNull(
        used: Set<UUID>,
    ): UUID? =
        newUnusedIdOrNull(used) { id -> findAppointment(id) == null }

    /**
     * A service line id is free when no stored line has it.
     */
    private suspend fun VelvitixWriteScope.newUnusedServiceLineIdOrNull(
        used: Set<UUID>,
    ): UUID? =
        newUnusedIdOrNull(used) { id ->
            findAppointmentServiceLine(id) == null
        }

    // Tries a bounded number of generated ids and returns the first one that is free.
    private suspend inline fun newUnusedIdOrNull(
        used: Set<UUID>,
        isFree: (UUID) -> Boolean,
    ): UUID? {
        // Up to MAXIMUM_ID_ATTEMPTS (16) ids are tried; null means all of them were taken.
        repeat(MAXIMUM_ID_ATTEMPTS) {
            val id = generateAppointmentId()
            // The in-call set is checked first, which avoids a store lookup for an id already
            // handed out.
            if (id !in used && isFree(id)) return id
        }
        return null
    }

    /**
     * Plans the submitted drafts against the given stored lines for the submission's appointment
     * id at the scope's current time.
     */
    private fun VelvitixWriteScope.validateAndPlanServiceLines(
        submission: AppointmentEditorSubmission,
        existingLines: List<AppointmentServiceLine>,
    ): AppointmentServiceLineSyncPlan? = AppointmentServiceLineSyncRules.planOrNull(
        appointmentId = submission.appointmentId,
        drafts = submission.serviceLines,
        existingLines = existingLines,
        now = now,
    )
    /**
     * Checks each draft for a referenced service that does not exist and for a new line id already
     * used in the store; the first problem found is returned.
     */
    private suspend fun validateLineReferences(
        scope: VelvitixWriteScope,
        submission: AppointmentEditorSubmission,
        existingLineIds: Set<UUID>,
    ): AppointmentMutationRejection? {
        // Each distinct service id is looked up only once per submission.
        val seenServiceIds = mutableSetOf<UUID>()
        submission.serviceLines.forEach { line ->
            val serviceId = line.serviceId
            // add returns false for a service id already seen, which skips the lookup for repeats.
            if (
                serviceId != null &&
                seenServiceIds.add(serviceId) &&
                scope.findService(serviceId) == null
            ) {
                return AppointmentMutationRejection.ServiceOriginNotFound(serviceId)
            }
            // A draft id not among this appointment's current lines must not exist anywhere in the
            // store.
            if (line.id !in existingLineIds && scope.findAppointmentServiceLine(line.id) != null) {
                return AppointmentMutationRejection.ServiceLineIdConflict(line.id)
            }
        }
        // Null means every referenced service exists and every new line id is free.
        return null
    }

    /**
     * Loads the package and its active usages and lets the package rules decide, in the scope's
     * zone.
     */
    private suspend fun validatePackage(
        scope: VelvitixWriteScope,
        prospective: Appointment,
        currentPlannedPackageId: UUID?,
        linkedUsage: PackageUsage?,
        isCreate: Boolean,
    ): AppointmentMutationRejection.PackageInvalid? {
        // The linked usage's package wins over the planned one; for example with a usage on
        // package A and a newly selected package B, A and its usages are loaded while B is the
        // selected package.
        val packageId = linkedUsage?.packageId ?: prospective.plannedPackageId
        // With no package id at all, a null package and an empty usage list are passed.
        val error = AppointmentSchedulingPackageRules.validate(
            appointmentId = prospective.id,
            clientId = prospective.clientId,
            startsAt = prospective.startsAt,
            currentPlannedPackageId = currentPlannedPackageId,
            selectedPackageId = prospective.plannedPackageId,
            clientPackage = packageId?.let { scope.findClientPackage(it) },
            packageUsages = packageId?.let { scope.getActivePackageUsages(it) }.orEmpty(),
            linkedUsage = linkedUsage,
            isCreate = isCreate,
            relativeTo = scope.now,
            zoneId = scope.zoneId,
        )
        return error?.let(AppointmentMutationRejection::PackageInvalid)
    }

    private suspend fun validateSchedulingWarnings(
        scope: VelvitixWriteScope,
        prospective: Appointment,
        candidate: InstantInterval,
        confirmation: SchedulingWarningConfirmation?,
    ): AppointmentMutationRejection? {
        // The appointment's own blocker never conflicts with itself.
        val otherBlockers = scope.getSchedulingBlockersOverlapping(candidate).filterNot {
            val source = it.source
            source is SchedulingBlockerSource.Appointment && source.id == prospective.id
        }
        // Blocker conflicts are computed for the single candidate interval.
        val blockerConflicts = SchedulingConflictDetector.blockerConflicts(
            candidateIntervals = listOf(candidate),
            blockers = otherBlockers,
        )
        // An unconfigured schedule gives no working-hours warnings and uses the scope zone for
        // display; an invalid one rejects the save.
        val scheduleContext = when (val schedule = scope.scheduling.readActiveWorkSchedule()) {
            ActiveWorkScheduleRead.Unconfigured -> AppointmentWarningScheduleContext(
                warnings = emptyList(),
                displayZoneId = scope.zoneId,
            )

            is ActiveWorkScheduleRead.Invalid -> return AppointmentMutationRejection.InvalidPersistedSchedule

            is ActiveWorkScheduleRead.Configured -> AppointmentWarningScheduleContext(
                warnings = SchedulingConflictDetector.outsideWorkingHours(
                    candidate,
                    schedule.resolver,
                    schedule.zoneId,
                    false,
                ).map { SchedulingConflict(SchedulingConflictSource.OutsideWorkingHours, it) },
                displayZoneId = schedule.zoneId,
            )
        }
        // The fingerprint covers the appointment id, start and duration, so a confirmation issued
        // for other values is evaluated against a different intent.
        val evaluation = SchedulingWarningPolicy.evaluate(
            intentFingerprint = SchedulingMutationIntentFingerprint.SaveAppointment(
                appointmentId = prospective.id,
                startsAt = prospective.startsAt,
                durationMinutes = prospective.durationMinutes,
            ),
            currentWarnings = scheduleContext.warnings + blockerConflicts,
            confirmation = confirmation,
        )
        // Anything other than a confirmation request means the warnings are acceptable and the
        // save may continue.
        val required = evaluation as? SchedulingWarningEvaluation.RequiresConfirmation
            ?: return null
        val current = required.currentWarnings
        // The rejection carries per-warning details and the zone they should be shown in.
        return AppointmentMutationRejection.WarningConfirmationRequired(
            warning = required,
            details = schedulingWarningDetails(scope, current),
            displayZoneId = scheduleContext.displayZoneId,
        )
    }
    // Transaction aborts and database errors become a failed scheduling check.
    @Suppress("Wrapped", "TooGenericExceptionCaught")
    private suspend fun validateSchedulingWarningsSafely(
        scope: VelvitixWriteScope,
        prospective: Appointment,
        candidate: InstantInterval,
        confirmation: SchedulingWarningConfirmation?,
    ): AppointmentMutationRejection? = try {
        // The same check, with aborts and SQLite errors turned into SchedulingCheckFailed.
        validateSchedulingWarnings(scope, prospective, candidate, confirmation)
    } catch (abort: VelvitixTransactionAbort) {
        AppointmentMutationRejection.SchedulingCheckFailed(abort.failure)
    } catch (_: SQLiteException) {
        AppointmentMutationRejection.SchedulingCheckFailed(VelvitixTransactionFailure.DatabaseWrite)
    }

    /**
     * Enriches each warning fingerprint with display data looked up in the store.
     */
    private suspend fun schedulingWarningDetails(
        scope: VelvitixWriteScope,
        warnings: List<SchedulingWarningFingerprint>,
    ): List<SchedulingWarningDetails> = warnings.map { fingerprint ->
        when (val source = fingerprint.source) {
            // Working-hours warnings need no lookup.
            SchedulingWarningSourceFingerprint.OutsideWorkingHours -> SchedulingWarningDetails(
                warning = fingerprint,
            )
            is SchedulingWarningSourceFingerprint.Appointment -> {
                // A missing appointment or client leaves the related fields null rather than
                // failing the details.
                val appointment = scope.findAppointment(source.id)
                SchedulingWarningDetails(
                    warning = fingerprint,
                    appointmentClientName = appointment?.clientId?.let { scope.findClient(it)?.name },
                    appointmentStartsAt = appointment?.startsAt,
                    appointmentEndsAt = appointment?.endsAt,
                )
            }
            is SchedulingWarningSourceFingerprint.CalendarBlock -> {
                // A missing calendar block likewise leaves its fields null.
                val block = scope.scheduling.findCalendarBlock(source.id)
                SchedulingWarningDetails(
                    warning = fingerprint,
                    calendarBlockTitle = block?.title,
                    calendarBlockStartsAt = block?.startsAt,
                    calendarBlockEndsAt = block?.endsAt,
                    calendarBlockIsAllDay = block?.isAllDay,
                )
            }
        }
    }

    /**
     * Maps each edit plan to a staging decision; nothing is written here.
     */
    private suspend fun stageSeriesPlan(
        scope: VelvitixWriteScope,
        plan: AppointmentSeriesEditPlan,
        current: Appointment,
        prospective: Appointment,
        submission: AppointmentEditorSubmission,
    ): AppointmentSeriesStagingDecision = when (plan) {
        // A single-appointment edit stages no member changes.
        AppointmentSeriesEditPlan.SingleAppointment -> AppointmentSeriesStagingDecision.Approved()
        is AppointmentSeriesEditPlan.MoveFollowingMembers -> scope.stageFollowingMoves(plan, current, prospective)
        // Changing the following members copies the edited values onto them without moving their
        // start dates.
        AppointmentSeriesEditPlan.ChangeFollowingMembers ->
            scope.stageFollowingChanges(current, prospective, submission)
        is AppointmentSeriesEditPlan.StartSeries -> scope.stageSeriesExpansion(plan, current, prospective, submission)
    }

    /**
     * Moves every future open follower by the same shift as the edited appointment, checks the new
     * dates together and stages one update per moved member.
     */
    private suspend fun VelvitixWriteScope.stageFollowingMoves(
        plan: AppointmentSeriesEditPlan.MoveFollowingMembers,
        current: Appointment,
        prospective: Appointment,
    ): AppointmentSeriesStagingDecision {
        // Moving followers requires the edited appointment to be in a series.
        current.seriesId ?: return AppointmentSeriesStagingDecision.Rejected(
            AppointmentMutationRejection.AppointmentNotInSeries,
        )
        // Read once and reused for the shift, the move of each member and the warning check.
        val seriesContext = readSeriesSchedulingContext()
            ?: return AppointmentSeriesStagingDecision.Rejected(
                AppointmentMutationRejection.InvalidPersistedSchedule,
            )
        // Followers are taken from the stored row, so they are found by the appointment's current
        // position.
        val members = futureOpenFollowingMembers(current)
        // The shift is computed in the display zone between the old and new start; null makes the
        // staging invalid.
        val shift = AppointmentSeriesReschedule.shiftOrNull(
            originalStartsAt = current.startsAt,
            newStartsAt = prospective.startsAt,
            zoneId = seriesContext.displayZoneId,
        ) ?: return invalidSeriesAppointment()
        // Each member gets its start moved by the same shift; one failed move rejects the whole
        // staging.
        val memberUpdates = members.map { member ->
            val startsAt = AppointmentSeriesReschedule.movedStartsAtOrNull(
                memberStartsAt = member.startsAt,
                shift = shift,
                zoneId = seriesContext.displayZoneId,
            ) ?: return invalidSeriesAppointment()
            member to startsAt
        }
        // The edited start comes first and the moved member starts follow in member order.
        val startsAt = listOf(prospective.startsAt) + memberUpdates.map { (_, nextStartsAt) -> nextStartsAt }
        // Every interval uses the edited duration, which the members will also take.
        val intervals = startsAt.map { nextStartsAt ->
            AppointmentSchedulingValidation.candidateIntervalOrNull(
                startsAt = nextStartsAt,
                durationMinutes = prospective.durationMinutes,
            ) ?: return invalidSeriesAppointment()
        }
        // The edited appointment and the moving members are excluded from blockers so they do not
        // conflict with their old positions, and the edited start is pinned so it is never
        // skipped.
        val schedulingDecision = validateSeriesSchedulingWarningsSafely(
            clientId = current.clientId,
            durationMinutes = prospective.durationMinutes,
            startDates = startsAt,
            candidates = intervals,
            skipsConflictingDates = plan.skipsConflictingDates,
            excludedAppointmentIds = setOf(current.id) + memberUpdates.map { (member, _) -> member.id },
            pinnedStartDates = setOf(prospective.startsAt),
            confirmation = plan.warningConfirmation,
            context = seriesContext,
        )
        // A rejection here may ask for confirmation of the moved dates.
        val approvedScheduling = when (schedulingDecision) {
            is AppointmentSeriesSchedulingDecision.Approved -> schedulingDecision
            is AppointmentSeriesSchedulingDecision.Rejected ->
                return AppointmentSeriesStagingDecision.Rejected(schedulingDecision.rejection)
        }
        // Members whose moved start conflicts are left out of the update.
        val updatedMembers = memberUpdates.filter { (_, startsAt) ->
            startsAt !in approvedScheduling.conflictingStartDates
        }
        // Only members that will actually move must be free of active package usages.
        assertNoPackageUsages(updatedMembers.map { (member, _) -> member })?.let { rejection ->
            return AppointmentSeriesStagingDecision.Rejected(rejection)
        }

        // Packages are loaded once per distinct id; packages that no longer exist are absent from
        // the map.
        val packagePlans = clientPackagesById(updatedMembers.mapNotNull { (member, _) ->
            member.plannedPackageId
        })
        // Alias handed to the package plan for each member.
        val packagesById = packagePlans
        // Each replacement keeps the member's id, client, service, price, note, series, status and
        // createdAt, takes the new start and the edited duration, and gets its planned package
        // re-decided for the new date.
        return AppointmentSeriesStagingDecision.Approved(
            memberUpdates = updatedMembers.map { (member, startsAt) ->
                val replacement = Appointment.createOrNull(
                    id = member.id,
                    clientId = member.clientId,
                    startsAt = startsAt,
                    durationMinutes = prospective.durationMinutes,
                    serviceName = member.serviceName,
                    priceMinor = member.priceMinor,
                    note = member.note,
                    plannedPackageId = AppointmentSeriesPackagePlan.plannedPackageIdOrNull(
                        currentPackageId = member.plannedPackageId,
                        movedTo = startsAt,
                        packagesById = packagesById,
                        zoneId = approvedScheduling.packageZoneId,
                    ),
                    seriesId = member.seriesId,
                    status = member.status,
                    createdAt = member.createdAt,
                    updatedAt = now,
                ) ?: return invalidSeriesAppointment()
                // No service lines are staged here, so applySeriesStaging leaves the members'
                // lines untouched.
                AppointmentSeriesMemberUpdate(
                    current = member,
                    replacement = replacement,
                )
            },
        )
    }

    /**
     * Copies the edited duration, service name, price, note and service lines onto every future
     * open follower without moving them.
     */
    private suspend fun VelvitixWriteScope.stageFollowingChanges(
        current: Appointment,
        prospective: Appointment,
        submission: AppointmentEditorSubmission,
    ): AppointmentSeriesStagingDecision {
        // Changing followers requires the edited appointment to be in a series.
        current.seriesId ?: return AppointmentSeriesStagingDecision.Rejected(
            AppointmentMutationRejection.AppointmentNotInSeries,
        )
        // All future open followers are affected, so none of them may hold an active package
        // usage.
        val members = futureOpenFollowingMembers(current)
        assertNoPackageUsages(members)?.let { rejection ->
            return AppointmentSeriesStagingDecision.Rejected(rejection)
        }
        // Each replacement keeps its own start, package, status and createdAt; a member whose
        // replacement cannot be built rejects the whole staging.
        return AppointmentSeriesStagingDecision.Approved(
            memberUpdates = members.map { member ->
                val replacement = Appointment.createOrNull(
                    id = member.id,
                    clientId = member.clientId,
                    startsAt = member.startsAt,
                    durationMinutes = prospective.durationMinutes,
                    serviceName = prospective.serviceName,
                    priceMinor = prospective.priceMinor,
                    note = prospective.note,
                    plannedPackageId = member.plannedPackageId,
                    seriesId = member.seriesId,
                    status = member.status,
                    createdAt = member.createdAt,
                    updatedAt = now,
                ) ?: return invalidSeriesAppointment()
                // The submitted service lines are staged so applySeriesStaging replaces each
                // member's lines with fresh copies.
                AppointmentSeriesMemberUpdate(member, replacement, submission.serviceLines)
            },
        )
    }

    /**
     * Turns the edited appointment into the start of a series, or extends its series, by staging
     * new members on the planned dates.
     */
    private suspend fun VelvitixWriteScope.stageSeriesExpansion(
        plan: AppointmentSeriesEditPlan.StartSeries,
        current: Appointment,
        prospective: Appointment,
        submission: AppointmentEditorSubmission
    ): AppointmentSeriesStagingDecision {
        // Duplicates are dropped and dates sorted before any check.
        val effectiveStartDates = plan.startDates.distinct().sorted()
        if (effectiveStartDates.isEmpty()) {
            return AppointmentSeriesStagingDecision.Rejected(
                AppointmentMutationRejection.EmptyAppointmentSeries
            )
        }

        // The labelled return leaves stageSeriesExpansion as soon as one date cannot form an
        // interval.
        val candidateIntervals = effectiveStartDates.map { startDate ->
            AppointmentSchedulingValidation.candidateIntervalOrNull(startDate, prospective.durationMinutes)
                ?: return@stageSeriesExpansion invalidSeriesAppointment()
        }
        // Only the edited appointment is excluded from blockers; no date is pinned, so any date
        // may be skipped.
        val validation = validateSeriesSchedulingWarningsSafely(
            clientId = current.clientId,
            durationMinutes = prospective.durationMinutes,
            startDates = effectiveStartDates,
            candidates = candidateIntervals,
            skipsConflictingDates = plan.skipsConflictingDates,
            excludedAppointmentIds = setOf(current.id),
            confirmation = plan.warningConfirmation
        )
        // A rejection here is returned before any package lookup.
        val scheduledValidation = when (validation) {
            is AppointmentSeriesSchedulingDecision.Rejected ->
                return AppointmentSeriesStagingDecision.Rejected(validation.rejection)
            is AppointmentSeriesSchedulingDecision.Approved -> validation
        }
        // All dates skipped as conflicting leaves nothing to expand.
        if (scheduledValidation.startDates.isEmpty()) {
            return AppointmentSeriesStagingDecision.Rejected(
                AppointmentMutationRejection.EmptyAppointmentSeries
            )
        }

        // The planned package must exist; its per-date rules are applied when members are
        // inserted.
        val clientPackage: ClientPackage? = prospective.plannedPackageId
            ?.let { findClientPackage(it) ?: return@stageSeriesExpansion AppointmentSeriesStagingDecision.Rejected(
                AppointmentMutationRejection.PackageInvalid(
                    AppointmentPackageValidationError.NOT_FOUND
                )
            ) }
        // An existing series id is kept; otherwise a new id is generated, which
        // editedAppointmentUpdate then puts on the edited appointment as well.
        return AppointmentSeriesStagingDecision.Approved(
            seriesId = current.seriesId ?: generateAppointmentId(),
            expansion = AppointmentSeriesExpansionValues(
                startDates = scheduledValidation.startDates,
                values = AppointmentSeriesMemberValues(
                    clientId = current.clientId,
                    durationMinutes = prospective.durationMinutes,
                    serviceName = prospective.serviceName,
                    priceMinor = prospective.priceMinor,
                    note = prospective.note,
                    serviceLines = submission.serviceLines
                ),
                plannedPackage = clientPackage,
                packageZoneId = scheduledValidation.packageZoneId
            )
        )
    }

    /**
     * Applies an approved series staging decision inside one write scope: every
     * member update is written against the row it was staged from, its service
     * lines are re-keyed to fresh ids and synced, and the optional expansion
     * inserts the new series members.
     */
    private suspend fun VelvitixWriteScope.applySeriesStaging(
        staged: AppointmentSeriesStagingDecision.Approved,
    ): AppointmentSeriesApplyResult {
        // Collects every written appointment, member updates first and expansion members after.
        val applied = ArrayList<Appointment>(staged.memberUpdates.size)
        for (update in staged.memberUpdates) {
            // check throws IllegalStateException if the stored member differs from the row it was
            // staged from.
            applied += updateAppointment(update.current.id) { authoritative ->
                // The staged row must still be the stored row at write time.
                check(authoritative == update.current) {
                    "Series member changed inside one serialized Room transaction"
                }
                update.replacement
            }
            // Members staged without service lines keep their stored lines.
            val serviceLines = update.serviceLines ?: continue
            // The member's stored lines are read so the plan can remove them.
            val currentLines = getAppointmentServiceLines(update.current.id)
            // Ids handed out for this member's drafts, so two drafts never share one.
            val reserved = LinkedHashSet<UUID>()
            val fixedLines = ArrayList<AppointmentServiceLineDraft>(serviceLines.size)
            for (draft in serviceLines) {
                // Every draft gets an id that is not in the store, so no draft can match a stored
                // line and only deletes and inserts result.
                val lineId = newUnusedServiceLineIdOrNull(reserved)
                    ?: return AppointmentSeriesApplyResult.Rejected(
                        AppointmentMutationRejection.ServiceLineIdConflict(draft.id),
                    )
                reserved += lineId
                fixedLines += draft.copy(id = lineId)
            }
            // A null plan rejects the whole apply as invalid data.
            val plan = AppointmentServiceLineSyncRules.planOrNull(
                update.current.id,
                fixedLines,
                currentLines,
                now,
            ) ?: return AppointmentSeriesApplyResult.Rejected(AppointmentMutationRejection.InvalidAppointmentData)
            // Stored lines not matched by any draft are removed.
            for (deleteId in plan.deleteIds) {
                deleteAppointmentServiceLine(deleteId)
            }
            // Fresh copies of the submitted lines are inserted for this member.
            for (line in plan.insertLines) {
                insertAppointmentServiceLine(line)
            }
        }

        // Without an expansion only the member updates are returned.
        val expansion = staged.expansion
            ?: return AppointmentSeriesApplyResult.Applied(applied.toList())
        // An expansion always needs a series id; stageSeriesExpansion sets one.
        val seriesId = staged.seriesId
            ?: return AppointmentSeriesApplyResult.Rejected(AppointmentMutationRejection.InvalidAppointmentData)
        // New members are inserted with the same package rules as series creation.
        return when (
            val inserted = insertSeriesMembers(
                seriesId,
                expansion.values,
                expansion.startDates,
                expansion.plannedPackage,
                expansion.packageZoneId,
            )
        ) {
            is AppointmentSeriesInsertResult.Rejected -> AppointmentSeriesApplyResult.Rejected(inserted.rejection)
            is AppointmentSeriesInsertResult.Inserted -> AppointmentSeriesApplyResult.Applied(applied + inserted.appointments)
        }
    }
    /**
     * Ends a recurring chain by stamping every removable member from the
     * selected occurrence through the open tail. Members that are not in the
     * removable set remain untouched.
     */
    private suspend fun VelvitixWriteScope.saveEndSeries(
        appointmentId: UUID
    ): VelvitixTransactionDecision<AppointmentSeriesEndCommit, AppointmentMutationRejection> {
        // The selected appointment is the starting point of the end.
        val selected = findAppointment(appointmentId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotFound)
        // Ending applies only to appointments in a series.
        if (selected.seriesId == null) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotInSeries)
        }
        // The removable set is decided by the membership rules from the selected appointment, its
        // future open followers and the current time.
        val removable = AppointmentSeriesMembership.removableMembers(
            appointment = selected,
            futureOpenFollowingMembers = futureOpenFollowingMembers(selected),
            now = now
        )
        // Nothing removable is rejected instead of committing an empty change.
        if (removable.isEmpty()) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.NothingToEndInSeries)
        }
        // The first removable member with an active package usage blocks the whole end.
        assertNoPackageUsages(removable)?.let {
            return VelvitixTransactionDecision.Rollback(it)
        }
        // Each member must still equal the row read earlier in this transaction.
        val updated = removable.map { authoritativeSelection ->
            updateAppointment(authoritativeSelection.id) { latest ->
                check(latest == authoritativeSelection) {
                    "Series member changed inside one serialized Room transaction"
                }
                // A soft delete: only updatedAt and deletedAt change, both to the scope's current
                // time.
                latest.copy(
                    updatedAt = now,
                    deletedAt = now
                )
            }
        }
        // Returns the soft-deleted rows in removable order.
        return VelvitixTransactionDecision.Commit(AppointmentSeriesEndCommit(updated))
    }
    /**
     * Appends members after the anchor using the anchor's duration, price, note, package and a
     * copy of its service lines.
     */
    private suspend fun VelvitixWriteScope.saveExtendSeries(
        submission: AppointmentSeriesExtensionSubmission,
        warningConfirmation: SchedulingWarningConfirmation?,
    ): VelvitixTransactionDecision<AppointmentSeriesCommit, AppointmentMutationRejection> {
        // The anchor is the member the extension continues from.
        val appointment = findAppointment(submission.anchorAppointmentId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotFound)
        // Extending requires the anchor to be in a series; its series id is reused for every new
        // member.
        val seriesId = appointment.seriesId
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotInSeries)
        // An anchor that is not open cannot be extended.
        if (!AppointmentSeriesMembership.isOpen(appointment)) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotEditable)
        }
        // The client must still exist and not be archived, as for any new appointment.
        val client = findClient(appointment.clientId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.ClientNotFound)
        if (client.isArchived) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.ClientArchived)
        }

        // Only the last open member of a series can be extended.
        val hasFutureOpenFollower = scheduling.getOpenAppointmentsStartingAtOrAfter(appointment.startsAt)
            .any { other ->
                other.id != appointment.id &&
                    other.seriesId == seriesId &&
                    other.startsAt > appointment.startsAt
            }
        // The anchor has an open later member in the same series, so it is not the end of the
        // chain.
        if (hasFutureOpenFollower) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentIsNotTheLastInSeries)
        }

        // Duplicates are dropped and dates sorted, so only the first date needs the ordering
        // checks.
        val startDates = submission.startDates.distinct().sorted()
        // Example: anchor at t5 with dates t7, t6 sorted to t6, t7 passes when t6 is after both
        // the anchor and now; too many dates, or a first date at or before either, is rejected.
        if (startDates.isEmpty() ||
            startDates.size > AppointmentSeriesSchedule.MAXIMUM_EXTENSION_COUNT ||
            startDates.first() <= appointment.startsAt ||
            startDates.first() <= now
        ) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.EmptyAppointmentSeries)
        }
        // Intervals use the anchor's duration; the return inside forEach leaves saveExtendSeries.
        val candidateIntervals = buildList(startDates.size) {
            startDates.forEach { startDate ->
                val interval = AppointmentSchedulingValidation.candidateIntervalOrNull(
                    startsAt = startDate,
                    durationMinutes = appointment.durationMinutes,
                ) ?: return invalidAppointment()
                add(interval)
            }
        }

        // Drafts copy the anchor's stored lines with new ids from the generator.
        val serviceLineDrafts = AppointmentServiceRules.lineDrafts(
            appointment = appointment,
            serviceLines = getAppointmentServiceLines(appointment.id),
            newId = { generateAppointmentId() },
        )
        // Uses default empty exclusions and pins, so any date may be skipped.
        val scheduling = validateSeriesSchedulingWarningsSafely(
            clientId = appointment.clientId,
            durationMinutes = appointment.durationMinutes,
            startDates = startDates,
            candidates = candidateIntervals,
            skipsConflictingDates = submission.skipsConflictingDates,
            confirmation = warningConfirmation,
        )
        // A rejection here may be a confirmation request for the conflicting dates.
        val approved = when (scheduling) {
            is AppointmentSeriesSchedulingDecision.Approved -> scheduling
            is AppointmentSeriesSchedulingDecision.Rejected -> {
                return VelvitixTransactionDecision.Rollback(scheduling.rejection)
            }
        }
        // Skipping every conflicting date leaves nothing to add.
        if (approved.startDates.isEmpty()) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.EmptyAppointmentSeries)
        }
        // The anchor's planned package must still exist to be carried over.
        val linkedPackage = appointment.plannedPackageId?.let { packageId ->
            findClientPackage(packageId)
                ?: return VelvitixTransactionDecision.Rollback(
                    AppointmentMutationRejection.PackageInvalid(AppointmentPackageValidationError.NOT_FOUND),
                )
        }
        // The service name is derived from the same drafts prepareOrNull later compares it
        // against.
        val values = AppointmentSeriesMemberValues(
            clientId = appointment.clientId,
            durationMinutes = appointment.durationMinutes,
            serviceName = AppointmentServiceRules.appointmentServiceName(serviceLineDrafts),
            priceMinor = appointment.priceMinor,
            note = appointment.note,
            serviceLines = serviceLineDrafts,
        )
        // Members are inserted under the anchor's series id.
        return when (
            val insert = insertSeriesMembers(
                seriesId = seriesId,
                values = values,
                startDates = approved.startDates,
                plannedPackage = linkedPackage,
                packageZoneId = approved.packageZoneId,
            )
        ) {
            is AppointmentSeriesInsertResult.Inserted -> VelvitixTransactionDecision.Commit(
                AppointmentSeriesCommit(
                    appointments = insert.appointments,
                    serviceLines = insert.serviceLines,
                    seriesId = seriesId,
                ),
            )
            is AppointmentSeriesInsertResult.Rejected -> VelvitixTransactionDecision.Rollback(insert.rejection)
        }
    }

    /**
     * Candidates are all open appointments starting at or after now; the membership rules pick the
     * followers of the given appointment.
     */
    private suspend fun VelvitixWriteScope.futureOpenFollowingMembers(
        appointment: Appointment,
    ): List<Appointment> = AppointmentSeriesMembership.futureOpenFollowingMembers(
        appointment = appointment,
        candidates = scheduling.getOpenAppointmentsStartingAtOrAfter(now),
        now = now,
    )

    // Rejects with the first series member that still has an active package usage, or null if none does.
    private suspend fun VelvitixWriteScope.assertNoPackageUsages(
        members: List<Appointment>
    ): AppointmentMutationRejection? = members.firstNotNullOfOrNull { appointment ->
        if (findActivePackageUsageForAppointment(appointment.id) != null) {
            // Reported with the member's id so the caller can name the blocking appointment.
            AppointmentMutationRejection.SeriesMemberHasPackageUsage(appointment.id)
        } else null
    }

    /**
     * Ids are deduplicated before lookup; missing packages are dropped and the map is keyed by
     * package id.
     */
    private suspend fun VelvitixWriteScope.clientPackagesById(
        packageIds: List<UUID>
    ): Map<UUID, ClientPackage> =
        packageIds.distinct().mapNotNull { findClientPackage(it) }.associateBy { it.id }

    /**
     * Shared rejection for invalid values found while staging a series change.
     */
    private fun invalidSeriesAppointment() = AppointmentSeriesStagingDecision.Rejected(
        AppointmentMutationRejection.InvalidAppointmentData
    )

    /**
     * Shared rollback for invalid appointment values.
     */
    private fun invalidAppointment() = VelvitixTransactionDecision.Rollback(
        AppointmentMutationRejection.InvalidAppointmentData
    )

    private companion object {
        // Bound on id generation attempts in newUnusedIdOrNull.
        const val MAXIMUM_ID_ATTEMPTS = 16
        // Series creation gives a series id only when at least this many dates are accepted.
        const val MINIMUM_SERIES_SIZE = 2
        // Only these statuses may be edited; any other status rejects saveEdit.
        val EDITABLE_STATUSES = setOf(
            AppointmentStatus.REQUESTED,
            AppointmentStatus.CONFIRMED
        )
        // A null series id leaves the appointment's own series id in place.
        private fun Appointment.withSeries(seriesId: UUID?): Appointment =
            if (seriesId == null) this else copy(seriesId = seriesId)

        /**
         * Update applied to the stored appointment on edit: the stored row must still equal
         * [expected], and the edited appointment takes the approved series id if there is one.
         */
        private fun editedAppointmentUpdate(
            expected: Appointment,
            approved: AppointmentSeriesStagingDecision.Approved,
            edited: Appointment,
        ): (Appointment) -> Appointment = { authoritative ->
            check(authoritative == expected) { "Appointment changed inside one serialized Room transaction" }
            edited.withSeries(approved.seriesId)
        }

        /**
         * Update applied to the stored package usage on edit: the stored row must still equal
         * [expected]; it is moved to [usedAt] and stamped with the scope's current time.
         */
        private fun packageUsageUpdate(
            expected: PackageUsage,
            usedAt: Instant,
            scope: VelvitixWriteScope,
        ): (PackageUsage) -> PackageUsage = { authoritative ->
            check(authoritative == expected) { "Package usage changed inside one serialized Room transaction" }
            authoritative.copy(usedAt = usedAt, updatedAt = scope.now)
        }
    }
}


/**
 * Builds one series member from shared values; it is always CONFIRMED and its updatedAt equals
 * createdAt.
 */
internal fun AppointmentSeriesMemberValues.prepareOrNull(
    appointmentId: UUID,
    startsAt: Instant,
    plannedPackageId: UUID?,
    seriesId: UUID?,
    createdAt: Instant
): Appointment? {
    // A planned package and a price are mutually exclusive; either one alone is accepted.
    if (plannedPackageId != null && priceMinor != null) return null
    val appointmentServiceName = AppointmentServiceRules.appointmentServiceName(serviceLines)
    // The submitted service name must equal the name derived from the service lines.
    if (DomainText.optional(serviceName) != appointmentServiceName) return null
    return Appointment.createOrNull(
        id = appointmentId,
        clientId = clientId,
        startsAt = startsAt,
        durationMinutes = durationMinutes,
        serviceName = appointmentServiceName,
        priceMinor = priceMinor,
        note = note,
        plannedPackageId = plannedPackageId,
        seriesId = seriesId,
        status = AppointmentStatus.CONFIRMED,
        createdAt = createdAt,
        updatedAt = createdAt
    )
}

/**
 * Builds an appointment from an editor submission with the status, timestamps and series id chosen
 * by the caller.
 */
internal fun AppointmentEditorSubmission.prepareOrNull(
    status: AppointmentStatus,
    createdAt: Instant,
    updatedAt: Instant,
    seriesId: UUID? = null
): Appointment? {
    // Same package-or-price rule as for series members.
    if (plannedPackageId != null && priceMinor != null) return null
    val appointmentServiceName = AppointmentServiceRules.appointmentServiceName(serviceLines)
    // Same service-name rule as for series members.
    if (DomainText.optional(serviceName) != appointmentServiceName) return null
    return Appointment.createOrNull(
        id = appointmentId,
        clientId = clientId,
        startsAt = startsAt,
        durationMinutes = durationMinutes,
        serviceName = appointmentServiceName,
        priceMinor = priceMinor,
        note = note,
        plannedPackageId = plannedPackageId,
        seriesId = seriesId,
        status = status,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}

/**
 * A stored appointment counts as the same create only if it is still CONFIRMED, not deleted and
 * equal in editable values.
 */
internal fun Appointment.matchesCreateReplay(
    target: Appointment
): Boolean = status == AppointmentStatus.CONFIRMED &&
    !isDeleted &&
    hasSameEditableValuesAs(target)

/**
 * Compares every editable field, status and deletedAt, but not createdAt, updatedAt or seriesId.
 */
internal fun Appointment.hasSameEditableValuesAs(other: Appointment): Boolean = id == other.id &&
    clientId == other.clientId &&
    startsAt == other.startsAt &&
    durationMinutes == other.durationMinutes &&
    serviceName == other.serviceName &&
    priceMinor == other.priceMinor &&
    note == other.note &&
    plannedPackageId == other.plannedPackageId &&
    status == other.status &&
    deletedAt == other.deletedAt

/**
 * Stored lines are sorted by the line ordering and compared position by position with the drafts
 * in submission order.
 */
internal fun List<AppointmentServiceLine>.matchDrafts(
    submission: AppointmentEditorSubmission
): Boolean {
    // Sorting first means the comparison does not depend on the order the store returned the lines
    // in.
    val actual = sortedWith(AppointmentServiceLine.ORDERING)
    return actual.size == submission.serviceLines.size &&
        actual.zip(submission.serviceLines).withIndex().all { (index, pair) ->
            val (line, draft) = pair
            // Each line must equal its draft and have a sortIndex equal to its position; for two
            // drafts the stored lines need sortIndex 0 and 1.
            line.id == draft.id &&
                line.appointmentId == submission.appointmentId &&
                line.serviceId == draft.serviceId &&
                line.title == draft.title &&
                line.durationMinutes == draft.durationMinutes &&
                line.priceMinor == draft.priceMinor &&
                line.sortIndex == index.toLong()
        }
}
