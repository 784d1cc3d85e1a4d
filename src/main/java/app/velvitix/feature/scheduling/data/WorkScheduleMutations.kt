/*
 * Carries out the scheduling writes: adding a version, creating an initial schedule only when none
 * is active, and replacing a version that has not yet started. The add and replace entry points
 * validate the raw command before a transaction opens; then, inside transactionRunner.write, they
 * read the active schedule, reject id conflicts, treat an exact repeat as ALREADY_COMMITTED, build
 * a candidate snapshot, resolve it and run it through the warning policy. Inserts and updates come
 * only after every check has passed. The top-level helpers turn commands into interval rows,
 * compare stored intervals with commands, and map read errors to rejections.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion
import app.velvitix.core.domain.scheduling.PersistedScheduleAdapter
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.SchedulingConflict
import app.velvitix.core.domain.scheduling.SchedulingConflictDetector
import app.velvitix.core.domain.scheduling.WorkScheduleResolver
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import app.velvitix.core.domain.scheduling.WorkScheduleVersionSnapshot
import app.velvitix.core.domain.time.InstantInterval
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionCommand
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionCommit
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionOutcome
import app.velvitix.feature.scheduling.domain.CreateInitialWorkScheduleCommit
import app.velvitix.feature.scheduling.domain.ReplaceFutureWorkScheduleVersionCommand
import app.velvitix.feature.scheduling.domain.ReplaceFutureWorkScheduleVersionCommit
import app.velvitix.feature.scheduling.domain.ReplaceFutureWorkScheduleVersionOutcome
import app.velvitix.feature.scheduling.domain.SchedulingMutationIntentFingerprint
import app.velvitix.feature.scheduling.domain.SchedulingMutationValidation
import app.velvitix.feature.scheduling.domain.SchedulingMutationValidator
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.SchedulingWarningEvaluation
import app.velvitix.feature.scheduling.domain.SchedulingWarningPolicy
import app.velvitix.feature.scheduling.domain.WeeklyScheduleIntervalCommand
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Each command becomes a row owned by versionId, with createdAt and updatedAt both set to now. A
 * weekday raw value that ScheduleWeekday does not recognize makes checkNotNull throw instead of
 * the row being skipped.
 */
internal fun List<WeeklyScheduleIntervalCommand>.toModels(
    versionId: UUID,
    now: Instant,
) = map { command ->
    WorkScheduleInterval(
        id = command.id,
        scheduleVersionId = versionId,
        weekday = checkNotNull(ScheduleWeekday.fromRawValue(command.weekdayRawValue)),
        startMinute = command.startMinute,
        endMinute = command.endMinute,
        createdAt = now,
        updatedAt = now,
    )
}

// True when the persisted intervals have unique ids and each command has a live interval with the same values.
internal fun List<WorkScheduleInterval>.matches(
    commands: List<WeeklyScheduleIntervalCommand>,
) = size == commands.size && associateBy { it.id }.let { existing ->
    existing.size == size &&
        if (commands.isEmpty()) {
            // With equal sizes and no commands there are no rows either, so an empty command list
            // matches an empty interval list.
            true
        } else {
            // Duplicate row ids shrink the map and fail the size test above. For example, rows
            // with ids A and A against commands A and B have equal sizes but a map of size 1, so
            // the result is false. Past that test, each command needs a non-deleted row with its
            // id and the same weekday, start and end minutes.
            commands.all { command ->
                existing[command.id]?.let { row ->
                    !row.isDeleted &&
                        row.weekday.rawValue == command.weekdayRawValue &&
                        row.startMinute == command.startMinute &&
                        row.endMinute == command.endMinute
                } ?: false
            }
        }
}

/**
 * Maps each read error to the rejection of the same name and wraps it as a Rollback. Because the
 * when is used as an expression over the enum, adding an error constant will not compile until it
 * is mapped here.
 */
