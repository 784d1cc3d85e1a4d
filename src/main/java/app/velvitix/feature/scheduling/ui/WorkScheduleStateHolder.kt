/*
 * Drives the work-schedule screen in two ways. It derives a read-only view of the current and
 * future versions from a shared snapshot flow, and it runs an editor session that either adds a
 * new version or replaces a future one. Each activation starts a session numbered by sessionId;
 * load and save coroutines capture that number and drop their results once a newer session or a
 * clear has moved it on. The draft lives in both mutableEditorState and sessionSnapshot, and every
 * Ready publish is mirrored into savedState so a recreated editor can restore it and match it
 * against committed data. A warning rejection is held as a pending confirmation that
 * confirmConflicts resends.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import app.velvitix.core.domain.scheduling.WorkScheduleVersionSnapshot
import app.velvitix.core.presentation.time.TimeOfDayFormat
import app.velvitix.feature.scheduling.data.SchedulingWarningDetails
import app.velvitix.feature.scheduling.data.SchedulingWarningDetailsSource
import app.velvitix.feature.scheduling.data.WorkScheduleMutationRejection
import app.velvitix.feature.scheduling.data.WorkScheduleMutations
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionCommand
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionCommit
import app.velvitix.feature.scheduling.domain.ReplaceFutureWorkScheduleVersionCommand
import app.velvitix.feature.scheduling.domain.ReplaceFutureWorkScheduleVersionCommit
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.WeeklyScheduleIntervalCommand
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Only locale and timeOfDay are volatile; updatePresentationContext swaps them, and they are read
 * when warnings are formatted after a save.
 */
