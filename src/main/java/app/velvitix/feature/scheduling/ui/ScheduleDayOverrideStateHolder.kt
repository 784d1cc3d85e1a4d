/*
 * Drives the editor for one date's schedule override. activate starts a session that waits for the
 * scheduling snapshot, builds or restores a draft, and publishes Ready; edits rewrite the draft
 * through updateDraft; save sends either a remove or a save mutation and maps committed, failed or
 * warning-rejected results back into the state. Every session gets a new sessionId, and each
 * coroutine compares its captured id before writing, so results from a superseded or cleared
 * session are dropped. Every published Ready state also writes the session snapshot to savedState,
 * and the wasSubmitting flag set before a mutation lets a restored session detect, through
 * matchesIntendedOverride, that the save already landed.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import app.velvitix.core.presentation.time.TimeOfDayFormat
import app.velvitix.feature.scheduling.data.ScheduleDayOverrideMutationRejection
import app.velvitix.feature.scheduling.data.ScheduleDayOverrideMutations
import app.velvitix.feature.scheduling.data.SchedulingWarningDetails
import app.velvitix.feature.scheduling.data.SchedulingWarningDetailsSource
import app.velvitix.feature.scheduling.domain.RemoveScheduleDayOverrideCommand
import app.velvitix.feature.scheduling.domain.RemoveScheduleDayOverrideCommit
import app.velvitix.feature.scheduling.domain.SaveScheduleDayOverrideCommand
import app.velvitix.feature.scheduling.domain.SaveScheduleDayOverrideCommit
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.time.Clock
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Checks whether the schedule holds exactly the override described by the saved draft
 * for its target date. Intervals are compared regardless of their order.
 */
private fun WorkScheduleSnapshot.matchesIntendedOverride(
    saved: ScheduleDayOverrideEditorSavedSnapshot,
): Boolean {
    // singleOrNull yields null both when the date has no override and when it has more than one,
    // so ORDINARY matches in either case.
    val override = dayOverrides.singleOrNull { snapshot ->
        snapshot.dayOverride.localDate == saved.draft.targetDate.canonicalValue
    }

    return when (saved.draft.mode) {
        ScheduleDayOverrideMode.ORDINARY -> override == null
        // A DAY_OFF draft matches only an override with the session's overrideId, kind DAY_OFF and
        // no interval rows at all, deleted or not.
        ScheduleDayOverrideMode.DAY_OFF ->
            override != null &&
                override.dayOverride.id == saved.overrideId &&
                override.dayOverride.kind == ScheduleDayOverrideKind.DAY_OFF &&
                override.intervals.isEmpty()
        // Deleted intervals are dropped, then both sides become (id, start, end) triples sorted by
        // the id's string form; e.g. stored {B 600-720, A 540-600} and draft {A 540-600, B
        // 600-720} both become [A, B] and compare equal, while any differing id or minute makes
        // them unequal.
        ScheduleDayOverrideMode.CUSTOM_HOURS ->
            override != null &&
                override.dayOverride.id == saved.overrideId &&
                override.dayOverride.kind == ScheduleDayOverrideKind.CUSTOM_HOURS &&
                override.intervals
                    .filter { interval -> interval.isDeleted.not() }
                    .map { interval ->
                        Triple(interval.id, interval.startMinute, interval.endMinute)
                    }.sortedBy { it.first.toString() } ==
                saved.draft.intervals
                    .map { interval ->
                        Triple(interval.id, interval.startMinute, interval.endMinute)
                    }.sortedBy { it.first.toString() }
    }
}