internal fun invalidRead(
    error: ActiveWorkScheduleReadError,
): VelvitixTransactionDecision.Rollback<WorkScheduleMutationRejection> =
    rollback(
        when (error) {
            ActiveWorkScheduleReadError.MULTIPLE_ACTIVE_SCHEDULES ->
                WorkScheduleMutationRejection.MultipleActiveSchedules

            ActiveWorkScheduleReadError.DUPLICATE_EFFECTIVE_DATE ->
                WorkScheduleMutationRejection.DuplicateEffectiveDate

            ActiveWorkScheduleReadError.MULTIPLE_ACTIVE_OVERRIDES ->
                WorkScheduleMutationRejection.MultipleActiveOverrides

            ActiveWorkScheduleReadError.INVALID_PERSISTED_MODEL ->
                WorkScheduleMutationRejection.InvalidPersistedModel
        },
    )

/**
 * Rollback is a transaction-level decision, used once a write transaction is running.
 */
internal fun rollback(
    rejection: WorkScheduleMutationRejection,
): VelvitixTransactionDecision.Rollback<WorkScheduleMutationRejection> =
    VelvitixTransactionDecision.Rollback(rejection)

/**
 * Rejected is a result-level failure, returned when validation fails before
 * transactionRunner.write is called, so no transaction is opened.
 */
internal fun <Value> rejected(
    rejection: WorkScheduleMutationRejection,
): VelvitixTransactionResult<Value, WorkScheduleMutationRejection> =
    VelvitixTransactionResult.Rejected(rejection)

/**
 * The shared transactionRunner runs every mutation. Schedule, version and interval ids all come
 * from the commands, and none of the mutations below calls generateId.
 */