internal class WorkScheduleStateHolder(
    private val schedulingSnapshotState: StateFlow<SchedulingSnapshotState>,
    private val mutations: WorkScheduleMutations,
    private val warningDetailsSource: SchedulingWarningDetailsSource,
    private val uuidGenerator: UuidGenerator,
    private val clock: Clock,
    private val zoneIdProvider: ZoneIdProvider,
    @Volatile private var locale: Locale,
    @Volatile private var timeOfDay: TimeOfDayFormat,
    private val coroutineScope: CoroutineScope,
    private val savedState: WorkScheduleEditorSavedState = EmptyWorkScheduleEditorSavedState,
) {
    private companion object {
        @Deprecated("Replaced by rotation-safe activation and preserved editor state")
        const val CONFIGURATION_CHANGE_GRACE_MILLIS: Long = 5_000L
    }

    /**
     * Recomputes with clock.instant() only when the snapshot flow emits, so the split between
     * current and future versions does not move at midnight by itself. Upstream collection stops 5
     * seconds after the last subscriber leaves, and the zero replay expiration resets the value to
     * Loading as soon as sharing stops.
     */
    val state: StateFlow<WorkScheduleUiState> = schedulingSnapshotState
        .map { snapshot -> snapshot.toWorkScheduleUiState(clock.instant()) }
        .stateIn(
            scope = coroutineScope,
            started = SharingStarted.WhileSubscribed(5_000, 0),
            initialValue = WorkScheduleUiState.Loading,
        )

    /**
     * Starts as Loading and returns to Loading whenever a session begins or is cleared.
     */
    private val mutableEditorState =
        MutableStateFlow<WorkScheduleEditorUiState>(WorkScheduleEditorUiState.Loading)
    val editorState: StateFlow<WorkScheduleEditorUiState> = mutableEditorState.asStateFlow()

    /**
     * The current session's request, compared by value in activate so a repeated activation for
     * the same target does not restart a loaded editor.
     */
    private var request: WorkScheduleEditorRequest? = null
    /**
     * Bumped by both beginSession and clearEditorSession; incrementExact throws rather than
     * wrapping at Long.MAX_VALUE.
     */
    private var sessionId = 0L
    private var loadJob: Job? = null
    private var saveJob: Job? = null
    /**
     * Null until showEditor builds or restores a draft; updateDraft and saveWithConfirmation do
     * nothing while it is null, and publishReady writes to savedState only when it is set.
     */
    private var sessionSnapshot: WorkScheduleEditorSavedSnapshot? = null
    /**
     * Token from the last warning rejection; draft edits, dismissal, a successful save and a
     * failure all clear it, so a token for an older draft is not resent.
     */
    private var pendingConfirmation: SchedulingWarningConfirmation? = null

    /**
     * A null replacingVersionId makes the later save add a version instead of replacing one.
     */
    fun activateNewVersion() {
        activate(WorkScheduleEditorRequest(replacingVersionId = null))
    }

    fun activateFutureVersion(versionId: UUID) {
        activate(WorkScheduleEditorRequest(replacingVersionId = versionId))
    }

    /**
     * Affects only warnings formatted after this call; descriptions already shown keep their old
     * formatting.
     */
    fun updatePresentationContext(
        locale: Locale,
        timeOfDay: TimeOfDayFormat,
    ) {
        this.locale = locale
        this.timeOfDay = timeOfDay
    }

    /**
     * Passes force so the early return in activate is skipped even for the same request; does
     * nothing before the first activation or after a clear.
     */
    fun retryEditorLoad() {
        request?.let { activate(it, force = true) }
    }

    /**
     * Refuses while a save runs or while a saved result waits for consumeSave, leaving the session
     * and savedState intact; otherwise clears everything and returns true.
     */
    fun deactivateEditor(): Boolean {
        val edited = mutableEditorState.value as? WorkScheduleEditorUiState.Ready
        if ((edited?.isSaving == true) || edited?.savedVersionId != null) {
            return false
        }
        clearEditorSession()
        return true
    }

    /**
     * Keeps the draft unchanged when the date is locked (a replacement) or earlier than
     * earliestEffectiveDate; updateDraft still republishes and clears messages in that case.
     */
    fun updateEffectiveDate(value: ScheduleDate) {
        updateDraft { state ->
            state.draft.takeIf {
                state.allowsEffectiveDateEditing && value >= state.earliestEffectiveDate
            }?.withEffectiveFrom(value) ?: state.draft
        }
    }

    fun updateDayEnabled(
        weekday: ScheduleWeekday,
        enabled: Boolean,
    ) {
        updateDraft { state ->
            state.draft.withDayEnabled(weekday, enabled, uuidGenerator)
        }
    }

    /**
     * The minute is not range-checked at this level.
     */
    fun updateIntervalStart(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int,
    ) {
        updateInterval(weekday, intervalId) { interval -> interval.copy(startMinute = minute) }
    }

    fun updateIntervalEnd(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        minute: Int,
    ) {
        updateInterval(weekday, intervalId) { interval -> interval.copy(endMinute = minute) }
    }

    /**
     * Intervals ending before 1440 pass through unchanged; an end of 1320, for example, stays
     * 1320.
     */
    fun makeEndEditable(
        weekday: ScheduleWeekday,
        intervalId: UUID,
    ) {
        updateInterval(weekday, intervalId) { interval ->
            // An interval ending at midnight (1440) is moved to the last editable minute.
            if (interval.endMinute == 1440) {
                interval.copy(endMinute = 1439)
            } else {
                interval
            }
        }
    }

    fun addInterval(weekday: ScheduleWeekday) {
        updateDraft { state -> state.draft.withAddedInterval(weekday, uuidGenerator) }
    }

    fun deleteInterval(
        weekday: ScheduleWeekday,
        intervalId: UUID,
    ) {
        updateDraft { state -> state.draft.withRemovedInterval(weekday, intervalId) }
    }

    /**
     * Starts a save without a token; a warning rejection then fills pendingConfirmation.
     */
    fun save() = saveWithConfirmation(confirmation = null)

    /**
     * Resends the save with the token from the last warning rejection; a no-op when none is
     * pending.
     */
    fun confirmConflicts() {
        pendingConfirmation?.let(::saveWithConfirmation)
    }

    fun dismissConflicts() {
        pendingConfirmation = null
        updateReady { state -> state.copy(conflictDescriptions = emptyList()) }
    }

    /**
     * Ends the session only when the finished save matches versionId, so an acknowledgement for
     * another version leaves the editor untouched.
     */
    fun consumeSave(versionId: UUID): Boolean {
        val state = mutableEditorState.value as? WorkScheduleEditorUiState.Ready ?: return false
        if (state.savedVersionId != versionId) return false

        clearEditorSession()
        return true
    }

    private fun activate(
        value: WorkScheduleEditorRequest,
        force: Boolean = false,
    ) {
        // Skips restarting when the same request already has a draft; while its load is still
        // pending sessionSnapshot is null, so a repeat call does start a new session.
        if (!force && request == value && sessionSnapshot != null) return

        beginSession(value)
        // Read after beginSession bumps the counter, so this load's result is dropped if another
        // activation or a clear happens before the snapshot settles.
        val expectedSession = sessionId
        loadJob =
            coroutineScope.launch {
                val settled = schedulingSnapshotState.awaitSettled()
                if (expectedSession != sessionId || request != value) return@launch

                when (settled) {
                    SchedulingSnapshotState.Loading -> {
                        error("Settled scheduling state cannot be loading")
                    }
                    SchedulingSnapshotState.Error -> {
                        mutableEditorState.value = WorkScheduleEditorUiState.Error()
                    }
                    is SchedulingSnapshotState.Ready -> {
                        showEditor(value, settled.snapshot)
                    }
                }
            }
    }

    private fun showEditor(
        requested: WorkScheduleEditorRequest,
        snapshot: WorkScheduleSnapshot?,
    ) {
        // The stored schedule's zone wins; an unparseable identifier or a missing schedule falls
        // back to the device zone.
        val zoneId =
            snapshot?.schedule?.timeZoneIdentifier?.let(::zoneIdOrNull)
                ?: zoneIdProvider.currentZoneId()
        val today = ScheduleDate.fromInstantOrNull(clock.instant(), zoneId)
        // The editor is left in Error with no session snapshot, so edits and saves stay inert.
        if (today == null) {
            mutableEditorState.value = WorkScheduleEditorUiState.Error()
            return
        }

        // A restored draft counts only for the same replacing target and, when a schedule exists,
        // the same schedule id.
        val restored = savedState
            .restore(requested.replacingVersionId)
            ?.takeIf { restoredSnapshot ->
                restoredSnapshot.replacingVersionId == requested.replacingVersionId &&
                    (snapshot == null || restoredSnapshot.scheduleId == snapshot.schedule.id)
            }
        // A restored draft that already appears in the snapshot means its save committed before
        // the editor was recreated, so the editor reopens as saved with savedVersionId set and
        // waits for consumeSave.
        if (restored != null && snapshot != null && snapshot.containsCommitted(restored)) {
            sessionSnapshot = restored
            publishReady(restored.toReady(today, restored.versionId))
            return
        }

        val replacingVersion =
            requested.replacingVersionId?.let { versionId ->
                snapshot?.versions
                    ?.firstOrNull { version -> version.version.id == versionId }
            }
        val replacingDate = replacingVersion?.localDateOrNull()
        // A replacement needs the version to exist, to have a parseable date and to start after
        // today; a version starting today or earlier cannot be replaced, and the stored draft for
        // it is discarded.
        if (requested.replacingVersionId != null &&
            (replacingVersion == null || replacingDate == null || replacingDate <= today)
        ) {
            savedState.clear()
            mutableEditorState.value = WorkScheduleEditorUiState.Error()
            return
        }

        // An uncommitted restored draft resumes with its stored ids, so a retried save reuses the
        // same versionId.
        val sessionSnapshot =
            restored ?: makeSessionSnapshot(
                snapshot = snapshot,
                replacingVersion = replacingVersion,
                today = today,
                zoneId = zoneId,
            )
        this.sessionSnapshot = sessionSnapshot
        // earliestEffectiveDate is today, so a new version cannot start in the past.
        publishReady(sessionSnapshot.toReady(today))
    }

    private fun makeSessionSnapshot(
        snapshot: WorkScheduleSnapshot?,
        replacingVersion: WorkScheduleVersionSnapshot?,
        today: ScheduleDate,
        zoneId: ZoneId,
    ): WorkScheduleEditorSavedSnapshot {
        // A replacement keeps the replaced version's date; a new version takes the first date from
        // today on that no existing version uses.
        val effectiveFrom =
            replacingVersion?.localDateOrNull()
                ?: snapshot.nextAvailableEffectiveDate(today)
        // The draft copies the replaced version, else the version active today, else the latest
        // one; with no versions at all a standard draft is built.
        val sourceVersion =
            replacingVersion ?: snapshot?.let { scheduleSnapshot ->
                scheduleSnapshot.activeOrLastVersion(today)
            }
        val draft =
            sourceVersion?.let { version ->
                WorkScheduleEditorDraft.copying(
                    snapshot = version,
                    effectiveFrom = effectiveFrom,
                    zoneId = zoneId,
                    uuidGenerator = uuidGenerator,
                )
            } ?: WorkScheduleEditorDraft.standard(
                effectiveFrom = effectiveFrom,
                zoneId = zoneId,
                uuidGenerator = uuidGenerator,
            )

        // scheduleId is fresh only when no schedule exists, while versionId is always fresh, so a
        // first save carries a schedule id not yet stored.
        return WorkScheduleEditorSavedSnapshot(
            replacingVersionId = replacingVersion?.version?.id,
            scheduleId = snapshot?.schedule?.id ?: uuidGenerator.generate(),
            versionId = uuidGenerator.generate(),
            draft = draft,
        )
    }

    private fun saveWithConfirmation(confirmation: SchedulingWarningConfirmation?) {
        // Returns silently when the editor is not Ready, has no session or canSave is false.
        val state = mutableEditorState.value as? WorkScheduleEditorUiState.Ready ?: return
        val sessionSnapshot = sessionSnapshot ?: return
        if (!state.canSave) return

        // Captured before launching so this save's results are ignored once the session changes.
        val expectedSession = sessionId
        // Clears earlier errors and warnings and sets isSaving, which blocks draft edits and
        // deactivateEditor until a result arrives.
        publishReady(state.copy(isSaving = true, operationErrorMessage = null, conflictDescriptions = emptyList()))
        saveJob =
            coroutineScope.launch {
                // The replace branch evaluates to Unit, which is not null, so the elvis reaches
                // addVersion only when replacingVersionId is null. The draft sent is the one
                // captured when save was pressed.
                sessionSnapshot.replacingVersionId?.let { replacingVersionId ->
                    mutations.replaceFutureVersion(
                        ReplaceFutureWorkScheduleVersionCommand(
                            scheduleId = sessionSnapshot.scheduleId,
                            sourceVersionId = replacingVersionId,
                            replacementVersionId = sessionSnapshot.versionId,
                            effectiveFromLocalDate = state.draft.effectiveFrom.canonicalValue,
                            weeklyIntervals = state.draft.weeklyIntervalCommands,
                        ),
                        confirmation,
                    ).handleReplaceResult(expectedSession)
                } ?: mutations.addVersion(
                    AddWorkScheduleVersionCommand(
                        scheduleId = sessionSnapshot.scheduleId,
                        versionId = sessionSnapshot.versionId,
                        effectiveFromLocalDate = state.draft.effectiveFrom.canonicalValue,
                        timeZoneIdentifier = state.draft.zoneId.id,
                        weeklyIntervals = state.draft.weeklyIntervalCommands,
                    ),
                    confirmation,
                ).handleAddResult(expectedSession)
            }
    }

    /**
     * Maps the add outcome: a commit shows the saved version, a failure shows the error text, a
     * rejection goes to handleRejection.
     */
    private suspend fun VelvitixTransactionResult<
        AddWorkScheduleVersionCommit,
        WorkScheduleMutationRejection,
    >.handleAddResult(expectedSession: Long) {
        when (this) {
            is VelvitixTransactionResult.Committed -> {
                showSaved(expectedSession, value.versionId)
            }
            is VelvitixTransactionResult.Failed -> {
                showSaveFailure(expectedSession)
            }
            is VelvitixTransactionResult.Rejected -> {
                handleRejection(expectedSession, reason)
            }
        }
    }

    /**
     * Same mapping as handleAddResult, taking the saved id from the replacement version of the
     * commit.
     */
    private suspend fun VelvitixTransactionResult<
        ReplaceFutureWorkScheduleVersionCommit,
        WorkScheduleMutationRejection,
    >.handleReplaceResult(expectedSession: Long) {
        when (this) {
            is VelvitixTransactionResult.Committed -> {
                showSaved(expectedSession, value.replacementVersionId)
            }
            is VelvitixTransactionResult.Failed -> {
                showSaveFailure(expectedSession)
            }
            is VelvitixTransactionResult.Rejected -> {
                handleRejection(expectedSession, reason)
            }
        }
    }

    private suspend fun handleRejection(
        expectedSession: Long,
        reason: WorkScheduleMutationRejection,
    ) {
        // Only a warning-confirmation rejection keeps the editor open for confirming; any other
        // reason is shown as a plain save failure.
        if (reason !is WorkScheduleMutationRejection.WarningConfirmationRequired) {
            showSaveFailure(expectedSession)
            return
        }

        val currentWarnings = reason.warning.currentWarnings
        // If the detail lookup throws or returns nothing, each warning falls back to a bare
        // detail, so every warning still appears. Cancellation is rethrown so a cancelled save job
        // stops here.
        val details =
            try {
                warningDetailsSource.resolve(currentWarnings).ifEmpty {
                    currentWarnings.map(::SchedulingWarningDetails)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                currentWarnings.map(::SchedulingWarningDetails)
            }
        // Checked after the suspending lookup, because the session may have changed while it ran.
        if (expectedSession != sessionId) return

        pendingConfirmation = reason.warning.confirmation
        // Formatted with the draft's zone and with the locale and time format current at this
        // moment.
        val warnings =
            SchedulingWarningFormatter.format(
                details = details,
                presentation = SchedulingWarningPresentation.WORK_SCHEDULE,
                zoneId = sessionSnapshot?.draft?.zoneId ?: zoneIdProvider.currentZoneId(),
                locale = locale,
                timeOfDay = timeOfDay,
            )
        updateReady(expectedSession) { state ->
            state.copy(isSaving = false, conflictDescriptions = warnings)
        }
    }

    /**
     * Setting savedVersionId locks the draft until consumeSave or a new activation ends the
     * session.
     */
    private fun showSaved(
        expectedSession: Long,
        versionId: UUID,
    ) {
        if (expectedSession != sessionId) return
        pendingConfirmation = null
        updateReady(expectedSession) { state ->
            state.copy(isSaving = false, conflictDescriptions = emptyList(), savedVersionId = versionId)
        }
    }

    /**
     * Stale sessions are filtered by updateReady, not by this method.
     */
    private fun showSaveFailure(expectedSession: Long) {
        pendingConfirmation = null
        updateReady(expectedSession) { state ->
            state.copy(
                isSaving = false,
                conflictDescriptions = emptyList(),
                operationErrorMessage = "Не удалось сохранить график",
            )
        }
    }

    /**
     * An unknown weekday or interval id leaves the draft as it is; only start and end from the
     * transformed copy are applied.
     */
    private fun updateInterval(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        transform: (ScheduleIntervalDraft) -> ScheduleIntervalDraft,
    ) {
        updateDraft { state ->
            val interval =
                state.draft.days
                    .firstOrNull { day -> day.weekday == weekday }
                    ?.intervals
                    ?.firstOrNull { candidate -> candidate.id == intervalId }
                    ?: return@updateDraft state.draft
            val updated = transform(interval)
            state.draft.withUpdatedInterval(
                weekday = weekday,
                intervalId = intervalId,
                startMinute = updated.startMinute,
                endMinute = updated.endMinute,
            )
        }
    }

    /**
     * Edits are ignored while saving or after a successful save. Each accepted edit drops the
     * pending confirmation and clears messages, because those warnings were computed for the
     * previous draft.
     */
    private fun updateDraft(transform: (WorkScheduleEditorUiState.Ready) -> WorkScheduleEditorDraft) {
        val state = mutableEditorState.value as? WorkScheduleEditorUiState.Ready ?: return
        if (state.isSaving || state.savedVersionId != null) return

        val draft = transform(state)
        // With no session snapshot the edit is discarded before anything is published.
        sessionSnapshot = sessionSnapshot?.copy(draft = draft) ?: return
        pendingConfirmation = null
        publishReady(state.copy(draft = draft, operationErrorMessage = null, conflictDescriptions = emptyList()))
    }

    /**
     * Defaults to the current session, so calls without an explicit id always pass the guard.
     */
    private fun updateReady(
        expectedSession: Long = sessionId,
        transform: (WorkScheduleEditorUiState.Ready) -> WorkScheduleEditorUiState.Ready,
    ) {
        if (expectedSession != sessionId) return

        val state = mutableEditorState.value as? WorkScheduleEditorUiState.Ready ?: return
        publishReady(transform(state))
    }

    /**
     * Every Ready publish persists too, so savedState follows edits and save progress; the ids
     * come from sessionSnapshot and the draft from the published state.
     */
    private fun publishReady(state: WorkScheduleEditorUiState.Ready) {
        mutableEditorState.value = state
        val snapshot = sessionSnapshot ?: return
        savedState.save(snapshot.copy(draft = state.draft))
    }

    /**
     * Cancels outstanding jobs and moves the counter; unlike clearEditorSession it keeps
     * savedState so showEditor can restore from it.
     */
    private fun beginSession(value: WorkScheduleEditorRequest) {
        loadJob?.cancel()
        saveJob?.cancel()
        sessionId = Math.incrementExact(sessionId)
        request = value
        sessionSnapshot = null
        pendingConfirmation = null
        mutableEditorState.value = WorkScheduleEditorUiState.Loading
    }

    /**
     * Also wipes savedState, so a later activation builds a fresh draft.
     */
    private fun clearEditorSession() {
        loadJob?.cancel()
        saveJob?.cancel()
        sessionId = Math.incrementExact(sessionId)
        request = null
        sessionSnapshot = null
        pendingConfirmation = null
        savedState.clear()
        mutableEditorState.value = WorkScheduleEditorUiState.Loading
    }

    /**
     * Value equality is what lets activate compare requests.
     */
    private data class WorkScheduleEditorRequest(val replacingVersionId: UUID?)
}

/**
 * Ready without a snapshot means no schedule exists yet, shown as Unconfigured.
 */
internal fun SchedulingSnapshotState.toWorkScheduleUiState(now: Instant): WorkScheduleUiState =
    when (this) {
        SchedulingSnapshotState.Loading -> WorkScheduleUiState.Loading
        SchedulingSnapshotState.Error -> WorkScheduleUiState.Error()
        is SchedulingSnapshotState.Ready ->
            snapshot?.toUiState(now) ?: WorkScheduleUiState.Unconfigured
    }

/**
 * A bad zone or an unconvertible instant turns the whole view into Error. Versions with
 * unparseable dates appear in neither list; current is the latest one on or before today, and
 * future ones are sorted ascending.
 */
private fun WorkScheduleSnapshot.toUiState(now: Instant): WorkScheduleUiState {
    val zone = zoneIdOrNull(schedule.timeZoneIdentifier) ?: return WorkScheduleUiState.Error()
    val today = ScheduleDate.fromInstantOrNull(now, zone) ?: return WorkScheduleUiState.Error()
    return WorkScheduleUiState.Content(
        currentVersion = versions
            .filter { snapshot -> snapshot.localDateOrNull()?.let { it <= today } == true }
            .maxByOrNull { snapshot -> snapshot.version.effectiveFromLocalDate }
            ?.toUiModel(),
        futureVersions = versions
            .filter { snapshot -> snapshot.localDateOrNull()?.let { it > today } == true }
            .sortedBy { snapshot -> snapshot.version.effectiveFromLocalDate }
            .map(WorkScheduleVersionSnapshot::toUiModel),
    )
}

/**
 * checkNotNull throws for an unparseable date; both callers above pass only versions that already
 * passed localDateOrNull. Every weekday gets an entry, enabled exactly when it has non-deleted
 * intervals, sorted by start, end and then id text for a stable order.
 */
private fun WorkScheduleVersionSnapshot.toUiModel(): WorkScheduleVersionUiModel =
    WorkScheduleVersionUiModel(
        id = version.id,
        effectiveFrom = checkNotNull(localDateOrNull()),
        days = ScheduleWeekday.entries.map { weekday ->
            val drafts = intervals
                .filter { !it.isDeleted && it.weekday == weekday }
                .sortedWith(compareBy(WorkScheduleInterval::startMinute, WorkScheduleInterval::endMinute, { it.id.toString() }))
                .map { ScheduleIntervalDraft(it.id, it.startMinute, it.endMinute) }
            WorkScheduleDayDraft(weekday = weekday, isEnabled = drafts.isNotEmpty(), intervals = drafts)
        },
    )

internal fun WorkScheduleVersionSnapshot.localDateOrNull(): ScheduleDate? =
    ScheduleDate.fromCanonicalOrNull(version.effectiveFromLocalDate)

/**
 * Falls back to the latest version when every version starts after today; returns null only when
 * there are no versions.
 */
internal fun WorkScheduleSnapshot.activeOrLastVersion(today: ScheduleDate): WorkScheduleVersionSnapshot? =
    versions
        .filter { snapshot -> snapshot.localDateOrNull()?.let { it <= today } == true }
        .maxByOrNull { snapshot -> snapshot.version.effectiveFromLocalDate }
        ?: versions.maxByOrNull { snapshot -> snapshot.version.effectiveFromLocalDate }

// True when the persisted snapshot already holds exactly the saved version and its intervals.
internal fun WorkScheduleSnapshot.containsCommitted(saved: WorkScheduleEditorSavedSnapshot): Boolean {
    // A different schedule id or a changed zone already rules out a match.
    if (
        schedule.id != saved.scheduleId ||
        schedule.timeZoneIdentifier != saved.draft.zoneId.id
    ) return false
    // singleOrNull also fails the match when the id appears more than once.
    val target = versions.singleOrNull { it.version.id == saved.versionId } ?: return false
    if (
        target.version.workScheduleId != saved.scheduleId ||
        target.version.effectiveFromLocalDate != saved.draft.effectiveFrom.canonicalValue
    ) {
        return false
    }
    // Deleted intervals are left out, and both lists are sorted by id text so order does not
    // matter: the same intervals in another order compare equal, while one changed endMinute does
    // not.
    val persistedCommands = target.intervals
        .filter { !it.isDeleted }
        .map { interval ->
            WeeklyScheduleIntervalCommand(
                id = interval.id,
                weekdayRawValue = interval.weekday.rawValue,
                startMinute = interval.startMinute,
                endMinute = interval.endMinute,
            )
        }
    return persistedCommands.sortedBy { it.id.toString() } ==
        saved.draft.weeklyIntervalCommands.sortedBy { it.id.toString() }
}

/**
 * Date editing is allowed only for a new version, which is the flag updateEffectiveDate checks.
 */
internal fun WorkScheduleEditorSavedSnapshot.toReady(
    earliestDate: ScheduleDate,
    savedVersionId: UUID? = null,
): WorkScheduleEditorUiState.Ready =
    WorkScheduleEditorUiState.Ready(
        draft = draft,
        allowsEffectiveDateEditing = replacingVersionId == null,
        earliestEffectiveDate = earliestDate,
        savedVersionId = savedVersionId,
    )

/**
 * Steps forward one day at a time from today; if today and tomorrow are both taken, the day after
 * is returned. If plusDaysOrNull yields null, today is returned even though it is taken.
 */
internal fun WorkScheduleSnapshot?.nextAvailableEffectiveDate(today: ScheduleDate): ScheduleDate {
    val takenDates = this?.versions.orEmpty()
        .mapTo(mutableSetOf()) { it.version.effectiveFromLocalDate }
    var candidate = today
    while (candidate.canonicalValue in takenDates) {
        candidate = candidate.plusDaysOrNull(1) ?: return today
    }
    return candidate
}

/**
 * runCatching turns any exception from ZoneId.of, such as a malformed or unknown id, into null.
 */
internal fun zoneIdOrNull(identifier: String): ZoneId? =
    runCatching { ZoneId.of(identifier) }.getOrNull()