internal class ScheduleDayOverrideStateHolder(
    private val schedulingSnapshotState: StateFlow<SchedulingSnapshotState>,
    private val mutations: ScheduleDayOverrideMutations,
    private val warningDetailsSource: SchedulingWarningDetailsSource,
    private val uuidGenerator: UuidGenerator,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    @Volatile private var locale: Locale,
    @Volatile private var timeOfDay: TimeOfDayFormat,
    private val coroutineScope: CoroutineScope,
    private val savedState: ScheduleDayOverrideEditorSavedState =
        EmptyScheduleDayOverrideEditorSavedState,
) {
    /**
     * Generation counter bumped by beginSession and clearSession; launched work captures it and
     * discards its result once it has changed.
     */
    private var sessionId: Long = 0
    /**
     * Date of the current session, or null after clearSession or retryLoad; the launched load
     * rechecks it before publishing.
     */
    private var targetDate: ScheduleDate? = null
    /**
     * Confirmation from the last warning rejection; confirmConflicts resends the save with it, and
     * any edit, dismissal, success or failure clears it.
     */
    private var pendingConfirmation: SchedulingWarningConfirmation? = null
    /**
     * In-memory copy of what savedState holds for this session; while it is null, save and edits
     * do nothing.
     */
    private var sessionSnapshot: ScheduleDayOverrideEditorSavedSnapshot? = null
    private val mutableState = MutableStateFlow<ScheduleDayOverrideEditorUiState>(
        ScheduleDayOverrideEditorUiState.Loading,
    )
    /**
     * Held only so beginSession and clearSession can cancel an in-flight load or save.
     */
    private var loadJob: Job? = null
    private var saveJob: Job? = null
    val state: StateFlow<ScheduleDayOverrideEditorUiState> = mutableState.asStateFlow()

    /**
     * New values apply the next time warning descriptions are formatted; descriptions already
     * shown are not reformatted.
     */
    fun updatePresentationContext(locale: Locale, timeOfDay: TimeOfDayFormat) {
        this.locale = locale
        this.timeOfDay = timeOfDay
    }

    fun activate(date: ScheduleDate) {
        // Re-activating the date whose editor is already built keeps the current draft instead of
        // reloading.
        if (targetDate == date && sessionSnapshot != null) return
        beginSession(date)
        val expectedSession = sessionId
        loadJob = coroutineScope.launch {
            // Per the branch below, the awaited state is expected never to be Loading; if it is,
            // error throws IllegalStateException.
            val loaded = schedulingSnapshotState.awaitSettled()
            // A newer session or target date supersedes this load.
            if (expectedSession != sessionId || targetDate != date) return@launch
            when (loaded) {
                SchedulingSnapshotState.Loading -> error("Settled scheduling state cannot be loading")
                SchedulingSnapshotState.Error -> mutableState.value = ScheduleDayOverrideEditorUiState.Error
                is SchedulingSnapshotState.Ready -> showEditor(date, loaded.snapshot)
            }
        }
    }

    fun retryLoad() {
        // With no session there is nothing to retry. Clearing targetDate makes activate's
        // early-return guard fail, so a new session and load always start.
        val date = targetDate ?: return
        targetDate = null
        activate(date)
    }

    fun deactivate(): Boolean {
        // Returns false and keeps the session while a save is running or its success is not yet
        // consumed, so that outcome is not discarded; otherwise the session and its saved state
        // are cleared.
        val ready = mutableState.value as? ScheduleDayOverrideEditorUiState.Ready
        if (ready?.isSaving == true || ready?.isSaved == true) return false
        clearSession()
        return true
    }

    fun updateMode(mode: ScheduleDayOverrideMode) = updateDraft { it.withMode(mode) }

    fun updateIntervalStart(intervalId: UUID, minute: Int) = updateInterval(intervalId) {
        it.copy(startMinute = minute)
    }

    fun updateIntervalEnd(intervalId: UUID, minute: Int) = updateInterval(intervalId) {
        it.copy(endMinute = minute)
    }

    fun makeEndEditable(intervalId: UUID) = updateInterval(intervalId) { interval ->
        // An end at midnight (1440) is moved to the last editable minute of the day.
        if (interval.endMinute == 1440) {
            interval.copy(endMinute = 1439)
        } else interval
    }

    fun addInterval() = updateDraft { it.withAddedInterval(uuidGenerator) }

    fun deleteInterval(intervalId: UUID) = updateDraft { it.withRemovedInterval(intervalId) }

    /**
     * Starts without a confirmation, so a save that raises warnings comes back as a rejection
     * listing the conflicts.
     */
    fun save() = saveWithConfirmation(null)

    fun confirmConflicts() {
        // Does nothing unless a warning rejection is pending; the retry passes that rejection's
        // confirmation to the mutation.
        pendingConfirmation?.let(::saveWithConfirmation)
    }

    fun dismissConflicts() {
        // Only hides the conflicts; the draft is kept and the next save starts unconfirmed.
        pendingConfirmation = null
        updateReady { it.copy(conflictDescriptions = emptyList()) }
    }

    /**
     * Returns true once for a completed save and ends the session; when not Ready or not saved it
     * returns false and changes nothing.
     */
    fun consumeSave(): Boolean {
        val ready = mutableState.value as? ScheduleDayOverrideEditorUiState.Ready ?: return false
        if (!ready.isSaved) return false
        clearSession()
        return true
    }

    private fun showEditor(date: ScheduleDate, snapshot: WorkScheduleSnapshot?) {
        // A ready scheduling state without a schedule is shown as Error, and any stored draft is
        // discarded.
        if (snapshot == null) {
            savedState.clear()
            mutableState.value = ScheduleDayOverrideEditorUiState.Error
            return
        }
        // Today is taken in the schedule's own time zone when its identifier parses, else the
        // device zone; a past date or an unresolvable today is not editable.
        val zoneId = schedulingZoneIdOrNull(snapshot.schedule.timeZoneIdentifier)
            ?: zoneIdProvider.currentZoneId()
        val today = ScheduleDate.fromInstantOrNull(clock.instant(), zoneId)
        if (today == null || date < today) {
            savedState.clear()
            mutableState.value = ScheduleDayOverrideEditorUiState.Error
            return
        }
        // Null when the date has no override or more than one, and that null is what copying
        // receives.
        val existing = snapshot.dayOverrides.singleOrNull {
            it.dayOverride.localDate == date.canonicalValue
        }
        // A restored snapshot that belongs to a different schedule is ignored and a fresh draft is
        // built.
        val restored = savedState.restore(date)?.takeIf {
            it.scheduleId == snapshot.schedule.id
        }
        val saved = restored ?: run {
            val scheduleId = snapshot.schedule.id
            // Generated once per fresh session and kept in the snapshot, so every save attempt,
            // including one from a restored session, sends the same override id.
            val overrideId = uuidGenerator.generate()
            val draft = ScheduleDayOverrideDraft.copying(date, existing, uuidGenerator)
            if (draft == null) {
                mutableState.value = ScheduleDayOverrideEditorUiState.Error
                return
            }
            ScheduleDayOverrideEditorSavedSnapshot(
                scheduleId = scheduleId,
                overrideId = overrideId,
                draft = draft,
                wasSubmitting = false,
            )
        }
        // Set before publishReady so the new snapshot is also written to savedState.
        sessionSnapshot = saved
        // A restored session whose save was in flight shows as saved only if the schedule already
        // holds exactly that override; e.g. wasSubmitting true with a matching DAY_OFF override
        // gives isSaved true, blocking edits until consumeSave, while a mismatch reopens the draft
        // for saving again.
        val isSaved = saved.wasSubmitting && snapshot.matchesIntendedOverride(saved)
        publishReady(ScheduleDayOverrideEditorUiState.Ready(
            draft = saved.draft,
            isSaved = isSaved,
        ))
    }

    private fun saveWithConfirmation(confirmation: SchedulingWarningConfirmation?) {
        // Ignored unless Ready, a session snapshot and canSave all hold, so repeated taps while
        // saving do nothing.
        val ready = mutableState.value as? ScheduleDayOverrideEditorUiState.Ready ?: return
        val persisted = sessionSnapshot ?: return
        if (!ready.canSave) return
        // Marked as submitting and stored before the mutation starts, so if the process dies
        // mid-save the restored session can check whether the write landed.
        val submitted = persisted.copy(wasSubmitting = true)
        sessionSnapshot = submitted
        savedState.save(submitted)
        val expected = sessionId
        publishReady(ready.copy(operationErrorMessage = null, conflictDescriptions = emptyList(), isSaving = true))
        saveJob = coroutineScope.launch {
            // ORDINARY removes the date's override, passing the draft's sourceOverrideId as the
            // expected id; every other mode saves under the session's overrideId.
            if (ready.draft.mode == ScheduleDayOverrideMode.ORDINARY) {
                handleRemoveResult(
                    expectedSession = expected,
                    result = mutations.remove(
                        rawCommand = RemoveScheduleDayOverrideCommand(
                            scheduleId = submitted.scheduleId,
                            localDate = ready.draft.targetDate.canonicalValue,
                            expectedOverrideId = ready.draft.sourceOverrideId,
                        ),
                        warningConfirmation = confirmation,
                    ),
                )
            } else {
                // checkNotNull throws IllegalStateException inside the coroutine if the draft
                // reports no persisted kind.
                handleSaveResult(
                    expectedSession = expected,
                    result = mutations.save(
                        rawCommand = SaveScheduleDayOverrideCommand(
                            scheduleId = submitted.scheduleId,
                            overrideId = submitted.overrideId,
                            localDate = ready.draft.targetDate.canonicalValue,
                            kind = checkNotNull(ready.draft.persistedKindOrNull),
                            intervals = ready.draft.intervalCommands,
                        ),
                        warningConfirmation = confirmation,
                    ),
                )
            }
        }
    }

    /**
     * Save and remove results are mapped the same way: a commit shows saved, a failure shows the
     * error message, and a rejection goes to handleRejection.
     */
    private suspend fun handleSaveResult(
        expectedSession: Long,
        result: VelvitixTransactionResult<SaveScheduleDayOverrideCommit, ScheduleDayOverrideMutationRejection>,
    ) {
        when (result) {
            is VelvitixTransactionResult.Committed -> showSaved(expectedSession)
            is VelvitixTransactionResult.Failed -> showFailure(expectedSession)
            is VelvitixTransactionResult.Rejected -> handleRejection(expectedSession, result.reason)
        }
    }

    private suspend fun handleRemoveResult(
        expectedSession: Long,
        result: VelvitixTransactionResult<RemoveScheduleDayOverrideCommit, ScheduleDayOverrideMutationRejection>,
    ) {
        when (result) {
            is VelvitixTransactionResult.Committed -> showSaved(expectedSession)
            is VelvitixTransactionResult.Failed -> showFailure(expectedSession)
            is VelvitixTransactionResult.Rejected -> handleRejection(expectedSession, result.reason)
        }
    }

    private suspend fun handleRejection(
        expectedSession: Long,
        rejection: ScheduleDayOverrideMutationRejection,
    ) {
        // Only a warning-confirmation rejection can be retried; every other rejection is shown as
        // a plain failure.
        if (rejection !is ScheduleDayOverrideMutationRejection.WarningConfirmationRequired) {
            showFailure(expectedSession)
            return
        }
        val currentWarnings = rejection.warning.currentWarnings
        // Resolving warning details is best-effort; on failure the bare warning fingerprints are shown.
        val resolvedDetails = try {
            warningDetailsSource.resolve(currentWarnings)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            emptyList()
        }
        // The lookup suspends, so the session may have changed meanwhile; a stale result is
        // dropped before pendingConfirmation is touched.
        if (expectedSession != sessionId) return
        pendingConfirmation = rejection.warning.confirmation
        // Used when resolution failed or returned nothing, giving one detail per current warning.
        val fallbackDetails = currentWarnings.map(::SchedulingWarningDetails)
        updateReady(expectedSession) {
            // isSaving returns to false so canSave holds again and confirmConflicts can resend
            // with the stored confirmation.
            it.copy(
                conflictDescriptions = SchedulingWarningFormatter.format(
                    details = if (resolvedDetails.isEmpty()) fallbackDetails else resolvedDetails,
                    presentation = SchedulingWarningPresentation.DAY_OVERRIDE,
                    zoneId = scheduleZoneId(),
                    locale = locale,
                    timeOfDay = timeOfDay,
                ),
                isSaving = false,
            )
        }
    }

    private fun showSaved(expectedSession: Long) {
        pendingConfirmation = null
        updateReady(expectedSession) {
            // isSaved blocks further edits and saves and makes deactivate refuse until consumeSave
            // ends the session.
            it.copy(conflictDescriptions = emptyList(), isSaving = false, isSaved = true)
        }
    }

    private fun showFailure(expectedSession: Long) {
        pendingConfirmation = null
        updateReady(expectedSession) {
            it.copy(
                operationErrorMessage = "Не удалось сохранить изменения дня",
                conflictDescriptions = emptyList(),
                isSaving = false,
            )
        }
    }

    /**
     * An unknown interval id leaves the draft unchanged; only the start and end returned by
     * transform are applied, so a changed id has no effect.
     */
    private fun updateInterval(
        intervalId: UUID,
        transform: (ScheduleIntervalDraft) -> ScheduleIntervalDraft,
    ) = updateDraft { draft ->
        val current = draft.intervals.firstOrNull { it.id == intervalId } ?: return@updateDraft draft
        val updated = transform(current)
        draft.withUpdatedInterval(intervalId, updated.startMinute, updated.endMinute)
    }

    private fun updateDraft(transform: (ScheduleDayOverrideDraft) -> ScheduleDayOverrideDraft) {
        // Edits are ignored while loading, in error, saving, or after a completed save.
        val ready = mutableState.value as? ScheduleDayOverrideEditorUiState.Ready ?: return
        if (ready.isSaving || ready.isSaved) return
        val draft = transform(ready.draft)
        // transform has already run, but without a session snapshot its result is discarded.
        val current = sessionSnapshot ?: return
        // An edited draft is no longer what was submitted, so wasSubmitting is reset and a
        // restored session will not report it as saved.
        sessionSnapshot = current.copy(draft = draft, wasSubmitting = false)
        // The pending confirmation came from the previous submission, so an edit drops it and the
        // next save starts unconfirmed.
        pendingConfirmation = null
        publishReady(ready.copy(draft = draft, operationErrorMessage = null, conflictDescriptions = emptyList()))
    }

    /**
     * Without an explicit id the default is the current sessionId and the check passes; coroutines
     * pass their captured id so late results are dropped.
     */
    private fun updateReady(
        expectedSession: Long = sessionId,
        transform: (ScheduleDayOverrideEditorUiState.Ready) -> ScheduleDayOverrideEditorUiState.Ready,
    ) {
        if (expectedSession != sessionId) return
        val ready = mutableState.value as? ScheduleDayOverrideEditorUiState.Ready ?: return
        publishReady(transform(ready))
    }

    private fun publishReady(value: ScheduleDayOverrideEditorUiState.Ready) {
        mutableState.value = value
        // Every published Ready state also persists the latest session snapshot, keeping
        // savedState in step with the draft and the wasSubmitting flag.
        sessionSnapshot?.let(savedState::save)
    }

    private fun scheduleZoneId(): ZoneId {
        // Uses the same zone choice as showEditor, read from the current scheduling state; a
        // missing snapshot or an unparsable identifier falls back to the device zone.
        val ready = schedulingSnapshotState.value as? SchedulingSnapshotState.Ready ?: return zoneIdProvider.currentZoneId()
        return ready.snapshot?.schedule?.timeZoneIdentifier?.let(::schedulingZoneIdOrNull)
            ?: zoneIdProvider.currentZoneId()
    }

    private fun beginSession(date: ScheduleDate) {
        // Cancelling both jobs and bumping sessionId stop and invalidate all work from the
        // previous session; savedState is kept so showEditor can restore from it.
        loadJob?.cancel()
        saveJob?.cancel()
        // incrementExact throws ArithmeticException rather than wrapping past Long.MAX_VALUE.
        sessionId = Math.incrementExact(sessionId)
        targetDate = date
        sessionSnapshot = null
        pendingConfirmation = null
        mutableState.value = ScheduleDayOverrideEditorUiState.Loading
    }

    /**
     * Like beginSession, but it also forgets the date and deletes the saved snapshot, ending the
     * editor session entirely.
     */
    private fun clearSession() {
        loadJob?.cancel()
        saveJob?.cancel()
        sessionId = Math.incrementExact(sessionId)
        targetDate = null
        sessionSnapshot = null
        pendingConfirmation = null
        savedState.clear()
        mutableState.value = ScheduleDayOverrideEditorUiState.Loading
    }
}