class WorkScheduleMutations(
  private val transactionRunner: VelvitixTransactionRunner,
  private val generateId: () -> UUID
) {
  fun newId(): UUID = generateId()

  suspend fun addVersion(
    rawCommand: AddWorkScheduleVersionCommand,
    warningConfirmation: SchedulingWarningConfirmation? = null
  ): VelvitixTransactionResult<AddWorkScheduleVersionCommit, WorkScheduleMutationRejection> {
    // Validation runs outside the transaction; an Invalid result returns Rejected at once and
    // never reaches the runner.
    val valid = when (val validation = SchedulingMutationValidator.validate(rawCommand)) {
      is SchedulingMutationValidation.Invalid -> {
        return rejected(WorkScheduleMutationRejection.InvalidCommand(validation.error))
      }
      is SchedulingMutationValidation.Valid -> validation
    }
    // The cast assumes the validator hands back the same command type it was given; any other type
    // would throw ClassCastException.
    val command = valid.command as AddWorkScheduleVersionCommand
    // Inside the block, this is the write scope, and the Commit or Rollback decision the overload
    // below returns is what the runner receives.
    return transactionRunner.write {
      addVersion(
        scope = this,
        command = command,
        intentFingerprint = valid.intentFingerprint,
        warningConfirmation = warningConfirmation
      )
    }
  }

  // Reads the active schedule inside the same transaction and delegates. The internal overload
  // takes the read as a parameter so CreateInitialIfUnconfiguredTransaction can reuse the read it
  // has already made.
  private suspend fun addVersion(
    scope: VelvitixWriteScope,
    command: AddWorkScheduleVersionCommand,
    intentFingerprint: SchedulingMutationIntentFingerprint,
    warningConfirmation: SchedulingWarningConfirmation?
  ): VelvitixTransactionDecision<
    AddWorkScheduleVersionCommit,
    WorkScheduleMutationRejection
  > {
    val activeRead = scope.scheduling.readActiveWorkSchedule()
    return addVersion(scope, command, intentFingerprint, warningConfirmation, activeRead)
  }

  // Checks run in this order, each returning a Rollback on failure: read validity, schedule id,
  // replay of an existing version id, duplicate effective date, interval id reuse, date parsing
  // and past date, snapshot resolution, warnings. Writes come only after all of them have passed.
  internal suspend fun addVersion(
    scope: VelvitixWriteScope,
    command: AddWorkScheduleVersionCommand,
    intentFingerprint: SchedulingMutationIntentFingerprint,
    warningConfirmation: SchedulingWarningConfirmation?,
    activeRead: ActiveWorkScheduleRead
  ): VelvitixTransactionDecision<
    AddWorkScheduleVersionCommit,
    WorkScheduleMutationRejection
  > {
    // Unconfigured maps to null, which later selects inserting a new schedule row instead of
    // updating one.
    val configured = when (activeRead) {
      ActiveWorkScheduleRead.Unconfigured -> null
      is ActiveWorkScheduleRead.Configured -> activeRead
      is ActiveWorkScheduleRead.Invalid -> return invalidRead(activeRead.error)
    }
    // When a schedule is active, the command must target that exact schedule id.
    if (configured != null && configured.snapshot.schedule.id != command.scheduleId) {
      return rollback(WorkScheduleMutationRejection.ScheduleIdConflict)
    }
    // With no active schedule, any schedule row found under the command's id is a conflict, so
    // that id is never taken over for a new schedule.
    if (configured == null &&
      scope.scheduling.findWorkSchedule(command.scheduleId) != null
    ) {
      return rollback(WorkScheduleMutationRejection.ScheduleIdConflict)
    }
    // A version that already exists under this id is only accepted as a repeated commit of the same command.
    scope.scheduling.findWorkScheduleVersion(command.versionId)?.let { existing ->
      val alreadyCommitted = configured != null &&
        !existing.isDeleted &&
        existing.workScheduleId == command.scheduleId &&
        existing.effectiveFromLocalDate == command.effectiveFromLocalDate &&
        configured.snapshot.schedule.timeZoneIdentifier == command.timeZoneIdentifier &&
        scope.scheduling.getActiveWorkScheduleIntervals(existing.id).matches(
          command.weeklyIntervals
        )
      // A retry of a command that already committed finds its version live under the same
      // schedule, with the same date, the same current zone and matching intervals, and it commits
      // again without writing. Because configured must be non-null, an existing version id with no
      // active schedule is always a VersionIdConflict.
      return if (alreadyCommitted) {
        VelvitixTransactionDecision.Commit(
          AddWorkScheduleVersionCommit(
            scheduleId = command.scheduleId,
            versionId = command.versionId,
            outcome = AddWorkScheduleVersionOutcome.ALREADY_COMMITTED
          )
        )
      } else {
        // Any mismatch means the version id belongs to a different write and is rejected.
        rollback(WorkScheduleMutationRejection.VersionIdConflict)
      }
    }
    // Only one version per effective date is allowed, and dates are compared as canonical strings.
    // Because this runs after the replay branch, a repeat of a committed add is not rejected here.
    if (configured?.snapshot?.versions.orEmpty().any {
        it.version.effectiveFromLocalDate == command.effectiveFromLocalDate
      }
    ) {
      return rollback(WorkScheduleMutationRejection.DuplicateEffectiveDate)
    }
    // The first command interval, in command order, whose id already has any stored interval row
    // is reported in the rejection.
    val conflictingIntervalId = command.weeklyIntervals.firstNotNullOfOrNull { interval ->
      if (scope.scheduling.findWorkScheduleInterval(interval.id) != null) interval.id else null
    }
    if (conflictingIntervalId != null) {
      return rollback(
        WorkScheduleMutationRejection.IntervalIdConflict(conflictingIntervalId)
      )
    }

    // A date that passed validation but cannot be parsed here is reported as
    // InvalidPersistedModel.
    val effectiveFrom = ScheduleDate.fromCanonicalOrNull(command.effectiveFromLocalDate)
      ?: return rollback(WorkScheduleMutationRejection.InvalidPersistedModel)
    // ZoneId.of throws DateTimeException for a malformed or unknown identifier; nothing here
    // catches it.
    val zoneId = ZoneId.of(command.timeZoneIdentifier)
    // Today is taken in the command's zone. The comparison is strict, so a version starting today
    // is accepted, whereas replaceFutureVersion rejects that case.
    val effectiveNow = ScheduleDate.fromInstantOrNull(scope.now, zoneId)
      ?: return rollback(WorkScheduleMutationRejection.InvalidPersistedModel)
    if (effectiveFrom < effectiveNow) {
      return rollback(WorkScheduleMutationRejection.EffectiveDateIsInPast)
    }

    // An existing schedule is copied with the command's zone, so adding a version can change the
    // zone of the whole schedule. Otherwise a new schedule is built with createdAt and updatedAt
    // both set to now.
    val schedule = configured?.snapshot?.schedule?.copy(
      timeZoneIdentifier = command.timeZoneIdentifier,
      updatedAt = scope.now
    ) ?: WorkSchedule(
      id = command.scheduleId,
      timeZoneIdentifier = command.timeZoneIdentifier,
      createdAt = scope.now,
      updatedAt = scope.now
    )
    val version = WorkScheduleVersion(
      id = command.versionId,
      workScheduleId = schedule.id,
      effectiveFromLocalDate = command.effectiveFromLocalDate,
      createdAt = scope.now,
      updatedAt = scope.now
    )
    val intervals = command.weeklyIntervals.toModels(version.id, scope.now)
    // The candidate snapshot holds the existing versions plus the new one, with day overrides
    // carried over unchanged. It is used only for resolution and warnings; nothing is written from
    // it directly.
    val nextSnapshot = WorkScheduleSnapshot(
      schedule = schedule,
      versions = configured?.snapshot?.versions.orEmpty() +
        WorkScheduleVersionSnapshot(version = version, intervals = intervals),
      dayOverrides = configured?.snapshot?.dayOverrides.orEmpty()
    )
    // If the combined snapshot cannot be resolved, the add is rolled back as
    // InvalidPersistedModel.
    val resolver = PersistedScheduleAdapter.resolverOrNull(nextSnapshot)
      ?: return rollback(WorkScheduleMutationRejection.InvalidPersistedModel)
    // The new version stays in effect until the next later version starts, if any.
    val effectiveUntil = nextSnapshot.versions
      .asSequence()
      .filterNot { it.version.id == version.id }
      .mapNotNull { ScheduleDate.fromCanonicalOrNull(it.version.effectiveFromLocalDate) }
      .filter { it > effectiveFrom }
      .minOrNull()
    // Example: with existing versions starting on day 10 and day 20, a new version on day 15 gets
    // effectiveUntil day 20, so only blockers in [day 15, day 20) are checked. A version later
    // than all the others gets null and an open-ended window.
    val warnings = scheduleWarnings(
      scope = scope,
      resolver = resolver,
      effectiveFrom = effectiveFrom,
      effectiveUntil = effectiveUntil,
      zoneId = zoneId
    ) ?: return rollback(WorkScheduleMutationRejection.InvalidPersistedModel)
    // A RequiresConfirmation evaluation rolls back with WarningConfirmationRequired; no warnings,
    // or warnings the confirmation covers, let the add proceed to the writes.
    warningRejection(intentFingerprint, warnings, warningConfirmation)?.let { return rollback(it) }

    // Each update callback checks that the stored row still equals the one taken from the read,
    // and check throws IllegalStateException if it differs.
    if (configured == null) {
      scope.scheduling.insertWorkSchedule(schedule)
    } else {
      scope.scheduling.updateWorkSchedule(schedule.id) { current ->
        check(current == configured.snapshot.schedule)
        schedule
      }
    }
    // The version is inserted before its intervals, which carry version.id as their
    // scheduleVersionId.
    scope.scheduling.insertWorkScheduleVersion(version)
    intervals.forEach { scope.scheduling.insertWorkScheduleInterval(it) }

    return VelvitixTransactionDecision.Commit(
      AddWorkScheduleVersionCommit(
        scheduleId = schedule.id,
        versionId = version.id,
        outcome = AddWorkScheduleVersionOutcome.ADDED
      )
    )
  }

  // Unlike addVersion, validation happens inside the transaction after the active read, so the
  // outcome depends on the state at commit time and not on an earlier look at it.
  suspend fun createInitialIfUnconfigured(
    rawCommand: AddWorkScheduleVersionCommand,
    warningConfirmation: SchedulingWarningConfirmation? = null
  ): VelvitixTransactionResult<
    CreateInitialWorkScheduleCommit,
    WorkScheduleMutationRejection
  > = transactionRunner.write {
    // The transaction receives this instance so it can call the internal addVersion overload with
    // its own read.
    CreateInitialIfUnconfiguredTransaction(rawCommand, this@WorkScheduleMutations, warningConfirmation)(this)
  }

  // Follows the same pattern as addVersion: validate outside the transaction, return Rejected
  // without opening one, then run the checks and writes inside transactionRunner.write.
  suspend fun replaceFutureVersion(
    rawCommand: ReplaceFutureWorkScheduleVersionCommand,
    warningConfirmation: SchedulingWarningConfirmation? = null
  ): VelvitixTransactionResult<
    ReplaceFutureWorkScheduleVersionCommit,
    WorkScheduleMutationRejection
  > {
    val valid = when (val validation = SchedulingMutationValidator.validate(rawCommand)) {
      is SchedulingMutationValidation.Invalid -> {
        return rejected(WorkScheduleMutationRejection.InvalidCommand(validation.error))
      }
      is SchedulingMutationValidation.Valid -> validation
    }
    val command = valid.command as ReplaceFutureWorkScheduleVersionCommand
    return transactionRunner.write {
      replaceFutureVersion(
        scope = this,
        command = command,
        intentFingerprint = valid.intentFingerprint,
        warningConfirmation = warningConfirmation
      )
    }
  }

  // Replaces a version that has not yet started with a new version on the same date. The old
  // version and its intervals are soft-deleted by setting deletedAt, and the replacement version
  // and intervals are inserted.
  private suspend fun replaceFutureVersion(
    scope: VelvitixWriteScope,
    command: ReplaceFutureWorkScheduleVersionCommand,
    intentFingerprint: SchedulingMutationIntentFingerprint,
    warningConfirmation: SchedulingWarningConfirmation?
  ): VelvitixTransactionDecision<
    ReplaceFutureWorkScheduleVersionCommit,
    WorkScheduleMutationRejection
  > {
    // Replacing requires an active schedule; with none the result is ScheduleNotConfigured.
    val configured = when (val read = scope.scheduling.readActiveWorkSchedule()) {
      ActiveWorkScheduleRead.Unconfigured ->
        return rollback(WorkScheduleMutationRejection.ScheduleNotConfigured)
      is ActiveWorkScheduleRead.Configured -> read
      is ActiveWorkScheduleRead.Invalid -> return invalidRead(read.error)
    }
    // The command must target the active schedule's id.
    if (configured.snapshot.schedule.id != command.scheduleId) {
      return rollback(WorkScheduleMutationRejection.ScheduleIdConflict)
    }

    // An existing replacement version is only accepted as a repeated commit of the same replacement.
    scope.scheduling.findWorkScheduleVersion(command.replacementVersionId)?.let { replacement ->
      val oldAfterCommit = scope.scheduling.findWorkScheduleVersion(command.sourceVersionId)
      // These conditions describe the state that a successful replace leaves behind: the
      // replacement is live with matching schedule, date and intervals, and the source is
      // soft-deleted on the same date with no active intervals. A missing source row means a
      // conflict.
      val alreadyCommitted = oldAfterCommit != null &&
        !replacement.isDeleted &&
        replacement.workScheduleId == command.scheduleId &&
        replacement.effectiveFromLocalDate == command.effectiveFromLocalDate &&
        oldAfterCommit.isDeleted &&
        oldAfterCommit.workScheduleId == command.scheduleId &&
        oldAfterCommit.effectiveFromLocalDate == command.effectiveFromLocalDate &&
        scope.scheduling.getActiveWorkScheduleIntervals(oldAfterCommit.id).isEmpty() &&
        scope.scheduling.getActiveWorkScheduleIntervals(replacement.id).matches(
          command.weeklyIntervals
        )
      return if (alreadyCommitted) {
        VelvitixTransactionDecision.Commit(
          ReplaceFutureWorkScheduleVersionCommit(
            scheduleId = command.scheduleId,
            sourceVersionId = command.sourceVersionId,
            replacementVersionId = command.replacementVersionId,
            outcome = ReplaceFutureWorkScheduleVersionOutcome.ALREADY_COMMITTED
          )
        )
      } else {
        // Any other state under the replacement id is treated as a conflicting use of that id.
        rollback(WorkScheduleMutationRejection.VersionIdConflict)
      }
    }

    // The source must be among the versions in the configured snapshot; otherwise the result is
    // VersionNotFound.
    val oldSnapshot = configured.snapshot.versions.firstOrNull {
      it.version.id == command.sourceVersionId
    } ?: return rollback(WorkScheduleMutationRejection.VersionNotFound)
    // The command's date must equal the source's current date, and the replacement keeps that
    // date; a mismatch means the source changed, so the result is VersionChanged.
    if (oldSnapshot.version.effectiveFromLocalDate != command.effectiveFromLocalDate) {
      return rollback(WorkScheduleMutationRejection.VersionChanged)
    }
    val effectiveFrom = ScheduleDate.fromCanonicalOrNull(command.effectiveFromLocalDate)
      ?: return rollback(WorkScheduleMutationRejection.InvalidPersistedModel)
    // Today is taken in the schedule's stored zone, and the replacement keeps that zone.
    val effectiveNow = ScheduleDate.fromInstantOrNull(scope.now, configured.zoneId)
      ?: return rollback(WorkScheduleMutationRejection.InvalidPersistedModel)
    // The check is strict: a version starting today or earlier cannot be replaced, and only one
    // starting tomorrow or later passes.
    if (effectiveFrom <= effectiveNow) {
      return rollback(WorkScheduleMutationRejection.EffectiveVersionCannotBeReplaced)
    }
    // Reuse of an interval id is checked against stored rows, in command order, the same way as in
    // addVersion.
    val conflictingIntervalId = command.weeklyIntervals.firstNotNullOfOrNull { interval ->
      if (scope.scheduling.findWorkScheduleInterval(interval.id) != null) interval.id else null
    }
    if (conflictingIntervalId != null) {
      return rollback(
        WorkScheduleMutationRejection.IntervalIdConflict(conflictingIntervalId)
      )
    }

    val replacementVersion = WorkScheduleVersion(
      id = command.replacementVersionId,
      workScheduleId = command.scheduleId,
      effectiveFromLocalDate = command.effectiveFromLocalDate,
      createdAt = scope.now,
      updatedAt = scope.now
    )
    val replacementIntervals = command.weeklyIntervals.toModels(
      versionId = replacementVersion.id,
      now = scope.now
    )
    // Only updatedAt changes on the schedule; its zone stays as stored.
    val touchedSchedule = configured.snapshot.schedule.copy(updatedAt = scope.now)
    // The candidate snapshot drops the source version and adds the replacement, keeping every
    // other version and all day overrides.
    val nextSnapshot = WorkScheduleSnapshot(
      schedule = touchedSchedule,
      versions = configured.snapshot.versions
        .filterNot { it.version.id == oldSnapshot.version.id } +
        WorkScheduleVersionSnapshot(
          version = replacementVersion,
          intervals = replacementIntervals
        ),
      dayOverrides = configured.snapshot.dayOverrides
    )
    val resolver = PersistedScheduleAdapter.resolverOrNull(nextSnapshot)
      ?: return rollback(WorkScheduleMutationRejection.InvalidPersistedModel)
    // The source version shares effectiveFrom, so the strict filter already excludes it, and
    // effectiveUntil is the start of the next later version, or null if there is none.
    val effectiveUntil = configured.snapshot.versions
      .asSequence()
      .mapNotNull { ScheduleDate.fromCanonicalOrNull(it.version.effectiveFromLocalDate) }
      .filter { it > effectiveFrom }
      .minOrNull()
    val warnings = scheduleWarnings(
      scope = scope,
      resolver = resolver,
      effectiveFrom = effectiveFrom,
      effectiveUntil = effectiveUntil,
      zoneId = configured.zoneId
    ) ?: return rollback(WorkScheduleMutationRejection.InvalidPersistedModel)
    warningRejection(intentFingerprint, warnings, warningConfirmation)?.let { return rollback(it) }

    // Writes run in this order: old intervals, old version, schedule touch, then inserts. Each
    // update callback checks that the stored row equals the one that was read and throws
    // IllegalStateException if it does not.
    oldSnapshot.intervals.forEach { old ->
      scope.scheduling.updateWorkScheduleInterval(old.id) { current ->
        check(current == old)
        current.copy(deletedAt = scope.now, updatedAt = scope.now)
      }
    }
    scope.scheduling.updateWorkScheduleVersion(oldSnapshot.version.id) { current ->
      check(current == oldSnapshot.version)
      current.copy(deletedAt = scope.now, updatedAt = scope.now)
    }
    scope.scheduling.updateWorkSchedule(touchedSchedule.id) { current ->
      check(current == configured.snapshot.schedule)
      touchedSchedule
    }
    scope.scheduling.insertWorkScheduleVersion(replacementVersion)
    replacementIntervals.forEach { scope.scheduling.insertWorkScheduleInterval(it) }

    return VelvitixTransactionDecision.Commit(
      ReplaceFutureWorkScheduleVersionCommit(
        scheduleId = command.scheduleId,
        sourceVersionId = command.sourceVersionId,
        replacementVersionId = command.replacementVersionId,
        outcome = ReplaceFutureWorkScheduleVersionOutcome.REPLACED
      )
    )
  }

  // Returns the conflicts between blockers and the resolved working hours from the start of
  // effectiveFrom onward, bounded by effectiveUntil when it is given. A null result means a day
  // start could not be computed, and callers turn it into InvalidPersistedModel.
  private suspend fun scheduleWarnings(
    scope: VelvitixWriteScope,
    resolver: WorkScheduleResolver,
    effectiveFrom: ScheduleDate,
    effectiveUntil: ScheduleDate?,
    zoneId: ZoneId
  ): List<SchedulingConflict>? {
    // From here on, the window boundaries are instants at the start of each day in zoneId.
    val from = effectiveFrom.startOfDayOrNull(zoneId) ?: return null
    val blockers = if (effectiveUntil != null) {
      val until = effectiveUntil.startOfDayOrNull(zoneId) ?: return null
      // An empty or inverted window has nothing to check, so it returns no warnings without
      // querying blockers.
      if (from >= until) return emptyList()
      scope.getSchedulingBlockersOverlapping(
        InstantInterval(start = from, endExclusive = until)
      )
    } else {
      // Without an upper bound, every blocker ending after the start of the window is checked.
      scope.getSchedulingBlockersEndingAfter(from)
    }
    return SchedulingConflictDetector.blockerOutsideWorkingHourConflicts(
      blockers = blockers,
      resolver = resolver,
      effectiveFrom = effectiveFrom,
      zoneId = zoneId,
      effectiveUntil = effectiveUntil
    )
  }

  // Returns null when the mutation may proceed, and a rejection carrying the evaluation when the
  // current warnings still need confirmation.
  private fun warningRejection(
    intentFingerprint: SchedulingMutationIntentFingerprint,
    warnings: List<SchedulingConflict>,
    warningConfirmation: SchedulingWarningConfirmation?
  ): WorkScheduleMutationRejection.WarningConfirmationRequired? {
    // The policy compares the current warnings and the command's intent fingerprint with the
    // supplied confirmation, if any.
    val evaluation = SchedulingWarningPolicy.evaluate(
      intentFingerprint = intentFingerprint,
      currentWarnings = warnings,
      confirmation = warningConfirmation
    )
    return when (evaluation) {
      SchedulingWarningEvaluation.NoWarnings -> null
      is SchedulingWarningEvaluation.Confirmed -> null
      is SchedulingWarningEvaluation.RequiresConfirmation ->
        WorkScheduleMutationRejection.WarningConfirmationRequired(evaluation)
    }
  }
}
